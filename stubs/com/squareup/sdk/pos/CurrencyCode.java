// Stand-in for the Square Point of Sale SDK (com.squareup.sdk:point-of-sale-sdk), which no registry
// serves: the ISO 4217 currencies a charge can be made in.
package com.squareup.sdk.pos;

public enum CurrencyCode {
    AUD, CAD, EUR, GBP, JPY, NZD, USD
}
