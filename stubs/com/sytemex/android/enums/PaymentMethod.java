// Stand-in for the WePay-like card tokenization SDK (package com.sytemex.android), which no registry
// serves: how the card details were obtained.
package com.sytemex.android.enums;

public enum PaymentMethod {
    MANUAL
}
