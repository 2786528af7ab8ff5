// Stand-in for the Square Point of Sale SDK (com.squareup.sdk:point-of-sale-sdk), which no registry
// serves: a charge for the Point of Sale app to take, and what that app answers.
package com.squareup.sdk.pos;

import java.util.concurrent.TimeUnit;

public final class ChargeRequest {

    public final int totalAmount;
    public final CurrencyCode currencyCode;
    public final long autoReturnMillis;

    private ChargeRequest(Builder builder) {
        totalAmount = builder.totalAmount;
        currencyCode = builder.currencyCode;
        autoReturnMillis = builder.autoReturnMillis;
    }

    public static class Builder {

        private final int totalAmount;
        private final CurrencyCode currencyCode;
        private long autoReturnMillis;

        public Builder(int totalAmount, CurrencyCode currencyCode) {
            this.totalAmount = totalAmount;
            this.currencyCode = currencyCode;
        }

        public Builder autoReturn(long timeout, TimeUnit unit) {
            autoReturnMillis = unit.toMillis(timeout);
            return this;
        }

        public ChargeRequest build() {
            return new ChargeRequest(this);
        }
    }

    public static final class Success {

        public final String clientTransactionId;

        Success(String clientTransactionId) {
            this.clientTransactionId = clientTransactionId;
        }
    }

    public static final class Error {

        public final ErrorCode code;
        public final String debugDescription;

        Error(ErrorCode code, String debugDescription) {
            this.code = code;
            this.debugDescription = debugDescription;
        }
    }

    /**
     * Two error codes only; the SDK's enum has many more, such as ones for a cancelled transaction
     * or a user not logged in.
     */
    public enum ErrorCode {
        TRANSACTION_ALREADY_IN_PROGRESS,
        UNEXPECTED
    }
}
