/*
 * Shows a booking's images full screen in a swipeable dialog, with a tag, service, author and date
 * summary per image and a panel for reading and posting comments on the current image. newInstance
 * hands in the images, start index and booking, and onCreateDialog builds the pager and the hidden
 * discussion panel from that data. Page changes store the index in the shared position field,
 * which the detail, fetch and send code all read. A background thread loads the image tags and
 * then redraws the current page's details. Opening the comment panel fetches that image's
 * discussion on another thread, and sending a message posts it and appends the reply to the list.
 */
package au.jallemex.customer.dialog;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.ExtensiblePageIndicator;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AddDiscussionResponse;
import au.jallemex.app.api.respone.BookingDiscussionResponse;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.Image;
import au.jallemex.app.db.table.ImageTag;
import au.jallemex.app.fontawesome.TextAwesome;
import au.jallemex.customer.adapter.CustomerImageDiscussionRecyclerViewAdapter;
import au.jallemex.customer.adapter.FullScreenImageDiscussionAdapter;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog fragment that also listens to its own pager, so each swipe updates the shown index and
 * the detail rows. Only fullImageName goes into the saved state; the image list, booking and token
 * live in plain fields set through newInstance, so a recreated instance has no images.
 */
public class DialogViewImageCustomer extends DialogFragment implements ViewPager.OnPageChangeListener {
    /**
     * Index of the page on screen, within images; set by newInstance and by each page change, and
     * read when comments are fetched or posted.
     */
    private int position = 0;
    private TextView tvImageNumber;
    private Toolbar activity_full_image_toolBar;
    /**
     * Image list passed by the caller; the send code writes the new comment count back into its
     * entries with setCount.
     */
    private List<Image> images;
    private TextView tv_see_more, tv_image_details_tag_service, tv_image_details_create_time, tv_image_details_comment;

    private ViewGroup rl_bottoms;
    FullScreenImageDiscussionAdapter adapter;
    private String fullImageName;
    /**
     * Tag list filled by getTagName on a worker thread; it stays null until that request returns,
     * and until then no tag name can be matched.
     */
    private List<ImageTag> imageTagList;
    private ViewPager pager3;
    Booking booking;
    /**
     * Token read from the customer settings in setData and sent with every discussion request; it
     * is an empty string when the key is absent.
     */
    private String access_token;
    private boolean isLogin;
    /**
     * Comments of the image whose panel is open, in display order; each opening of the panel
     * replaces it with a new list.
     */
    private List<BookingDiscussionResultObject> imageDiscussionsList = new ArrayList<>();
    /**
     * Adapter bound to the discussion list; it is reset to null on each opening so the first
     * result or first sent message creates a new one.
     */
    private CustomerImageDiscussionRecyclerViewAdapter adapterComment;
    private TextView leftArrow, rightArrow;
    private TextAwesome ta_arrowLeft, ta_arrowRight;

    /**
     * Factory callers use instead of the constructor, since the data reaches the fragment only
     * through setData and not through arguments.
     */
    public static DialogViewImageCustomer newInstance(int pos, String imagePath, List<Image> images, Booking booking) {
        DialogViewImageCustomer f = new DialogViewImageCustomer();
        f.setData(pos, imagePath, images, booking);
        return f;
    }

    /**
     * Stores the caller's data and reads the access token; if reading the preferences throws, the
     * error is printed and access_token stays null.
     */
    private void setData(int pos, String imagePath, List<Image> images, Booking booking) {
        position = pos;
        this.fullImageName = imagePath;
        this.images = images;
        this.booking = booking;
        try {
            SharedPreferences customerSetting = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
            access_token = customerSetting.getString("access_code", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle instance) {
        // Keeps the soft keyboard hidden when the dialog opens, so the comment box does not pop it
        // up before the user taps it.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        // A transparent window background lets the full-screen layout set its own colour without
        // the default dialog frame behind it.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(layoutInflater, parent, instance);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the path only when setData did not run, which is the case for an instance the
        // system recreated from saved state.
        if (fullImageName == null) {
            fullImageName = savedInstanceState.getString("imgPath");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the path under the same key onCreate reads it back from.
        outState.putString("imgPath", fullImageName);
    }

    /**
     * Builds the whole view in code, so onCreateView adds nothing beyond the window setup.
     * A dialog rebuilt by the system has no images, so it is dismissed with a plain dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (images == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        // The dialog is built on the hosting activity and filled from the inflated layout below.
        Dialog dialog = new Dialog(getActivity());
        View view = View.inflate(getActivity(), R.layout.view_images_pager, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ExtensiblePageIndicator extensiblePageIndicator = view.findViewById(R.id.flexibleIndicator);
        TextView taBack = (TextView) view.findViewById(R.id.activity_full_image_taBack);
        TextView taDel = (TextView) view.findViewById(R.id.ta_close);
        View view_bottom = (View) view.findViewById(R.id.view_bottom);
        tv_see_more = (TextView) view.findViewById(R.id.tv_see_more);
        tv_image_details_tag_service = (TextView) view.findViewById(R.id.tv_image_details_tag_service);
        tv_image_details_create_time = (TextView) view.findViewById(R.id.tv_image_details_create_time);
        tv_image_details_comment = (TextView) view.findViewById(R.id.tv_image_details_comment);

        leftArrow = (TextView) view.findViewById(R.id.tv_left_arrow);
        rightArrow = (TextView) view.findViewById(R.id.tv_right_arrow);
        ta_arrowLeft = (TextAwesome) view.findViewById(R.id.ta_arrowLeft);
        ta_arrowRight = (TextAwesome) view.findViewById(R.id.ta_arrowRight);

        tvImageNumber = (TextView) view.findViewById(R.id.activity_full_image_tvImageNumber);
        activity_full_image_toolBar = (Toolbar) view.findViewById(R.id.activity_full_image_toolBar);
        rl_bottoms = (ViewGroup) view.findViewById(R.id.rl_bottoms);
        // The discussion stub is inflated at once so its child views can be found and wired now.
        // After inflation, visibility calls on the stub apply to the inflated view, so hiding the
        // stub here hides the comment panel and setVisibility on it later shows or hides it.
        final ViewStub vsImageDiscussion = (ViewStub) view.findViewById(R.id.vs_image_discussion);
        final View vsInflateView = vsImageDiscussion.inflate();
        vsImageDiscussion.setVisibility(View.GONE);
        final LinearLayout llBack = (LinearLayout) vsInflateView.findViewById(R.id.llBack);
        final RecyclerView lvDiscussion = (RecyclerView) vsInflateView.findViewById(R.id.lv_discussion);
        final EditText edStatusMessage = (EditText) vsInflateView.findViewById(R.id.ed_statusMessage);
        final TextView tcaSendMessage = (TextView) vsInflateView.findViewById(R.id.tca_send_message);
        final LinearLayout llProgressBar = (LinearLayout) vsInflateView.findViewById(R.id.ll_progressBar);
        final TextView tvMessageToSend = (TextView) vsInflateView.findViewById(R.id.tv_message_to_send);
        final LinearLayout llNoData = (LinearLayout) vsInflateView.findViewById(R.id.ll_no_data);
        final ViewGroup ll_pb_load_disc = (ViewGroup) vsInflateView.findViewById(R.id.ll_pb_load_disc);
        // The discussion list uses a vertical linear layout built on the last activity rather than
        // the dialog's activity.
        lvDiscussion.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity));

        // This layout is reused for other screens, so page indicator, arrows and delete button are
        // switched off here and only back button and bottom bar stay.
        view_bottom.setVisibility(View.VISIBLE);
        taBack.setVisibility(View.VISIBLE);
        extensiblePageIndicator.setVisibility(View.GONE);
        ta_arrowRight.setVisibility(View.GONE);
        ta_arrowLeft.setVisibility(View.GONE);
        rightArrow.setVisibility(View.GONE);
        leftArrow.setVisibility(View.GONE);
        taDel.setVisibility(View.GONE);
        pager3 = view.findViewById(R.id.pager);
        // Login state must be read before getTagName starts, because its thread chooses the
        // customer id from isLogin.
        isLogin = CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(MainApplication.sLastActivity);

        // Paths are added in the same order as images, so pager page i always shows images.get(i)
        // and position indexes both lists alike.
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < images.size(); i++) {
            list.add(images.get(i).getImagePath());
        }
        // The adapter receives this fragment as well as the paths; setImageTap is public so it can
        // be reached from outside the class.
        adapter = new FullScreenImageDiscussionAdapter(getActivity(), this, list);

        pager3.setAdapter(adapter);
        pager3.addOnPageChangeListener(this);
        // Opens on the chosen image; getTagName's UI callback also runs setImageDetails(position),
        // so the start page gets its details even when this call fires no page change.
        pager3.setCurrentItem(position);
        getTagName();
        taBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });
        // See more reveals all three detail rows and hides itself; setImageDetails makes it
        // visible again on the next page.
        tv_see_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_image_details_comment.setVisibility(View.VISIBLE);
                tv_image_details_create_time.setVisibility(View.VISIBLE);
                tv_image_details_tag_service.setVisibility(View.VISIBLE);
                tv_see_more.setVisibility(View.GONE);
            }
        });
        // The comment row opens the discussion panel only while MainApplication reports a
        // connection; otherwise a no-connection message is shown and nothing loads.
        tv_image_details_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainApplication.isConnected) {
                    ShowImageComment(vsImageDiscussion, lvDiscussion, llNoData, tcaSendMessage, llProgressBar, tvMessageToSend, edStatusMessage, llBack, ll_pb_load_disc);
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        // Stretches the window to full screen; the layout was given match-parent params for the
        // same reason.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Keeps the position field in step with the pager before redrawing, so later comment fetches
     * and posts target the image now on screen.
     */
    @Override
    public void onPageSelected(int position) {
        this.position = position;
        setImageDetails(position);
    }

    /**
     * Redraws the current image's details after the comment panel closes. Unlike setImageDetails
     * it always uses getImageCreated for the date, always writes the comment count label, skips
     * the local-image case and leaves row visibility as the panel left it. Any exception, such as
     * a bad index, is printed and the remaining rows keep their old text.
     */
    private void setImageDetailsAfterComment(int pos) {
        try {
            // The counter is one-based: page index 2 of 5 images shows "3/5".
            String title = (pos + 1) + "/" + images.size();
            tvImageNumber.setText(title);
            String service = "";
            // A service id of 0 means the image has no service; otherwise the first booking
            // service with the same id gives the name, and no match leaves it empty.
            if (images.get(pos).getService() != 0 && booking.getBookingService() != null) {
                for (BookingService bookingService : booking.getBookingService()) {
                    if (bookingService.getServiceID() == images.get(pos).getService()) {
                        service = bookingService.getService_name();
                        break;
                    }
                }
            }
            String tags = "";
            // Without a loaded tag list the tag text stays empty; with one, the first tag whose id
            // equals the image's tag is used.
            if (imageTagList != null) {
                for (int i = 0; i < imageTagList.size(); i++) {
                    ImageTag imageTag = imageTagList.get(i);
                    if (imageTag.getActualImageTagId() == images.get(pos).getTag()) {
                        tags = imageTag.getIamgeTagName();
                        break;
                    }
                }
            }
            // Joins whichever parts are present: tag "A" with service "B" gives "A - B", a single
            // part is shown alone, and neither clears the row.
            if (tags.equalsIgnoreCase("") && service.equalsIgnoreCase("")) {
                tv_image_details_tag_service.setText("");
            } else if (tags.equalsIgnoreCase("") && !service.equalsIgnoreCase("")) {
                tv_image_details_tag_service.setText(service);
            } else if (!tags.equalsIgnoreCase("") && service.equalsIgnoreCase("")) {
                tv_image_details_tag_service.setText(tags);
            } else {
                String s = tags + " - " + service;
                tv_image_details_tag_service.setText(s);
            }

            String createDate = CustomerUtils.sdfDayDateTimeImage.format(images.get(pos).getImageCreated());
            // The row reads as author then date, joined by " - ".
            createDate = images.get(pos).getCreatedBy() + " - " + createDate;
            tv_image_details_create_time.setText(createDate);
            // Count 0 shows the add-comment string, 1 gives "1 Comment", and 4 gives "4 Comments".
            String comment = images.get(pos).getCount() == 0 ? MainApplication.sLastActivity.getResources().getString(R.string.add_comment) : (images.get(pos).getCount() == 1 ? images.get(pos).getCount() + " Comment" : images.get(pos).getCount() + " Comments");
            tv_image_details_comment.setText(comment);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the counter and detail rows for page pos and collapses them behind See more. It runs
     * on page changes and after the tag list loads; any exception is printed and stops the update
     * where it happened.
     */
    private void setImageDetails(int pos) {
        try {
            String title = (pos + 1) + "/" + images.size();
            tvImageNumber.setText(title);
            String service = "";
            // Same service lookup as setImageDetailsAfterComment: id 0 or a booking with no
            // services leaves the name empty.
            if (images.get(pos).getService() != 0 && booking.getBookingService() != null) {
                for (BookingService bookingService : booking.getBookingService()) {
                    if (bookingService.getServiceID() == images.get(pos).getService()) {
                        service = bookingService.getService_name();
                        break;
                    }
                }
            }
            String tags = "";
            if (imageTagList != null) {
                for (int i = 0; i < imageTagList.size(); i++) {
                    ImageTag imageTag = imageTagList.get(i);
                    if (imageTag.getActualImageTagId() == images.get(pos).getTag()) {
                        tags = imageTag.getIamgeTagName();
                        break;
                    }
                }
            }
            if (tags.equalsIgnoreCase("") && service.equalsIgnoreCase("")) {
                tv_image_details_tag_service.setText("");
            } else if (tags.equalsIgnoreCase("") && !service.equalsIgnoreCase("")) {
                tv_image_details_tag_service.setText(service);
            } else if (!tags.equalsIgnoreCase("") && service.equalsIgnoreCase("")) {
                tv_image_details_tag_service.setText(tags);
            } else {
                String s = tags + " - " + service;
                tv_image_details_tag_service.setText(s);
            }
            // A local image shows its decoded comment in the date row and leaves the comment-count
            // row untouched, since it takes no discussion fetch.
            if (images.get(pos).getIslocal()) {
                String comment = CustomerUtils.decodeRequestObjects(images.get(pos).getImageComment());
                tv_image_details_create_time.setText(comment);
            } else {
                String createDate = "";
                // The created date is preferred; getImageCreated is the fallback when it is null.
                if (images.get(pos).getCreatedDate() != null) {
                    createDate = CustomerUtils.sdfDayDateTimeImage.format(images.get(pos).getCreatedDate());
                } else {
                    createDate = CustomerUtils.sdfDayDateTimeImage.format(images.get(pos).getImageCreated());
                }
                createDate = images.get(pos).getCreatedBy() + " - " + createDate;
                tv_image_details_create_time.setText(createDate);
                String comment = images.get(pos).getCount() == 0 ? MainApplication.sLastActivity.getResources().getString(R.string.add_comment) : (images.get(pos).getCount() == 1 ? images.get(pos).getCount() + " Comment" : images.get(pos).getCount() + " Comments");
                tv_image_details_comment.setText(comment);
            }

            // Collapsed state: See more is always offered. With no tag or service the date row
            // stays visible so the bar is not blank; otherwise only the tag row shows until See
            // more is tapped.
            tv_see_more.setVisibility(View.VISIBLE);
            if (tags.equalsIgnoreCase("") && service.equalsIgnoreCase("")) {
                tv_image_details_create_time.setVisibility(View.VISIBLE);
                tv_image_details_comment.setVisibility(View.GONE);
            } else {
                tv_image_details_create_time.setVisibility(View.GONE);
                tv_image_details_comment.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new list in reverse order, leaving the argument unchanged: [a, b, c] becomes [c,
     * b, a]. The discussion view then scrolls to the last index, so the entry the server listed
     * first ends at the bottom.
     */
    private List<BookingDiscussionResultObject> reverseList(List<BookingDiscussionResultObject> myList) {
        List<BookingDiscussionResultObject> invertedList = new ArrayList<BookingDiscussionResultObject>();
        for (int i = myList.size() - 1; i >= 0; --i) {
            invertedList.add(myList.get(i));
        }
        return invertedList;
    }

    /**
     * Loads image tags off the main thread, then redraws the current page on the UI thread. A
     * logged-in customer's stored id is used, with -1 when the key is missing; otherwise -1 and
     * false are passed. If no last activity exists when the request returns, the details are not
     * redrawn.
     */
    public void getTagName() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isLogin) {
                    int customerId = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE).getInt("customer_id", -1);
                    imageTagList = RequestWrapper.saveImageTagsCustomer(customerId, true);
                } else {
                    imageTagList = RequestWrapper.saveImageTagsCustomer(-1, false);
                }
                if (MainApplication.sLastActivity != null) {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setImageDetails(position);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Opens the comment panel for the image at position: resets the list, loading row and send
     * button, starts the fetch, wires the send and back buttons, and shows the panel at once while
     * the fetch runs. The views come from onCreateDialog's inflated stub because they are not
     * stored in fields.
     */
    private void ShowImageComment(final ViewStub vsImageDiscussion, final RecyclerView lvDiscussion, final LinearLayout llNoData, final TextView tcaSendMessage, final LinearLayout llProgressBar,
                                  final TextView tvMessageToSend, final EditText edStatusMessage, final LinearLayout llBack, final ViewGroup ll_pb_load_disc) {
        // The loading row shows and the list and empty view hide until the fetch answers.
        ll_pb_load_disc.setVisibility(View.VISIBLE);
        lvDiscussion.setVisibility(View.GONE);
        llNoData.setVisibility(View.GONE);
        // A fresh list and a null adapter keep comments of a previously opened image out of this
        // panel.
        imageDiscussionsList = new ArrayList<>();
        adapterComment = null;
        try {

            // The send button starts grey and disabled; the text watcher below turns it on only
            // while the box holds text.
            tcaSendMessage.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.light_gray));
            tcaSendMessage.setEnabled(false);
            // the send button is enabled only while there is text to send
            edStatusMessage.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() > 0) {
                        tcaSendMessage.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));
                        tcaSendMessage.setEnabled(true);
                    } else {
                        tcaSendMessage.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.light_gray));
                        tcaSendMessage.setEnabled(false);
                    }
                }
            });
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The fetch reads position when the thread runs, so it targets the page
                        // that was on screen when the comment row was tapped.
                        BookingDiscussionResponse response = RequestWrapper.getAllImageDiscussionCustomer(images.get(position).getActualImageId(), "booking", booking.getCustomer().getId(), access_token);
                        if (response != null) {
                            // Only a non-null, non-empty result fills the list; a null response,
                            // an empty result or any exception hides the loading row and shows the
                            // no-data view.
                            if (response.getResult() != null && !response.getResult().isEmpty()) {
                                ArrayList<BookingDiscussionResultObject> tempDiscussionsList = response.getResult();

                                if (imageDiscussionsList != null) {
                                    imageDiscussionsList.clear();
                                }

                                // The old list is cleared before the reference is replaced, so any
                                // adapter still holding it loses its rows.
                                imageDiscussionsList = reverseList(tempDiscussionsList);

                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (imageDiscussionsList != null && !imageDiscussionsList.isEmpty()) {
                                                    vsImageDiscussion.setVisibility(View.VISIBLE);
                                                    lvDiscussion.setVisibility(View.VISIBLE);
                                                    llNoData.setVisibility(View.GONE);
                                                    ll_pb_load_disc.setVisibility(View.GONE);
                                                    adapterComment = new CustomerImageDiscussionRecyclerViewAdapter(imageDiscussionsList);
                                                    lvDiscussion.setAdapter(adapterComment);
                                                    // Scrolls to the last index, where reverseList
                                                    // placed the entry first in the server's order.
                                                    lvDiscussion.smoothScrollToPosition(imageDiscussionsList.size() - 1);

                                                } else {
                                                    ll_pb_load_disc.setVisibility(View.GONE);
                                                    lvDiscussion.setVisibility(View.GONE);
                                                    llNoData.setVisibility(View.VISIBLE);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                        }
                                    });
                                }

                            } else {
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                ll_pb_load_disc.setVisibility(View.GONE);
                                                lvDiscussion.setVisibility(View.GONE);
                                                llNoData.setVisibility(View.VISIBLE);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            ll_pb_load_disc.setVisibility(View.GONE);
                                            lvDiscussion.setVisibility(View.GONE);
                                            llNoData.setVisibility(View.VISIBLE);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ll_pb_load_disc.setVisibility(View.GONE);
                                        lvDiscussion.setVisibility(View.GONE);
                                        llNoData.setVisibility(View.VISIBLE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            });
                        }
                    }
                }
            }).start();

            // The send listener is set anew on each opening and replaces the one set before.
            tcaSendMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The keyboard is hidden before the request; without a connection only the
                    // no-connection message appears and the typed text stays.
                    CustomerUtils.hideMyKeyboard(v);
                    if (MainApplication.isConnected) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    // On the UI thread the progress row appears and echoes the
                                    // text being sent while the request is pending.
                                    if (MainApplication.sLastActivity != null) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    llProgressBar.setVisibility(View.VISIBLE);
                                                    tvMessageToSend.setText(edStatusMessage.getText().toString());
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                }
                                            }
                                        });
                                    }
                                    // Posts to the booking of the image at position, with the text
                                    // as typed at this moment, and waits for the server on this
                                    // worker thread.
                                    final AddDiscussionResponse response = RequestWrapper.postImageDiscussionBookingCustomer(images.get(position).getBooking().getId(),
                                            edStatusMessage.getText().toString(),
                                            "booking", images.get(position).getActualImageId(), booking.getCustomer().getId(), access_token);
                                    if (response != null) {
                                        // Only success changes the list. Any other type, a null
                                        // response or an error hides the progress row, reports the
                                        // failure and leaves the text in the box.
                                        switch (response.getType()) {
                                            case success:
                                                // The new row is built from the server's copy of the
                                                // message, passed through Utils.fixResponseObjects,
                                                // rather than from the text in the box.
                                                final BookingDiscussionResultObject result = new BookingDiscussionResultObject();
                                                result.setUser_message(Utils.fixResponseObjects(response.getDiscussion().getUser_message()));
                                                result.setCreated(response.getDiscussion().getCreated());
                                                result.setUsername(response.getDiscussion().getUser_name());
                                                result.setAvatar(response.getDiscussion().getAvatar());
                                                if (MainApplication.sLastActivity != null) {
                                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                // Appending on the UI thread keeps list changes and
                                                                // adapter notifications on one thread.
                                                                imageDiscussionsList.add(result);
                                                                // The image's count becomes the new list length, so
                                                                // closing the panel shows the updated count label
                                                                // via setImageDetailsAfterComment.
                                                                images.get(position).setCount(imageDiscussionsList.size());
                                                                lvDiscussion.setVisibility(View.VISIBLE);
                                                                llNoData.setVisibility(View.GONE);
                                                                llProgressBar.setVisibility(View.GONE);
                                                                // Reuses the adapter when the fetch created one;
                                                                // when the fetch found no comments the first sent
                                                                // message creates it.
                                                                if (adapterComment != null) {
                                                                    adapterComment.notifyDataSetChanged();
                                                                } else {
                                                                    adapterComment = new CustomerImageDiscussionRecyclerViewAdapter(imageDiscussionsList);
                                                                    lvDiscussion.setAdapter(adapterComment);
                                                                }
                                                                lvDiscussion.smoothScrollToPosition(imageDiscussionsList.size());
                                                                // Clearing the box fires the text watcher, which
                                                                // greys out and disables the send button again.
                                                                edStatusMessage.getText().clear();

                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                                FirebaseCrashlytics.getInstance().recordException(e);
                                                            }
                                                        }
                                                    });
                                                }
                                                break;
                                            default:
                                                showSendFailed(llProgressBar);
                                                break;
                                        }
                                    } else {
                                        showSendFailed(llProgressBar);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    showSendFailed(llProgressBar);
                                }
                            }
                        }).start();

                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }

                }
            });
            // The panel is shown before any result arrives, so the user sees the loading row
            // rather than the image.
            vsImageDiscussion.setVisibility(View.VISIBLE);
            // Back hides the keyboard and the panel, then redraws the details so a changed comment
            // count shows at once.
            llBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomerUtils.hideMyKeyboard(v);
                    vsImageDiscussion.setVisibility(View.GONE);
                    setImageDetailsAfterComment(position);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Hides the progress row and shows the server-error message on the UI thread; the typed text
     * stays in the box so it can be resent. Nothing happens when there is no last activity.
     */
    private void showSendFailed(final LinearLayout llProgressBar) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    llProgressBar.setVisibility(View.GONE);
                    MsgWrapper.MsgWrongFromServer();
                }
            });
        }
    }

    /**
     * Toggles both bars, using the toolbar's visibility as the state of both; a hidden toolbar
     * means the bars are shown again.
     */
    public void setImageTap() {
        if (activity_full_image_toolBar.getVisibility() == View.VISIBLE) {
            hideToolBar();
        } else {
            showToolBar();
        }
    }

    /**
     * Slides both bars back to their resting place with a decelerating curve; each turns visible
     * when its animation starts, so it is on screen while it moves.
     */
    private void showToolBar() {
        try {
            rl_bottoms.animate()
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            rl_bottoms.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    })
                    .translationY(0)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();

            activity_full_image_toolBar.animate()
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            activity_full_image_toolBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    })
                    .translationY(0)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Slides the bottom bar down and the toolbar up, each by its own getBottom value, with an
     * accelerating curve, and sets each to GONE only when its animation ends so it stays visible
     * while moving out.
     */
    private void hideToolBar() {
        try {
            rl_bottoms.animate()
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            rl_bottoms.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    })
                    .translationY(rl_bottoms.getBottom())
                    .setInterpolator(new AccelerateInterpolator())
                    .start();

            activity_full_image_toolBar.animate()
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            activity_full_image_toolBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    })
                    .translationY(-activity_full_image_toolBar.getBottom())
                    .setInterpolator(new AccelerateInterpolator())
                    .start();

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

}
