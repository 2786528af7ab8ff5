/*
 * Shows one complaint, loaded from the local table by the ID passed in the launching Intent, and
 * lets the user jump to its booking, invoice, calendar slot, map location and discussion thread.
 * onCreate binds the views and click listeners. Each onResume reloads the complaint, fills the
 * views through setComplaintsDetails, rebuilds the toolbar menu and starts a background fetch of
 * the booking's images. The fetch thread hands its response to setImage, which runs on the UI
 * thread, keeps only complaint-tagged photos in the shared images list and updates the slider.
 * RefreshComplaint takes a new complaint object and repaints only the parts that depend on its
 * status.
 */
package au.jallemex.app.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.ImageSliderAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetBookingImagesResponse;
import au.jallemex.app.api.respone.ImageDiscussionsObject;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.Complaint;
import au.jallemex.app.db.table.ComplaintType;
import au.jallemex.app.db.table.Image;
import au.jallemex.app.db.table.ImageTag;
import au.jallemex.app.dialog.bookingdetailsdialogs.ChangeComplaintStatusDialog;
import au.jallemex.app.interfaces.ComplaintCallBack;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class ComplaintDetailsNewActivity extends BaseActivity implements View.OnClickListener, ComplaintCallBack {

    TextView         tvCmpNum, tvCmpStatus, tvBokNum, tvInvNum, tvDate, tvAddress, tvType, tvComment, tvCommentCount,
            tvAwaitingAction,
            tvWriteViewDiscussion,tvAction;
    /**
     * Set from the "complaintID" extra, or -1 when that extra is absent; onResume looks the
     * complaint up again by this ID each time the screen resumes.
     */
    int complaintID;
    RelativeLayout   rvDate, rvAddress;
    CardView         cvBokNum, cvInvNum;
    /**
     * Replaced on every onResume and by RefreshComplaint. The click handlers dereference it
     * without null checks, because onResume closes the screen when the lookup returns null.
     */
    public Complaint        complaint;
    Toolbar            myToolbar;
    ViewGroup rlToolBar;
    ImageView        taBack;
    String           showMsg;
    TextView         txtErrorMsg;
    LinearLayout llAwaitingApproval,llPhotos;
    /**
     * The list the slider adapter is built with. setImage clears and refills it in place, then
     * notifies the adapter.
     */
    public List<Image> images = new ArrayList<>();
    public ImageSliderAdapter adapter;
    ViewPager vpPhotos;
    /**
     * Looked up by the complaint's type ID in onResume; only the first entry's name is displayed.
     */
    List<ComplaintType> complaintTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaint_details_new);

        llAwaitingApproval = findViewById(R.id.ll_awaiting_approval);
        myToolbar = findViewById(R.id.my_toolbar);
        txtErrorMsg = findViewById(R.id.txt_error_msg);
        tvCmpNum = findViewById(R.id.tv_cmp_num);
        tvCmpStatus = findViewById(R.id.tv_cmp_status);
        taBack = findViewById(R.id.ta_back);
        cvBokNum = findViewById(R.id.cv_bok_num);
        cvInvNum = findViewById(R.id.cv_inv_num);
        tvBokNum = findViewById(R.id.tv_bok_num);
        tvInvNum = findViewById(R.id.tv_inv_num);
        rvDate = findViewById(R.id.rv_date);
        tvDate = findViewById(R.id.tv_date);
        rlToolBar = findViewById(R.id.actionbar_complaint_details_rlToolBar);
        rvAddress = findViewById(R.id.rv_address);
        tvAddress = findViewById(R.id.tv_address);
        tvType = findViewById(R.id.tv_type);
        tvComment = findViewById(R.id.tv_comment);
        tvCommentCount = findViewById(R.id.tv_comment_count);
        tvWriteViewDiscussion = findViewById(R.id.tv_write_view_discussion);
        tvAction = findViewById(R.id.tv_action);
        llPhotos = findViewById(R.id.ll_photos);
        vpPhotos = findViewById(R.id.vp_photos);
        tvAwaitingAction=findViewById(R.id.tvAwaitingAction);
        setSupportActionBar(myToolbar);
        Utils.setHardwareAcceleratedON(getWindow());
        if (getIntent() != null) {
            // getIntExtra returns -1 when the key is missing.
            complaintID = getIntent().getIntExtra("complaintID", -1);
        }
        // Only listeners are wired here; the data is filled in onResume, so it is shown again each
        // time the screen returns to the foreground.
        afterView();
    }

    /**
     * Every view registered here is handled by the switch in onClick. tvAction gets its own
     * listener in setComplaintsDetails instead.
     */
    public void afterView() {
        taBack.setOnClickListener(this);
        cvBokNum.setOnClickListener(this);
        cvInvNum.setOnClickListener(this);
        rvDate.setOnClickListener(this);
        rvAddress.setOnClickListener(this);
        tvWriteViewDiscussion.setOnClickListener(this);
    }

    private void setComplaintsDetails() {
        try {

            // The status colour is looked up by the complaint's new_complaint_status under the
            // "complaint" type. If the lookup returns null, getColor throws, the outer catch
            // records the exception and the remaining details stay unfilled.
            AllowedBookingStatus allowedBookingStatus = MainApplication.getAllowedBookingStatusByNameAndType(complaint.getNew_complaint_status(), "complaint");

            // Default grey, used when the status has no colour or an empty one.
            String color = "#afafaf";

            if (allowedBookingStatus.getColor() != null && allowedBookingStatus.getColor().length() > 0) {
                color = allowedBookingStatus.getColor();
            }

                rlToolBar.setBackgroundColor(Color.parseColor(color));
                myToolbar.setBackgroundColor(Color.parseColor(color));
                Utils.setBackgroundColor(tvAction, Color.parseColor(color));
                int newColor = Utils.changeStatusBarColor(Color.parseColor(color));
                // setStatusBarColor exists only from API 21. The translucent flag must be cleared
                // and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set for the colour to take effect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getWindow();
                    //statusbar
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(newColor);
                }
            // The invoice card is hidden when a logged-in user has billing info turned off. With
            // no logged-in user, or with billing allowed, it shows only if the booking has
            // invoices.
            if (MainApplication.getLoginUser() != null && !MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                cvInvNum.setVisibility(View.GONE);
            } else {
                if(complaint.getBooking().getInvoices()!=null){
                    cvInvNum.setVisibility(View.VISIBLE);
                }else{
                    cvInvNum.setVisibility(View.GONE);
                }
            }

            tvCmpNum.setText(complaint.getComplaint_num());
            tvCmpStatus.setText(Utils.capitalizeEachWord(complaint.getNew_complaint_status()));
            tvBokNum.setText(complaint.getBooking().getBooking_num());
            tvDate.setText(Utils.sdfDateProfile.format(complaint.getCreated()));
            tvComment.setText(Utils.decodeRequestObjects(complaint.getComment()));

            // For "new", "awaiting approval" and "closed" (case ignored) the action button is
            // hidden. "Awaiting approval" also shows the resolved message. Any other status shows
            // the action button and hides the message.
            if(complaint.getNew_complaint_status().equalsIgnoreCase("new") || complaint.getNew_complaint_status().equalsIgnoreCase("awaiting approval") || complaint.getNew_complaint_status().equalsIgnoreCase("closed")){
                tvAction.setVisibility(View.GONE);
                if(complaint.getNew_complaint_status().equalsIgnoreCase("awaiting approval")){
                    tvAwaitingAction.setVisibility(View.VISIBLE);
                    tvAwaitingAction.setText(R.string.complaint_resolved_);
                }else{
                    tvAwaitingAction.setVisibility(View.GONE);
                }
            }else{
                tvAction.setVisibility(View.VISIBLE);
                tvAwaitingAction.setVisibility(View.GONE);
            }
            // Opens the status dialog with false as its second argument, while the toolbar menu
            // item passes true.
            tvAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        ChangeComplaintStatusDialog
                                .newInstance(complaint,false)
                                .show(getSupportFragmentManager(), "ChangeComplaintStatus");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });

            if (complaintTypes != null && !complaintTypes.isEmpty()) {
                tvType.setText(complaintTypes.get(0).getName());
            }

            // This inner try keeps a failure in the invoice lookup from skipping the address and
            // discussion parts below.
            try {
                if (complaint.getBooking().getConvert_status()!=null&&complaint.getBooking().getConvert_status() == Booking.ConvertStatus.invoice) {
                    if(complaint.getBooking().getInvoices()!=null){
                        // A merged_invoice_id of 0 shows the invoice's own number. Otherwise the
                        // merged number is shown with the merged label; for example, merged number
                        // 105 becomes "105 (" + merged string + ")".
                        if (complaint.getBooking().getInvoices().getMerged_invoice_id() == 0) {
                            tvInvNum.setText(complaint.getBooking().getInvoices().getInvoice_number());
                        } else {
                            String invoiceNumber = complaint.getBooking().getInvoices().getMerged_invoice_num() + " (" + getString(R.string.merged) + ")";
                            tvInvNum.setText(invoiceNumber);
                        }
                    } else {
                        // Hides the card even if the billing check above made it visible, since a
                        // converted booking without invoices has no number to show.
                        cvInvNum.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Utils.setAddress(complaint.getBooking(), rvAddress, tvAddress, true);
            tvWriteViewDiscussion.setTextColor(Color.parseColor(color));
            // A count of zero or less hides the counter and offers "write comment". A count of 1
            // uses the singular string, and 3 becomes "3 " plus the plural string; both offer
            // "view discussion".
            if (complaint.getDiscussions_count() <= 0){
                tvCommentCount.setVisibility(View.GONE);
                tvWriteViewDiscussion.setText(R.string.write_comment);
            } else if (complaint.getDiscussions_count() == 1) {
                tvCommentCount.setVisibility(View.VISIBLE);
                String cmtCount = complaint.getDiscussions_count() + " " + getString(R.string.comment);
                tvCommentCount.setText(cmtCount);
                tvWriteViewDiscussion.setText(R.string.view_discussion);
            } else {
                tvCommentCount.setVisibility(View.VISIBLE);
                String cmtCount = complaint.getDiscussions_count() + " " + getString(R.string.comments);
                tvCommentCount.setText(cmtCount);
                tvWriteViewDiscussion.setText(R.string.view_discussion);
            }
        } catch (Exception e) {
            // Views filled before the failure keep their new values; the rest keep whatever they
            // showed before.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume so changes made on other screens appear here.
        complaint = Complaint.getComplaintByID(complaintID);
        if(complaint != null){
            complaintTypes = ComplaintType.getComplaintType(complaint.getComplaint_type_id());
        } else {
            finish();
            return;
        }
        // setComplaintsDetails catches its own exceptions; a complaint missing from the local
        // table has already closed the screen above.
        setComplaintsDetails();
        // Cleared first so that inflating again on each resume does not duplicate the menu items.
        myToolbar.getMenu().clear();
        // complaint is non-null here, since an ID not found in the local table closed the screen
        // above.
        if(complaint.getNew_complaint_status().equalsIgnoreCase("new") || complaint.getNew_complaint_status().equalsIgnoreCase("awaiting approval")){
            myToolbar.inflateMenu(R.menu.menu_actionbar_complaint_details);
        }else{
            myToolbar.getMenu().clear();
        }
        // The request runs on its own thread and setImage posts its work to the UI thread, which
        // is still running this onResume. The adapter assigned on the next line therefore exists
        // before setImage notifies it.
        getImages(complaint.getBooking());
        adapter = new ImageSliderAdapter(ComplaintDetailsNewActivity.this, images);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The items are always inflated here; onPrepareOptionsMenu decides whether the menu is
        // shown.
        getMenuInflater().inflate(R.menu.menu_actionbar_complaint_details,menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false hides the menu. It is true only for a loaded complaint whose status is
        // "new" or "awaiting approval", with case ignored.
        return complaint != null && (complaint.getNew_complaint_status().equalsIgnoreCase("new") || complaint.getNew_complaint_status().equalsIgnoreCase("awaiting approval"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.menu_actionbar_complaint_details_btn_change_status:
                // Changing the status needs a connection; offline, only the standard no-internet
                // message is shown.
                if (MainApplication.isConnected) {
                    try {
                        // Passes true, whereas the tvAction button in setComplaintsDetails passes
                        // false.
                        ChangeComplaintStatusDialog
                                .newInstance(complaint,true)
                                .show(getSupportFragmentManager(), "ChangeComplaintStatus");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
                // Consumes the change-status item; any other item goes to the superclass.
                return true;
        }
        return  super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.ta_back:
                finish();
                break;

            case R.id.cv_bok_num:
                intent = new Intent(this, BookingDetailesActivityNew.class);
                // Opens the complaint's booking by passing its ID as "bookingID".
                intent.putExtra("bookingID", complaint.getBooking().getId());
                startActivity(intent);
                break;

            case R.id.cv_inv_num:
                // A booking without invoices makes getInvoices() null. The resulting exception is
                // caught and printed, and nothing opens.
                try {
                if(complaint.getBooking().getInvoices().getMerged_invoice_id()==0) {
                    intent = new Intent(this, InvoicesDetailesActivity.class);
                    intent.putExtra("invoiceID", complaint.getBooking().getInvoices().getId());
                    startActivity(intent);
                } else {
                    // A merged invoice is not opened on its own; a snackbar on the card explains
                    // this, with its text taken from MainApplication.sLastActivity.
                    MsgWrapper.showSnackBar(cvInvNum, MainApplication.sLastActivity.getString(R.string.part_of_merged_invoce));
                }
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;

            case R.id.rv_date:
                intent = new Intent(this, CalendarActivity.class);
                // Passes the booking start as epoch milliseconds under "specificTime".
                intent.putExtra("specificTime", complaint.getBooking().getBooking_start().getTime());
                startActivity(intent);
                break;

            case R.id.rv_address:
                // The map needs Google Play services; without them a "map not supported" message
                // is shown instead.
                if (Utils.checkPlayServices()) {
                    intent = new Intent(this, MapActivity.class);
                    // The extra keys "laitude", "longitude", "address" and "bookingID" are the
                    // names MapActivity receives.
                    intent.putExtra("laitude", complaint.getBooking().getLat());
                    intent.putExtra("longitude", complaint.getBooking().getLon());
                    intent.putExtra("address", complaint.getBooking().getBooking_address());
                    intent.putExtra("bookingID", complaint.getBooking().getId());
                    startActivity(intent);
                } else {
                    MsgWrapper.MsgMapNotSupported();
                }
                break;

            case R.id.tv_write_view_discussion:
                // The discussion screen is opened only while connected.
                if (MainApplication.isConnected) {
                    intent = new Intent(this, ComplaintMessagesActivity.class);
                    intent.putExtra("complaintID", complaint.getId());
                    startActivity(intent);
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
                break;
        }
    }
    /**
     * Runs the image request off the main thread for the given booking, which onResume passes as
     * the complaint's booking. While offline it only hides the photos section.
     */
    public void getImages(Booking calenderEvents) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MainApplication.isConnected) {
                        GetBookingImagesResponse getBookingImagesResponse = RequestWrapper.getBookingImages(calenderEvents.getId());
                        setImage(getBookingImagesResponse);
                    } else {
                        // UI work goes through the activity last recorded in
                        // MainApplication.sLastActivity; if that is null, nothing is posted.
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (llPhotos != null) {
                                            llPhotos.setVisibility(View.GONE);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Any failure, such as a failed request, is only printed, and the photos
                    // section keeps its current visibility.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Runs on the UI thread through sLastActivity, so it may be called from the fetch thread.
     */
    public void setImage(GetBookingImagesResponse getBookingImagesResponse) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // A null or unauthorised response hides the photos section and leaves the
                        // images list unchanged.
                        if (getBookingImagesResponse == null || !getBookingImagesResponse.getAuthrezed()) {
                            llPhotos.setVisibility(View.GONE);
                            return;
                        }
                        List<Image> imageStringList = getBookingImagesResponse.getResult();
                        if (imageStringList == null || imageStringList.isEmpty()) {
                            llPhotos.setVisibility(View.GONE);
                            return;
                        }

                        // Cleared first so that repeated resumes do not add the same images again.
                        images.clear();
                        for (int i = 0; i < imageStringList.size(); i++) {
                            Image imageString = imageStringList.get(i);
                            imageString.setBooking(complaint.getBooking());
                            // Joins the image's discussion messages with a newline after each one;
                            // for example, messages "a" and "b" become "a\nb\n".
                            if (imageString.getDiscussions() != null && !imageString.getDiscussions().isEmpty()) {
                                StringBuilder imageDiscussions = new StringBuilder();
                                for (int j = 0; j < imageString.getDiscussions().size(); j++) {
                                    imageDiscussions.append(Utils.decodeRequestObjects(((ImageDiscussionsObject) imageString.getDiscussions().get(j)).getUser_message())).append("\n");
                                }
                                imageString.setImageComment(imageDiscussions.toString());
                            }

                            // Only images with a known tag are considered. An image is kept when
                            // its tag name contains lowercase "complaint" or equals "Complaint" or
                            // "Complaints" (case ignored), and its thumbnail path is not "0". For
                            // example, the tag "Complaints" fails the case-sensitive contains
                            // check but matches through equalsIgnoreCase.
                            ImageTag imageTag = ImageTag.getByID(imageString.getTag());
                            if (imageTag != null) {
                                if ((imageTag.getIamgeTagName().contains("complaint") || imageTag.getIamgeTagName().equalsIgnoreCase("Complaints") || imageTag.getIamgeTagName().equalsIgnoreCase("Complaint")) && !imageString.getThumbnailPath().equals("0")) {
                                    images.add(imageString);
                                }
                            }

                            if (images.size() > 0)
                                llPhotos.setVisibility(View.VISIBLE);
                        }
                        // The section's final visibility depends only on whether any image passed
                        // the tag filter.
                        if (images.size() > 0) {
                            llPhotos.setVisibility(View.VISIBLE);
                        } else {
                            llPhotos.setVisibility(View.GONE);
                        }

                        // The adapter is notified of the refilled list and then set on the pager.
                        adapter.notifyDataSetChanged();
                        vpPhotos.setAdapter(adapter);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });
        }
    }
/**
 * Replaces the complaint and redraws only its status-driven parts: the colours, the status text,
 * the action and awaiting views, and the toolbar menu. Invoice, address, discussion count and
 * images are left as they are. There is no try/catch here, so exceptions reach the caller.
 */
@Override
    public void RefreshComplaint(Complaint complaint) {
            this.complaint = complaint;

        AllowedBookingStatus allowedBookingStatus = MainApplication.getAllowedBookingStatusByNameAndType(this.complaint.getNew_complaint_status(), "complaint");

        String color = "#afafaf";
        if (allowedBookingStatus.getColor() != null && allowedBookingStatus.getColor().length() > 0) {
            color = allowedBookingStatus.getColor();
        }
        rlToolBar.setBackgroundColor(Color.parseColor(color));
        myToolbar.setBackgroundColor(Color.parseColor(color));
        Utils.setBackgroundColor(tvAction, Color.parseColor(color));
        tvWriteViewDiscussion.setTextColor(Color.parseColor(color));
        int newColor = Utils.changeStatusBarColor(Color.parseColor(color));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            //statusbar
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(newColor);
        }
        tvCmpStatus.setText(Utils.capitalizeEachWord(this.complaint.getNew_complaint_status()));
        if(this.complaint.getNew_complaint_status().equalsIgnoreCase("new") || this.complaint.getNew_complaint_status().equalsIgnoreCase("awaiting approval") || this.complaint.getNew_complaint_status().equalsIgnoreCase("closed")){
            tvAction.setVisibility(View.GONE);
            if(this.complaint.getNew_complaint_status().equalsIgnoreCase("awaiting approval")){
                tvAwaitingAction.setVisibility(View.VISIBLE);
                tvAwaitingAction.setText(R.string.complaint_resolved_);
            }else{
                tvAwaitingAction.setVisibility(View.GONE);
            }
        }else{
            tvAction.setVisibility(View.VISIBLE);
            tvAwaitingAction.setVisibility(View.GONE);
        }
        // Cleared before inflating, as in onResume, so the items are not duplicated.
        myToolbar.getMenu().clear();
        if(this.complaint.getNew_complaint_status().equalsIgnoreCase("new") || this.complaint.getNew_complaint_status().equalsIgnoreCase("awaiting approval")){
            myToolbar.inflateMenu(R.menu.menu_actionbar_complaint_details);
        }else{
            myToolbar.getMenu().clear();
        }
    }
}
