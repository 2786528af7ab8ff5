/*
 * Loads a booking's photos on a worker thread into images, the list the grid adapter shares, and
 * swaps them in on the UI thread. send checks the recipient, the checked photos and the
 * connection, reads the text fields on the main thread, then posts a form on a second worker
 * thread and handles the answer on the UI thread. The booking stored locally supplies the default
 * subject.
 */
package au.jallemex.app.activity.bookingDetails;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.adapter.bookingdetails.SendEmailPhotosOfJobsAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetBookingImagesResponse;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.Image;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

/**
 * Emails chosen photos of a job to the customer or one of his contacts ("to_emails", "to_name").
 * The booking's photos ("booking_id") are loaded from the server into a grid with checkboxes; the
 * checked ones go with the subject and message to contractor/email-photos-to-customer.
 */
public class SendEmailPhotosOfJobsActivity extends BaseActivity {

    int booking_id;
    String to_emails, to_name;
    TextView tv_back, tv_to, tv_send, tv_no_photos;
    EditText et_subject, et_message;
    ProgressBar pb_send, pb_photos;
    RecyclerView rv_photos;
    /**
     * Shared with the adapter, so its contents are replaced in place and only on the UI thread.
     */
    final List<Image> images = new ArrayList<>();
    SendEmailPhotosOfJobsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_email_photos_of_jobs);
        tv_back = findViewById(R.id.tv_back);
        tv_to = findViewById(R.id.tv_to);
        tv_send = findViewById(R.id.tv_send);
        tv_no_photos = findViewById(R.id.tv_no_photos);
        et_subject = findViewById(R.id.et_subject);
        et_message = findViewById(R.id.et_message);
        pb_send = findViewById(R.id.pb_send);
        pb_photos = findViewById(R.id.pb_photos);
        rv_photos = findViewById(R.id.rv_photos);

        // 0 when the extra is missing.
        booking_id = getIntent().getIntExtra("booking_id", 0);
        to_emails = getIntent().getStringExtra("to_emails");
        to_name = getIntent().getStringExtra("to_name");

        // A missing name or address becomes an empty string; with neither, the line reads " <>".
        tv_to.setText(String.format("%s <%s>", to_name != null ? to_name.trim() : "", to_emails != null ? to_emails : ""));
        Booking booking = Booking.getByID(booking_id);
        // The subject is filled in only when the booking is stored locally; otherwise it starts
        // empty.
        if (booking != null) {
            et_subject.setText(getString(R.string.email_photos_subject, booking.getBooking_num()));
        }

        adapter = new SendEmailPhotosOfJobsAdapter(this, images);
        // Photos are laid out three to a row.
        rv_photos.setLayoutManager(new GridLayoutManager(this, 3));
        rv_photos.setAdapter(adapter);

        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tv_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideMyKeyboard(v);
                send(v);
            }
        });
        // Started after the adapter is attached, so the refresh at the end has an adapter to
        // notify.
        loadPhotos();
    }

    private void loadPhotos() {
        pb_photos.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Collected in a local list so that images is never touched off the main thread.
                final List<Image> found = new ArrayList<>();
                try {
                    GetBookingImagesResponse response = RequestWrapper.getBookingImages(booking_id);
                    // An unauthorised answer or one without a result leaves the grid empty.
                    if (response != null && response.getAuthrezed() && response.getResult() != null) {
                        for (Image image : response.getResult()) {
                            // Entries without a thumbnail ("0") are not photos to show.
                            if (image.getThumbnailPath() != null && !image.getThumbnailPath().equals("0")) {
                                found.add(image);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Whatever was collected before the failure, usually nothing, is still shown
                    // below.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pb_photos.setVisibility(View.GONE);
                        // Cleared and refilled rather than replaced, because the adapter holds
                        // this same list.
                        images.clear();
                        images.addAll(found);
                        adapter.notifyDataSetChanged();
                        // The no-photos text also appears when loading failed.
                        tv_no_photos.setVisibility(images.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
            }
        }).start();
    }

    /**
     * Needs a recipient, at least one checked photo and a connection; the screen closes once the
     * server has accepted the email.
     */
    private void send(final View view) {
        // The adapter's checked items, which are sent as the images field.
        final ArrayList<Integer> checked = adapter.getCheckedItems();
        // Checks run in this order and the first that fails shows its message and stops the send;
        // an address of only spaces counts as empty.
        if (to_emails == null || to_emails.trim().equalsIgnoreCase("")) {
            MsgWrapper.showSnackBar(view, getString(R.string.email_is_empty));
            return;
        }
        if (checked.isEmpty()) {
            MsgWrapper.showSnackBar(view, getString(R.string.select_photos_to_email));
            return;
        }
        if (!MainApplication.isConnected) {
            MsgWrapper.MsgNoInternetConnection();
            return;
        }
        // Each checked id goes into a JSON array; checked ids 12 and 15 are sent as the string
        // "[12,15]".
        final JSONArray imageIds = new JSONArray();
        for (Integer id : checked) {
            imageIds.put(id);
        }
        // The text is read here on the main thread, before the worker starts.
        final String subject = et_subject.getText().toString();
        final String message = et_message.getText().toString();
        // The ring progress stays until the request returns, when it is dismissed whatever the
        // answer.
        MsgWrapper.showRingProgress(pb_send, tv_send);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A missing name is sent as an empty string, so no form value is null; to_emails
                // was checked above, and subject and message come from toString.
                FormBody.Builder body = new FormBody.Builder()
                        .add("booking_id", booking_id + "")
                        .add("to", to_emails)
                        .add("to_name", to_name != null ? to_name : "")
                        .add("subject", subject)
                        .add("message", message)
                        .add("images", imageIds.toString());
                final MsgResponse response = RequestWrapper.emailPhotosToCustomer(body);
                MsgWrapper.dismissRingProgress(pb_send, tv_send);
                // A null response or type leaves the screen open with no message.
                if (response != null && response.getType() != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            switch (response.getType()) {
                                case success:
                                    // On success the server's message is shown as a toast and the
                                    // screen closes; any other type shows that message in a
                                    // snackbar and keeps the screen open.
                                    Toast.makeText(SendEmailPhotosOfJobsActivity.this, response.getMsg(), Toast.LENGTH_LONG).show();
                                    finish();
                                    break;
                                default:
                                    MsgWrapper.showSnackBar(view, response.getMsg());
                                    break;
                            }
                        }
                    });
                }
            }
        }).start();
    }
}
