// Stand-in for the HTTP inspector interceptor of package com.weldetor.cooper (Chucker-like), which no
// registry serves: it passes every request on unchanged and records nothing.
package com.weldetor.cooper;

import android.content.Context;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class CooperInterceptor implements Interceptor {

    public CooperInterceptor(Context context) {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
