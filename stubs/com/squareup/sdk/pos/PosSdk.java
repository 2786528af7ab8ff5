// Stand-in for the Square Point of Sale SDK (com.squareup.sdk:point-of-sale-sdk), which no registry
// serves. The Point of Sale app is not on this host, so no charge can be taken: createChargeIntent
// refuses with ActivityNotFoundException unless a test has set paid.
package com.squareup.sdk.pos;

import android.content.Context;

public final class PosSdk {

    /**
     * Tests only: true makes createChargeIntent answer a charge Intent (to be answered by the test
     * with RESULT_OK and the extra PosClient.EXTRA_CLIENT_TRANSACTION_ID); false (the default)
     * refuses the charge as if Point of Sale were not installed.
     */
    public static boolean paid = false;

    private PosSdk() {
    }

    public static PosClient createClient(Context context, String applicationId) {
        return new PosClient(context, applicationId);
    }
}
