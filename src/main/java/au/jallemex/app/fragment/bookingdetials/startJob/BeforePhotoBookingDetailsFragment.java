/*
 * Runs one photo step of a job, either before-work photos or after-work photos, inside the
 * start-job or finish-job screen, chosen by the is_before argument. Camera results come back
 * through onActivityResult and take one of two paths. Plain photos are appended to the static
 * mUrls and imgList lists that feed a three-column grid. Photos tied to a question are attached to
 * that question in the list shared with the host activity. The public methods saveImages,
 * isImages, sendAnswerOnline and saveAnswerOffline validate this state, then upload it, store it
 * locally or turn it into JSON.
 */
package au.jallemex.app.fragment.bookingdetials.startJob;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.ImageUtils;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.bookingDetails.FinishJobBookingDetailsActivity;
import au.jallemex.app.activity.bookingDetails.StartJobBookingDetailsActivity;
import au.jallemex.app.adapter.bookingdetails.AddPhotoGridViewAdapter;
import au.jallemex.app.adapter.bookingdetails.UpdateBookingQuestionsAdapter;
import au.jallemex.app.annca.Annca;
import au.jallemex.app.annca.internal.configuration.AnncaConfiguration;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.AnswerAttachment;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.ImageOffline;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.db.table.UpdateBookingQuestions;
import au.jallemex.app.interfaces.DialogAction;
import au.jallemex.app.models.ImageRequestObject;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

/**
 * Acts as a DialogAction so it can be passed where that callback is expected, although its
 * okLister does nothing.
 */
public class BeforePhotoBookingDetailsFragment extends Fragment implements DialogAction {

    public final static int REQUEST_CAMERA = 200;
    /**
     * Uris shown by the photo grid. Each plain camera result appends one entry here and one to
     * imgList, so the same index refers to the same photo in both. Being static, both lists are
     * shared by every instance of this fragment and outlive it. Only preparePhotoAdapter clears
     * them, and only when photos are required.
     */
    public static ArrayList<Uri> mUrls = new ArrayList<>();
    /**
     * Rebuilt for every added photo, and refreshed in onResume so the grid reflects any change
     * made to mUrls while the fragment was away.
     */
    public static AddPhotoGridViewAdapter mAdapter;
    /**
     * One upload record per captured photo, in the same order as mUrls. checkDetails validates it,
     * and saveImages uploads it or stores it offline.
     */
    public static ArrayList<ImageRequestObject> imgList = new ArrayList<>();
    /**
     * When true, onResume shows the photo-deleted snackbar once and resets the flag to false.
     */
    public static boolean isDeleted = false;
    /**
     * The list given to the question adapter. onActivityResult indexes it by the position returned
     * from the camera. Its elements are the same objects as in the host activity's question list,
     * so attachments added here are also seen by saveAnswerOffline.
     */
    ArrayList<UpdateBookingQuestions> questions = new ArrayList<>();
    /**
     * Only one of these two host references is set, depending on is_before. Each is a cast of
     * getActivity(), so the host must be the matching activity type for the cast to succeed.
     */
    FinishJobBookingDetailsActivity finishJobBookingDetailsActivity;
    StartJobBookingDetailsActivity startJobBookingDetailsActivity;
    public UpdateBookingQuestionsAdapter updateBookingQuestionsAdapter;
    public LinearLayoutManager layoutManager;
    /**
     * Booking status string. setColors passes it to AllowedBookingStatus.getColorByStatus to tint
     * the controls.
     */
    public String Status;
    Button btnCapture;
    RecyclerView rvPhotos;
    TextView tvTitle, tvMessage;
    TextView tvAddPhotos;
    ViewGroup llContainer;
    /**
     * Read from the fragment arguments. Both stay 0 when the arguments are absent.
     */
    int booking_id, service_id;
    boolean is_before;
    public RecyclerView rvQuestion;
    public ProgressBar pb_done;
    ViewGroup ll_image_root;
    public TextView tv_done;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        try {

            // When a key is missing, the Bundle getters return null, 0 or false. Without arguments
            // the fragment therefore runs in after-photo mode with booking id 0.
            if (getArguments() != null) {
                Status = getArguments().getString("status");
                booking_id = getArguments().getInt("booking_id");
                is_before = getArguments().getBoolean("is_before");
                service_id = getArguments().getInt("service_id");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Every view is looked up before afterViews runs, because afterViews and the methods it
        // calls use these fields straight away.
        View v = inflater.inflate(R.layout.fragment_job_start_before_photo, container, false);
        btnCapture = (Button) v.findViewById(R.id.fragment_job_start_before_photo_btnCapture);
        rvPhotos = (RecyclerView) v.findViewById(R.id.fragment_job_start_before_photo_gvPhotos);
        llContainer = (ViewGroup) v.findViewById(R.id.fragment_job_start_before_photo_llContainer);
        tv_done = (TextView) v.findViewById(R.id.tv_done);
        pb_done = (ProgressBar) v.findViewById(R.id.pb_done);
        tvTitle = (TextView) v.findViewById(R.id.fragment_job_start_before_photo_tvTitle);
        tvMessage = (TextView) v.findViewById(R.id.fragment_job_start_before_photo_tvMessage);
        tvAddPhotos = (TextView) v.findViewById(R.id.tv_add_photos);
       rvQuestion = v.findViewById(R.id.rvQuestion);
        ll_image_root = (ViewGroup) v.findViewById(R.id.ll_image_root);
        afterViews();

        return v;
    }

    /**
     * Sets up the screen for the chosen mode. It binds the host activity, shows or hides the photo
     * grid, applies the colours, wires the three click targets and loads the host's questions if
     * the host already has them.
     */
    public void afterViews() {

        if (is_before) {

            startJobBookingDetailsActivity = (StartJobBookingDetailsActivity) BeforePhotoBookingDetailsFragment.this.getActivity();
            // The photo section appears only if the logged-in user's check-in flag requires
            // photos. After mode uses the check-out flag instead.
            preparePhotoAdapter(MainApplication.getLoginUser().isUpload_photos_check_in());
        } else {
            // Only after mode replaces the title and message. Before mode keeps the texts from the
            // layout.
            tvMessage.setText(MainApplication.sLastActivity.getString(R.string.after_photo_message));
            tvTitle.setText(MainApplication.sLastActivity.getString(R.string.after_photo));
            finishJobBookingDetailsActivity =(FinishJobBookingDetailsActivity) BeforePhotoBookingDetailsFragment.this.getActivity();
            preparePhotoAdapter(MainApplication.getLoginUser().isUpload_photos_check_out());
        }
        setColors();

        // The button and the add-photos text follow the same path: check that the device has a
        // camera, then go through the permission check, which launches the camera.
        btnCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainApplication.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    requestForCameraPermission();
                } else {
                    MsgWrapper.MsgDeviceNotSupportCamera();
                }
            }
        });

        tvAddPhotos.setOnClickListener(v -> {
            if (MainApplication.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                requestForCameraPermission();
            } else {
                MsgWrapper.MsgDeviceNotSupportCamera();
            }
        });

        // Done does not save anything here. It clicks the host's tvNext, so advancing the step is
        // left to the host activity.
        tv_done.setOnClickListener(v -> {
            try {
                if (is_before) {
                    if (startJobBookingDetailsActivity != null) {
                        startJobBookingDetailsActivity.tvNext.performClick();
                    }
                } else {
                    if (finishJobBookingDetailsActivity != null) {
                        finishJobBookingDetailsActivity.tvNext.performClick();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
        // The host's question list may still be null at this point. In that case no question
        // adapter is built, and the save methods that depend on one do nothing.
        try {
            if (is_before) {
                if (startJobBookingDetailsActivity != null && startJobBookingDetailsActivity.questions != null) {
                    setQuestion(startJobBookingDetailsActivity.questions);
                }
            } else {
                if (finishJobBookingDetailsActivity != null && finishJobBookingDetailsActivity.mQuestions != null) {
                    setQuestion(finishJobBookingDetailsActivity.mQuestions);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * When photos are required, the static lists are cleared first so photos from an earlier
     * booking or step do not appear. A fresh adapter is then bound to a three-column grid. When
     * photos are not required, the whole image section is hidden and the lists are left as they
     * are.
     */
    private void preparePhotoAdapter(boolean isPhotoRequired) {

        try {
            if (isPhotoRequired) {
                imgList.clear();
                mUrls.clear();
                ll_image_root.setVisibility(View.VISIBLE);
                GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
                rvPhotos.setLayoutManager(gridLayoutManager);
                mAdapter = new AddPhotoGridViewAdapter(getActivity(), mUrls, booking_id);
                rvPhotos.setAdapter(mAdapter);
                rvPhotos.setNestedScrollingEnabled(false);

            } else {
                ll_image_root.setVisibility(View.GONE);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts to the UI thread of MainApplication.sLastActivity. If that activity is null, nothing
     * happens at all. The adapter is built only when the copied list is non-empty and rvQuestion
     * exists. An empty list leaves any previous adapter in place.
     */
    public void setQuestion(final ArrayList<UpdateBookingQuestions> questions) {

        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // The field is assigned before the emptiness check, so onActivityResult
                        // always indexes the same list that was handed to the adapter.
                        BeforePhotoBookingDetailsFragment.this.questions = insertUploadImageForQuestion(questions);

                        if (!BeforePhotoBookingDetailsFragment.this.questions.isEmpty() && rvQuestion != null) {

                            rvQuestion.setHasFixedSize(true);
                            layoutManager = new LinearLayoutManager(BeforePhotoBookingDetailsFragment.this.getActivity(), LinearLayoutManager.VERTICAL, false);
                            rvQuestion.setLayoutManager(layoutManager);
                            rvQuestion.setNestedScrollingEnabled(false);
                            updateBookingQuestionsAdapter = new UpdateBookingQuestionsAdapter(BeforePhotoBookingDetailsFragment.this.getActivity(), null, BeforePhotoBookingDetailsFragment.this.questions);
                            rvQuestion.setAdapter(updateBookingQuestionsAdapter);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
        }
    }

    /**
     * Returns a new list that is never null; null or empty input gives an empty list. addAll
     * copies references only, so the questions themselves stay shared with the caller's list.
     */
    public ArrayList<UpdateBookingQuestions> insertUploadImageForQuestion(final ArrayList<UpdateBookingQuestions> questions) {
        ArrayList<UpdateBookingQuestions> questionsst = new ArrayList<>();

        if (questions != null && !questions.isEmpty()) {
            questionsst.addAll(questions);

        }

        return questionsst;
    }


    /**
     * Builds the JSON for the answers collected by the host activity, using
     * Utils.getAnswersToSave. Before building it, any answers stored locally for this booking are
     * deleted. It returns null when there is no question adapter, no host, no answers, or when an
     * exception is thrown.
     */
    public JSONArray sendAnswerOnline() {

        try {
            // The adapter exists only if setQuestion found a non-empty question list, so a step
            // without questions always returns null.
            if (updateBookingQuestionsAdapter != null) {

                List<UpdateBookingAnswer> updateBookingAnswerList = null;
                if (is_before) {
                    // The host is looked up again rather than reusing the reference from
                    // afterViews, which may have been null then.
                    startJobBookingDetailsActivity = (StartJobBookingDetailsActivity) BeforePhotoBookingDetailsFragment.this.getActivity();

                    if (startJobBookingDetailsActivity != null) {
                        updateBookingAnswerList = startJobBookingDetailsActivity.updateBookingAnswerList;
                    }

                } else {
                    finishJobBookingDetailsActivity =(FinishJobBookingDetailsActivity) BeforePhotoBookingDetailsFragment.this.getActivity();
                    if (finishJobBookingDetailsActivity != null) {

                        updateBookingAnswerList = finishJobBookingDetailsActivity.updateBookingAnswerList;
                    }
                }
                // With an empty or null answer list, nothing is deleted and the method falls
                // through to return null.
                if (updateBookingAnswerList != null && !updateBookingAnswerList.isEmpty()) {
                    UpdateBookingAnswer.delete(booking_id);
                    return Utils.getAnswersToSave(updateBookingAnswerList);

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Replaces this booking's stored answers with the host's current answers, each written under a
     * fresh id. It then stores one offline image row per question attachment. Nothing is written
     * unless the adapter exists and the answer list is non-empty.
     */
    public void saveAnswerOffline() {

        try {
            if (updateBookingQuestionsAdapter != null) {
                List<UpdateBookingAnswer> updateBookingAnswerList = null;
                ArrayList<UpdateBookingQuestions> questions = null;
                if (is_before) {
                    startJobBookingDetailsActivity = (StartJobBookingDetailsActivity) BeforePhotoBookingDetailsFragment.this.getActivity();

                    if (startJobBookingDetailsActivity != null) {
                        updateBookingAnswerList = startJobBookingDetailsActivity.updateBookingAnswerList;
                    }
                    if (startJobBookingDetailsActivity != null) {
                        questions = startJobBookingDetailsActivity.questions;
                    }
                } else {
                    finishJobBookingDetailsActivity =(FinishJobBookingDetailsActivity) BeforePhotoBookingDetailsFragment.this.getActivity();
                    if (finishJobBookingDetailsActivity != null) {
                        updateBookingAnswerList = finishJobBookingDetailsActivity.updateBookingAnswerList;
                    }
                    if (finishJobBookingDetailsActivity != null) {
                        questions = finishJobBookingDetailsActivity.mQuestions;
                    }
                }

                if (updateBookingAnswerList != null && !updateBookingAnswerList.isEmpty()) {
                    // Deleting first means that saving a second time replaces the earlier rows
                    // instead of adding duplicates.
                    UpdateBookingAnswer.delete(booking_id);
                    // The booking is fetched once and set on every answer row.
                    Booking booking = Booking.getByID(booking_id);
                    long baseId = System.currentTimeMillis() & 0xFFFFFFFL;
                    // Only the answer text, question id and question type are copied from each
                    // host answer into the new row.
                    for (int i = 0; i < updateBookingAnswerList.size(); i++) {
                        UpdateBookingAnswer bookingAnswer = new UpdateBookingAnswer();

                        // The mask keeps the low 28 bits of the current time, so the id always
                        // fits a non-negative int. For example, 0x18F2A3B4C5D & 0xFFFFFFF gives
                        // 0x2A3B4C5D. The index is added so each answer in one save gets its own id.
                        int id = (int) (baseId + i);

                        bookingAnswer.setId(id);
                        bookingAnswer.setAnswers(updateBookingAnswerList.get(i).getAnswers());
                        bookingAnswer.setBooking(booking);
                        bookingAnswer.setQuestion_id(updateBookingAnswerList.get(i).getQuestion_id());
                        bookingAnswer.setQuestion_type(updateBookingAnswerList.get(i).getQuestion_type());
                        bookingAnswer.save();
                    }
                    // Attachments are written only when at least one answer exists, and after the
                    // answers.
                    saveImagesAnswerOffline(questions);

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one ImageOffline row per attachment, holding the compressed file path, the booking id
     * and the question's id. Null questions and questions without attachments are skipped. Rows
     * are added, never replaced. For example, two questions with 3 and 0 attachments produce 3
     * rows.
     */
    private void saveImagesAnswerOffline(ArrayList<UpdateBookingQuestions> questions) {
        try {
            if (questions == null || questions.isEmpty()) {
                return;
            }

            for (int i = 0; i < questions.size(); i++) {
                UpdateBookingQuestions questionsst = questions.get(i);
                if (questionsst == null || questionsst.getAnswer_attachment() == null || questionsst.getAnswer_attachment().isEmpty()) {
                    continue;
                }

                for (int j = 0; j < questionsst.getAnswer_attachment().size(); j++) {
                    ImageOffline imageoff = new ImageOffline();
                    imageoff.setImagePath(questionsst.getAnswer_attachment().get(j).getCompressed_file());
                    imageoff.setBooking(booking_id);
                    imageoff.setQuestion_id(questionsst.getId());
                    imageoff.save();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true for an empty list, or when every record has a non-empty image type and a
     * non-empty service. The loop does not stop early, but one failing record keeps the result
     * false. For example, records with types "1" and "" give false.
     */
    private boolean checkDetails(ArrayList<ImageRequestObject> imgList) {
        boolean isFound = true;
        if (imgList.size() > 0) {
            for (int i = 0; i < imgList.size(); i++) {
                if (imgList.get(i).getImageType() == null || imgList.get(i).getImageType().length() <= 0) {
                    isFound = false;
                } else if (imgList.get(i).getService() == null || imgList.get(i).getService().length() <= 0) {
                    isFound = false;
                }
            }
        }
        return isFound;
    }

    /**
     * Validates imgList first. When connected, ImageUtils uploads the whole list. Otherwise each
     * record becomes one ImageOffline row. On success the method returns true, including when the
     * list is empty. On failure it shows a snackbar and returns false.
     */
    public boolean saveImages() {
        if (checkDetails(imgList)) {
            if (MainApplication.isConnected) {
                ImageUtils imgUtils = new ImageUtils(imgList, getActivity());
                imgUtils.doFileUpload();
            } else {
                for (int i = 0; i < imgList.size(); i++) {
                    ImageOffline imageOff = new ImageOffline();
                    imageOff.setImagePath(imgList.get(i).getUri().toString());
                    imageOff.setComment(imgList.get(i).getComment());
                    try {
                        // The booking, service and type fields are parsed in that order. If one
                        // parse fails, the fields before it are kept, the exception goes to
                        // Crashlytics, and the row is still saved with the remaining fields unset.
                        imageOff.setBooking(Integer.parseInt(imgList.get(i).getBookingId()));
                        imageOff.setService(Integer.parseInt(imgList.get(i).getService()));
                        imageOff.setTag(Integer.parseInt(imgList.get(i).getImageType()));
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    imageOff.save();
                }
            }
            return true;
        } else {
            Snackbar.make(llContainer, getString(R.string.photo_add_details_dialog), Snackbar.LENGTH_LONG).show();
            return false;
        }
    }


    /**
     * Runs the same validation as saveImages, with the same snackbar on failure, but stores
     * nothing.
     */
    public boolean isImages() {
        if (checkDetails(imgList)) {
            return true;
        } else {
            Snackbar.make(llContainer, getString(R.string.photo_add_details_dialog), Snackbar.LENGTH_LONG).show();
            return false;
        }
    }


    /**
     * Does nothing when the fragment is detached. From Android M on, camera and both storage
     * permissions must already be granted for the camera to open now. Otherwise a request is made,
     * and the camera opens later from onRequestPermissionsResult. Below M, permissions are granted
     * at install, so the camera opens directly.
     */
    public void requestForCameraPermission()
    {
        if (getActivity() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (!CheckAndRequestPermission.hasPermissions(getActivity(), PERMISSIONS)) {
                    CheckAndRequestPermission.requestCameraAndStoragePermissionFromFragment(this);
                } else {
                    launch();
                }
            } else {
                launch();
            }
        }
    }

    /**
     * Uses request code 368, the only code onActivityResult acts on. The current number of images
     * is passed through setSelectedImageSize.
     */
    private void launch() {
        if (MainApplication.sLastActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            final AnncaConfiguration.Builder configuration = new AnncaConfiguration.Builder(this, 368);
            configuration.setMediaAction(101);
            configuration.setMediaResultBehaviour(1);
            configuration.setSelectedImageSize(imgList.size());
            final Annca annca = new Annca(configuration.build(), false, false);
            annca.launchCamera();
        } else {
            MsgWrapper.MsgDeviceNotSupportCamera();
        }
    }

    /**
     * Only request code 8 is handled. If every permission is granted, the camera opens. If one is
     * denied with "never ask again" set, a dialog points the user to the app settings. Any other
     * denial is silent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 8:
                if (!CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                    launch();
                } else {
                    if (CheckAndRequestPermission.isNeverAskSelected(permissions, MainApplication.sLastActivity)) {
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(MainApplication.sLastActivity, MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_camera_and_storage_access_click_on_setting));
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


    /**
     * Handles camera results with request code 368 and non-null data, whatever the result code.
     * There are three cases. A non-zero QuestionsId attaches the files to that question. Otherwise
     * a single file path adds one grid photo, and failing that the images list adds one grid photo
     * per entry.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 368 && data != null) {
            // A missing QuestionsId gives 0, which means the result is not for a question.
            int questions_id = data.getIntExtra("QuestionsId", 0);
            // A missing position gives -1. get(-1) then throws IndexOutOfBoundsException, which is
            // caught below, so nothing is attached.
            int questions_postion = data.getIntExtra("QuestionsPosition", -1);

            String path = data.getStringExtra("file_path_arg");
            Uri uri = null;
            ArrayList <String> images = data.getStringArrayListExtra("images");

            if (questions_id != 0) {
                try {
                    if (questions != null && !questions.isEmpty()) {
                        // The position indexes this.questions, the same list the question adapter
                        // displays.
                        UpdateBookingQuestions data_question = questions.get(questions_postion);
                        if (data_question != null) {
                            ArrayList<AnswerAttachment> answerAttachments = new ArrayList<>();

                            // The images list wins over the single path. The path is used only
                            // when the list is null or empty.
                            if (images != null && images.size() > 0) {

                                for (int j = 0; j < images.size(); j++) {
                                    AnswerAttachment answerAttachment = new AnswerAttachment();
                                    answerAttachment.setCompressed_file(images.get(j));
                                    answerAttachment.setAnswer_id(questions_id);
                                    answerAttachments.add(answerAttachment);
                                }
                                // New attachments are appended after the existing ones. Because
                                // the question object is shared with the host's list,
                                // saveAnswerOffline will store them too.
                                data_question.getAnswer_attachment().addAll(answerAttachments);
                            } else {
                                if (path != null && path.length() > 0) {
                                    AnswerAttachment answerAttachment = new AnswerAttachment();
                                    answerAttachment.setCompressed_file(path);
                                    answerAttachment.setAnswer_id(questions_id);
                                    answerAttachments.add(answerAttachment);
                                    data_question.getAnswer_attachment().addAll(answerAttachments);

                                }
                            }
                            // The question list is redrawn so the new attachments show.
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
            } else if (path != null && path.length() > 0) {
                try {
                    uri = Uri.parse(path);
                    ImageRequestObject imgreq = new ImageRequestObject();
                    // For example, "/d/IMG_1.jpg" gives the name "IMG_1.jpg" and the extension
                    // "jpg". A name with no dot makes lastIndexOf return -1, so the whole name
                    // becomes the extension.
                    String imageName = path.substring(path.lastIndexOf("/") + 1);
                    String extension = imageName.substring(imageName.lastIndexOf(".") + 1, imageName.length());
                    imgreq.setImageFile(path);
                    imgreq.setUri(uri);
                    imgreq.setBookingId(String.valueOf(booking_id));
                    imgreq.setExt(extension);
                    // Before photos are typed "1" and after photos "2". saveImages later parses
                    // this value into the offline row's tag.
                    if (is_before) {
                        imgreq.setImageType(String.valueOf(1));
                    } else {
                        imgreq.setImageType(String.valueOf(2));
                    }
                    imgreq.setService(String.valueOf(service_id));
                    imgreq.setDate(Utils.sdfTimeImageFormat.format(new Date()));


                    // Both lists are appended together, which keeps their indexes aligned.
                    mUrls.add(uri);
                    imgList.add(imgreq);
                    // A new adapter is bound instead of notifying the old one. mAdapter then
                    // always refers to the adapter on screen.
                    mAdapter = new AddPhotoGridViewAdapter(getActivity(), mUrls, booking_id);
                    rvPhotos.setAdapter(mAdapter);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Each entry of the images list is handled exactly like the single path above.
                    if (images != null && images.size() > 0) {
                        for (int i = 0; i < images.size(); i++) {
                            ImageRequestObject imgreq = new ImageRequestObject();

                            path = images.get(i);
                            String imageName = path.substring(path.lastIndexOf("/") + 1);
                            String extension = imageName.substring(imageName.lastIndexOf(".") + 1, imageName.length());
                            imgreq.setImageFile(path);
                            imgreq.setBookingId(String.valueOf(booking_id));

                            imgreq.setExt(extension);

                            if (is_before) {
                                imgreq.setImageType(String.valueOf(1));
                            } else {
                                imgreq.setImageType(String.valueOf(2));
                            }
                            imgreq.setService(String.valueOf(service_id));
                            uri = Uri.parse(path);

                            imgreq.setUri(uri);
                            imgreq.setDate(Utils.sdfTimeImageFormat.format(new Date()));

                            mUrls.add(uri);
                            imgList.add(imgreq);
                            // The adapter is rebuilt inside the loop, so once the loop ends the
                            // grid shows every added image.
                            mAdapter = new AddPhotoGridViewAdapter(getActivity(), mUrls, booking_id);
                            rvPhotos.setAdapter(mAdapter);

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        // The superclass sees every result, including those handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onResume() {
        super.onResume();
        try {
            // The static list may have changed while the fragment was not visible, so the grid is
            // refreshed on every resume.
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            // The flag is reset before the snackbar is shown, so the deletion message appears only
            // once.
            if (isDeleted) {
                Snackbar snackbar = Snackbar.make(llContainer, getString(R.string.photo_deleted_message), Snackbar.LENGTH_LONG);
                isDeleted=false;
                snackbar.show();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void okLister() {

    }

   /**
    * Lets the caller change the booking status and recolour the controls in one call.
    */
   public void setColors(String status) {
        try {
            Status = status;
            setColors();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The controls are null-checked because the public overload can run before onCreateView has
     * assigned them. The done text is white on the status colour, and the progress bar gets the
     * same background, so the two match.
     */
    private void setColors() {
        try {
            // Get booking colourBackground
            int colourBackground = AllowedBookingStatus.getColorByStatus(Status);

            if (tvAddPhotos != null) {
                tvAddPhotos.setTextColor(colourBackground);
            }
            if (tv_done != null) {
                tv_done.setTextColor(ContextCompat.getColor(MainApplication.sContext, R.color.white));
                tv_done.setBackground(Utils.setBackgroundColor(colourBackground));
            }
            if (pb_done != null) {
                pb_done.setBackground(Utils.setBackgroundColor(colourBackground));
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
