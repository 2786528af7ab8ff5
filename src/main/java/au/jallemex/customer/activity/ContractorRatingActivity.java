/*
 * Shows a screen where the customer rates a contractor's tags for one booking, leaves an optional
 * comment and answers booking question forms, then submits them. onCreate reads the booking,
 * customer, contractor, service and status ids from the launching intent, wires the views and
 * calls getRateTag, which fetches ratings and forms on a worker thread. getTags, checkIsRate and
 * showRateTags turn the rating data into the tag list and comment state, while
 * showUpdateBookingQuestions filters the forms into the shared questions list that setQuestion
 * displays. The Done button runs validation and then sendData, which posts tags, comment and
 * answers, queues question photos through sendQuestionImages and returns the average rating to the
 * caller.
 */
package au.jallemex.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.customer.CustomerRatingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AnswerAttachment;
import au.jallemex.app.db.table.QuestionForms;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.db.table.UpdateBookingQuestions;
import au.jallemex.app.entities.ImageRequestObjectBookingDetails;
import au.jallemex.app.models.RatingObject;
import au.jallemex.app.service.UploadImageService;
import au.jallemex.app.view.CircleTransform;
import au.jallemex.customer.adapter.AdapterRatingContractor;
import au.jallemex.customer.adapter.UpdateBookingQuestionsAdapter;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.customer.utils.CustomerUtils;

import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * getRateTag fills most of the data fields on a worker thread; showRateTags, setQuestion,
 * validation and sendData read them later.
 */
public class ContractorRatingActivity extends CustomerBaseActivity {

    ViewGroup ll_remove, ll_comment, ll_rate_tag_questions;
    TextView tvContractorName, tvCommentCount, tv_tab_comment, tv_error, tv_done;
    EditText edCommentRate;
    ExpandableHeightListView gvRating;
    private AdapterRatingContractor adapter;
    RecyclerView rl_questions;
    private String ContractorName, ContractorAvatar, access_token;
    ImageView ivContractorAvatar;
    TextView tv_comment;
    ProgressBar pb_loading, pb_done;
    /**
     * Each server entry carries a contractor_id, a comment and a tag list. getRateTag replaces
     * this list by reference, and getTags, checkIsRate and sendData scan it by contractor_id.
     */
    private ArrayList<CustomerRatingResponse.CustomerRatingArrayResponse> customerRating = new ArrayList<>();
    /**
     * TAG_NUM is the tag count of the first server entry and bounds both the tag loop in getTags
     * and the size check in sendData. booking_id and customer_id stay 0 when the intent lacks
     * them.
     */
    private int TAG_NUM, contractor_id, booking_id = 0, customer_id = 0;
    int service_id, status_id;
    /**
     * Holds the ratings sent to the server, one RatingObject per tag of this contractor, capped at
     * TAG_NUM. validation rejects entries whose rate is still 0, and sendData runs only when the
     * size equals TAG_NUM.
     */
    public List<RatingObject> tmpTagResponse = new ArrayList<>();
    /**
     * Holds the average of the server rates at load time; getTags computes it and sendData returns
     * it as the "rating" extra.
     */
    public float rating;
    String comment;
    /**
     * True while at least one of this contractor's tags has rate 0. It is passed to the tag
     * adapter and decides whether the comment is editable or shown as read-only text.
     */
    boolean isRate;
    /**
     * validation rebuilds this on every Done click, and tv_error shows it when the check fails.
     */
    StringBuilder error;
    List<CustomerRatingResponse.CustomerRatingArrayResponse.CustomerRateTagsArrayResponse> TagsResponses = new ArrayList<>();
    public UpdateBookingQuestionsAdapter updateBookingQuestionsAdapter;
    /**
     * Holds the questions of every form that passed the display, service and status filters, in
     * form order.
     */
    public ArrayList<UpdateBookingQuestions> questions = new ArrayList<>();
    public HashMap<Integer, UpdateBookingAnswer> updateBookingAnswerHashMap = new HashMap<>();
    public List<UpdateBookingAnswer> updateBookingAnswerList = new ArrayList<>();
    /**
     * checkMandatoryQuestionsAndRequirePhotos rebuilds both lists from questions. Ids are stored
     * as decimal strings, so id 42 becomes "42".
     */
    public ArrayList<String> mandatoryQuestions = new ArrayList<>();//question id
    public ArrayList<String> requirePhotos = new ArrayList<>();//question id
    /**
     * Holds the number of server rating entries, returned to the caller after a successful save.
     */
    int contractor_number;
    /**
     * Set while a save request is running; the back button will not close the screen while it is
     * true.
     */
    boolean isSaving = false;

    /**
     * Wires the views, reads the intent, sets up the header, comment counter and buttons, then
     * starts loading. The intent must be read before getRateTag because the request uses
     * booking_id, customer_id and access_token.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_contractor_rating_layout);
        //find view id
        ll_remove = findViewById(R.id.ll_remove);
        tvContractorName = findViewById(R.id.contractorName);
        tvCommentCount = findViewById(R.id.tvCommentCount);
        edCommentRate = findViewById(R.id.edCommentRate);
        ivContractorAvatar = findViewById(R.id.contractorAvatar);
        tv_tab_comment = findViewById(R.id.tv_tab_comment);
        ll_comment = findViewById(R.id.ll_comment);
        tv_error = findViewById(R.id.tv_error);
        tv_comment = findViewById(R.id.tv_comment);
        pb_loading = findViewById(R.id.pb_loading);
        gvRating = findViewById(R.id.lvRating);
        ll_rate_tag_questions = findViewById(R.id.ll_rate_tag_questions);
        rl_questions = findViewById(R.id.rl_questions);
        tv_done = findViewById(R.id.tv_done);
        pb_done = findViewById(R.id.pb_done);
        //get value from previous intent
        Intent intent = getIntent();
        // With a null intent every id keeps its default of 0 and the string fields stay null.
        if (intent != null) {
            booking_id = intent.getIntExtra("booking_id", 0);
            customer_id = intent.getIntExtra("customer_id", 0);
            contractor_id = intent.getIntExtra("contractor_id", 0);
            access_token = intent.getStringExtra("access_token");
            ContractorName = intent.getStringExtra("ContractorName");
            ContractorAvatar = intent.getStringExtra("ContractorAvatar");
            service_id = intent.getIntExtra("service_id", 0);
            status_id = intent.getIntExtra("status_id", 0);
        }

        //comment tab click
        tv_tab_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_tab_comment.setVisibility(View.GONE);
                ll_comment.setVisibility(View.VISIBLE);
            }
        });

        //set tittle contractor
        String title = getResources().getString(R.string.rate_booking_with) + " " + ContractorName;
        tvContractorName.setText(title);
        //set avatar contractor
        if (ContractorAvatar.equalsIgnoreCase(RequestWrapper.SITE + "/uploads/user_pic/thumb_medium/")) {
            ivContractorAvatar.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_user_avatar));
        } else {
            // Any other avatar is joined to the protocol path and loaded by Picasso as a 60 by 60
            // circular thumbnail.
            String linkIcon = Utils.getLink(RequestWrapper.PROTOCOL_PATH, ContractorAvatar);
            Picasso.get().load(linkIcon).resize(60, 60).transform(new CircleTransform()).into(ivContractorAvatar);
        }
        //get rate from server
        getRateTag();
        //count text comment
        edCommentRate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows how many characters remain out of 180; for example, 25 typed characters
                // display "155".
                String COUNT = "" + String.valueOf(180 - edCommentRate.getText().length());
                tvCommentCount.setText(COUNT);
            }
        });

        //done click
        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    // Submission needs a connection. Offline, only the no-connection message
                    // appears and validation is not run.
                    if (MainApplication.isConnected) {
                        if (validation()) {
                            tv_error.setVisibility(View.GONE);
                            sendData();
                        } else {
                            // On failure the message built by validation replaces the error text.
                            tv_error.setVisibility(View.VISIBLE);
                            if (error != null)
                                tv_error.setText(error);
                        }
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                } catch (Exception e) {
                    // Exceptions in the click handler are logged and reported to Crashlytics, and
                    // the screen stays open.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        //back click
        ll_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomerUtils.hideMyKeyboard(v);
                // While a save is running the screen is not finished, and the user sees a
                // please-wait message instead.
                if (isSaving) {
                    Snackbar.make(v, MainApplication.sLastActivity.getResources().getString(R.string.please_wait), Snackbar.LENGTH_LONG).show();
                } else {
                    finish();
                }

            }
        });

    }

    /**
     * Loads rating tags and question forms on a new thread so the network call stays off the UI
     * thread. UI changes go back through showProgress, showRateTags, setQuestion and
     * dismissProgress, which post to the UI thread.
     */
    public void getRateTag() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    showProgress();
                    if (MainApplication.isConnected) {
                        CustomerRatingResponse customerRatingCheckListIssues = RequestWrapper.getCustomerRate(booking_id, customer_id, access_token);
                        if (customerRatingCheckListIssues != null) {
                            ArrayList<CustomerRatingResponse.CustomerRatingArrayResponse> customerRatingResponse = customerRatingCheckListIssues.getCustomerRatingArrayResponses();
                            // Tags are shown only when the first entry has a non-empty tag list.
                            // getTags must run before showRateTags, because it fills TagsResponses
                            // and comment, which showRateTags reads.
                            if (customerRatingResponse != null && !customerRatingResponse.isEmpty() && customerRatingResponse.get(0).getCustomerRateTagsResponses() != null && !customerRatingResponse.get(0).getCustomerRateTagsResponses().isEmpty()) {
                                // Empties the previous list before the field is pointed at the new
                                // response list.
                                customerRating.clear();
                                customerRating = customerRatingResponse;
                                if (!customerRating.isEmpty()) {
                                    TAG_NUM = customerRating.get(0).getCustomerRateTagsResponses().size();
                                    getTags();
                                    isRate = checkIsRate();
                                    showRateTags();
                                }

                            }
                            // Forms are processed whenever the response is non-null, even if it
                            // carries no usable tags.
                            showUpdateBookingQuestions(customerRatingCheckListIssues);
                        }
                    }
                    // Progress is dismissed on the offline path, the normal path and the exception
                    // path alike.
                    dismissProgress();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    dismissProgress();
                }
            }
        }).start();
    }

    /**
     * Filters the response's forms in three passes and stores the surviving questions, then hands
     * them to setQuestion. It runs on the getRateTag worker thread. Null or empty forms leave
     * questions untouched and nothing is displayed.
     */
    public void showUpdateBookingQuestions(CustomerRatingResponse customerRatingCheckListIssues) {
        List<QuestionForms> forms = customerRatingCheckListIssues.getForms();
        List<QuestionForms> questionForms = new ArrayList<>();
        if (forms != null && !forms.isEmpty()) {
            //check display status
            for (QuestionForms form : forms) {
                // A form is kept for each display option that, trimmed and compared without case,
                // is "Customer satisfaction" or "Always displayed". A form listing both options is
                // therefore added twice, and its questions appear twice.
                if (form != null && form.getWhen_to_display() != null && !form.getWhen_to_display().isEmpty()) {
                    List<QuestionForms.WhenToDisplay> whenToDisplayList = new ArrayList<>(form.getWhen_to_display());
                    for (int i = 0; i < whenToDisplayList.size(); i++) {
                        String display_name_options = whenToDisplayList.get(i).getDisplay_option_name();
                        if (display_name_options.trim().equalsIgnoreCase("Customer satisfaction")) {
                            questionForms.add(form);
                        } else if (display_name_options.trim().equalsIgnoreCase("Always displayed")) {
                            questionForms.add(form);
                        }
                    }
                }
            }
            //check service
            List<QuestionForms> questionForms_service = new ArrayList<>();
            if (!questionForms.isEmpty()) {
                for (QuestionForms questionForm : questionForms) {
                    // A form with no service list passes for every service. Otherwise it is added
                    // once per entry equal to service_id; for example, services [3, 5] with
                    // service_id 5 pass once.
                    if (questionForm != null && questionForm.getServices() != null && !questionForm.getServices().isEmpty()) {
                        ArrayList<Integer> service = new ArrayList<>(questionForm.getServices());
                        for (int i = 0; i < service.size(); i++) {
                            if (service.get(i) == service_id) {
                                questionForms_service.add(questionForm);
                            }
                        }
                    } else {
                        questionForms_service.add(questionForm);
                    }
                }
            }
            //check status id
            List<QuestionForms> questionForms_status = new ArrayList<>();
            if (!questionForms_service.isEmpty()) {
                for (QuestionForms questionForm : questionForms_service) {
                    // Applies the same rule to statuses against status_id: an empty or missing
                    // list means no restriction.
                    if (questionForm != null && questionForm.getStatuses() != null && !questionForm.getStatuses().isEmpty()) {
                        ArrayList<Integer> status = new ArrayList<>(questionForm.getStatuses());
                        for (int i = 0; i < status.size(); i++) {
                            if (status.get(i) == status_id) {
                                questionForms_status.add(questionForm);
                            }
                        }
                    } else {
                        questionForms_status.add(questionForm);
                    }

                }
                //check questions and save
                questions.clear();
                if (!questionForms_status.isEmpty()) {
                    for (QuestionForms questionForm : questionForms_status) {
                        // The copied list holds the same question objects as the form, so setting
                        // titles changes the form's questions too.
                        ArrayList<UpdateBookingQuestions> tempQuestions = new ArrayList<>(questionForm.getQuestions());
                        for (int i = 0; i < tempQuestions.size(); i++) {
                            // Only the first question of each form carries the form name as its
                            // title; the rest get an empty string.
                            if (i == 0) {//title
                                tempQuestions.get(i).setmFormTitle(questionForm.getForm_name());
                            } else {
                                tempQuestions.get(i).setmFormTitle("");
                            }
                            questions.add(tempQuestions.get(i));
                        }
                    }
                }
            }
            // The mandatory and photo lists must be rebuilt from the new questions before they are
            // displayed and before validation reads them.
            checkMandatoryQuestionsAndRequirePhotos();
            setQuestion(questions);
        }
    }

    /**
     * Submits only when tmpTagResponse holds exactly TAG_NUM entries; otherwise the click has no
     * visible effect. The request runs on a new thread, and isSaving marks it as running.
     */
    private void sendData() {
        if (tmpTagResponse.size() == TAG_NUM) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        isSaving = true;
                        MsgWrapper.showRingProgress(pb_done, tv_done);
                        // Serializes the answers in updateBookingAnswerList to JSON and sends them
                        // with the tag ratings and the current comment text.
                        JSONArray jsonArray = Utils.getAnswersToSave(updateBookingAnswerList);
                        MsgTypeResponse msgTypeResponse = RequestWrapper.saveCustomerRate(tmpTagResponse, booking_id, contractor_id, customer_id, edCommentRate.getText().toString(), access_token, jsonArray);
                        if (msgTypeResponse != null) {
                            switch (msgTypeResponse.getResult().getType()) {
                                case success:
                                    // On success, local entries for this contractor take the
                                    // submitted comment and photos are queued. The result is then
                                    // returned on the UI thread with the load-time average and the
                                    // entry count; for example, two entries give contractor_number
                                    // 2.
                                    for (int i = 0; i < customerRating.size(); i++) {
                                        if (customerRating.get(i).getContractor_id() == contractor_id) {
                                            customerRating.get(i).setComment(edCommentRate.getText().toString());
                                        }
                                    }
                                    //send image
                                    sendQuestionImages();
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                contractor_number = 0;
                                                contractor_number = customerRating.size();
                                                Intent intent = new Intent();
                                                intent.putExtra("rating", rating);
                                                intent.putExtra("contractor_number", contractor_number);
                                                setResult(RESULT_OK, intent);
                                                finish();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                        }
                                    });
                                    break;
                                case error:
                                    // On an error result the spinner is removed and the server's
                                    // message appears in a snackbar.
                                    isSaving = false;
                                    MsgWrapper.dismissRingProgress(pb_done, tv_done);
                                    MsgWrapper.showSnackBar(tv_done, msgTypeResponse.getResult().getMsg());
                                    break;
                            }
                        }
                        // These lines run after every path without an exception, including success
                        // and a null response, so the Done button is restored each time.
                        isSaving = false;
                        MsgWrapper.dismissRingProgress(pb_done, tv_done);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                        // Exceptions reset the saving flag and spinner the same way.
                        isSaving = false;
                        MsgWrapper.dismissRingProgress(pb_done, tv_done);
                    }
                }
            }).start();
        }

    }

    //set list questions
    public void setQuestion(final ArrayList<UpdateBookingQuestions> questions) {
        // Posts to the UI thread because the caller runs on the worker thread. A non-empty list
        // gets a fresh vertical adapter over the shared list; an empty one hides the list. Nested
        // scrolling is turned off so the list moves with its parent scroll view.
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!questions.isEmpty() && rl_questions != null) {
                        rl_questions.setVisibility(View.VISIBLE);
                        rl_questions.setHasFixedSize(true);
                        LinearLayoutManager layoutManager = new LinearLayoutManager(ContractorRatingActivity.this, LinearLayoutManager.VERTICAL, false);
                        rl_questions.setLayoutManager(layoutManager);
                        rl_questions.setNestedScrollingEnabled(false);
                        updateBookingQuestionsAdapter = new UpdateBookingQuestionsAdapter(ContractorRatingActivity.this, questions);
                        rl_questions.setAdapter(updateBookingQuestionsAdapter);
                    } else {
                        if (rl_questions != null) rl_questions.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Rebuilds both id lists from questions; a question flagged as both mandatory and requiring
     * photos appears in each list.
     */
    private void checkMandatoryQuestionsAndRequirePhotos() {
        mandatoryQuestions.clear();
        requirePhotos.clear();
        if (questions != null && !questions.isEmpty()) {
            for (int i = 0; i < questions.size(); i++) {
                UpdateBookingQuestions updateBookingQuestions = questions.get(i);
                //store question id into list
                if (updateBookingQuestions.getMandatory()) {
                    mandatoryQuestions.add(updateBookingQuestions.getId() + "");
                }
                //store require photos into list
                if (updateBookingQuestions.getRequire_photos()) {
                    requirePhotos.add(updateBookingQuestions.getId() + "");
                }
            }
        }
    }

    /**
     * Binds TagsResponses to the tag list and sets the comment views. When isRate is true, an
     * existing comment is loaded into the open editable box, or else the tab is shown. Otherwise
     * any comment appears as read-only text, and an empty comment hides all comment views.
     */
    private void showRateTags() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gvRating.setVisibility(View.VISIBLE);
                adapter = new AdapterRatingContractor(TagsResponses, ContractorRatingActivity.this, isRate);
                gvRating.setAdapter(adapter);
                gvRating.setExpanded(true);
                if (isRate) {
                    if (comment != null && !comment.trim().isEmpty()) {
                        edCommentRate.setText(comment);
                        tv_tab_comment.setVisibility(View.GONE);
                        ll_comment.setVisibility(View.VISIBLE);
                    } else {
                        tv_tab_comment.setVisibility(View.VISIBLE);
                        ll_comment.setVisibility(View.GONE);
                    }

                } else {
                    if (comment != null && !comment.trim().isEmpty()) {
                        tv_tab_comment.setVisibility(View.GONE);
                        ll_comment.setVisibility(View.GONE);
                        tv_comment.setVisibility(View.VISIBLE);
                        tv_comment.setText(comment);
                    } else {
                        tv_tab_comment.setVisibility(View.GONE);
                        ll_comment.setVisibility(View.GONE);
                        tv_comment.setVisibility(View.GONE);
                    }

                }

            }
        });
    }

    //send question photos
    private void sendQuestionImages() {
        // Builds one upload item per attachment of every question, tagged with the booking and
        // question id. The upload service is started only if at least one item exists.
        if (questions != null && !questions.isEmpty()) {
            ArrayList<ImageRequestObjectBookingDetails> imgList = new ArrayList<>();
            for (int i = 0; i < questions.size(); i++) {
                UpdateBookingQuestions updateBookingQuestions = questions.get(i);
                if (updateBookingQuestions != null && updateBookingQuestions.getAnswer_attachment() != null && !updateBookingQuestions.getAnswer_attachment().isEmpty()) {
                    for (int j = 0; j < updateBookingQuestions.getAnswer_attachment().size(); j++) {
                        ImageRequestObjectBookingDetails imageRequestObjectBookingDetails = new ImageRequestObjectBookingDetails();
                        imageRequestObjectBookingDetails.setBookingId(String.valueOf(booking_id));
                        imageRequestObjectBookingDetails.setQuestion_id(String.valueOf(updateBookingQuestions.getId()));
                        imageRequestObjectBookingDetails.setImageFile(updateBookingQuestions.getAnswer_attachment().get(j).getCompressed_file());
                        imgList.add(imageRequestObjectBookingDetails);
                    }

                }
            }
            if (!imgList.isEmpty()) {
                Intent intentUploadService = new Intent(ContractorRatingActivity.this, UploadImageService.class);
                // bookingID is parsed back from the first item; every item carries the same
                // booking_id.
                intentUploadService.putExtra("imgList", imgList)
                        .putExtra("bookingID", Utils.ParseInteger(imgList.get(0).getBookingId()))
                        .putExtra("access_token", access_token)
                        .putExtra("customer_id", customer_id)
                        .putExtra("UploadImageLocation", 11);
                MainApplication.sLastActivity.startService(intentUploadService);
            }
        }
    }

    /**
     * Shows the loader and hides the ratings and questions container; it posts to the UI thread
     * because getRateTag calls it from a worker.
     */
    private void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    pb_loading.setVisibility(View.VISIBLE);
                    ll_rate_tag_questions.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }
        });
    }

    /**
     * Reverses showProgress: it hides the loader and shows the ratings and questions container
     * again.
     */
    private void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    pb_loading.setVisibility(View.GONE);
                    ll_rate_tag_questions.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * error starts with the localized prefix and gains ", name" for each tag still rated 0; for
     * example, unrated tags "Speed" and "Care" give the prefix followed by ", Speed, Care". A
     * non-empty mandatoryQuestions or requirePhotos list also returns false and shows the
     * required-fields snackbar. On an exception the current isValid is returned.
     */
    private boolean validation() {
        boolean isValid = true;
        try {
            error = new StringBuilder();
            error.append(MainApplication.sLastActivity.getString(R.string.complete_your_rating));
            for (int i = 0; i < tmpTagResponse.size(); i++) {
                if (tmpTagResponse.get(i).getRate() == 0) {
                    isValid = false;
                    error.append(", ").append(tmpTagResponse.get(i).getName());
                }
            }
            if (!mandatoryQuestions.isEmpty() || !requirePhotos.isEmpty()) {
                isValid = false;
                Snackbar.make(ll_remove, getResources().getString(R.string.required_fields), Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return isValid;
    }

    /**
     * For each entry matching contractor_id, tags are scanned in order. Each non-zero rate sets
     * the result to false, and the first zero sets it to true and stops that scan. For example,
     * rates [4, 0, 5] give true and [4, 5] give false. With no matching entry the result stays
     * true, and with several matching entries the last one decides.
     */
    private boolean checkIsRate() {
        boolean isRate = true;
        try {
            if (customerRating != null) {
                for (int j = 0; j < customerRating.size(); j++) {
                    if (customerRating.get(j).getContractor_id() == contractor_id) {
                        for (int k = 0; k < customerRating.get(j).getCustomerRateTagsResponses().size(); k++) {
                            if (customerRating.get(j).getCustomerRateTagsResponses().get(k).getRate() == 0) {
                                isRate = true;
                                break;
                            }
                            isRate = false;
                        }

                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return isRate;
    }


    /**
     * Collects this contractor's tags from every entry using indices below TAG_NUM, and comment
     * ends as the last matching entry's comment. tmpTagResponse stops growing at TAG_NUM, so tags
     * from later entries still display but are not sent.
     */
    private void getTags() {
        try {
            TagsResponses.clear();
            tmpTagResponse.clear();
            float rate = 0;
            for (CustomerRatingResponse.CustomerRatingArrayResponse customerRating : customerRating) {
                for (int i = 0; i < TAG_NUM; i++) {
                    if (customerRating.getCustomerRateTagsResponses().get(i).getContractor_id() == contractor_id) {
                        TagsResponses.add(customerRating.getCustomerRateTagsResponses().get(i));
                        comment = customerRating.getComment();
                        if (tmpTagResponse.size() < TAG_NUM) {
                            rate += customerRating.getCustomerRateTagsResponses().get(i).getRate();
                            tmpTagResponse.add(new RatingObject(customerRating.getCustomerRateTagsResponses().get(i).getRate(), customerRating.getCustomerRateTagsResponses().get(i).getId(), customerRating.getCustomerRateTagsResponses().get(i).getName()));
                        }

                    }
                }
            }
            // Rates 4, 5 and 3 give 12 / 3 = 4.0. With no matching tags this is a float 0 / 0,
            // which yields NaN rather than throwing.
            this.rating = rate / tmpTagResponse.size();

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Handles request code 368 by attaching returned images to the question at QuestionsPosition.
     * A non-empty images list takes priority over the single file_path_arg, and attachments are
     * appended to the existing ones. A QuestionsId of 0 skips the update. A missing position
     * defaults to -1, so get throws IndexOutOfBoundsException, which is caught and logged, and
     * nothing is attached. super runs for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("sssss", "onActivityResult: " + requestCode + "****" + resultCode);
        if (requestCode == 368) {
            if (data != null) {
                int QuestionsId = data.getIntExtra("QuestionsId", 0);
                int QuestionsPosition = data.getIntExtra("QuestionsPosition", -1);
                String file_path_arg = data.getStringExtra("file_path_arg");
                ArrayList<String> imagesBundle = data.getStringArrayListExtra("images");
                if (QuestionsId != 0) {
                    try {
                        if (questions != null && !questions.isEmpty()) {
                            UpdateBookingQuestions updateBookingQuestions = questions.get(QuestionsPosition);
                            if (updateBookingQuestions != null) {
                                ArrayList<AnswerAttachment> answerAttachments = new ArrayList<>();
                                if (imagesBundle != null && imagesBundle.size() > 0) {
                                    for (int j = 0; j < imagesBundle.size(); j++) {
                                        AnswerAttachment answerAttachment = new AnswerAttachment();
                                        answerAttachment.setCompressed_file(imagesBundle.get(j));
                                        answerAttachment.setAnswer_id(QuestionsId);
                                        answerAttachments.add(answerAttachment);
                                    }
                                    updateBookingQuestions.getAnswer_attachment().addAll(answerAttachments);
                                } else {
                                    if (file_path_arg != null && file_path_arg.length() > 0) {
                                        AnswerAttachment answerAttachment = new AnswerAttachment();
                                        answerAttachment.setCompressed_file(file_path_arg);
                                        answerAttachment.setAnswer_id(QuestionsId);
                                        answerAttachments.add(answerAttachment);
                                        updateBookingQuestions.getAnswer_attachment().addAll(answerAttachments);
                                    }
                                }
                                if (updateBookingQuestionsAdapter != null) {
                                    updateBookingQuestionsAdapter.notifyDataSetChanged();
                                }
                            }
                        }

                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles only request code 8. When a permission was denied and the never-ask state is set, a
     * dialog pointing to settings is shown; a plain denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 8:
                if (CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                    boolean isNeverAsk = CheckAndRequestPermission.isNeverAskSelected(permissions, MainApplication.sLastActivity);
                    if (isNeverAsk) {
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(MainApplication.sLastActivity, MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_camera_and_storage_access_click_on_setting));
                    }
                }
                break;
        }
    }
}
