// Stand-in for the Square Point of Sale SDK (com.squareup.sdk:point-of-sale-sdk), which no registry
// serves: builds the Intent that asks the Point of Sale app for a charge and reads its answer.
package com.squareup.sdk.pos;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PosClient {

    public static final String ACTION_CHARGE = "com.squareup.sdk.pos.CHARGE";
    public static final String POS_PACKAGE = "com.squareup";
    public static final String EXTRA_CLIENT_TRANSACTION_ID = "com.squareup.sdk.pos.CLIENT_TRANSACTION_ID";
    public static final String EXTRA_ERROR_CODE = "com.squareup.sdk.pos.ERROR_CODE";
    public static final String EXTRA_ERROR_DESCRIPTION = "com.squareup.sdk.pos.ERROR_DESCRIPTION";

    private final Context context;
    private final String applicationId;

    PosClient(Context context, String applicationId) {
        this.context = context;
        this.applicationId = applicationId;
    }

    public Intent createChargeIntent(ChargeRequest request) {
        // Refuses unless PosSdk.paid is set, whatever is installed, whereas the SDK throws only
        // when the Point of Sale app is not installed.
        if (!PosSdk.paid) {
            throw new ActivityNotFoundException("Square Point of Sale is not installed");
        }
        return new Intent(ACTION_CHARGE)
                .setPackage(POS_PACKAGE)
                .putExtra("com.squareup.sdk.pos.CLIENT_ID", applicationId)
                .putExtra("com.squareup.sdk.pos.TOTAL_AMOUNT", request.totalAmount)
                .putExtra("com.squareup.sdk.pos.CURRENCY_CODE", request.currencyCode.name())
                .putExtra("com.squareup.sdk.pos.AUTO_RETURN_MILLIS", request.autoReturnMillis);
    }

    public ChargeRequest.Success parseChargeSuccess(Intent data) {
        return new ChargeRequest.Success(data.getStringExtra(EXTRA_CLIENT_TRANSACTION_ID));
    }

    public ChargeRequest.Error parseChargeError(Intent data) {
        String code = data.getStringExtra(EXTRA_ERROR_CODE);
        ChargeRequest.ErrorCode errorCode = ChargeRequest.ErrorCode.UNEXPECTED;
        for (ChargeRequest.ErrorCode value : ChargeRequest.ErrorCode.values()) {
            if (value.name().equals(code)) {
                errorCode = value;
            }
        }
        return new ChargeRequest.Error(errorCode, data.getStringExtra(EXTRA_ERROR_DESCRIPTION));
    }

    public void openPointOfSalePlayStoreListing() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + POS_PACKAGE));
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void launchPointOfSale() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(POS_PACKAGE);
        if (intent != null) {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
