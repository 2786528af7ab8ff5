// Stand-in for the WePay-like card tokenization SDK (package com.sytemex.android), which no registry
// serves: the client id and environment a tokenization is made for.
package com.sytemex.android.models;

import android.content.Context;

public class Config {

    private final Context context;
    private final String clientId;
    private final String environment;

    public Config(Context context, String clientId, String environment) {
        this.context = context;
        this.clientId = clientId;
        this.environment = environment;
    }

    public Context getContext() {
        return context;
    }

    public String getClientId() {
        return clientId;
    }

    public String getEnvironment() {
        return environment;
    }
}
