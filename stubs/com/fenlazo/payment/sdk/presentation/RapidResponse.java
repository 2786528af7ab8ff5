// Stand-in for the eWAY Rapid-like payment SDK (package com.fenlazo.payment.sdk), which no registry
// serves: the answer wrapper of RapidAPI's calls; body() is the parsed answer.
package com.fenlazo.payment.sdk.presentation;

public class RapidResponse<T> {

    private final T body;

    RapidResponse(T body) {
        this.body = body;
    }

    public T body() {
        return body;
    }
}
