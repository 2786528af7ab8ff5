/*
 * Runs a booking step that fetches the customer's form questions, shows them in a list and sends
 * the answers back. setData reads the customer id and token, then getForms loads questions on a
 * background thread unless some are already held, and setQuestion builds the adapter on the UI
 * thread after merging answers and attachments kept in CustomerUtils.newBooking. Camera results
 * add attachments to a question, and the activity's next action saves the answers, queues unsent
 * photos to UploadImageService and moves on. UI work goes through MainApplication.sLastActivity,
 * and answers are copied back into CustomerUtils.newBooking on save and on going back.
 */
package au.jallemex.customer.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import au.jallemex.app.service.UploadImageService;
import au.jallemex.customer.activity.MakeBookingActivity;
import au.jallemex.customer.adapter.UpdateBookingQuestionsAdapter;
import au.jallemex.customer.interfaces.IOnNextClickListener;
import au.jallemex.customer.interfaces.IOnPrevClickListener;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class FormsFragment extends Fragment implements View.OnClickListener, IOnNextClickListener, IOnPrevClickListener {

    /**
     * Root view from onCreateView; setData looks up its children through it and onNextClick
     * anchors the snackbar to it.
     */
    private View view;
    private RecyclerView rv_forms;
    /**
     * Rebuilt by setQuestion each time the list is shown, and refreshed by onActivityResult after
     * attachments are added; it is null until questions first reach the UI.
     */
    public UpdateBookingQuestionsAdapter updateBookingQuestionsAdapter;
    private TextView tv_page_name;
    private ViewGroup ll_progress;
    public static final int REQUEST_CAMERA = 200;

    /**
     * Answers of this step, merged into CustomerUtils.newBooking's map on save and on going back;
     * setAnswer seeds it from that map with putAll, so stored entries overwrite keys already here.
     */
    public HashMap<Integer, UpdateBookingAnswer> updateBookingAnswerHashMap = new HashMap<>();
    /**
     * Answer list that sendData converts with Utils.getAnswersToSave; setAnswer replaces its
     * contents with the stored list.
     */
    public List<UpdateBookingAnswer> updateBookingAnswerList = new ArrayList<>();

    int customer_id;
    String accessToken;
    /**
     * Questions of all forms flattened in server order; getForms reuses them, so a second load
     * skips the request.
     */
    public ArrayList<UpdateBookingQuestions> questions = new ArrayList<>();
    /**
     * Ids, as strings, of every loaded question flagged mandatory; rebuilt by
     * checkMandatoryQuestionsAndRequirePhotos and read by onNextClick.
     */
    public ArrayList<String> mandatoryQuestions = new ArrayList<>();
    /**
     * Ids, as strings, of every loaded question flagged as needing photos, filled the same way as
     * mandatoryQuestions.
     */
    public ArrayList<String> requirePhotos = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.customer_fragment_forms, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs only once the view exists, because setData looks up its widgets through the saved
        // root view.
        setData();
    }

    /**
     * Wires the fragment into the booking activity, resolves credentials and starts loading. Any
     * exception here is only printed, so the list then stays as it was.
     */
    private void setData() {
        try {
            tv_page_name = view.findViewById(R.id.tv_page_name);
            rv_forms = view.findViewById(R.id.rv_forms);
            ll_progress = view.findViewById(R.id.ll_progress);

            // Only MakeBookingActivity routes its next and previous buttons here; under any other
            // activity these handlers are not set.
            if (MainApplication.sLastActivity instanceof MakeBookingActivity) {
                ((MakeBookingActivity) MainApplication.sLastActivity).setOnNextClickListener(this);
                ((MakeBookingActivity) MainApplication.sLastActivity).setOnPrevClickListener(this);
            }

            // Stored settings take priority; a missing or empty token, or a customer id of 0,
            // falls back to the values of the booking being built.
            SharedPreferences sp = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
            customer_id = sp.getInt("customer_id", 0);
            accessToken = sp.getString("access_code", "");

            if (accessToken == null || accessToken.equalsIgnoreCase("")) {
                accessToken = CustomerUtils.newBooking.getAccessToken();
            }

            if (customer_id == 0) {
                customer_id = CustomerUtils.newBooking.getCustomer_id();
            }

            getForms();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses a new thread because RequestWrapper.getCustomerForms is a network call. Questions
     * already held are shown again without a request or progress view; when offline nothing is
     * fetched and the progress view is just shown and hidden.
     */
    public void getForms() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (questions != null && !questions.isEmpty()) {
                        setQuestion(questions);
                    } else {
                        showFullProgress();
                        if (MainApplication.isConnected) {
                            CustomerRatingResponse parser = RequestWrapper.getCustomerForms(customer_id,
                                    accessToken, "customer");
                            // A null response skips showUpdateBookingQuestions, so setQuestion is
                            // not called and the list keeps its last state.
                            if (parser != null) {
                                showUpdateBookingQuestions(parser);
                            }
                        }

                        dismissFullProgress();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        }).start();
    }

    /**
     * Flattens the forms into one question list in which only the first question of each form
     * carries the form's name. Example: form A with two questions and form B with one give [q1
     * "A", q2 "", q3 "B"]. A null or empty form list keeps the previous questions, and setQuestion
     * runs either way.
     */
    public void showUpdateBookingQuestions(CustomerRatingResponse parser) {
        List<QuestionForms> formsList = parser.getForms();
        if (formsList != null && !formsList.isEmpty()) {
            questions.clear();
            for (QuestionForms forms : formsList) {
                // A copy of the form's list; the question objects inside are the same ones the
                // response holds, so their titles change there too.
                ArrayList<UpdateBookingQuestions> requestBooKingQuestions = new ArrayList<>(forms.getQuestions());
                for (int i = 0; i < requestBooKingQuestions.size(); i++) {
                    if (i == 0) {
                        requestBooKingQuestions.get(i).setmFormTitle(forms.getForm_name());
                    } else {
                        requestBooKingQuestions.get(i).setmFormTitle("");
                    }
                    questions.add(requestBooKingQuestions.get(i));
                }
            }
        }
        setQuestion(questions);
    }

    /**
     * Posts to the UI thread because it is called from the loading thread. setAnswer runs first so
     * restored attachments and the required-id lists are in place before the adapter reads the
     * questions; with no questions the list view is hidden instead.
     */
    public void setQuestion(ArrayList<UpdateBookingQuestions> questions) {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!questions.isEmpty() && rv_forms != null) {
                        setAnswer();
                        rv_forms.setVisibility(View.VISIBLE);
                        rv_forms.setHasFixedSize(true);
                        LinearLayoutManager layoutManager = new LinearLayoutManager(MainApplication.sLastActivity, RecyclerView.VERTICAL, false);
                        rv_forms.setLayoutManager(layoutManager);
                        rv_forms.setNestedScrollingEnabled(false);
                        updateBookingQuestionsAdapter = new UpdateBookingQuestionsAdapter(MainApplication.sLastActivity, questions);
                        rv_forms.setAdapter(updateBookingQuestionsAdapter);
                    } else {
                        if (rv_forms != null) {
                            rv_forms.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Restores earlier answers only when both the stored map and the stored list in
     * CustomerUtils.newBooking are non-empty. Each question takes the attachments of the first
     * stored answer with the same question id; a stored answer without attachments leaves the
     * question's own unchanged. The required-id lists are rebuilt whether or not anything was
     * restored.
     */
    private void setAnswer() {
        if (CustomerUtils.newBooking.getUpdateBookingAnswerHashMap() != null && !CustomerUtils.newBooking.getUpdateBookingAnswerHashMap().isEmpty()
                && CustomerUtils.newBooking.getUpdateBookingAnswerList() != null && !CustomerUtils.newBooking.getUpdateBookingAnswerList().isEmpty()) {
            updateBookingAnswerHashMap.putAll(CustomerUtils.newBooking.getUpdateBookingAnswerHashMap());
            updateBookingAnswerList.clear();
            updateBookingAnswerList.addAll(CustomerUtils.newBooking.getUpdateBookingAnswerList());
            for (int i = 0; i < questions.size(); i++) {
                for (int j = 0; j < CustomerUtils.newBooking.getUpdateBookingAnswerList().size(); j++) {
                    if (CustomerUtils.newBooking.getUpdateBookingAnswerList().get(j).getQuestion_id() == questions.get(i).getId()) {
                        if (CustomerUtils.newBooking.getUpdateBookingAnswerList().get(j).getAnswer_attachment() != null) {
                            questions.get(i).setAnswer_attachment(CustomerUtils.newBooking.getUpdateBookingAnswerList().get(j).getAnswer_attachment());
                        }
                        break;
                    }
                }
            }
        }
        checkMandatoryQuestionsAndRequirePhotos();
    }


    /**
     * Ids are taken only from each question's flags, not from whether it has been answered.
     * Example: question 4 marked mandatory and question 9 needing photos give ["4"] and ["9"].
     */
    public void checkMandatoryQuestionsAndRequirePhotos() {
        mandatoryQuestions.clear();
        requirePhotos.clear();
        if (questions != null && !questions.isEmpty()) {
            for (int i = 0; i < questions.size(); i++) {
                UpdateBookingQuestions question = questions.get(i);
                if (question.getMandatory()) {
                    mandatoryQuestions.add(question.getId() + "");
                }
                if (question.getRequire_photos()) {
                    requirePhotos.add(question.getId() + "");
                }
            }
        }
    }

    /**
     * Posts to the UI thread so the loading and saving threads can call it; with no recorded
     * activity it does nothing.
     */
    private void showFullProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ll_progress != null) {
                            ll_progress.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Counterpart of showFullProgress; calling it more than once per save only sets GONE again.
     */
    private void dismissFullProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ll_progress != null) {
                            ll_progress.setVisibility(View.GONE);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Reruns setup; because questions are kept, the list is shown again without a request, but
     * stored answers are reapplied.
     */
    public void refresh() {
        try {
            setData();
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Always allows moving on; the actual save is started from onNextClick(MakeBookingActivity).
     */
    @Override
    public boolean onNextClick() {
        return true;
    }

    /**
     * Saves the answers off the UI thread; on success it mirrors them into
     * CustomerUtils.newBooking, queues photos and asks the activity to advance. An error result or
     * a null response leaves the step where it is, and the progress view is hidden at the end of
     * every path.
     */
    private void sendData(final MakeBookingActivity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    showFullProgress();
                    JSONArray jsonArray = Utils.getAnswersToSave(updateBookingAnswerList);
                    MsgTypeResponse parser = RequestWrapper.saveCustomerForms(answersBookingId(),
                            customer_id, accessToken, jsonArray);
                    if (parser != null) {
                        switch (parser.getResult().getType()) {

                            case success:
                                // Merges into the stored map instead of replacing it, then
                                // rebuilds the stored list from the map's values, so that list
                                // follows the map's iteration order.
                                if (updateBookingAnswerHashMap != null && !updateBookingAnswerHashMap.isEmpty()) {
                                    CustomerUtils.newBooking.getUpdateBookingAnswerHashMap().putAll(updateBookingAnswerHashMap);
                                    CustomerUtils.newBooking.getUpdateBookingAnswerList().clear();
                                    CustomerUtils.newBooking.getUpdateBookingAnswerList().addAll(CustomerUtils.newBooking.getUpdateBookingAnswerHashMap().values());
                                }
                                // The attachments are queued on this thread, so the move to the
                                // next step below waits for them.
                                sendQuestionImages();
                                onNext(activity, true);
                                break;

                            case error:
                                dismissFullProgress();
                                break;
                        }

                    }
                    dismissFullProgress();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    dismissFullProgress();
                }
            }
        }).start();
    }

    /**
     * Gathers every attachment not yet flagged uploaded into one request list and flags it
     * uploaded as soon as it is queued. Each question with attachments then gets, in its stored
     * answer in CustomerUtils.newBooking, a fresh list of all its attachments, every one flagged
     * uploaded, so a later save does not queue them again.
     */
    private void sendQuestionImages() {
        new Runnable() {
            @Override
            public void run() {
                if (questions != null && !questions.isEmpty()) {
                    ArrayList<ImageRequestObjectBookingDetails> imgList = new ArrayList<>();
                    for (int i = 0; i < questions.size(); i++) {
                        UpdateBookingQuestions question = questions.get(i);
                        if (question != null && question.getAnswer_attachment() != null && !question.getAnswer_attachment().isEmpty()) {
                            ArrayList<AnswerAttachment> answerAttachment = new ArrayList<>();
                            for (int j = 0; j < question.getAnswer_attachment().size(); j++) {
                                if (!question.getAnswer_attachment().get(j).isUploaded()) {
                                    ImageRequestObjectBookingDetails object = new ImageRequestObjectBookingDetails();
                                    // Every image carries the id from answersBookingId, so the
                                    // bookingID extra, read from the first image, covers the whole
                                    // batch.
                                    object.setBookingId(String.valueOf(answersBookingId()));
                                    object.setQuestion_id(String.valueOf(question.getId()));
                                    object.setImageFile(question.getAnswer_attachment().get(j).getCompressed_file());
                                    imgList.add(object);
                                    question.getAnswer_attachment().get(j).setUploaded(true);
                                }
                                AnswerAttachment attachment = new AnswerAttachment();
                                attachment.setAnswer_id(question.getId());
                                attachment.setCompressed_file(question.getAnswer_attachment().get(j).getCompressed_file());
                                attachment.setUploaded(true);
                                answerAttachment.add(attachment);
                            }

                            if (CustomerUtils.newBooking.getUpdateBookingAnswerList() != null && !CustomerUtils.newBooking.getUpdateBookingAnswerList().isEmpty()) {
                                for (int j = 0; j < CustomerUtils.newBooking.getUpdateBookingAnswerList().size(); j++) {
                                    if (CustomerUtils.newBooking.getUpdateBookingAnswerList().get(j).getQuestion_id() == question.getId()) {
                                        CustomerUtils.newBooking.getUpdateBookingAnswerList().get(j).setAnswer_attachment(answerAttachment);
                                    }
                                }
                            }

                        }
                    }

                    // The service starts only when at least one image is new; all of them go in a
                    // single intent together with the credentials.
                    if (!imgList.isEmpty()) {
                        Intent in = new Intent(MainApplication.sLastActivity, UploadImageService.class);
                        in.putExtra("imgList", imgList)
                                .putExtra("bookingID", Utils.ParseInteger(imgList.get(0).getBookingId()))
                                .putExtra("access_token", accessToken)
                                .putExtra("customer_id", customer_id)
                                .putExtra("from_make_booking", true)
                                .putExtra("UploadImageLocation", 11);
                        MainApplication.sLastActivity.startService(in);
                    }
                }
            }
        }.run();
    }

    /** The answers belong to the quote being booked, or to the booking whose service is edited (it has no quote). */
    private static String answersBookingId() {
        return MakeBookingActivity.isAddEdit == 2 ? CustomerUtils.newBooking.getBooking_id() + "" : CustomerUtils.newBooking.getEstimate_id();
    }

    /**
     * Runs the activity's handler on its UI thread because it is reached from the saving thread; a
     * null activity makes it do nothing.
     */
    private void onNext(final MakeBookingActivity activity, boolean isNext) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isNext) {
                        activity.onNextClick(true);
                    } else {
                        activity.onPrevClick(true);
                    }
                }
            });
        }
    }

    /**
     * Called by MakeBookingActivity. Saving starts only when no loaded question is flagged
     * mandatory or as needing photos; otherwise a long snackbar shows the required-fields message.
     */
    @Override
    public void onNextClick(MakeBookingActivity activity) {
        if (mandatoryQuestions.isEmpty() && requirePhotos.isEmpty()) {
            sendData(activity);
        } else {
            Snackbar.make(view, getResources().getString(R.string.required_fields), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onPrevClick() {
        // Hands this step's answers to the shared booking before leaving, so setAnswer can restore
        // them on return; this is the same merge a successful save does.
        if (updateBookingAnswerHashMap != null && !updateBookingAnswerHashMap.isEmpty()) {
            CustomerUtils.newBooking.getUpdateBookingAnswerHashMap().putAll(updateBookingAnswerHashMap);
            CustomerUtils.newBooking.getUpdateBookingAnswerList().clear();
            CustomerUtils.newBooking.getUpdateBookingAnswerList().addAll(CustomerUtils.newBooking.getUpdateBookingAnswerHashMap().values());
        }
        return true;
    }

    @Override
    public void onPrevClick(MakeBookingActivity activity) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // 368: result of capturing images for a form question
        if (requestCode == 368) {

            if (data != null) {
                // QuestionsPosition defaults to -1, so a result without it makes questions.get
                // throw IndexOutOfBoundsException, which is caught and printed. A question id of 0
                // makes the whole result ignored.
                int questionsId = data.getIntExtra("QuestionsId", 0);
                int questionsPosition = data.getIntExtra("QuestionsPosition", -1);
                String file_path = data.getStringExtra("file_path_arg");
                ArrayList<String> imageList = data.getStringArrayListExtra("images");

                if (questionsId != 0) {
                    try {
                        if (questions != null && !questions.isEmpty()) {
                            UpdateBookingQuestions updateBookingQuestion = questions.get(questionsPosition);
                            if (updateBookingQuestion != null) {
                                ArrayList<AnswerAttachment> attachments = new ArrayList<>();
                                // A list of images takes precedence over a single file path, and
                                // with neither nothing is added. New attachments are appended to
                                // the question's existing ones and are not flagged uploaded here.
                                if (imageList != null && imageList.size() > 0) {
                                    for (int j = 0; j < imageList.size(); j++) {
                                        AnswerAttachment answerAttachment = new AnswerAttachment();
                                        answerAttachment.setCompressed_file(imageList.get(j));
                                        answerAttachment.setAnswer_id(questionsId);
                                        attachments.add(answerAttachment);
                                    }
                                    updateBookingQuestion.getAnswer_attachment().addAll(attachments);
                                } else {
                                    if (file_path != null && file_path.length() > 0) {
                                        AnswerAttachment answerAttachment = new AnswerAttachment();
                                        answerAttachment.setCompressed_file(file_path);
                                        answerAttachment.setAnswer_id(questionsId);
                                        attachments.add(answerAttachment);
                                        updateBookingQuestion.getAnswer_attachment().addAll(attachments);
                                    }
                                }
                                if (updateBookingQuestionsAdapter != null) {
                                    updateBookingQuestionsAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    } catch (IndexOutOfBoundsException ex) {
                        ex.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        // Passed on for every request code, including 368.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
