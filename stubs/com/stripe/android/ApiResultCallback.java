// Stand-in for the Stripe Android SDK (com.stripe:stripe-android), whose dependency tree is too heavy
// for this build: receives the result of a Stripe call.
package com.stripe.android;

public interface ApiResultCallback<ResultType> {

    void onSuccess(ResultType result);

    void onError(Exception e);
}
