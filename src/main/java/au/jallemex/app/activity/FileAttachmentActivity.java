/*
 * Shows the file attachments of one booking, whose id comes from the intent extra booking_id and
 * is 0 when that extra is absent. onCreate binds the views and the toolbar, and each onResume puts
 * up shimmer placeholders and calls prepareAttachment. When online, that method fetches the list
 * on a worker thread with the login user's access token. It posts the outcome back through
 * runOnUiThread, where the adapter, the no-data view or an error dialog is shown. Offline, only a
 * message appears and the placeholders stay up.
 */
package au.jallemex.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.FileAttachmentsAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.FileAttachmentResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.interfaces.ActionbarListener;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.joanzapata.iconify.widget.IconTextView;

public class FileAttachmentActivity extends BaseActivity {

    RecyclerView rvAttachment;
    Toolbar myToolbar;
    TextView tvBack;
    ProgressBar pb_loading;
    FileAttachmentsAdapter fileAttachmentsAdapter;
    ShimmerFrameLayout mShimmerViewContainer;
    LinearLayout ll_loading_placeholders, LlNoDataFound;
    TextView tvNoDataFound;

    /**
     * Read once in onCreate and sent with every request; 0 is the fallback when the extra is
     * missing.
     */
    int bookingID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_attachment);

        rvAttachment = (RecyclerView) findViewById(R.id.rvAttachment);
        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        tvBack = (TextView) findViewById(R.id.tv_back);
        pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
        LlNoDataFound = (LinearLayout) findViewById(R.id.ll_no_data_found);
        tvNoDataFound = (TextView) findViewById(R.id.tv_no_data_found);
        mShimmerViewContainer = (ShimmerFrameLayout) findViewById(R.id.shimmer_view_container);
        ll_loading_placeholders = (LinearLayout) findViewById(R.id.ll_loading_placeholders);

        if (getIntent() != null) {
            // A failure while reading the extra is logged and bookingID keeps 0.
            try {
                bookingID = getIntent().getIntExtra("booking_id", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        rvAttachment.setLayoutManager(linearLayoutManager);

        Utils.setHardwareAcceleratedON(getWindow());
        setSupportActionBar(myToolbar);

        ActionbarListener actionbarListener = new ActionbarListener();
        TextView ta_back = (TextView) findViewById(R.id.ta_back);
        IconTextView taSearch = (IconTextView) findViewById(R.id.ta_search);
        // The search icon is hidden, so only the back action gets the shared listener.
        taSearch.setVisibility(View.GONE);
        tvBack.setText(R.string.file_attachment);

        if (ta_back != null) {
            ta_back.setOnClickListener(actionbarListener);
        }

    }

    private void prepareAttachment() {
        // Checked on the calling thread before any work starts; the offline branch leaves the
        // screen in its loading state.
        if (MainApplication.isConnected) {
            Thread attachmentThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        // A blocking network call, which is why it runs on this worker thread. Any
                        // exception thrown by it or by the token lookup goes to the catch below.
                        final FileAttachmentResponse fileAttachmentResponse = RequestWrapper.getFileAttachment(bookingID, MainApplication.getLoginUser().getAccess_token());
                        // Views may only be touched on the UI thread, so the result is handed over
                        // there.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // On an unauthorised or error response the placeholders are not
                                // hidden, so the screen stays in its loading state. A null one (a
                                // network failure, already told as a server error) hides them.
                                if (fileAttachmentResponse != null) {
                                    if (fileAttachmentResponse.getAuthrezed()) {
                                        switch (fileAttachmentResponse.getType()) {
                                            case success:
                                                // A success with no attachments switches to the
                                                // no-data view instead of showing an empty list.
                                                if (fileAttachmentResponse.getAllAttachments().size() > 0) {
                                                    fileAttachmentsAdapter = new FileAttachmentsAdapter(FileAttachmentActivity.this, fileAttachmentResponse.getAllAttachments());
                                                    rvAttachment.setAdapter(fileAttachmentsAdapter);
                                                    rvAttachment.setVisibility(View.VISIBLE);
                                                    mShimmerViewContainer.useDefaults();
                                                    ll_loading_placeholders.setVisibility(View.GONE);
                                                    LlNoDataFound.setVisibility(View.GONE);
                                                } else {
                                                    LlNoDataFound.setVisibility(View.VISIBLE);
                                                    mShimmerViewContainer.useDefaults();
                                                    ll_loading_placeholders.setVisibility(View.GONE);
                                                    rvAttachment.setVisibility(View.GONE);
                                                }
                                                break;
                                            // The response's own message is shown as it is, and
                                            // the placeholders are left visible.
                                            case error:
                                                MsgWrapper.MsgshowErrorDialog("Error", fileAttachmentResponse.getMsg());
                                        }
                                    }
                                } else {
                                    mShimmerViewContainer.useDefaults();
                                    ll_loading_placeholders.setVisibility(View.GONE);
                                }
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // The exception text is captured here and shown in the dialog after the
                        // placeholders are hidden.
                        final String errorMsg = ex.toString();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                mShimmerViewContainer.useDefaults();
                                ll_loading_placeholders.setVisibility(View.GONE);
                                MsgWrapper.MsgshowErrorDialog("Error", errorMsg);
                            }
                        });
                    }
                }
            });
            attachmentThread.start();
        } else {
            MsgWrapper.MsgInternetIsOfflineEstimates();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume shows the placeholders and fetches again, so coming back to the screen
        // refreshes the list.
        mShimmerViewContainer.startShimmerAnimation();
        ll_loading_placeholders.setVisibility(View.VISIBLE);
        rvAttachment.setVisibility(View.GONE);
        prepareAttachment();
    }
}
