package au.jallemex.app.activity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.dashboard.RemindMeLaterSheetDialog;

/**
 * Opened by the "remind me later" action of the confirm-tomorrow's-bookings notification. It has
 * no screen of its own: it shows the remind-me-later sheet for the booking in the
 * "alarm_id_booking_id" extra and the visit stored with the previous-day alarm, and closes when
 * the sheet goes away.
 */
public class RemindMeLaterDialogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int bookingId = getIntent().getIntExtra("alarm_id_booking_id", 0);
        int visitId = MainApplication.getContext().getSharedPreferences("prev_day_alarm", MODE_PRIVATE).getInt("visit_id", 0);

        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                super.onFragmentDestroyed(fm, f);
                if (f instanceof RemindMeLaterSheetDialog && !isFinishing()) {
                    finish();
                }
            }
        }, false);

        if (savedInstanceState == null) {
            RemindMeLaterSheetDialog.newInstance(bookingId, visitId, null)
                    .show(getSupportFragmentManager(), "RemindMeLaterSheetDialog");
        }
    }
}
