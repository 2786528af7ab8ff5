// Stand-in for the WePay-like card tokenization SDK (package com.sytemex.android), which no registry
// serves: receives the outcome of a tokenization.
package com.sytemex.android;

import com.sytemex.android.models.Error;
import com.sytemex.android.models.PaymentInfo;
import com.sytemex.android.models.PaymentToken;

public interface TokenizationHandler {

    void onSuccess(PaymentInfo paymentInfo, PaymentToken paymentToken);

    void onError(PaymentInfo paymentInfo, Error error);
}
