/*
 * Shows one step of the make-booking flow: a list of questions gathered from every form the server
 * returns, with answers and photo attachments kept in the shared Utils.newBooking object. Once the
 * view exists it registers with MakeBookingActivity for next and previous clicks. Unless questions
 * are already held, it fetches the forms on a worker thread, flattens them into one list and binds
 * that list to a RecyclerView on the UI thread. Saved answers and attachments are restored before
 * binding, and the mandatory and photo-required id lists are rebuilt then. On next, answers are
 * merged back into Utils.newBooking, pending attachments go to UploadImageService, and the
 * activity is told to advance.
 */
package au.jallemex.app.fragment.newbooking;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.MakeBookingActivity;
import au.jallemex.app.adapter.bookingdetails.UpdateBookingQuestionsAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.CustomerRatingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AnswerAttachment;
import au.jallemex.app.db.table.QuestionForms;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.db.table.UpdateBookingQuestions;
import au.jallemex.app.entities.ImageRequestObjectBookingDetails;
import au.jallemex.app.interfaces.IOnNextClickListener;
import au.jallemex.app.interfaces.IOnPrevClickListener;
import au.jallemex.app.service.UploadImageService;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as both the next and the previous listener for MakeBookingActivity. The overloads that
 * take the activity do the work; the no-argument ones just return true.
 */
public class FormsFragment extends Fragment implements View.OnClickListener, IOnNextClickListener, IOnPrevClickListener {
    public static final int REQUEST_CAMERA = 200;

    private TextView tv_page_name;
    private RecyclerView rv_forms;
    private ViewGroup ll_progress;
    public UpdateBookingQuestionsAdapter updateBookingQuestionsAdapter;
    /**
     * Working copy of the answers. setAnswer merges saved answers into it, and onPrevClick and
     * sendData merge it back into Utils.newBooking, whose list is then rebuilt from the map
     * values.
     */
    public HashMap<Integer, UpdateBookingAnswer> updateBookingAnswerHashMap = new HashMap<>();
    /**
     * Copy of the saved answer list, cleared and refilled in setAnswer.
     */
    public List<UpdateBookingAnswer> updateBookingAnswerList = new ArrayList<>();

    private View view;

    public FormsFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field because setData and the Snackbar in onNextClick
        // look views up through it, not through the onViewCreated argument.
        view = inflater.inflate(R.layout.customer_fragment_forms, container, false);
        return view;
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setData();

    }


    private void setData() {

        try {
            tv_page_name = view.findViewById(R.id.tv_page_name);
            rv_forms = view.findViewById(R.id.rv_forms);
            ll_progress = view.findViewById(R.id.ll_progress);


            // Registration depends on the activity last recorded in MainApplication. If that is
            // some other activity, no next or previous callbacks reach this fragment.
            if (MainApplication.sLastActivity instanceof MakeBookingActivity) {
                ((MakeBookingActivity) MainApplication.sLastActivity).setOnNextClickListener(this);
                ((MakeBookingActivity) MainApplication.sLastActivity).setOnPrevClickListener(this);

            }


            getForms();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Flattened questions from all forms. The same list object goes to the adapter and is read by
     * the upload and result handlers. It is kept across refreshes, so the network fetch runs only
     * while it is empty.
     */
    public ArrayList<UpdateBookingQuestions> questions = new ArrayList<>();
    /**
     * Ids, as strings, of questions flagged mandatory or needing photos. onNextClick proceeds only
     * when both lists are empty.
     */
    public ArrayList<String> mandatoryQuestions = new ArrayList<>();
    public ArrayList<String> requirePhotos = new ArrayList<>();


    public void getForms() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // A non-empty list from an earlier load is rebound without a network call and
                    // without showing progress.
                    if (questions != null && !questions.isEmpty()) {
                        setQuestion(questions);
                    } else {

                        showFullProgress();
                        // When offline, or when the response is null, nothing is bound and the
                        // progress overlay is simply hidden again.
                        if (MainApplication.isConnected) {
                            CustomerRatingResponse rating = RequestWrapper.getCustomerForms(0, MainApplication.getLoginUser().getAccess_token(), "contractor");
                            if (rating != null) {
                                showUpdateBookingQuestions(rating);
                            }
                        }

                        dismissFullProgress();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Failures in the fetch or in flattening are printed and reported to
                    // Crashlytics.
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }).start();
    }

    public void showUpdateBookingQuestions(CustomerRatingResponse customerRatingResponse) {


        List<QuestionForms> questionFormsList = customerRatingResponse.getForms();

        if (questionFormsList != null && !questionFormsList.isEmpty()) {


            // The list is cleared only when forms arrived. An empty or null form list keeps the
            // existing questions, and setQuestion hides the RecyclerView only if none are held.
            questions.clear();
            for (QuestionForms questionForms : questionFormsList) {
                ArrayList<UpdateBookingQuestions> tempQuestions = new ArrayList<>(questionForms.getQuestions());
                // Example: form A with three questions and form B with two give five entries
                // titled A, blank, blank, B, blank. Only the list is copied; the entries are the
                // question objects the response holds.
                for (int i = 0; i < tempQuestions.size(); i++) {
                    // Only the first question of each form carries the form title
                    if (i == 0) {
                        tempQuestions.get(i).setmFormTitle(questionForms.getForm_name());
                    } else {
                        tempQuestions.get(i).setmFormTitle("");
                    }

                    questions.add(tempQuestions.get(i));
                }

            }


        }


        setQuestion(questions);


    }


    public void setQuestion(ArrayList<UpdateBookingQuestions> questions) {
        // Binding must run on the UI thread because this is also called from the fetch worker
        // thread, so it posts to MainApplication.sLastActivity.
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {


                try {

                    if (!questions.isEmpty() && rv_forms != null) {


                        // setAnswer runs before the adapter is created so restored attachments are
                        // already on the question objects when rows bind. It also rebuilds the
                        // required-id lists on every bind.
                        setAnswer();
                        rv_forms.setVisibility(View.VISIBLE);

                        rv_forms.setHasFixedSize(true);
                        LinearLayoutManager mLayoutManager = new LinearLayoutManager(MainApplication.sLastActivity, LinearLayoutManager.VERTICAL, false);
                        rv_forms.setLayoutManager(mLayoutManager);
                        rv_forms.setNestedScrollingEnabled(false);
                        // A new layout manager and adapter are made on each call, and the adapter
                        // gets the same questions list object held in the field.
                        updateBookingQuestionsAdapter = new UpdateBookingQuestionsAdapter(MainApplication.sLastActivity, null, questions);
                        rv_forms.setAdapter(updateBookingQuestionsAdapter);


                    } else {
                        if (rv_forms != null) {
                            rv_forms.setVisibility(View.GONE);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    private void setAnswer() {

        // Saved answers are restored only when both the saved map and the saved list are non-null
        // and non-empty. Otherwise the local copies stay as they were.
        if (Utils.newBooking.getUpdateBookingAnswerHashMap() != null && !Utils.newBooking.getUpdateBookingAnswerHashMap().isEmpty()
                && Utils.newBooking.getUpdateBookingAnswerList() != null && !Utils.newBooking.getUpdateBookingAnswerList().isEmpty()) {
            // putAll merges into the local map without clearing it, so keys from earlier calls
            // remain, while the list below is fully replaced.
            updateBookingAnswerHashMap.putAll(Utils.newBooking.getUpdateBookingAnswerHashMap());
            updateBookingAnswerList.clear();
            updateBookingAnswerList.addAll(Utils.newBooking.getUpdateBookingAnswerList());

            // Restore previously saved attachments onto the matching questions
            for (int i = 0; i < questions.size(); i++) {

                // For each question the first saved answer with the same question id wins. The
                // break stops there even if that answer has no attachment, so a later match is
                // never looked at.
                for (int j = 0; j < Utils.newBooking.getUpdateBookingAnswerList().size(); j++) {
                    if (Utils.newBooking.getUpdateBookingAnswerList().get(j).getQuestion_id() == questions.get(i).getId()) {
                        if (Utils.newBooking.getUpdateBookingAnswerList().get(j).getAnswer_attachment() != null)
                            questions.get(i).setAnswer_attachment(Utils.newBooking.getUpdateBookingAnswerList().get(j).getAnswer_attachment());
                        break;
                    }
                }

            }
        }

        // Runs whether or not anything was restored.
        checkMandatoryQuestionsAndRequirePhotos();
    }

    public void checkMandatoryQuestionsAndRequirePhotos() {
        // Both lists are rebuilt from the question flags on each call. Example: question 4
        // mandatory plus question 9 mandatory with photos give mandatory "4","9" and requirePhotos
        // "9".
        mandatoryQuestions.clear();
        requirePhotos.clear();
        if (questions != null && !questions.isEmpty()) {
            for (int i = 0; i < questions.size(); i++) {
                UpdateBookingQuestions question = questions.get(i);

                if (question.getMandatory()) {
                    mandatoryQuestions.add("" + question.getId());
                }

                if (question.getRequire_photos()) {
                    requirePhotos.add("" + question.getId());
                }
            }
        }
    }


    /**
     * Posted to the UI thread because it is called from the fetch and send worker threads. Does
     * nothing when no activity is recorded.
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
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }


    private void dismissFullProgress() {

        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ll_progress != null) {
                            ll_progress.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    @Override
    public boolean onNextClick() {
        // No check happens here; the overload taking the activity does the validation before
        // advancing.
        return true;
    }

    @Override
    public void onPrevClick(MakeBookingActivity makeBookingActivity) {

    }

    @Override
    public void onNextClick(MakeBookingActivity makeBookingActivity) {
        // Advancing needs both required-id lists empty. Any entry in either shows the
        // required-fields Snackbar and keeps the user on this step.
        if (mandatoryQuestions.isEmpty() &&
                requirePhotos.isEmpty()) {
            sendData(makeBookingActivity);
        } else {
            Snackbar.make(view, getResources().getString(R.string.required_fields), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onPrevClick() {
        // Going back saves the local answers into Utils.newBooking without validation or uploads,
        // so setAnswer can restore them when this step is bound again.
        if (updateBookingAnswerHashMap != null && !updateBookingAnswerHashMap.isEmpty()) {
            Utils.newBooking.getUpdateBookingAnswerHashMap().putAll(updateBookingAnswerHashMap);
            Utils.newBooking.getUpdateBookingAnswerList().clear();
            // The saved list is rebuilt from the merged map's values, so it holds one entry per
            // key, in no fixed order.
            Utils.newBooking.getUpdateBookingAnswerList().addAll(Utils.newBooking.getUpdateBookingAnswerHashMap().values());
        }
        return true;
    }


    private void sendData(MakeBookingActivity activity) {


        // Runs on a worker thread in this order: show progress, save answers, queue uploads, post
        // the activity's next step, hide progress.
        new Thread(new Runnable() {
            @Override
            public void run() {


                try {

                    showFullProgress();

                    if (updateBookingAnswerHashMap != null && !updateBookingAnswerHashMap.isEmpty()) {
                        Utils.newBooking.getUpdateBookingAnswerHashMap().putAll(updateBookingAnswerHashMap);

                        Utils.newBooking.getUpdateBookingAnswerList().clear();

                        Utils.newBooking.getUpdateBookingAnswerList().addAll(Utils.newBooking.getUpdateBookingAnswerHashMap().values());
                    }

                    // Called after the answers are saved, so the attachment copies it writes land
                    // on the rebuilt saved list and are not wiped by the clear above.
                    sendQuestionImages();

                    onNext(activity, true);


                    dismissFullProgress();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // Progress is hidden on failure too. If the error came before onNext, the
                    // activity is not advanced.
                    dismissFullProgress();
                }
            }
        }).start();


    }

    private void sendQuestionImages() {

        // This runs on the calling thread, so onNext and dismissFullProgress in sendData
        // run only after the attachment loop has finished.
        new Runnable() {
            @Override
            public void run() {

                if (questions != null && !questions.isEmpty()) {
                    ArrayList<ImageRequestObjectBookingDetails> imageRequestObjectBookingDetails = new ArrayList<>();
                    // Example: question 7 with two attachments, the first already uploaded, queues
                    // one upload request but puts two copies in tempList, both marked uploaded
                    // with answer id 7.
                    for (int i = 0; i < questions.size(); i++) {
                        UpdateBookingQuestions questions1 = questions.get(i);
                        if (questions1 != null && questions1.getAnswer_attachment() != null && !questions1.getAnswer_attachment().isEmpty()) {
                            ArrayList<AnswerAttachment> tempList = new ArrayList<>();
                            for (int j = 0; j < questions1.getAnswer_attachment().size(); j++) {
                                // Queue only attachments that have not been uploaded yet
                                if (!questions1.getAnswer_attachment().get(j).isUploaded()) {


                                    ImageRequestObjectBookingDetails bookingDetails = new ImageRequestObjectBookingDetails();
                                    // Each request carries the booking's estimate id and the
                                    // question id as strings, plus the compressed file path.
                                    bookingDetails.setBookingId(String.valueOf(Utils.newBooking.getEstimate_id()));
                                    bookingDetails.setQuestion_id(String.valueOf(questions1.getId()));
                                    bookingDetails.setImageFile(questions1.getAnswer_attachment().get(j).getCompressed_file());
                                    imageRequestObjectBookingDetails.add(bookingDetails);
                                }


                                // A copy is built for every attachment, uploaded or not, and
                                // marked uploaded. Once setAnswer restores these copies onto the
                                // question, they are not queued again on a later send. The
                                // question's own attachment objects are left unchanged.
                                AnswerAttachment answerAttachment = new AnswerAttachment();
                                answerAttachment.setAnswer_id(questions1.getId());
                                answerAttachment.setCompressed_file(questions1.getAnswer_attachment().get(j).getCompressed_file());
                                answerAttachment.setUploaded(true);
                                tempList.add(answerAttachment);
                            }

                            if (Utils.newBooking.getUpdateBookingAnswerList() != null && !Utils.newBooking.getUpdateBookingAnswerList().isEmpty()) {
                                // Unlike setAnswer there is no break, so every saved answer with
                                // this question id gets the same tempList. A question without a
                                // saved answer still has its uploads queued, but no copy is
                                // stored.
                                for (int j = 0; j < Utils.newBooking.getUpdateBookingAnswerList().size(); j++) {
                                    if (Utils.newBooking.getUpdateBookingAnswerList().get(j).getQuestion_id() == questions1.getId()) {
                                        Utils.newBooking.getUpdateBookingAnswerList().get(j).setAnswer_attachment(tempList);
                                    }
                                }
                            }


                        }
                    }

                    // The service is started once with the pending requests from every question.
                    // Nothing starts when all attachments were already uploaded.
                    if (!imageRequestObjectBookingDetails.isEmpty()) {
                        Intent startFchatService = new Intent(MainApplication.sLastActivity, UploadImageService.class);
                        startFchatService.putExtra("imgList", imageRequestObjectBookingDetails);
                        startFchatService.putExtra("bookingID", 0);
                        startFchatService.putExtra("from_make_booking", true);
                        startFchatService.putExtra("UploadImageLocation", 10);
                        MainApplication.sLastActivity.startService(startFchatService);
                    }
                }

            }
        }.run();
    }


    /**
     * Posts to the activity's UI thread because sendData calls it from a worker. isNext picks the
     * activity's onNextClick or onPrevClick, and sendData passes true.
     */
    private void onNext(MakeBookingActivity makeBookingActivity, boolean isNext) {
        if (makeBookingActivity != null) {
            makeBookingActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isNext) {
                        makeBookingActivity.onNextClick(true);
                    } else {
                        makeBookingActivity.onPrevClick(true);
                    }
                }
            });
        }
    }

    /**
     * Re-runs setData: views are looked up again and listeners re-registered. Because questions
     * are kept, the list is rebound without a new fetch unless it is still empty.
     */
    public void refresh() {
        try {
            setData();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 368: images picked for a question
        if (requestCode == 368) {
            if (data != null) {
                // A question id of 0, the extra's default, skips the whole result. The position
                // defaults to -1.
                int question = data.getIntExtra("QuestionsId", 0);
                int pos = data.getIntExtra("QuestionsPosition", -1);
                String filePath = data.getStringExtra("file_path_arg");
                ArrayList<String> compressedImages = data.getStringArrayListExtra("images");
                if (question != 0) {
                    try {
                        if (questions != null && !questions.isEmpty()) {
                            // The row is found by position, not by id. A missing or out-of-range
                            // position makes get throw IndexOutOfBoundsException, which is caught
                            // and only printed.
                            UpdateBookingQuestions updateBookingQuestions = questions.get(pos);
                            if (updateBookingQuestions != null) {
                                ArrayList<AnswerAttachment> answerAttachments = new ArrayList<>();
                                // The compressed image list takes precedence; the single file path
                                // is used only when that list is null or empty. New attachments
                                // are appended to the question's existing ones rather than
                                // replacing them.
                                if (compressedImages != null && compressedImages.size() > 0) {
                                    for (int i = 0; i < compressedImages.size(); i++) {
                                        AnswerAttachment answerAttachment = new AnswerAttachment();
                                        answerAttachment.setCompressed_file(compressedImages.get(i));
                                        answerAttachment.setAnswer_id(question);
                                        answerAttachments.add(answerAttachment);
                                    }
                                    updateBookingQuestions.getAnswer_attachment().addAll(answerAttachments);
                                } else if (filePath != null && filePath.length() > 0) {
                                    AnswerAttachment answerAttachment = new AnswerAttachment();
                                    answerAttachment.setCompressed_file(filePath);
                                    answerAttachment.setAnswer_id(question);
                                    answerAttachments.add(answerAttachment);
                                    updateBookingQuestions.getAnswer_attachment().addAll(answerAttachments);
                                }
                                // The whole adapter is refreshed so the row shows the new
                                // attachments.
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
        // The superclass is called for every request code, including 368.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
