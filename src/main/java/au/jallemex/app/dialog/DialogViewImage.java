/*
 * Shows a full-screen, swipeable dialog over a list of booking images or, when that list is null,
 * a list of answer attachments, with an "n/total" counter and detail text for each image. The
 * factory stores the lists and starting page, and onCreateDialog builds the whole view, fills the
 * pager adapter with image paths or compressed attachment files, and registers this fragment as
 * the page listener so that the shared position field and the detail text follow each swipe.
 * Tapping the comment line opens a discussion panel that loads the current image's messages on a
 * background thread and lets the user post a new one. All thread results are applied through the
 * UI thread of MainApplication.sLastActivity. The public setImageTap toggles the toolbar and
 * bottom panel with slide animations.
 */
package au.jallemex.app.dialog;

import android.animation.Animator;
import android.app.Dialog;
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

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.ExtensiblePageIndicator;
import au.jallemex.app.adapter.FullScreenImageDiscussionAdapter;
import au.jallemex.app.adapter.ImageDiscussionRecyclerViewAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AddDiscussionResponse;
import au.jallemex.app.api.respone.BookingDiscussionResponse;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AnswerAttachment;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.Image;
import au.jallemex.app.db.table.ImageTag;
import au.jallemex.app.fontawesome.TextAwesome;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own pager listener, so page changes feed straight into the position field that the
 * discussion fetch, the post and the back handler all read later.
 */
public class DialogViewImage extends DialogFragment implements ViewPager.OnPageChangeListener {
    private String fullImageName;
    private Toolbar activity_full_image_toolBar;
    private TextAwesome ta_arrowRight, ta_arrowLeft;
    private TextView rightArrow, leftArrow, tvImageNumber, tv_image_details_create_time,
            tv_image_details_tag_service, tv_image_details_comment, tv_see_more;
    private ViewPager pager;
    FullScreenImageDiscussionAdapter adapter;
    /**
     * Index of the page now shown. It starts as the factory argument and is overwritten in
     * onPageSelected, so a fetch or post uses whichever image is current when its thread runs.
     */
    int position = 0;
    /**
     * When images is non-null it takes precedence, and attachments are then ignored both when
     * building the pager and on page changes.
     */
    private List<Image> images;
    private List<AnswerAttachment> attachments;
    /**
     * 0 when the pager shows image paths, 1 when it shows attachment files; the value is handed to
     * the pager adapter.
     */
    private int URL_TYPE = 0;
    private ViewGroup rl_bottoms;
    /**
     * Stays null until a fetch returns entries or the first post succeeds; each opening of the
     * discussion panel sets it back to null.
     */
    private ImageDiscussionRecyclerViewAdapter adapterComment;
    /**
     * Replaced with a new list each time the panel opens. The fetch thread swaps in a reversed
     * copy, and successful posts append to it on the UI thread.
     */
    private List<BookingDiscussionResultObject> imageDiscussionsList = new ArrayList<>();


    /**
     * Either list may be null. onCreateDialog uses images whenever it is non-null and only
     * otherwise uses the attachments; position is the page selected first.
     */
    public static DialogViewImage newInstanceOFDialogViewImage(
            int position, String fullImageName, List<Image> images, ArrayList<AnswerAttachment> answerAttachments) {
        DialogViewImage dialog = new DialogViewImage();
        dialog.setDialogViewImage(position, fullImageName, images, answerAttachments);
        return dialog;
    }

    /**
     * Only stores the values; no views exist yet, so all view work waits for onCreateDialog.
     */
    private void setDialogViewImage(int position, String fullImageName, List<Image> images, ArrayList<AnswerAttachment> answerAttachments) {
        this.position = position;
        this.fullImageName = fullImageName;
        this.images = images;
        this.attachments = answerAttachments;

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the keyboard hidden when the dialog opens, and the transparent window background
        // means only the inflated layout's own background is drawn. Because the fragment has no
        // layout of its own, the super call yields no view, and the content is the view that
        // onCreateDialog set on the window, which DialogFragment builds before this method runs.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    //    /*Create dialog*/
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The full UI is built here and set directly on the dialog window, rather than returned
        // from onCreateView.
        Dialog dialog = new Dialog(getActivity());
        View activity_full_imageLL = View.inflate(getActivity(), R.layout.view_images_pager, null);
        activity_full_imageLL.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ExtensiblePageIndicator flexibleIndicator = activity_full_imageLL.findViewById(R.id.flexibleIndicator);
        TextView activity_full_image_taBack = activity_full_imageLL.findViewById(R.id.activity_full_image_taBack);
        TextView ta_close = activity_full_imageLL.findViewById(R.id.ta_close);
        View view_bottom = activity_full_imageLL.findViewById(R.id.view_bottom);
        activity_full_image_toolBar = activity_full_imageLL.findViewById(R.id.activity_full_image_toolBar);
        rl_bottoms = activity_full_imageLL.findViewById(R.id.rl_bottoms);
        tv_see_more = activity_full_imageLL.findViewById(R.id.tv_see_more);
        tv_image_details_tag_service = activity_full_imageLL.findViewById(R.id.tv_image_details_tag_service);
        tv_image_details_create_time = activity_full_imageLL.findViewById(R.id.tv_image_details_create_time);
        tv_image_details_comment = activity_full_imageLL.findViewById(R.id.tv_image_details_comment);
        leftArrow = activity_full_imageLL.findViewById(R.id.tv_left_arrow);
        rightArrow = activity_full_imageLL.findViewById(R.id.tv_right_arrow);
        ta_arrowLeft = activity_full_imageLL.findViewById(R.id.ta_arrowLeft);
        ta_arrowRight = activity_full_imageLL.findViewById(R.id.ta_arrowRight);
        tvImageNumber = activity_full_imageLL.findViewById(R.id.activity_full_image_tvImageNumber);

        // The stub is inflated at once so that its child views can be looked up and captured by
        // the listeners below. After inflation, setVisibility on the stub is passed on to the
        // inflated panel, so GONE here hides the panel, and the later VISIBLE and GONE calls show
        // and hide it.
        final ViewStub vsImageDiscussion = activity_full_imageLL.findViewById(R.id.vs_image_discussion);
        View imageDiscoccusion = vsImageDiscussion.inflate();
        vsImageDiscussion.setVisibility(View.GONE);
        LinearLayout backLayout = imageDiscoccusion.findViewById(R.id.llBack);
        final RecyclerView lvDiscussion = imageDiscoccusion.findViewById(R.id.lv_discussion);
        final EditText edStatusMessage = imageDiscoccusion.findViewById(R.id.ed_statusMessage);
        final TextView tcaSendMessage = imageDiscoccusion.findViewById(R.id.tca_send_message);
        final LinearLayout llProgressBar = imageDiscoccusion.findViewById(R.id.ll_progressBar);
        final TextView tvMessageToSend = imageDiscoccusion.findViewById(R.id.tv_message_to_send);
        final LinearLayout llNoData = imageDiscoccusion.findViewById(R.id.ll_no_data);
        final ViewGroup ll_pb_load_disc = imageDiscoccusion.findViewById(R.id.ll_pb_load_disc);
        // The discussion list is laid out vertically, using the last activity known to
        // MainApplication as its context.
        lvDiscussion.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity));

        // Fixed chrome for this screen: the back control and bottom area are shown, while the page
        // indicator, both arrow pairs and the close control stay hidden.
        view_bottom.setVisibility(View.VISIBLE);
        activity_full_image_taBack.setVisibility(View.VISIBLE);
        flexibleIndicator.setVisibility(View.GONE);
        ta_arrowRight.setVisibility(View.GONE);
        ta_arrowLeft.setVisibility(View.GONE);
        rightArrow.setVisibility(View.GONE);
        leftArrow.setVisibility(View.GONE);
        ta_close.setVisibility(View.GONE);

        pager = activity_full_imageLL.findViewById(R.id.pager);

        // Builds one URL per entry of the chosen list. For example, three images give three paths,
        // and with position 0 the counter reads "1/3". The details are written before the pager
        // exists, so the counter is correct for the starting page. When both lists are null, the
        // pager gets an empty list and URL_TYPE stays 0.
        ArrayList<String> imagesUrl = new ArrayList<>();
        if (images != null) {
            for (int i = 0; i < images.size(); i++) {
                imagesUrl.add(images.get(i).getImagePath());
            }
            setImageDetails(position);
            URL_TYPE = 0;
        } else if (attachments != null) {
            for (int i = 0; i < attachments.size(); i++) {
                imagesUrl.add(attachments.get(i).getCompressed_file());
            }
            // For attachments the counter is first set for page 0, whatever the starting position
            // is.
            setImagesForAttachments(0);
            URL_TYPE = 1;
        }
        // The adapter receives this fragment as well as the URLs and their type.
        adapter = new FullScreenImageDiscussionAdapter(getActivity(), DialogViewImage.this, imagesUrl, URL_TYPE);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(this);
        // The listener is added before this call, so a starting position other than 0 also fires
        // onPageSelected, which rewrites the counter. For attachments, this replaces the "1/n" set
        // above with the right page number.
        pager.setCurrentItem(position);
        activity_full_image_taBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogViewImage.this.dismiss();
            }
        });
        // Expands the collapsed details by showing all three lines and hiding the control itself.
        // setImageDetails shows it again on every page change.
        tv_see_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_image_details_comment.setVisibility(View.VISIBLE);
                tv_image_details_create_time.setVisibility(View.VISIBLE);
                tv_image_details_tag_service.setVisibility(View.VISIBLE);
                tv_see_more.setVisibility(View.GONE);
            }
        });
        View.OnClickListener onClickListener;
        tv_image_details_comment.setOnClickListener(onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The discussion panel opens only while MainApplication reports a connection;
                // otherwise only the no-connection message is shown.
                if (MainApplication.isConnected) {
                    ShowImageComment(vsImageDiscussion, lvDiscussion, llNoData, tcaSendMessage, llProgressBar, tvMessageToSend, edStatusMessage, backLayout, ll_pb_load_disc);
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });
        // requestFeature has to run before setContentView, or the window throws. That is why the
        // title is removed here, before the content is set.
        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(activity_full_imageLL);
        // Applied after the content so the dialog window fills the screen in both directions.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    /**
     * Decides by the toolbar's visibility. hideToolBar sets GONE only when its slide ends, so a
     * tap during the hide animation still sees VISIBLE and starts another hide.
     */
    public void setImageTap() {
        if (activity_full_image_toolBar.getVisibility() == View.VISIBLE) {
            hideToolBar();
        } else {
            showToolBar();
        }
    }

    /**
     * Opens the discussion for the image at position. It resets the list and adapter, puts the
     * panel into a loading state with sending disabled, starts the fetch thread, wires the send
     * and back controls, and then shows the panel at once, so the progress view is visible while
     * loading. It reads images.get(position), so it relies on images being non-null and position
     * being in range.
     */
    private void ShowImageComment(final ViewStub vsImageDiscussion, final RecyclerView lvDiscussion, final LinearLayout llNoData, final TextView tcaSendMessage, final LinearLayout llProgressBar, final TextView tvMessageToSend,
                                  final EditText edStatusMessage, LinearLayout backLayout, final ViewGroup ll_pb_load_disc) {

        // Loading state: the progress view replaces the list until the fetch thread reports back.
        ll_pb_load_disc.setVisibility(View.VISIBLE);
        lvDiscussion.setVisibility(View.GONE);
        imageDiscussionsList = new ArrayList<>();
        adapterComment = null;
        tcaSendMessage.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.light_gray));
        tcaSendMessage.setEnabled(false);
        // Enable the send button only while there is text to send
        edStatusMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: typing "a" makes the send control enabled and primary-coloured;
                // deleting back to an empty field greys and disables it again.
                if (s.length() > 0) {
                    tcaSendMessage.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));
                    tcaSendMessage.setEnabled(true);
                } else {
                    tcaSendMessage.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.light_gray));
                    tcaSendMessage.setEnabled(false);
                }
            }
        });
        // The request runs off the main thread, because Android rejects network calls there. There
        // are three outcomes: a result with entries, a null or empty result, and a null response.
        // Each one changes views only through runOnUiThread on sLastActivity, and is skipped if
        // that activity is null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The discussion is requested by the actual image id of the current page, with the
                // type "booking".
                BookingDiscussionResponse imageDiscussions = RequestWrapper.getAllImageDiscussion(images.get(position).getActualImageId(), "booking");
                if (imageDiscussions != null) {
                    if (imageDiscussions.getResult() != null && !imageDiscussions.getResult().isEmpty()) {
                        ArrayList<BookingDiscussionResultObject> result = imageDiscussions.getResult();
                        if (imageDiscussionsList != null) {
                            imageDiscussionsList.clear();
                        }
                        // Stores a reversed copy of the server list. For example, a result [A, B,
                        // C] becomes [C, B, A], so the server's first entry ends up at the bottom.
                        imageDiscussionsList = reverseList(result);

                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The list is checked again on the UI thread before the
                                        // adapter is made, and the panel is shown only when there
                                        // is something to list.
                                        if (imageDiscussionsList != null && !imageDiscussionsList.isEmpty()) {
                                            vsImageDiscussion.setVisibility(View.VISIBLE);
                                            lvDiscussion.setVisibility(View.VISIBLE);
                                            ll_pb_load_disc.setVisibility(View.GONE);
                                            llNoData.setVisibility(View.GONE);
                                            adapterComment = new ImageDiscussionRecyclerViewAdapter(imageDiscussionsList);
                                            lvDiscussion.setAdapter(adapterComment);
                                            // Scrolls to the last index; with three entries that
                                            // is index 2, the last of the reversed list.
                                            lvDiscussion.smoothScrollToPosition(imageDiscussionsList.size() - 1);
                                        } else {
                                            ll_pb_load_disc.setVisibility(View.GONE);
                                            lvDiscussion.setVisibility(View.GONE);
                                            llNoData.setVisibility(View.VISIBLE);
                                        }
                                    } catch (Exception exc) {
                                        exc.printStackTrace();
                                    }

                                }
                            });
                        }
                    } else {
                        //This image has no discussion
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ll_pb_load_disc.setVisibility(View.GONE);
                                        lvDiscussion.setVisibility(View.GONE);
                                        llNoData.setVisibility(View.VISIBLE);
                                    } catch (Exception exc) {
                                        exc.printStackTrace();
                                    }

                                }
                            });
                        }
                    }
                } else {
                    //No response from server
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ll_pb_load_disc.setVisibility(View.GONE);
                                    lvDiscussion.setVisibility(View.GONE);
                                    llNoData.setVisibility(View.VISIBLE);
                                } catch (Exception exc) {
                                    exc.printStackTrace();
                                }
                            }
                        });
                    }

                }
            }
        }).start();

        // Hides the keyboard first, then requires a connection before starting the post on its own
        // thread.
        tcaSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideMyKeyboard(v);

                if (MainApplication.isConnected) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Shows the progress row with the pending text while the
                                        // request runs; the same field is read again for the
                                        // request body.
                                        llProgressBar.setVisibility(View.VISIBLE);
                                        tvMessageToSend.setText(edStatusMessage.getText().toString());
                                    }
                                });
                            }
                            // Posts against the booking of the image now at position, with the
                            // same "booking" type and the image's actual id.
                            AddDiscussionResponse addDiscussionResponse = RequestWrapper.postDiscussionBooking(images.get(position).getBooking().getId(),
                                    edStatusMessage.getText().toString(), "booking", images.get(position).getActualImageId());
                            if (addDiscussionResponse != null) {
                                // Only a success response changes the list; any other type, like a
                                // null response, leaves the panel as it is.
                                switch (addDiscussionResponse.getType()) {
                                    case success:
                                        // Builds a local entry from the discussion the server
                                        // returns. The message text goes through
                                        // Utils.fixResponseObjects before display.
                                        final BookingDiscussionResultObject newDiscussion = new BookingDiscussionResultObject();
                                        newDiscussion.setUser_message(Utils.fixResponseObjects(addDiscussionResponse.getDiscussion().getUser_message()));
                                        newDiscussion.setCreated(addDiscussionResponse.getDiscussion().getCreated());
                                        newDiscussion.setUsername(addDiscussionResponse.getDiscussion().getUser_name());
                                        newDiscussion.setAvatar(addDiscussionResponse.getDiscussion().getAvatar());
                                        if (MainApplication.sLastActivity != null) {
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The new entry is appended at the end, so it shows
                                                    // at the bottom, after the reversed history. The
                                                    // image's count becomes the list size: for example,
                                                    // two loaded messages plus this one give a count of
                                                    // 3, and the back handler then shows that count in
                                                    // the comment line.
                                                    imageDiscussionsList.add(newDiscussion);
                                                    images.get(position).setCount(imageDiscussionsList.size());
                                                    lvDiscussion.setVisibility(View.VISIBLE);
                                                    llNoData.setVisibility(View.GONE);
                                                    llProgressBar.setVisibility(View.GONE);
                                                    // An adapter exists only if the fetch found entries
                                                    // or an earlier post created one; otherwise one is
                                                    // made now around the same list.
                                                    if (adapterComment != null) {
                                                        adapterComment.notifyDataSetChanged();
                                                    } else {
                                                        adapterComment = new ImageDiscussionRecyclerViewAdapter(imageDiscussionsList);
                                                        lvDiscussion.setAdapter(adapterComment);
                                                    }
                                                    lvDiscussion.smoothScrollToPosition(imageDiscussionsList.size());
                                                    // Clearing the field also greys and disables the
                                                    // send control again, through the text watcher.
                                                    edStatusMessage.getText().clear();
                                                }
                                            });
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }).start();
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });
        // Shown right away, while the fetch thread is still running, so the progress view is what
        // the user sees first.
        vsImageDiscussion.setVisibility(View.VISIBLE);
        // Closing the panel rewrites the details for the current page, so a count changed by
        // posting shows up in the comment line.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideMyKeyboard(v);
                vsImageDiscussion.setVisibility(View.GONE);
                setImageDetailsAfterComment(position);
            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Stores the new page for later discussion calls, then refreshes the details for whichever
        // list is in use.
        this.position = position;
        if (images != null) {
            setImageDetails(position);
        } else if (attachments != null) {
            setImagesForAttachments(position);
        }
    }


    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Redraws the counter, tag and service, author and date, and comment count after the
     * discussion panel closes. Unlike setImageDetails, it does not check the list or the range,
     * always uses getImageCreated, ignores the local flag, leaves visibility alone, and puts a
     * space between the count and its word. Example: a count of 1 gives "1 " followed by the
     * singular string.
     */
    private void setImageDetailsAfterComment(int position) {

        // Pages are shown counting from one; for example, position 2 of five images reads "3/5".
        String sSum = (position + 1) + "/" + images.size();
        tvImageNumber.setText(sSum);
        BookingService service;
        String txtService = "";
        // The service and tag are looked up by the ids stored on the image. A missing lookup
        // leaves its text empty, which the label rules below treat as absent.
        service = BookingService.getServiceByServiceID(images.get(position).getService());
        if (service != null) {
            txtService = service.getService_name();
        }
        ImageTag imageTag = ImageTag.getByID(images.get(position).getTag());

        String txtAction = "";
        if (imageTag != null) {
            txtAction = imageTag.getIamgeTagName();
        }
        // Label rules: both empty gives an empty label, and exactly one present gives that one
        // alone. Both present are joined as tag, " - ", then service.
        if (txtAction.equalsIgnoreCase("") && txtService.equalsIgnoreCase("")) {
            tv_image_details_tag_service.setText("");
        } else if (txtAction.equalsIgnoreCase("") && !txtService.equalsIgnoreCase("")) {
            tv_image_details_tag_service.setText(txtService);
        } else if (!txtAction.equalsIgnoreCase("") && txtService.equalsIgnoreCase("")) {
            tv_image_details_tag_service.setText(txtAction);
        } else {
            String sSumTagService = txtAction + " - " + txtService;
            tv_image_details_tag_service.setText(sSumTagService);
        }
        String createdDate = Utils.sdfDayDateTimeImage.format(images.get(position).getImageCreated());
        String sumCreate = images.get(position).getCreatedBy() + " - " + createdDate;
        tv_image_details_create_time.setText(sumCreate);

        String txtAddComment = "";
        // A count of 0 shows the add-comment string, 1 uses the singular word, and any other count
        // uses the plural.
        if (images.get(position).getCount() == 0) {
            txtAddComment = MainApplication.sLastActivity.getResources().getString(R.string.add_comment);
        } else if (images.get(position).getCount() == 1) {
            txtAddComment = images.get(position).getCount() + " " + this.getString(R.string.comment);
        } else {
            txtAddComment = images.get(position).getCount() + " " + this.getString(R.string.comments);
        }
        tv_image_details_comment.setText(txtAddComment);
    }

    /**
     * Attachments get only the counter. An empty list or an out-of-range position leaves the
     * counter text unchanged.
     */
    private void setImagesForAttachments(int position) {
        if (attachments != null && !attachments.isEmpty()) {
            if (position < attachments.size()) {
                String sSum = (position + 1) + "/" + attachments.size();
                tvImageNumber.setText(sSum);
            }
        }
    }

    /*Create image detail after swiping a image*/
    private void setImageDetails(int position) {
        // A null or empty list, or a position past its end, leaves every detail view as it was.
        if (images != null && !images.isEmpty()) {
            if (position < images.size()) {
                String sSum = (position + 1) + "/" + images.size();
                tvImageNumber.setText(sSum);
                BookingService service;
                String txtService = "";
                service = BookingService.getServiceByServiceID(images.get(position).getService());
                if (service != null) {
                    txtService = service.getService_name();
                }
                ImageTag imageTag = ImageTag.getByID(images.get(position).getTag());

                String txtAction = "";
                if (imageTag != null) {
                    txtAction = imageTag.getIamgeTagName();
                }
                if (txtAction.equalsIgnoreCase("") && txtService.equalsIgnoreCase("")) {
                    tv_image_details_tag_service.setText("");
                } else if (txtAction.equalsIgnoreCase("") && !txtService.equalsIgnoreCase("")) {
                    tv_image_details_tag_service.setText(txtService);
                } else if (!txtAction.equalsIgnoreCase("") && txtService.equalsIgnoreCase("")) {
                    tv_image_details_tag_service.setText(txtAction);
                } else {
                    String sSumTagService = txtAction + " - " + txtService;
                    tv_image_details_tag_service.setText(sSumTagService);
                }
                String createdDate;
                // For a local image, the create-time line shows its decoded comment instead of
                // author and date, and the comment-count line is not rewritten.
                if (images.get(position).getIslocal()) {
                    String txtCustomerComment = Utils.decodeRequestObjects(images.get(position).getImageComment());
                    tv_image_details_create_time.setText(txtCustomerComment);
                } else {
                    // The created date is preferred, with the image's own creation time as the
                    // fallback when it is null.
                    if (images.get(position).getCreatedDate() != null) {
                        createdDate = Utils.sdfDayDateTimeImage.format(images.get(position).getCreatedDate());
                    } else {
                        createdDate = Utils.sdfDayDateTimeImage.format(images.get(position).getImageCreated());
                    }
                    String sumCreate = images.get(position).getCreatedBy() + " - " + createdDate;
                    tv_image_details_create_time.setText(sumCreate);

                    String txtAddComment = "";
                    if (images.get(position).getCount() == 0) {
                        txtAddComment = MainApplication.sLastActivity.getResources().getString(R.string.add_comment);
                    } else if (images.get(position).getCount() == 1) {
                        txtAddComment = images.get(position).getCount() + this.getString(R.string.comment);
                    } else {
                        txtAddComment = images.get(position).getCount() + this.getString(R.string.comments);
                    }
                    tv_image_details_comment.setText(txtAddComment);
                }
                // Returns the details to their collapsed state on each page: "see more" is shown,
                // and the comment line is hidden. The create-time line stays visible only when
                // neither a tag nor a service was found.
                tv_see_more.setVisibility(View.VISIBLE);
                if (txtAction.equalsIgnoreCase("") && txtService.equalsIgnoreCase("")) {
                    tv_image_details_create_time.setVisibility(View.VISIBLE);
                    tv_image_details_comment.setVisibility(View.GONE);
                } else {
                    tv_image_details_create_time.setVisibility(View.GONE);
                    tv_image_details_comment.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Returns a new list in reverse order and leaves the input untouched; an empty input gives an
     * empty list.
     */
    private List<BookingDiscussionResultObject> reverseList(List<BookingDiscussionResultObject> list) {
        List<BookingDiscussionResultObject> reverseList = new ArrayList<>();
        for (int i = list.size() - 1; i >= 0; i--) {
            reverseList.add(list.get(i));
        }
        return reverseList;
    }

    /**
     * Both views are made visible as their animation starts and slide back to translation 0 with
     * deceleration, which undoes the offsets set by hideToolBar. Any exception is printed and
     * recorded in Crashlytics rather than thrown.
     */
    private void showToolBar() {
        try {
            rl_bottoms.animate().setListener(new Animator.AnimatorListener() {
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
            }).translationY(0).setInterpolator(new DecelerateInterpolator()).start();

            activity_full_image_toolBar.animate().setListener(new Animator.AnimatorListener() {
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
            }).translationY(0).setInterpolator(new DecelerateInterpolator()).start();
        } catch (Exception exception) {
            exception.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    /**
     * Slides the bottom panel down by its bottom coordinate and the toolbar up by its own, with
     * acceleration, and sets each to GONE when its slide ends. For example, a toolbar whose bottom
     * is at 168 px moves to a translation of -168. Exceptions are printed and recorded in
     * Crashlytics.
     */
    private void hideToolBar() {
        try {
            rl_bottoms.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    rl_bottoms.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).translationY(rl_bottoms.getBottom()).setInterpolator(new AccelerateInterpolator()).start();
            activity_full_image_toolBar.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    activity_full_image_toolBar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).translationY(-activity_full_image_toolBar.getBottom()).setInterpolator(new AccelerateInterpolator()).start();
        } catch (Exception exception) {
            exception.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

}
