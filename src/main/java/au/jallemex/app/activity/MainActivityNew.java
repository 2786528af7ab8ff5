package au.jallemex.app.activity;

import android.content.Intent;
import android.os.Bundle;

import au.jallemex.customer.activity.LoginActivity;

/**
 * Landing screen that the builds of the other brand package open after logging out, switching
 * account or following a booking link, where other builds open LoginActivity directly. It hands
 * its extras ("count", "bookingID", "switchAccount") on to the one login screen and closes.
 */
public class MainActivityNew extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, LoginActivity.class);
        if (getIntent() != null && getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }
}
