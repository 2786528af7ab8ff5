/*
 * Shows the repeated bookings under one parent booking and lets the user accept some, accept all,
 * or decline all of those not yet assigned. onCreate binds the views, reads parent_id from the
 * intent and starts getBookings, which fetches the list on a worker thread and hands it to the
 * adapter on the UI thread. The three action paths build a JSONArray of booking ids from the
 * shared bookings field. They send it, with parent_id and an accept-or-decline flag, through
 * RequestWrapper.getAcceptBookingNotAssign. Network calls always run on new threads while view
 * changes are posted to a UI thread, and a successful accept saves the returned bookings and
 * reloads the list.
 */
package au.jallemex.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.JobRequestRepeatedBookingsAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AcceptRejectNotAssignedBookingResponse;
import au.jallemex.app.api.respone.JobRequestRepeatedBookingsResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Keeps the fetched list and the selection-mode flag in fields so the menu handlers, the
 * accept-selected button and the adapter refresh all work on the same data.
 */
public class JobRequestRepeatedBookingsActivity extends BaseActivity {

    /**
     * Full-screen progress overlay, shown while the list loads and, together with tv_information,
     * while an accept or decline request runs.
     */
    public ViewGroup ll_progress;

    public RecyclerView rv_job_request_repeated_bookings;
    /**
     * Rebuilt each time getBookings gets a non-empty result and null until the first one, which is
     * why onOptionsItemSelected checks it before notifying.
     */
    JobRequestRepeatedBookingsAdapter bookingsRepeatedAdapter;
    /**
     * Last non-empty list returned by the server, null until the first load; every accept or
     * decline path reads ids and assignment status from it, and the selection path also reads each
     * row's checked state.
     */
    ArrayList<JobRequestRepeatedBookingsResponse.Result> bookings;

    /**
     * The spinner takes the place of tv_accept_selected while a selection request is being
     * started.
     */
    ProgressBar pb_accept_selected;
    TextView tv_accept_selected;

    /**
     * Extra message shown with the overlay only during accept or decline requests, never during a
     * plain load.
     */
    TextView tv_information;

    /**
     * Bottom bar holding the accept-selected button; it and accept_selected are switched on
     * together from the menu and switched off together after a selection request returns.
     */
    public ViewGroup ll_accept_selected;
    public boolean accept_selected = false;

    /**
     * Parent booking id taken from the "parent_id" extra, -1 when the extra is missing and 0 when
     * there is no intent; it is sent with every fetch and every accept or decline request.
     */
    int parent_id;

    TextView tv_title;

    /**
     * Wires the views and toolbar, then starts the first load and installs the accept-selected
     * click handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_request_repeated_bookings);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        ImageView iv_close = findViewById(R.id.iv_close);
        rv_job_request_repeated_bookings = findViewById(R.id.rv_job_request_repeated_bookings);

        ll_progress = findViewById(R.id.ll_progress);
        ll_accept_selected = findViewById(R.id.ll_accept_selected);
        tv_accept_selected = findViewById(R.id.tv_accept_selected);
        pb_accept_selected = findViewById(R.id.pb_accept_selected);
        tv_information = findViewById(R.id.tv_information);

        if (getIntent() != null) {
            parent_id = getIntent().getIntExtra("parent_id", -1);
        }

        setSupportActionBar(toolbar);

        Utils.setHardwareAcceleratedON(getWindow());

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rv_job_request_repeated_bookings.setLayoutManager(layoutManager);

        // The close icon only finishes the activity; any request thread already started keeps
        // running.
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // getBookings returns at once because its work runs on its own thread, so bookings may
        // still be null when the accept button is first tapped; the click handler checks for that.
        getBookings();
        acceptSelected();
    }

    /**
     * Returning true makes the three action items appear in the toolbar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_actionbar_job_request_repeated_bookings, menu);
        return true;
    }

    /**
     * Maps the three menu items to their actions; each returns true to mark the item handled, and
     * any other id falls through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.btn_accept_selected:
                // Selection mode only changes this flag and the bottom bar; notifying the adapter
                // makes every visible row rebind, and the notify is skipped when no list has
                // loaded yet.
                accept_selected = true;
                ll_accept_selected.setVisibility(View.VISIBLE);
                if (bookingsRepeatedAdapter != null) {
                    bookingsRepeatedAdapter.notifyDataSetChanged();
                }
                return true;
            case R.id.btn_accept_all:
                acceptBookingFromAssignmentMethodsDialog();
                return true;
            case R.id.btn_decline_all:
                declineBookingFromAssignmentMethodsDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fetches the repeated bookings for parent_id on a new thread. Offline, it only shows the
     * no-connection message and leaves the current list in place. A null response or an empty
     * result also keeps the old list and adapter, and only a non-empty result replaces them. It is
     * called again after a successful accept, so it runs while an earlier adapter is still on
     * screen.
     */
    private void getBookings() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (MainApplication.isConnected) {
                    // showProgress posts to the UI thread, so the overlay appears while this
                    // thread blocks on the request below.
                    showProgress();

                    JobRequestRepeatedBookingsResponse repeatedBookingsResponse = RequestWrapper.getRepeatedBookings(parent_id);
                    if (repeatedBookingsResponse != null) {
                        if (repeatedBookingsResponse.getResult() != null && !repeatedBookingsResponse.getResult().isEmpty()) {
                            // The old list, which the current adapter was built with, is emptied
                            // on the UI thread together with a notify to that adapter.
                            if (bookings != null) {
                                final ArrayList<JobRequestRepeatedBookingsResponse.Result> oldBookings = bookings;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        oldBookings.clear();
                                        if (bookingsRepeatedAdapter != null) {
                                            bookingsRepeatedAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                            bookings = repeatedBookingsResponse.getResult();
                            setAdapter(bookings);
                        }
                    }

                    // Reached whether or not the response held data, so the overlay is hidden
                    // after every online attempt.
                    dismissProgress();
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });
        thread.start();
    }

    /**
     * Builds the adapter on the UI thread because the RecyclerView must be changed there; the list
     * is a final parameter so the posted runnable can capture it. A null or empty list is ignored,
     * so the screen keeps whatever it showed before.
     */
    private void setAdapter(final ArrayList<JobRequestRepeatedBookingsResponse.Result> bookings) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (bookings != null && !bookings.isEmpty()) {
                        bookingsRepeatedAdapter = new JobRequestRepeatedBookingsAdapter(bookings, JobRequestRepeatedBookingsActivity.this);
                        rv_job_request_repeated_bookings.setAdapter(bookingsRepeatedAdapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * This and the three helpers below post their visibility change through runOnUiThread, so any
     * thread may call them; on the UI thread Android runs the change immediately.
     */
    public void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ll_progress.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ll_progress.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same overlay as showProgress plus tv_information, used only by the accept and decline paths.
     */
    public void showProgressWithInformation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ll_progress.setVisibility(View.VISIBLE);
                    tv_information.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void dismissProgressWithInformation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ll_progress.setVisibility(View.GONE);
                    tv_information.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Installs the accept-selected click handler. The handler collects, on the UI thread, the ids
     * of checked rows that are not yet assigned and sends them as an accept request on a worker
     * thread. With nothing to send it restores the button and shows a message instead of calling
     * the server.
     */
    private void acceptSelected() {
        tv_accept_selected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainApplication.isConnected) {
                    // This runs from a click, so it is already on the UI thread and the
                    // button-to-spinner swap happens before the loop below.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                tv_accept_selected.setVisibility(View.GONE);
                                pb_accept_selected.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    showProgressWithInformation();

                    boolean flag = false;
                    final JSONArray jsonArrayBookingIds = new JSONArray();
                    if (bookings != null) {
                        for (int i = 0; i < bookings.size(); i++) {
                            // Rows whose status is "assigned", in any case, are skipped even when
                            // checked. Example: first row "Assigned" and checked, second row
                            // another status and checked, third row another status and unchecked;
                            // only the second row's id is put in the array, and flag becomes true.
                            if (!bookings.get(i).getAssignment_status().equalsIgnoreCase("assigned")) {
                                if (bookings.get(i).ismChecked()) {
                                    flag = true;
                                    jsonArrayBookingIds.put(bookings.get(i).getBooking_id());
                                }
                            }
                        }
                    }

                    // flag is true exactly when at least one id was put into jsonArrayBookingIds.
                    if (flag) {
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The second argument is 1 on both accept paths and 0 on the
                                // decline path; that value is the only difference between accept
                                // and decline in the request.
                                AcceptRejectNotAssignedBookingResponse acceptRejectNotAssignedBookingResponse = RequestWrapper.getAcceptBookingNotAssign(parent_id, 1, jsonArrayBookingIds);
                                if (acceptRejectNotAssignedBookingResponse != null) {
                                    if (acceptRejectNotAssignedBookingResponse.getType() != null) {
                                        // Both branches show the server's message, and only
                                        // success also saves the returned bookings and reloads the
                                        // list.
                                        switch (acceptRejectNotAssignedBookingResponse.getType()) {
                                            case error:
                                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            // setDuration(4000) replaces the LENGTH_LONG
                                                            // duration, and the text view is allowed three lines
                                                            // so longer server messages can wrap.
                                                            Snackbar snackbar = Snackbar.make(rv_job_request_repeated_bookings, acceptRejectNotAssignedBookingResponse.getMsg(), Snackbar.LENGTH_LONG).setDuration(4000);
                                                            final TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                                                            textView.setMaxLines(3);
                                                            snackbar.show();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                                break;
                                            case success:
                                                if (MainApplication.sLastActivity != null) {
                                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                Snackbar snackbar = Snackbar.make(rv_job_request_repeated_bookings, acceptRejectNotAssignedBookingResponse.getMsg(), Snackbar.LENGTH_LONG).setDuration(4000);
                                                                final TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                                                                textView.setMaxLines(3);
                                                                snackbar.show();
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                }
                                                // The response carries updated Booking rows, which
                                                // are stored locally through Booking.saveBookings
                                                // before the list is fetched again.
                                                AcceptRejectNotAssignedBookingResponse.ResultObject acceptRejectedJobRequestResultObject = acceptRejectNotAssignedBookingResponse.getResultObject();
                                                if (acceptRejectedJobRequestResultObject != null) {
                                                    // This local list shadows the bookings field; the
                                                    // field is replaced only through getBookings below.
                                                    ArrayList<Booking> bookings = acceptRejectedJobRequestResultObject.getBookings();
                                                    if (bookings != null && bookings.size() > 0) {
                                                        Booking.saveBookings(bookings);
                                                    }
                                                }

                                                // Starts another worker thread that shows the
                                                // overlay and reloads the list, so the reload
                                                // overlaps the cleanup posted below.
                                                getBookings();

                                                break;
                                        }
                                    }
                                }

                                // Runs after every response, including a null one or one with no
                                // type, so the overlay, information text, bottom bar and selection
                                // flag are reset once the request returns.
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                dismissProgressWithInformation();
                                                tv_accept_selected.setVisibility(View.VISIBLE);
                                                pb_accept_selected.setVisibility(View.GONE);
                                                ll_accept_selected.setVisibility(View.GONE);
                                                accept_selected = false;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        thread.start();
                    } else {
                        // No row qualified, so the spinner is swapped back to the button text and
                        // the overlay shown earlier is hidden before the message.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    tv_accept_selected.setVisibility(View.VISIBLE);
                                    pb_accept_selected.setVisibility(View.GONE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        dismissProgressWithInformation();
                        MsgWrapper.showSnackBar(rv_job_request_repeated_bookings, "Select at least booking");
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });
    }

    /**
     * Asks for confirmation; on Yes it sends every not-yet-assigned booking id as an accept
     * request with flag 1 on a new thread, ignoring the checked state. Offline it shows only the
     * no-connection message. Exceptions while building the dialog or starting the thread are
     * printed and recorded to Crashlytics.
     */
    private void acceptBookingFromAssignmentMethodsDialog() {
        try {
            new AlertDialog.Builder(JobRequestRepeatedBookingsActivity.this).setMessage(getString(R.string.are_you_sure_you_want_to_accept_bookings)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (MainApplication.isConnected) {
                                        // Posted from the worker thread; the overlay is hidden
                                        // again in the error and success branches below, or when
                                        // the request fails.
                                        showProgressWithInformation();

                                        // Same filter as the selection path but without the
                                        // checked test; when no list has loaded, the array stays
                                        // empty and is still sent.
                                        final JSONArray jsonArrayBookingIds = new JSONArray();
                                        if (bookings != null) {
                                            for (int i = 0; i < bookings.size(); i++) {
                                                if (!bookings.get(i).getAssignment_status().equalsIgnoreCase("assigned")) {
                                                    jsonArrayBookingIds.put(bookings.get(i).getBooking_id());
                                                }
                                            }
                                        }

                                        AcceptRejectNotAssignedBookingResponse acceptRejectNotAssignedBookingResponse = RequestWrapper.getAcceptBookingNotAssign(parent_id, 1, jsonArrayBookingIds);
                                        if (acceptRejectNotAssignedBookingResponse != null) {
                                            if (acceptRejectNotAssignedBookingResponse.getType() != null) {
                                                switch (acceptRejectNotAssignedBookingResponse.getType()) {
                                                    case error:
                                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {
                                                                    // Hiding the overlay and showing the message share
                                                                    // one posted runnable, so both happen in the same
                                                                    // UI-thread step.
                                                                    dismissProgressWithInformation();
                                                                    Snackbar snackbar = Snackbar.make(rv_job_request_repeated_bookings, acceptRejectNotAssignedBookingResponse.getMsg(), Snackbar.LENGTH_LONG).setDuration(4000);
                                                                    final TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                                                                    textView.setMaxLines(3);
                                                                    snackbar.show();
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        });
                                                        break;
                                                    case success:
                                                        if (MainApplication.sLastActivity != null) {
                                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    try {
                                                                        dismissProgressWithInformation();
                                                                        Snackbar snackbar = Snackbar.make(rv_job_request_repeated_bookings, acceptRejectNotAssignedBookingResponse.getMsg(), Snackbar.LENGTH_LONG).setDuration(4000);
                                                                        final TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                                                                        textView.setMaxLines(3);
                                                                        snackbar.show();
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                        // Same save-then-reload step as the selection path:
                                                        // the returned rows are stored, then getBookings
                                                        // fetches the list again for parent_id.
                                                        AcceptRejectNotAssignedBookingResponse.ResultObject acceptRejectedJobRequestResultObject = acceptRejectNotAssignedBookingResponse.getResultObject();
                                                        if (acceptRejectedJobRequestResultObject != null) {
                                                            ArrayList<Booking> bookings = acceptRejectedJobRequestResultObject.getBookings();
                                                            if (bookings != null && bookings.size() > 0) {
                                                                Booking.saveBookings(bookings);
                                                            }
                                                        }

                                                        getBookings();

                                                        break;
                                                }
                                            }
                                        }
                                        if (acceptRejectNotAssignedBookingResponse == null || acceptRejectNotAssignedBookingResponse.getType() == null) {
                                            dismissProgressWithInformation();
                                        }
                                    } else {
                                        MsgWrapper.MsgNoInternetConnection();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    dismissProgressWithInformation();
                                }

                            }
                        });
                        thread.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // No only closes the dialog; no request is made.
                    dialog.dismiss();
                }
            }).create().show();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Mirror of the accept-all dialog that sends the not-yet-assigned ids with flag 0. Any
     * response that carries a type shows the server's message and hides the overlay. Nothing is
     * saved afterwards and the list is not reloaded.
     */
    private void declineBookingFromAssignmentMethodsDialog() {
        try {
            new AlertDialog.Builder(JobRequestRepeatedBookingsActivity.this).setMessage(getString(R.string.are_you_sure_you_want_to_decline_bookings)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (MainApplication.isConnected) {
                                        showProgressWithInformation();

                                        final JSONArray jsonArrayBookingIds = new JSONArray();
                                        if (bookings != null) {
                                            for (int i = 0; i < bookings.size(); i++) {
                                                if (!bookings.get(i).getAssignment_status().equalsIgnoreCase("assigned")) {
                                                    jsonArrayBookingIds.put(bookings.get(i).getBooking_id());
                                                }
                                            }
                                        }

                                        AcceptRejectNotAssignedBookingResponse acceptRejectNotAssignedBookingResponse = RequestWrapper.getAcceptBookingNotAssign(parent_id, 0, jsonArrayBookingIds);
                                        if (acceptRejectNotAssignedBookingResponse != null) {
                                            if (acceptRejectNotAssignedBookingResponse.getType() != null) {
                                                // There is no switch on the type here, so error and
                                                // success are shown the same way; this try also
                                                // records to Crashlytics any exception thrown while
                                                // posting the message.
                                                try {
                                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                dismissProgressWithInformation();
                                                                Snackbar snackbar = Snackbar.make(rv_job_request_repeated_bookings, acceptRejectNotAssignedBookingResponse.getMsg(), Snackbar.LENGTH_LONG).setDuration(4000);
                                                                final TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                                                                textView.setMaxLines(3);
                                                                snackbar.show();
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                }
                                            }
                                        }
                                        if (acceptRejectNotAssignedBookingResponse == null || acceptRejectNotAssignedBookingResponse.getType() == null) {
                                            dismissProgressWithInformation();
                                        }
                                    } else {
                                        MsgWrapper.MsgNoInternetConnection();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                        thread.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
