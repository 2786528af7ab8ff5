/*
 * Renders a list of booking questions as editable form rows and records each answer in collections
 * owned by whichever screen hosts the list. The constructor finds that host and keeps references
 * to its answer map and its lists of question ids still needing an answer or a photo.
 * getItemViewType picks a layout code from the question type, onCreateViewHolder inflates the
 * matching holder, and onBindViewHolder makes the same choice again, so the cast to the holder
 * class always matches. Each prepare method fills one row from any stored answer and wires
 * listeners that write through updateAnswer and then prune the mandatory list. The shared lists
 * only shrink here, as questions are found answered.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.bookingDetails.FinishJobBookingDetailsActivity;
import au.jallemex.app.activity.bookingDetails.StartJobBookingDetailsActivity;
import au.jallemex.app.activity.newbooking.MakeBookingActivity;
import au.jallemex.app.annca.Annca;
import au.jallemex.app.annca.internal.configuration.AnncaConfiguration;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AnswerAttachment;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.db.table.UpdateBookingOptions;
import au.jallemex.app.db.table.UpdateBookingQuestions;
import au.jallemex.app.dialog.bookingdetailsdialogs.ChangeStatusBookingDetailsDialog;
import au.jallemex.app.fragment.newbooking.FormsFragment;
import au.jallemex.customer.adapter.UpdateBookingQuestionsPhotoAdapter;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class UpdateBookingQuestionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference and never copied here; getItemCount and both type lookups read it by
     * adapter position.
     */
    private List<UpdateBookingQuestions> questions;
    /**
     * The runtime class of this context chooses where answers are read and written (the
     * constructor and updateAnswer) and which background colour rows get.
     */
    Context context;
    /**
     * May be null. It is also handed to every option sub-adapter of dropdown and multi-select
     * rows. Its collections are used only when the context is neither job-details activity.
     */
    private ChangeStatusBookingDetailsDialog dialog;
    /**
     * One pool shared by the inner option lists of every dropdown and multi-select row, so option
     * views scrolled out of one row can be reused in another. The view holders read it, so it must
     * exist before any holder is created.
     */
    private RecyclerView.RecycledViewPool viewPool;
    /**
     * Keyed by question id and holding the host's own map, so puts made through updateAnswer are
     * seen by the host. It stays null when no host branch in the constructor matches, and then
     * stored answers are never shown.
     */
    private HashMap<Integer, UpdateBookingAnswer> answerHashMap;
    /**
     * Question ids kept as decimal text. Every lookup builds the key with "" + id, so an id of 42
     * must be stored as "42". Removing an entry marks that question as satisfied.
     */
    private ArrayList<String> mandatoryQuestions;
    /**
     * Ids, as decimal text, of questions still waiting for at least one photo. prepareUploadImages
     * removes an id once the question has attachments.
     */
    private ArrayList<String> requirePhotos;

    /**
     * Layout codes returned by getItemViewType. UNKNOWN is never returned by it, but
     * onCreateViewHolder still maps 0, and any code not listed, to the long-text layout.
     */
    private int UNKNOWN = 0;
    private int LONG_TEXT = 1;
    private int CHECKBOX = 2;
    private int DATE = 3;
    private int TIME = 4;
    private int TEXT_INPUT = 5;
    private int ENUM_DROPDOWN = 6;
    private int SET_MULTISELECT = 7;
    private int TEXT_INPUT_NEW = 8;

    /**
     * The branch order decides the host. The two job-details activities win over a non-null
     * dialog, and the dialog wins over the booking-creation activity. updateAnswer tests in the
     * same order, so reads and writes always reach the same collections.
     */
    public UpdateBookingQuestionsAdapter(Context context, ChangeStatusBookingDetailsDialog dialog, ArrayList<UpdateBookingQuestions> questions) {
        this.context = context;
        this.questions = questions;
        this.dialog = dialog;
        viewPool = new RecyclerView.RecycledViewPool();
        // The start-job screen owns the answer map and both id lists directly.
        if (context instanceof StartJobBookingDetailsActivity) {
            StartJobBookingDetailsActivity newBookingJobStep1Activity = (StartJobBookingDetailsActivity) context;
            answerHashMap = newBookingJobStep1Activity.updateBookingAnswerHashMap;
            mandatoryQuestions = newBookingJobStep1Activity.mandatoryQuestions;
            requirePhotos = newBookingJobStep1Activity.requirePhotos;
        } else if (context instanceof FinishJobBookingDetailsActivity) {
            FinishJobBookingDetailsActivity newBookingJobStep1Activity = (FinishJobBookingDetailsActivity) context;
            answerHashMap = newBookingJobStep1Activity.updateBookingAnswerHashMap;
            mandatoryQuestions = newBookingJobStep1Activity.mandatoryQuestions;
            requirePhotos = newBookingJobStep1Activity.requirePhotos;
        } else if (dialog != null) {
            answerHashMap = dialog.updateBookingAnswerHashMap;
            mandatoryQuestions = dialog.mandatoryQuestions;
            requirePhotos = dialog.requirePhotos;
        } else if (context instanceof MakeBookingActivity) {
            // Scans the pages in order and takes the first FormsFragment. If none is found, all
            // three fields stay null and the mandatory and photo checks skip their work.
            for (int i = 0; i < ((MakeBookingActivity) context).adapter.getCount(); i++) {
                if (((MakeBookingActivity) context).adapter.getItem(i) instanceof FormsFragment) {
                    FormsFragment formsFragment = (FormsFragment) ((MakeBookingActivity) context).adapter.getItem(i);
                    answerHashMap = formsFragment.updateBookingAnswerHashMap;
                    mandatoryQuestions = formsFragment.mandatoryQuestions;
                    requirePhotos = formsFragment.requirePhotos;
                    break;
                }
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == LONG_TEXT) {
            View v;
            v = LayoutInflater.from(MainApplication.sLastActivity).
                    inflate(R.layout.question_item_edit_text_long, parent, false);
            viewHolder = new LongTextViewHolder(v);
        } else if (viewType == CHECKBOX) {
            View v;
            v = LayoutInflater.from(MainApplication.sLastActivity).
                    inflate(R.layout.question_item_check_box, parent, false);
            viewHolder = new CheckboxViewHolder(v);
        } else if (viewType == DATE) {
            View v;
            // Same layout as TIME. DateViewHolder reads the same view ids and treats the tv_time
            // view as its date text.
            v = LayoutInflater.from(MainApplication.sLastActivity).
                    inflate(R.layout.question_item_time, parent, false);
            viewHolder = new DateViewHolder(v);
        } else if (viewType == TIME) {
            View v;
            v = LayoutInflater.from(MainApplication.sLastActivity).
                    inflate(R.layout.question_item_time, parent, false);
            viewHolder = new TimeViewHolder(v);
        } else if (viewType == TEXT_INPUT) {
            View v;
            v = LayoutInflater.from(MainApplication.sLastActivity).
                    inflate(R.layout.question_item_edit_text, parent, false);
            viewHolder = new InputTextViewHolder(v);
        } else if (viewType == TEXT_INPUT_NEW) {
            View v;
            v = LayoutInflater.from(MainApplication.sLastActivity).
                    inflate(R.layout.question_item_new_edit_text, parent, false);
            viewHolder = new NewInputTextViewHolder(v);
        } else if (viewType == ENUM_DROPDOWN) {
            View v;
            v = LayoutInflater.from(MainApplication.sLastActivity).
                    inflate(R.layout.question_item_drop_down, parent, false);
            viewHolder = new EnumDropdownViewHolder(v);
        } else if (viewType == SET_MULTISELECT) {
            View v;
            v = LayoutInflater.from(MainApplication.sLastActivity).
                    inflate(R.layout.question_item_multi, parent, false);
            viewHolder = new SetMultiselectViewHolder(v);
        } else if (viewType == UNKNOWN) {
            View v;
            v = LayoutInflater.from(MainApplication.sLastActivity).
                    inflate(R.layout.question_item_edit_text_long, parent, false);
            viewHolder = new LongTextViewHolder(v);
        } else {
            View v;
            v = LayoutInflater.from(MainApplication.sLastActivity).
                    inflate(R.layout.question_item_edit_text_long, parent, false);
            viewHolder = new LongTextViewHolder(v);
        }
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        UpdateBookingQuestions updateBookingQuestions = questions.get(position);
        if (updateBookingQuestions.getQuestion_type() != null && updateBookingQuestions.getQuestion_type() == UpdateBookingQuestions.QuestionType.long_text) {
            prepareLongText(updateBookingQuestions, (LongTextViewHolder) holder, position);
        } else if (updateBookingQuestions.getQuestion_type() != null && updateBookingQuestions.getQuestion_type() == UpdateBookingQuestions.QuestionType.checkbox) {
            prepareCheckBox(updateBookingQuestions, (CheckboxViewHolder) holder, position);
        } else if (updateBookingQuestions.getQuestion_type() != null && updateBookingQuestions.getQuestion_type() == UpdateBookingQuestions.QuestionType.date) {
            prepareDate(updateBookingQuestions, (DateViewHolder) holder, position);
        } else if (updateBookingQuestions.getQuestion_type() != null && updateBookingQuestions.getQuestion_type() == UpdateBookingQuestions.QuestionType.time) {
            prepareTime(updateBookingQuestions, (TimeViewHolder) holder, position);
        } else if (updateBookingQuestions.getQuestion_type() != null && updateBookingQuestions.getQuestion_type() == UpdateBookingQuestions.QuestionType.text_input) {
            // Text-input questions split on getIs_new into the stepper row and the plain
            // single-line row, matching TEXT_INPUT_NEW and TEXT_INPUT in getItemViewType.
            if (updateBookingQuestions.getIs_new()) {
                prepareNewInputText(updateBookingQuestions, (NewInputTextViewHolder) holder, position);
            } else {
                prepareInputText(updateBookingQuestions, (InputTextViewHolder) holder, position);
            }
        } else if (updateBookingQuestions.getQuestion_type() != null && (updateBookingQuestions.getQuestion_type() == UpdateBookingQuestions.QuestionType.Enum || updateBookingQuestions.getQuestion_type() == UpdateBookingQuestions.QuestionType.dropdown)) {
            prepareDropdown(updateBookingQuestions, (EnumDropdownViewHolder) holder, position);
        } else if (updateBookingQuestions.getQuestion_type() != null && (updateBookingQuestions.getQuestion_type() == UpdateBookingQuestions.QuestionType.set || updateBookingQuestions.getQuestion_type() == UpdateBookingQuestions.QuestionType.multiselect)) {
            prepareMulti(updateBookingQuestions, (SetMultiselectViewHolder) holder, position);
        } else {
            prepareLongText(updateBookingQuestions, (LongTextViewHolder) holder, position);
        }

    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    @Override
    public int getItemViewType(int position) {
        UpdateBookingQuestions updateBookingQuestions = questions.get(position);
        if (updateBookingQuestions.getQuestion_type() != null && updateBookingQuestions.getQuestion_type() == UpdateBookingQuestions.QuestionType.long_text) {
            return LONG_TEXT;
        } else if (updateBookingQuestions.getQuestion_type() != null && updateBookingQuestions.getQuestion_type() == UpdateBookingQuestions.QuestionType.checkbox) {
            return CHECKBOX;
        } else if (updateBookingQuestions.getQuestion_type() != null && updateBookingQuestions.getQuestion_type() == UpdateBookingQuestions.QuestionType.date) {
            return DATE;
        } else if (updateBookingQuestions.getQuestion_type() != null && updateBookingQuestions.getQuestion_type() == UpdateBookingQuestions.QuestionType.time) {
            return TIME;
        } else if (updateBookingQuestions.getQuestion_type() != null && updateBookingQuestions.getQuestion_type() == UpdateBookingQuestions.QuestionType.text_input) {
            if (updateBookingQuestions.getIs_new()) {
                return TEXT_INPUT_NEW;
            } else {
                return TEXT_INPUT;
            }
        } else if (updateBookingQuestions.getQuestion_type() != null && (updateBookingQuestions.getQuestion_type() == UpdateBookingQuestions.QuestionType.Enum || updateBookingQuestions.getQuestion_type() == UpdateBookingQuestions.QuestionType.dropdown)) {
            return ENUM_DROPDOWN;
        } else if (updateBookingQuestions.getQuestion_type() != null && (updateBookingQuestions.getQuestion_type() == UpdateBookingQuestions.QuestionType.set || updateBookingQuestions.getQuestion_type() == UpdateBookingQuestions.QuestionType.multiselect)) {
            return SET_MULTISELECT;
        } else {
            return LONG_TEXT;
        }
    }

    /**
     * Shows the photo block only when the question allows answer photos, and otherwise hides it
     * and does nothing more. The block holds a tap-to-capture action, a horizontal strip of the
     * question's existing attachments, and an error line driven by requirePhotos. Each call
     * replaces the click listener, so the last bound question id and position are the ones sent to
     * the camera.
     */
    private void prepareUploadImages(UpdateBookingQuestions updateBookingQuestions, int position, ViewGroup llUploadPhotos, TextView tvAddImages, TextView tvErrorMsgUploadImages, RecyclerView rlUploadImages) {
        if (updateBookingQuestions.getShow_answer_photo()) {
            llUploadPhotos.setVisibility(View.VISIBLE);
            tvAddImages.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Devices without a camera feature get a message instead. A null last activity
                    // makes the tap do nothing.
                    if (MainApplication.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                        if (MainApplication.sLastActivity != null) {
                            // From API 23 (M) onward camera and storage access are runtime
                            // permissions. When any is missing, the tap only requests them and
                            // does not open the camera, so another tap is needed after they are
                            // granted.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                if (!CheckAndRequestPermission.hasPermissions(MainApplication.sLastActivity, permissions)) {
                                    CheckAndRequestPermission.requestCameraAndStoragePermission(MainApplication.sLastActivity);
                                } else {
                                    openCam(updateBookingQuestions.getId(), position);
                                }
                            } else {
                                openCam(updateBookingQuestions.getId(), position);
                            }
                        }
                    } else {
                        MsgWrapper.MsgDeviceNotSupportCamera();
                    }
                }
            });
            // Null and empty lists are treated alike: the strip is hidden and no adapter is set.
            ArrayList<AnswerAttachment> answerAttachments = updateBookingQuestions.getAnswer_attachment();
            if (answerAttachments == null || answerAttachments.isEmpty()) {
                rlUploadImages.setVisibility(View.GONE);
            } else {
                rlUploadImages.setVisibility(View.VISIBLE);
                // A new horizontal layout manager and photo adapter are set on every bind, so a
                // recycled strip never keeps the previous question's images.
                rlUploadImages.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity, RecyclerView.HORIZONTAL, false));

                // Only each attachment's compressed-file URL is passed on, in list order. The
                // photo adapter gets its own list built here.
                ArrayList<String> urls = new ArrayList<>();
                for (int i = 0; i < updateBookingQuestions.getAnswer_attachment().size(); i++) {
                    urls.add(updateBookingQuestions.getAnswer_attachment().get(i).getCompressed_file());
                }
                UpdateBookingQuestionsPhotoAdapter updateBookingQuestionsPhotoAdapter = new UpdateBookingQuestionsPhotoAdapter(urls, MainApplication.sLastActivity);
                rlUploadImages.setAdapter(updateBookingQuestionsPhotoAdapter);
            }

            // The photo error is managed only for questions that require photos. When such a
            // question's id is not in requirePhotos, the error line is not changed by this call.
            if (updateBookingQuestions.getRequire_photos()) {
                if (requirePhotos != null && !requirePhotos.isEmpty() && requirePhotos.contains("" + updateBookingQuestions.getId())) {
                    if (answerAttachments == null || answerAttachments.isEmpty()) {
                        tvErrorMsgUploadImages.setText(context.getString(R.string.required_to_upload_images));
                    } else {
                        // indexOf is called on a list already known to contain the id, so index is
                        // not -1. Passing an int selects List.remove(int index), which removes by
                        // position, not by value.
                        int index = requirePhotos.indexOf("" + updateBookingQuestions.getId());
                        tvErrorMsgUploadImages.setText("");
                        requirePhotos.remove(index);
                    }
                }
            } else {
                tvErrorMsgUploadImages.setText("");
            }
        } else {
            llUploadPhotos.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a camera configuration on the last shown activity that carries the question id and
     * its adapter position, then launches the capture screen. The numeric arguments are passed
     * through unchanged.
     */
    private void openCam(int questionsId, int questionsPosition) {
        AnncaConfiguration.Builder photo = new AnncaConfiguration.Builder(MainApplication.sLastActivity, 368);
        photo.setMediaAction(101);
        photo.setMediaResultBehaviour(1);
        photo.setQuestionsId(questionsId);
        photo.setQuestionsPosition(questionsPosition);
        AnncaConfiguration build = photo.build();
        new Annca(build, false, false).launchCamera();
    }

    /**
     * Each bind creates a fresh answer object that only this row's listeners capture, so a pick
     * replaces the map entry for this question with this object. The id keeps the low 28 bits of
     * the clock, giving a non-negative value from 0 to 268435455.
     */
    private void prepareDate(UpdateBookingQuestions updateBookingQuestions, final DateViewHolder dateViewHolder, int position) {

        final UpdateBookingAnswer updateBookingAnswer = new UpdateBookingAnswer();
        updateBookingAnswer.setId((int) (System.currentTimeMillis() & 0xfffffff));
        updateBookingAnswer.setQuestion_id(updateBookingQuestions.getId());
        updateBookingAnswer.setQuestion_type(UpdateBookingAnswer.QuestionType.date);

        dateViewHolder.lblDate.setText(updateBookingQuestions.getQuestion_text());
        dateViewHolder.tvTitleDate.setText(updateBookingQuestions.getQuestion_text());
        // Only when the map has at least one entry is the date text set, either to the stored
        // answer or to empty.
        if (answerHashMap != null && !answerHashMap.isEmpty()) {
            UpdateBookingAnswer updateBookingAnswerGet = answerHashMap.get(updateBookingQuestions.getId());
            // Both ids are compared as text. With no stored answer the ternary yields null,
            // String.valueOf gives "null", and that never equals a numeric id. Example: question
            // 42 with no entry compares "42" with "null", so the date text is cleared.
            if (String.valueOf(updateBookingQuestions.getId()).equalsIgnoreCase(String.valueOf(updateBookingAnswerGet != null ? updateBookingAnswerGet.getQuestion_id() : null))) {
                dateViewHolder.tv_Date.setText(updateBookingAnswerGet != null ? updateBookingAnswerGet.getAnswers() : null);
            } else {
                dateViewHolder.tv_Date.setText("");
            }
        }

        // Runs against the stored answer before any listener is set. If one is present, it removes
        // the id from mandatoryQuestions and clears the error.
        checkMandatoryQuestions(updateBookingQuestions.getId(), dateViewHolder.tv_error_msg);

        prepareUploadImages(updateBookingQuestions, position, dateViewHolder.ll_upload_photos, dateViewHolder.tv_add_images, dateViewHolder.tv_error_msg_upload_image, dateViewHolder.rl_upload_images);

        dateViewHolder.llDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts at the shown date when it parses with sdfDayDate, and
                // otherwise at today. A parse failure is recorded and leaves today in place.
                Date date = new Date();
                try {
                    Utils.hideMyKeyboard(v);
                    if (!dateViewHolder.tv_Date.getText().toString().trim().equalsIgnoreCase("")) {
                        date = Utils.sdfDayDate.parse(dateViewHolder.tv_Date.getText().toString());
                    }
                    // Date.getYear returns the year minus 1900, so 70 means 1970, the year a zero
                    // timestamp gives. That case is replaced by today.
                    if (date.getYear() == 70) {
                        date = new Date();
                    }
                } catch (ParseException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

                // The dialog opens at the chosen date with getYear() + 1900 and the 0-based month,
                // which is the month base DatePickerDialog expects.
                DatePickerDialog datePickerDialog = new DatePickerDialog(MainApplication.sLastActivity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker v, int year, int month, int d) {
                        try {
                            // The Date(int, int, int) constructor takes years since 1900 and a
                            // 0-based month, so the picker's year is reduced by 1900 and its month
                            // is passed as is. The formatted text is both shown and stored as the
                            // answer.
                            Date newDate = new Date(year - 1900, month, d);
                            String formatDate = Utils.sdfDayDate.format(newDate);
                            dateViewHolder.tv_Date.setText(formatDate);
                            updateBookingAnswer.setAnswers(formatDate);
                            // The answer is placed in the host map and list first. The mandatory
                            // check then reads the answer object itself, so a non-blank date
                            // removes this id from mandatoryQuestions without changing the error
                            // text until the next bind.
                            updateAnswer(updateBookingQuestions.getId(), updateBookingAnswer);
                            onCheckAnswerAndChangeMandatory(updateBookingQuestions.getId(), updateBookingAnswer, updateBookingQuestions.getMandatory());
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }, date.getYear() + 1900, date.getMonth(), date.getDate());
                datePickerDialog.show();

            }
        });
        changeBackgroundColor(dateViewHolder.rl_root);
        setFormTitle(updateBookingQuestions, dateViewHolder.tv_form_title);
    }

    private void prepareTime(UpdateBookingQuestions updateBookingQuestions, final TimeViewHolder timeViewHolder, int position) {

        final UpdateBookingAnswer updateBookingAnswer = new UpdateBookingAnswer();
        // As in prepareDate, the id is the clock masked to 28 bits and the object is captured only
        // by this row's time listener.
        updateBookingAnswer.setId((int) (System.currentTimeMillis() & 0xfffffff));
        updateBookingAnswer.setQuestion_id(updateBookingQuestions.getId());
        updateBookingAnswer.setQuestion_type(UpdateBookingAnswer.QuestionType.date);

        timeViewHolder.lblTime.setText(updateBookingQuestions.getQuestion_text());
        timeViewHolder.tvTitleTime.setText(updateBookingQuestions.getQuestion_text());
        // Same restore rule as the date row: with a non-empty map the time text becomes the stored
        // answer when the question ids match, and empty otherwise.
        if (answerHashMap != null && !answerHashMap.isEmpty()) {
            UpdateBookingAnswer updateBookingAnswerGet = answerHashMap.get(updateBookingQuestions.getId());
            if (String.valueOf(updateBookingQuestions.getId()).equalsIgnoreCase(String.valueOf(updateBookingAnswerGet != null ? updateBookingAnswerGet.getQuestion_id() : null))) {
                timeViewHolder.tv_time.setText(updateBookingAnswerGet != null ? updateBookingAnswerGet.getAnswers() : null);
            } else {
                timeViewHolder.tv_time.setText("");
            }
        }

        checkMandatoryQuestions(updateBookingQuestions.getId(), timeViewHolder.tv_error_msg);

        prepareUploadImages(updateBookingQuestions, position, timeViewHolder.ll_upload_photos, timeViewHolder.tv_add_images, timeViewHolder.tv_error_msg_upload_image, timeViewHolder.rl_upload_images);

        timeViewHolder.llTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date date = new Date();
                try {
                    // The current text is parsed in the 12-hour format it was written in. Empty
                    // text keeps the current clock time as the picker's start.
                    if (!timeViewHolder.tv_time.getText().toString().equalsIgnoreCase("")) {
                        date = Utils.sdfTime12Hours.parse(timeViewHolder.tv_time.getText().toString());
                    }
                } catch (ParseException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

                try {
                    // The dialog is opened in 24-hour mode (the last argument true), starting at
                    // the parsed hour and minute. Any failure while building or showing it is
                    // recorded rather than thrown.
                    TimePickerDialog timePickerDialog = new TimePickerDialog(MainApplication.sLastActivity, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker v, int hour, int min) {
                            Date date;
                            // Only the hour and minute matter, because the result is formatted as
                            // a time. Year, month and day are set to 0, and the seconds keep the
                            // current clock value. Example: hour 14 and minute 5 are formatted
                            // through sdfTime12Hours and stored as that text.
                            Calendar cal = Calendar.getInstance();
                            cal.set(0, 0, 0, hour, min);
                            date = cal.getTime();

                            String time = Utils.sdfTime12Hours.format(date);

                            timeViewHolder.tv_time.setText(time);
                            updateBookingAnswer.setAnswers(time);
                            updateAnswer(updateBookingQuestions.getId(), updateBookingAnswer);
                            onCheckAnswerAndChangeMandatory(updateBookingQuestions.getId(), updateBookingAnswer, updateBookingQuestions.getMandatory());
                        }
                    }, date.getHours(), date.getMinutes(), true);
                    timePickerDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }
        });

        changeBackgroundColor(timeViewHolder.rl_root);
        setFormTitle(updateBookingQuestions, timeViewHolder.tv_form_title);
    }

    private void prepareDropdown(UpdateBookingQuestions updateBookingQuestions, final EnumDropdownViewHolder holder, int position) {

        // Typed as text because the answer will be the chosen option's id written as a string.
        final UpdateBookingAnswer updateBookingAnswer = new UpdateBookingAnswer();
        updateBookingAnswer.setId((int) (System.currentTimeMillis() & 0xfffffff));
        updateBookingAnswer.setQuestion_id(updateBookingQuestions.getId());
        updateBookingAnswer.setQuestion_type(UpdateBookingAnswer.QuestionType.text);

        holder.tv_title.setText(updateBookingQuestions.getQuestion_text());
        // New-style questions get the New option adapter, others the original one. Both receive a
        // copy of the options collection and a callback that stores the selection.
        if (updateBookingQuestions.getIs_new()) {
            DropdownQuestionNewRecycleAdapter adapter = new DropdownQuestionNewRecycleAdapter(context, dialog, new ArrayList<UpdateBookingOptions>(updateBookingQuestions.getOptions()), new DropdownSelected() {
                @Override
                public void isSelected(UpdateBookingOptions option) {
                    // The option's numeric id becomes the answer text, so choosing option 7 stores
                    // "7". Each selection replaces the previous answer for this question.
                    updateBookingAnswer.setAnswers(String.valueOf(option.getId()));
                    updateAnswer(updateBookingQuestions.getId(), updateBookingAnswer);
                    onCheckAnswerAndChangeMandatory(updateBookingQuestions.getId(), updateBookingAnswer, updateBookingQuestions.getMandatory());
                }
            });
            holder.lv_dropdown.setLayoutManager(new LinearLayoutManager(context));
            holder.lv_dropdown.setAdapter(adapter);
        } else {
            DropdownQuestionRecycleAdapter adapter = new DropdownQuestionRecycleAdapter(context, dialog, new ArrayList<UpdateBookingOptions>(updateBookingQuestions.getOptions()), new DropdownSelected() {
                @Override
                public void isSelected(UpdateBookingOptions option) {
                    updateBookingAnswer.setAnswers(String.valueOf(option.getId()));
                    updateAnswer(updateBookingQuestions.getId(), updateBookingAnswer);
                    onCheckAnswerAndChangeMandatory(updateBookingQuestions.getId(), updateBookingAnswer, updateBookingQuestions.getMandatory());
                }
            });
            holder.lv_dropdown.setLayoutManager(new LinearLayoutManager(context));
            holder.lv_dropdown.setAdapter(adapter);
        }

        // Runs after the option list is set. A stored answer removes the id from the mandatory
        // list and clears the red message.
        checkMandatoryQuestions(updateBookingQuestions.getId(), holder.tv_error_msg);
        prepareUploadImages(updateBookingQuestions, position, holder.ll_upload_photos, holder.tv_add_images, holder.tv_error_msg_upload_image, holder.rl_upload_images);
        changeBackgroundColor(holder.ll_root);
        setFormTitle(updateBookingQuestions, holder.tv_form_title);
    }

    private void prepareMulti(UpdateBookingQuestions updateBookingQuestions, final SetMultiselectViewHolder holder, int position) {

        // Tagged as a multiple answer. The text is rebuilt on every change of selection from the
        // selection state the option adapter reports.
        final UpdateBookingAnswer updateBookingAnswer = new UpdateBookingAnswer();
        updateBookingAnswer.setId((int) (System.currentTimeMillis() & 0xfffffff));
        updateBookingAnswer.setQuestion_id(updateBookingQuestions.getId());
        updateBookingAnswer.setQuestion_type(UpdateBookingAnswer.QuestionType.multiple);

        holder.tvTitle.setText(updateBookingQuestions.getQuestion_text());
        if (updateBookingQuestions.getIs_new()) {
            MultiItemQuestionNewRecycleAdapter multiItemNewRecycleAdapter = new MultiItemQuestionNewRecycleAdapter(context, dialog, new ArrayList<UpdateBookingOptions>(updateBookingQuestions.getOptions()), new MultiItemSelected() {
                @Override
                public void isSelected(SparseBooleanArray sparseBooleanArray) {
                    // Walks keys 0 to size() - 1 of the selection array and appends the id of the
                    // option at each selected key, followed by " ,". Example: option ids 11, 12
                    // and 13 with keys 0 and 2 true give "11 ,13 ,". No selection gives "", which
                    // onCheckAnswerAndChangeMandatory treats as unanswered.
                    StringBuilder result = new StringBuilder();
                    for (int i = 0; i < sparseBooleanArray.size(); i++) {
                        if (sparseBooleanArray.get(i)) {
                            // The options collection is copied into a new list on every selected
                            // key so it can be read by position.
                            result.append(new ArrayList<UpdateBookingOptions>(updateBookingQuestions.getOptions()).get(i).getId()).append(" ,");
                        }
                    }
                    updateBookingAnswer.setAnswers("" + result);
                    updateAnswer(updateBookingQuestions.getId(), updateBookingAnswer);
                    onCheckAnswerAndChangeMandatory(updateBookingQuestions.getId(), updateBookingAnswer, updateBookingQuestions.getMandatory());
                }
            });
            holder.lv_multi.setLayoutManager(new LinearLayoutManager(context));
            holder.lv_multi.setAdapter(multiItemNewRecycleAdapter);
        } else {
            MultiItemQuestionRecycleAdapter multiItemRecycleAdapter = new MultiItemQuestionRecycleAdapter(context, dialog, new ArrayList<UpdateBookingOptions>(updateBookingQuestions.getOptions()), new MultiItemSelected() {
                @Override
                public void isSelected(SparseBooleanArray sparseBooleanArray) {
                    // Same answer building as the New branch above, for the original option
                    // adapter.
                    StringBuilder result = new StringBuilder();
                    for (int i = 0; i < sparseBooleanArray.size(); i++) {
                        if (sparseBooleanArray.get(i)) {
                            result.append(new ArrayList<UpdateBookingOptions>(updateBookingQuestions.getOptions()).get(i).getId()).append(" ,");
                        }
                    }
                    updateBookingAnswer.setAnswers("" + result);
                    updateAnswer(updateBookingQuestions.getId(), updateBookingAnswer);
                    onCheckAnswerAndChangeMandatory(updateBookingQuestions.getId(), updateBookingAnswer, updateBookingQuestions.getMandatory());
                }
            });
            holder.lv_multi.setLayoutManager(new LinearLayoutManager(context));
            holder.lv_multi.setAdapter(multiItemRecycleAdapter);
        }
        // A stored value of "[]" counts as unanswered in this check, as well as null and empty.
        checkMandatoryQuestions(updateBookingQuestions.getId(), holder.tv_error_msg);
        prepareUploadImages(updateBookingQuestions, position, holder.ll_upload_photos, holder.tv_add_images, holder.tv_error_msg_upload_image, holder.rl_upload_images);
        changeBackgroundColor(holder.ll_root);
        setFormTitle(updateBookingQuestions, holder.tv_form_title);
    }

    private void prepareCheckBox(UpdateBookingQuestions updateBookingQuestions, final CheckboxViewHolder checkboxViewHolder, int position) {

        // Checkbox answers are the text "1" for yes and "0" for no.
        final UpdateBookingAnswer updateBookingAnswer = new UpdateBookingAnswer();
        updateBookingAnswer.setId((int) (System.currentTimeMillis() & 0xfffffff));
        updateBookingAnswer.setQuestion_id(updateBookingQuestions.getId());
        updateBookingAnswer.setQuestion_type(UpdateBookingAnswer.QuestionType._boolean);

        checkboxViewHolder.tvTitleCheck.setText(updateBookingQuestions.getQuestion_text());
        // Both buttons store an answer and then re-run checkMandatoryQuestions. That check reads
        // the map, so updateAnswer has to come first or the previous value would be judged.
        checkboxViewHolder.tv_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideMyKeyboard(v);
                // Restyles the pair so that exactly one of them shows as selected.
                setEnableButton(checkboxViewHolder.tv_yes, checkboxViewHolder.tv_no, true);
                updateBookingAnswer.setAnswers("1");
                updateAnswer(updateBookingQuestions.getId(), updateBookingAnswer);
                checkMandatoryQuestions(updateBookingQuestions.getId(), checkboxViewHolder.tv_error_msg);
            }
        });

        checkboxViewHolder.tv_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideMyKeyboard(v);
                setEnableButton(checkboxViewHolder.tv_yes, checkboxViewHolder.tv_no, false);
                updateBookingAnswer.setAnswers("0");
                updateAnswer(updateBookingQuestions.getId(), updateBookingAnswer);
                checkMandatoryQuestions(updateBookingQuestions.getId(), checkboxViewHolder.tv_error_msg);
            }
        });
        if (answerHashMap != null && answerHashMap.get(updateBookingQuestions.getId()) != null) {
            UpdateBookingAnswer updateBookingAnswerGet = answerHashMap.get(updateBookingQuestions.getId());
            // The id is compared as text with the stored answer's question id. When they do not
            // match, the buttons are left as they are.
            if (String.valueOf(updateBookingQuestions.getId()).equalsIgnoreCase(String.valueOf(updateBookingAnswerGet != null ? updateBookingAnswerGet.getQuestion_id() : null))) {
                if (updateBookingAnswerGet != null && updateBookingAnswerGet.getAnswers() != null && updateBookingAnswerGet.getAnswers().equalsIgnoreCase("1")) {
                    setEnableButton(checkboxViewHolder.tv_yes, checkboxViewHolder.tv_no, true);
                } else {
                    setEnableButton(checkboxViewHolder.tv_yes, checkboxViewHolder.tv_no, false);
                }
            }
        } else {
            // With no stored answer for this question, the No button is clicked in code. This
            // selects No, stores "0" as the answer and rechecks the mandatory state, so a checkbox
            // question never stays unanswered.
            checkboxViewHolder.tv_no.performClick();
        }
        // A second check after the buttons are set up. When the stored answer matched, this is the
        // call that clears the error and removes the id from mandatoryQuestions.
        checkMandatoryQuestions(updateBookingQuestions.getId(), checkboxViewHolder.tv_error_msg);
        prepareUploadImages(updateBookingQuestions, position, checkboxViewHolder.ll_upload_photos, checkboxViewHolder.tv_add_images, checkboxViewHolder.tv_error_msg_upload_image, checkboxViewHolder.rl_upload_images);
        changeBackgroundColor(checkboxViewHolder.rl_root);
        setFormTitle(updateBookingQuestions, checkboxViewHolder.tv_form_title);
    }

    /**
     * Whole-row binding is wrapped in one try. An exception is printed and the rest of the row,
     * such as photos, background and form title, may be left unbound.
     */
    private void prepareInputText(UpdateBookingQuestions updateBookingQuestions, final InputTextViewHolder inputTextViewHolder, int position) {
        try {
            final UpdateBookingAnswer updateBookingAnswer = new UpdateBookingAnswer();
            updateBookingAnswer.setId((int) (System.currentTimeMillis() & 0xfffffff));
            updateBookingAnswer.setQuestion_id(updateBookingQuestions.getId());
            updateBookingAnswer.setQuestion_type(UpdateBookingAnswer.QuestionType.text);

            inputTextViewHolder.tvTitleEdit.setText(updateBookingQuestions.getQuestion_text());
            // Cleared first so a recycled row does not show the previous question's text when
            // nothing is stored for this one.
            inputTextViewHolder.et_value.setText("");

            if (answerHashMap != null && !answerHashMap.isEmpty()) {
                UpdateBookingAnswer updateBookingAnswerGet = answerHashMap.get(updateBookingQuestions.getId());
                if (String.valueOf(updateBookingQuestions.getId()).equalsIgnoreCase(String.valueOf(updateBookingAnswerGet != null ? updateBookingAnswerGet.getQuestion_id() : null))) {
                    inputTextViewHolder.et_value.setText(updateBookingAnswerGet != null ? updateBookingAnswerGet.getAnswers() : null);
                }
            }
            // The TextInputLayout overload is used because this row shows its error on the input
            // layout.
            checkMandatoryQuestionsEditText(updateBookingQuestions.getId(), inputTextViewHolder.til_edit);
            // The answer is saved when the field loses focus, not on each keystroke. Text still
            // being typed when the row is rebound is not stored. Gaining focus shows the soft
            // keyboard.
            inputTextViewHolder.et_value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    try {
                        if (!hasFocus) {
                            updateBookingAnswer.setAnswers(inputTextViewHolder.et_value.getText().toString());
                            updateAnswer(updateBookingQuestions.getId(), updateBookingAnswer);
                            onCheckAnswerAndChangeMandatory(updateBookingQuestions.getId(), updateBookingAnswer, updateBookingQuestions.getMandatory());
                        } else {
                            Utils.showKeyboardSoftInput(inputTextViewHolder.et_value);
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });
            prepareUploadImages(updateBookingQuestions, position, inputTextViewHolder.ll_upload_photos, inputTextViewHolder.tv_add_images, inputTextViewHolder.tv_error_msg_upload_image, inputTextViewHolder.rl_upload_images);
            changeBackgroundColor(inputTextViewHolder.rl_root);
            setFormTitle(updateBookingQuestions, inputTextViewHolder.tv_form_title);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void prepareNewInputText(UpdateBookingQuestions updateBookingQuestions, final NewInputTextViewHolder newInputTextViewHolder, int position) {
        try {
            final UpdateBookingAnswer updateBookingAnswer = new UpdateBookingAnswer();
            updateBookingAnswer.setId((int) (System.currentTimeMillis() & 0xfffffff));
            updateBookingAnswer.setQuestion_id(updateBookingQuestions.getId());
            updateBookingAnswer.setQuestion_type(UpdateBookingAnswer.QuestionType.text);

            // The label, not a title view, carries the question text in the stepper layout.
            newInputTextViewHolder.tv_label.setText(updateBookingQuestions.getQuestion_text());
            newInputTextViewHolder.et_value.setText("");

            if (answerHashMap != null && !answerHashMap.isEmpty()) {
                UpdateBookingAnswer updateBookingAnswerGet = answerHashMap.get(updateBookingQuestions.getId());
                if (String.valueOf(updateBookingQuestions.getId()).equalsIgnoreCase(String.valueOf(updateBookingAnswerGet != null ? updateBookingAnswerGet.getQuestion_id() : null))) {
                    newInputTextViewHolder.et_value.setText(updateBookingAnswerGet != null ? updateBookingAnswerGet.getAnswers() : null);
                }
            }
            // Java picks the TextView overload here from tv_error's type, so the error is shown by
            // toggling visibility rather than by TextInputLayout errors.
            checkMandatoryQuestionsEditText(updateBookingQuestions.getId(), newInputTextViewHolder.tv_error);
            // Saves on focus loss only. Unlike the plain text row, gaining focus does not show the
            // keyboard here; ll_value's click handler in the holder does that.
            newInputTextViewHolder.et_value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    try {
                        if (!hasFocus) {
                            updateBookingAnswer.setAnswers(newInputTextViewHolder.et_value.getText().toString());
                            updateAnswer(updateBookingQuestions.getId(), updateBookingAnswer);
                            onCheckAnswerAndChangeMandatory(updateBookingQuestions.getId(), updateBookingAnswer, updateBookingQuestions.getMandatory());
                        }
                    } catch (Exception e) {
                        try {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                }
            });
            prepareUploadImages(updateBookingQuestions, position, newInputTextViewHolder.ll_upload_photos, newInputTextViewHolder.tv_add_images, newInputTextViewHolder.tv_error_msg_upload_image, newInputTextViewHolder.rl_upload_images);
            changeBackgroundColor(newInputTextViewHolder.llContainer);
            setFormTitle(updateBookingQuestions, newInputTextViewHolder.tv_form_title);

            // Minus step. Commas are stripped before parsing, and a parse failure counts as 0.
            // Values of 1 or more drop by 1 and are written back as a whole number. Example:
            // "1,250" becomes 1249 and is shown as "1249", and 1.7 becomes 0.7, which the int cast
            // writes as "0".
            newInputTextViewHolder.tvMin.setOnClickListener(view -> {
                try {
                    double currentValue = 0;
                    try {
                        if (!newInputTextViewHolder.et_value.getText().toString().equalsIgnoreCase(""))
                            currentValue = Utils.tokenizeNumber(newInputTextViewHolder.et_value.getText().toString().replace(",", ""));
                    } catch (Exception e) {
                        e.printStackTrace();
                        currentValue = 0;
                    }
                    // Values below 1, including 0, negatives and fractions such as 0.5, are not
                    // decreased. The text is kept as it is, the hint becomes "0.00", and the
                    // unchanged text is still saved as the answer.
                    if (currentValue >= 1) {
                        currentValue = currentValue - 1;
                        // Reached when the value was exactly 1 before the step. It writes "0"
                        // directly.
                        if (currentValue == 0) {
                            newInputTextViewHolder.et_value.setText("0");
                            updateBookingAnswer.setAnswers(newInputTextViewHolder.et_value.getText().toString());
                            updateAnswer(updateBookingQuestions.getId(), updateBookingAnswer);
                            onCheckAnswerAndChangeMandatory(updateBookingQuestions.getId(), updateBookingAnswer, updateBookingQuestions.getMandatory());
                        } else {
                            newInputTextViewHolder.et_value.setText(String.format(Locale.US, "%d", (int) currentValue));
                            updateBookingAnswer.setAnswers(newInputTextViewHolder.et_value.getText().toString());
                            updateAnswer(updateBookingQuestions.getId(), updateBookingAnswer);
                            onCheckAnswerAndChangeMandatory(updateBookingQuestions.getId(), updateBookingAnswer, updateBookingQuestions.getMandatory());
                        }
                    } else {
                        newInputTextViewHolder.et_value.setHint("0.00");
                        updateBookingAnswer.setAnswers(newInputTextViewHolder.et_value.getText().toString());
                        updateAnswer(updateBookingQuestions.getId(), updateBookingAnswer);
                        onCheckAnswerAndChangeMandatory(updateBookingQuestions.getId(), updateBookingAnswer, updateBookingQuestions.getMandatory());
                    }
                    // Keeps the cursor at the end of the rewritten text.
                    newInputTextViewHolder.et_value.setSelection(newInputTextViewHolder.et_value.getText().toString().length());
                    // The stepper always hides the required message after a step, whatever value
                    // results.
                    newInputTextViewHolder.tv_error.setText("");
                    newInputTextViewHolder.tv_error.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // Plus step. It parses like the minus step, adds 1 and writes the whole-number part.
            // Example: "2.5" becomes 3.5 and is shown as "3", and empty text becomes "1".
            newInputTextViewHolder.tvPlus.setOnClickListener(view -> {
                try {
                    double currentValue = 0;
                    try {
                        if (!newInputTextViewHolder.et_value.getText().toString().equalsIgnoreCase(""))
                            currentValue = Utils.tokenizeNumber(newInputTextViewHolder.et_value.getText().toString().replace(",", ""));
                    } catch (Exception e) {
                        e.printStackTrace();
                        currentValue = 0;
                    }
                    currentValue = currentValue + 1;
                    // Zero after adding 1 means the value was exactly -1.
                    if (currentValue == 0) {
                        newInputTextViewHolder.et_value.setText("0");
                        updateBookingAnswer.setAnswers(newInputTextViewHolder.et_value.getText().toString());
                        updateAnswer(updateBookingQuestions.getId(), updateBookingAnswer);
                        onCheckAnswerAndChangeMandatory(updateBookingQuestions.getId(), updateBookingAnswer, updateBookingQuestions.getMandatory());
                    } else {
                        newInputTextViewHolder.et_value.setText(String.format(Locale.US, "%d", (int) currentValue));
                        updateBookingAnswer.setAnswers(newInputTextViewHolder.et_value.getText().toString());
                        updateAnswer(updateBookingQuestions.getId(), updateBookingAnswer);
                        onCheckAnswerAndChangeMandatory(updateBookingQuestions.getId(), updateBookingAnswer, updateBookingQuestions.getMandatory());
                    }
                    newInputTextViewHolder.et_value.setSelection(newInputTextViewHolder.et_value.getText().toString().length());
                    newInputTextViewHolder.tv_error.setText("");
                    newInputTextViewHolder.tv_error.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void prepareLongText(UpdateBookingQuestions updateBookingQuestions, final LongTextViewHolder longTextViewHolder, int position) {
        try {
            // Same answer setup as the single-line row. The text type is also the answer type for
            // questions of unknown or null type, which are bound here too.
            final UpdateBookingAnswer updateBookingAnswer = new UpdateBookingAnswer();
            updateBookingAnswer.setId((int) (System.currentTimeMillis() & 0xfffffff));
            updateBookingAnswer.setQuestion_id(updateBookingQuestions.getId());
            updateBookingAnswer.setQuestion_type(UpdateBookingAnswer.QuestionType.text);

            longTextViewHolder.tvTitle.setText(updateBookingQuestions.getQuestion_text());
            // Cleared before restoring so a recycled holder never keeps another question's text.
            longTextViewHolder.etValueLong.setText("");
            if (answerHashMap != null && !answerHashMap.isEmpty()) {
                UpdateBookingAnswer updateBookingAnswerGet = answerHashMap.get(updateBookingQuestions.getId());
                if (String.valueOf(updateBookingQuestions.getId()).equalsIgnoreCase(String.valueOf(updateBookingAnswerGet != null ? updateBookingAnswerGet.getQuestion_id() : null))) {
                    longTextViewHolder.etValueLong.setText(updateBookingAnswerGet != null ? updateBookingAnswerGet.getAnswers() : null);
                }
            }
            // The TextInputLayout overload puts the required error on the long field's input
            // layout.
            checkMandatoryQuestionsEditText(updateBookingQuestions.getId(), longTextViewHolder.til_edit_long);
            // As with the single-line row, the text is committed only when focus leaves the field,
            // and focus gain shows the keyboard.
            longTextViewHolder.etValueLong.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    try {
                        if (!hasFocus) {
                            updateBookingAnswer.setAnswers(longTextViewHolder.etValueLong.getText().toString());
                            updateAnswer(updateBookingQuestions.getId(), updateBookingAnswer);
                            onCheckAnswerAndChangeMandatory(updateBookingQuestions.getId(), updateBookingAnswer, updateBookingQuestions.getMandatory());
                        } else {
                            Utils.showKeyboardSoftInput(longTextViewHolder.etValueLong);
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });
            prepareUploadImages(updateBookingQuestions, position, longTextViewHolder.ll_upload_photos, longTextViewHolder.tv_add_images, longTextViewHolder.tv_error_msg_upload_image, longTextViewHolder.rl_upload_images);
            changeBackgroundColor(longTextViewHolder.rv_root);
            setFormTitle(updateBookingQuestions, longTextViewHolder.tv_form_title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holder for long-text rows, which also serve unknown and null question types. It sets a
     * two-line minimum, always hides the price label, and registers a keyboard listener on the
     * last activity once per created holder.
     */
    private class LongTextViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle, tv_attribute_price_long, tv_add_images, tv_error_msg_upload_image, tv_form_title;
        EditText etValueLong;
        ViewGroup rv_root;
        TextInputLayout til_edit_long;
        ViewGroup ll_upload_photos;
        RecyclerView rl_upload_images;

        private LongTextViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tv_attribute_price_long = itemView.findViewById(R.id.tv_attribute_price_long);
            etValueLong = itemView.findViewById(R.id.et_value_long);
            rv_root = itemView.findViewById(R.id.rv_root);
            til_edit_long = itemView.findViewById(R.id.til_dynamic_edit_long);
            ll_upload_photos = itemView.findViewById(R.id.ll_upload_photos);
            tv_add_images = itemView.findViewById(R.id.tv_add_images);
            rl_upload_images = itemView.findViewById(R.id.rl_upload_images);
            tv_error_msg_upload_image = itemView.findViewById(R.id.tv_error_msg_upload_image);
            tv_form_title = itemView.findViewById(R.id.tv_form_title);
            etValueLong.setMinLines(2);
            tv_attribute_price_long.setVisibility(View.GONE);
            // When the keyboard closes, focus is pulled onto tvTitle, so etValueLong's focus
            // listener fires with hasFocus false and stores the typed text.
            KeyboardVisibilityEvent.setEventListener(
                    MainApplication.sLastActivity,
                    new KeyboardVisibilityEventListener() {
                        @Override
                        public void onVisibilityChanged(boolean isOpen) {
                            if (!isOpen) {
                                try {
                                    tvTitle.setFocusableInTouchMode(true);
                                    tvTitle.setFocusable(true);
                                    tvTitle.requestFocus();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    });
        }
    }


    /**
     * Holder for single-line text rows that use a TextInputLayout for errors. The price label is
     * always hidden.
     */
    private class InputTextViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitleEdit, tv_attribute_price, tv_add_images, tv_error_msg_upload_image, tv_form_title;
        ViewGroup ll_upload_photos;
        RecyclerView rl_upload_images;
        EditText et_value;
        ViewGroup rl_root;
        TextInputLayout til_edit;

        private InputTextViewHolder(View itemView) {
            super(itemView);
            tvTitleEdit = itemView.findViewById(R.id.tv_title);
            tv_attribute_price = itemView.findViewById(R.id.tv_attribute_price);
            ll_upload_photos = itemView.findViewById(R.id.ll_upload_photos);
            tv_add_images = itemView.findViewById(R.id.tv_add_images);
            rl_upload_images = itemView.findViewById(R.id.rl_upload_images);
            tv_error_msg_upload_image = itemView.findViewById(R.id.tv_error_msg_upload_image);
            et_value = itemView.findViewById(R.id.et_value);
            rl_root = itemView.findViewById(R.id.rl_root);
            til_edit = itemView.findViewById(R.id.til_dynamic_edit);
            tv_form_title = itemView.findViewById(R.id.tv_form_title);

            tv_attribute_price.setVisibility(View.GONE);
            // Each row registers one keyboard listener on the current activity when it is made.
            // When the keyboard closes, focus moves to the title, which makes the text field lose
            // focus and so saves its text.
            KeyboardVisibilityEvent.setEventListener(
                    MainApplication.sLastActivity,
                    new KeyboardVisibilityEventListener() {
                        @Override
                        public void onVisibilityChanged(boolean isOpen) {
                            if (!isOpen) {
                                try {
                                    tvTitleEdit.setFocusableInTouchMode(true);
                                    tvTitleEdit.setFocusable(true);
                                    tvTitleEdit.requestFocus();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Holder for the stepper row: a label, a value field between minus and plus icons, and a plain
     * error TextView. The white background set here is replaced on every bind by
     * changeBackgroundColor on llContainer.
     */
    private class NewInputTextViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_label, tv_title, tv_error, tv_form_title, tv_add_images, tv_error_msg_upload_image;
        private EditText et_value;
        ViewGroup ll_upload_photos;
        RecyclerView rl_upload_images;
        private IconTextView tvPlus, tvMin;
        private LinearLayout ll_value;
        ConstraintLayout llContainer;

        private NewInputTextViewHolder(View itemView) {
            super(itemView);
            tv_label = itemView.findViewById(R.id.tv_label);

            tvMin = itemView.findViewById(R.id.tv_min);
            tvPlus = itemView.findViewById(R.id.tv_plus);

            et_value = itemView.findViewById(R.id.et_value);
            tv_title = itemView.findViewById(R.id.tv_title);
            tv_error = itemView.findViewById(R.id.tv_error);
            ll_value = itemView.findViewById(R.id.ll_value);
            llContainer = itemView.findViewById(R.id.llContainer);
            tv_form_title = itemView.findViewById(R.id.tv_form_title);
            llContainer.setBackgroundColor(ContextCompat.getColor(MainApplication.sContext, R.color.color_white));
            ll_upload_photos = itemView.findViewById(R.id.ll_upload_photos);
            tv_add_images = itemView.findViewById(R.id.tv_add_images);
            rl_upload_images = itemView.findViewById(R.id.rl_upload_images);
            tv_error_msg_upload_image = itemView.findViewById(R.id.tv_error_msg_upload_image);
            // Tapping anywhere on the value area moves focus into the field, places the cursor at
            // the end and opens the keyboard.
            ll_value.setFocusable(true);
            ll_value.setOnClickListener(view -> {
                try {
                    ll_value.clearFocus();
                    et_value.requestFocus();
                    et_value.setSelection(et_value.getText().toString().length());
                    Utils.showMyKeyboard(et_value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // Moving focus to the label when the keyboard closes makes et_value lose focus, which
            // triggers the save in prepareNewInputText. Unlike the other text holders, this
            // listener has no try block.
            KeyboardVisibilityEvent.setEventListener(
                    MainApplication.sLastActivity,
                    new KeyboardVisibilityEventListener() {
                        @Override
                        public void onVisibilityChanged(boolean isOpen) {
                            if (!isOpen) {
                                tv_label.setFocusableInTouchMode(true);
                                tv_label.setFocusable(true);
                                tv_label.requestFocus();
                            }
                        }
                    });
        }
    }

    /**
     * Holder for yes/no rows. tv_yes and tv_no act as a two-button toggle styled by
     * setEnableButton.
     */
    private class CheckboxViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitleCheck, tv_add_images, tv_error_msg_upload_image, tv_form_title, tv_error_msg;
        TextView tv_yes, tv_no;
        ViewGroup rl_root, ll_upload_photos;
        RecyclerView rl_upload_images;

        private CheckboxViewHolder(View itemView) {
            super(itemView);
            tvTitleCheck = itemView.findViewById(R.id.tv_title);
            tv_yes = itemView.findViewById(R.id.tv_yes);
            tv_no = itemView.findViewById(R.id.tv_no);
            rl_root = itemView.findViewById(R.id.rl_root);
            ll_upload_photos = itemView.findViewById(R.id.ll_upload_photos);
            tv_add_images = itemView.findViewById(R.id.tv_add_images);
            rl_upload_images = itemView.findViewById(R.id.rl_upload_images);
            tv_error_msg_upload_image = itemView.findViewById(R.id.tv_error_msg_upload_image);
            tv_form_title = itemView.findViewById(R.id.tv_form_title);
            tv_error_msg = itemView.findViewById(R.id.tv_error_msg);
        }
    }

    /**
     * Callback given to the dropdown option adapters. prepareDropdown's implementation stores the
     * chosen option's id as the answer.
     */
    interface DropdownSelected {
        void isSelected(UpdateBookingOptions option);
    }

    /**
     * Holder for enum and dropdown rows. The inner option list has a fixed size and draws option
     * views from the adapter-wide viewPool.
     */
    private class EnumDropdownViewHolder extends RecyclerView.ViewHolder {
        RecyclerView lv_dropdown;
        TextView tv_title, tv_add_images, tv_error_msg_upload_image, tv_form_title, tv_error_msg;
        ViewGroup ll_root, ll_upload_photos;
        RecyclerView rl_upload_images;

        private EnumDropdownViewHolder(View itemView) {
            super(itemView);
            lv_dropdown = itemView.findViewById(R.id.lv_dropdown);
            tv_title = itemView.findViewById(R.id.tv_title);
            ll_root = itemView.findViewById(R.id.ll_root);
            tv_error_msg = itemView.findViewById(R.id.tv_error_msg);
            tv_title.setVisibility(View.VISIBLE);
            lv_dropdown.setHasFixedSize(true);
            lv_dropdown.setRecycledViewPool(viewPool);
            ll_upload_photos = itemView.findViewById(R.id.ll_upload_photos);
            tv_add_images = itemView.findViewById(R.id.tv_add_images);
            rl_upload_images = itemView.findViewById(R.id.rl_upload_images);
            tv_error_msg_upload_image = itemView.findViewById(R.id.tv_error_msg_upload_image);
            tv_form_title = itemView.findViewById(R.id.tv_form_title);
        }
    }

    /**
     * Callback given to the multi-select option adapters. prepareMulti reads the array by key from
     * 0 up to size() - 1 and matches each key to the option at that position.
     */
    interface MultiItemSelected {
        void isSelected(SparseBooleanArray selectedItem);
    }

    /**
     * Holder for set and multi-select rows. It shares viewPool with the dropdown rows' inner
     * lists.
     */
    private class SetMultiselectViewHolder extends RecyclerView.ViewHolder {
        RecyclerView lv_multi;
        TextView tvTitle, tv_add_images, tv_error_msg_upload_image, tv_form_title, tv_error_msg;
        ViewGroup ll_root, ll_upload_photos;
        RecyclerView rl_upload_images;

        private SetMultiselectViewHolder(View itemView) {
            super(itemView);
            lv_multi = itemView.findViewById(R.id.lv_multi);
            tv_error_msg = itemView.findViewById(R.id.tv_error_msg);
            lv_multi.setHasFixedSize(true);
            lv_multi.setRecycledViewPool(viewPool);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvTitle.setVisibility(View.VISIBLE);
            ll_root = itemView.findViewById(R.id.ll_root);
            ll_upload_photos = itemView.findViewById(R.id.ll_upload_photos);
            tv_add_images = itemView.findViewById(R.id.tv_add_images);
            rl_upload_images = itemView.findViewById(R.id.rl_upload_images);
            tv_error_msg_upload_image = itemView.findViewById(R.id.tv_error_msg_upload_image);
            tv_form_title = itemView.findViewById(R.id.tv_form_title);
        }
    }

    /**
     * Holder for time rows. It reads the same ids as DateViewHolder from the shared time layout
     * and hides the lbl_to label.
     */
    private class TimeViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitleTime, tv_add_images, tv_error_msg_upload_image;
        LinearLayout llTime;
        TextView lblTime, tv_time, tv_form_title, tv_error_msg;
        ViewGroup rl_root, ll_upload_photos;
        RecyclerView rl_upload_images;

        private TimeViewHolder(View itemView) {
            super(itemView);
            tvTitleTime = itemView.findViewById(R.id.tv_title);
            llTime = itemView.findViewById(R.id.ll_time);
            lblTime = itemView.findViewById(R.id.lbl_to);
            tv_time = itemView.findViewById(R.id.tv_time);
            tv_error_msg = itemView.findViewById(R.id.tv_error_msg);
            rl_root = itemView.findViewById(R.id.rl_root);
            ll_upload_photos = itemView.findViewById(R.id.ll_upload_photos);
            tv_add_images = itemView.findViewById(R.id.tv_add_images);
            rl_upload_images = itemView.findViewById(R.id.rl_upload_images);
            tv_error_msg_upload_image = itemView.findViewById(R.id.tv_error_msg_upload_image);
            tv_form_title = itemView.findViewById(R.id.tv_form_title);

            lblTime.setVisibility(View.GONE);
        }
    }

    /**
     * Holder for date rows. The date text lives in the layout's tv_time view and the tap target is
     * ll_time, because date and time rows share one layout.
     */
    private class DateViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitleDate, tv_error_msg, tv_add_images, tv_error_msg_upload_image;
        LinearLayout llDate;
        TextView lblDate, tv_Date, tv_form_title;
        ViewGroup rl_root, ll_upload_photos;
        RecyclerView rl_upload_images;

        private DateViewHolder(View itemView) {
            super(itemView);
            tvTitleDate = itemView.findViewById(R.id.tv_title);
            llDate = itemView.findViewById(R.id.ll_time);
            lblDate = itemView.findViewById(R.id.lbl_to);
            tv_Date = itemView.findViewById(R.id.tv_time);
            tv_error_msg = itemView.findViewById(R.id.tv_error_msg);
            rl_root = itemView.findViewById(R.id.rl_root);
            ll_upload_photos = itemView.findViewById(R.id.ll_upload_photos);
            tv_add_images = itemView.findViewById(R.id.tv_add_images);
            rl_upload_images = itemView.findViewById(R.id.rl_upload_images);
            tv_error_msg_upload_image = itemView.findViewById(R.id.tv_error_msg_upload_image);
            tv_form_title = itemView.findViewById(R.id.tv_form_title);
            lblDate.setVisibility(View.GONE);
        }
    }

    /**
     * pos true selects yes and false selects no. The other button is always deselected and
     * restyled, so the pair never shows both or neither as selected. Styling failures are recorded
     * and do not reach the caller.
     */
    private void setEnableButton(TextView tv_yes, TextView tv_no, boolean pos) {
        try {
            if (pos) {
                tv_no.setSelected(false);
                tv_no.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_666));
                tv_no.setBackground(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.btn_gray_border));

                tv_yes.setSelected(true);
                tv_yes.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.white));
                tv_yes.setBackground(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.btn_bule_selected));
            } else {
                tv_yes.setSelected(false);
                tv_yes.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_666));
                tv_yes.setBackground(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.btn_gray_border));

                tv_no.setSelected(true);
                tv_no.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.white));
                tv_no.setBackground(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.btn_bule_selected));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Null or empty titles hide the view and clear its text. Any other title is shown, so a
     * recycled row never keeps another question's title.
     */
    private void setFormTitle(UpdateBookingQuestions updateBookingQuestions, TextView tv_form_title) {
        if (updateBookingQuestions.getmFormTitle() == null || updateBookingQuestions.getmFormTitle().equalsIgnoreCase("")) {
            tv_form_title.setText("");
            tv_form_title.setVisibility(View.GONE);
        } else {
            tv_form_title.setVisibility(View.VISIBLE);
            tv_form_title.setText(updateBookingQuestions.getmFormTitle());
        }
    }

    /**
     * Only mandatory questions are affected. A non-blank answer removes the question's id from
     * mandatoryQuestions, while a blank one leaves it there. No view is updated here, so the error
     * shown on the row changes only at the next bind.
     */
    private void onCheckAnswerAndChangeMandatory(Integer questionId, UpdateBookingAnswer answer, Boolean mandatory) {
        if (mandatory) {
            if (!answer.getAnswers().trim().equalsIgnoreCase("")) {
                // The id is looked up as text. A missing id gives -1 and nothing is removed; a
                // found one is removed by position.
                int index = mandatoryQuestions.indexOf("" + questionId);
                if (index != -1 && !mandatoryQuestions.isEmpty()) {
                    mandatoryQuestions.remove(index);
                }
            }
        }
    }

    /**
     * For a listed question, a missing answer in the map shows the red required message, and a
     * present one clears the text and removes the id, so later binds take the not-listed branch.
     * Example: id 42 listed with stored answer "1" is removed and its message cleared. A null map
     * leaves the view untouched.
     */
    private void checkMandatoryQuestions(int questionId, TextView tv_error_msg) {
        if (mandatoryQuestions != null && !mandatoryQuestions.isEmpty()) {
            if (mandatoryQuestions.contains("" + questionId)) {
                if (answerHashMap != null) {
                    UpdateBookingAnswer updateBookingAnswer = answerHashMap.get(questionId);
                    // Besides null and empty, the literal "[]" counts as no answer.
                    if (updateBookingAnswer == null || updateBookingAnswer.getAnswers() == null || updateBookingAnswer.getAnswers().equalsIgnoreCase("") || updateBookingAnswer.getAnswers().equalsIgnoreCase("[]")) {
                        tv_error_msg.setTextColor(ContextCompat.getColor(context, R.color.color_material_red_600));
                        tv_error_msg.setText(MainApplication.sLastActivity.getString(R.string.field_is_required));
                    } else {
                        // contains has already passed, so index is valid, and the int argument
                        // removes by position.
                        int index = mandatoryQuestions.indexOf("" + questionId);
                        tv_error_msg.setText("");
                        mandatoryQuestions.remove(index);
                    }
                }
            } else {
                tv_error_msg.setText("");
            }
        } else {
            tv_error_msg.setText("");
        }
    }

    /**
     * Version for rows whose error sits on a TextInputLayout. Unlike checkMandatoryQuestions, "[]"
     * counts as an answer here. The error is cleared by setting empty text, and error display is
     * not switched off.
     */
    private void checkMandatoryQuestionsEditText(int questionId, TextInputLayout textInputLayout) {
        if (mandatoryQuestions != null && !mandatoryQuestions.isEmpty()) {
            if (mandatoryQuestions.contains("" + questionId)) {
                if (answerHashMap != null) {
                    UpdateBookingAnswer updateBookingAnswer = answerHashMap.get(questionId);
                    if (updateBookingAnswer == null || updateBookingAnswer.getAnswers() == null || updateBookingAnswer.getAnswers().equalsIgnoreCase("")) {
                        textInputLayout.setErrorEnabled(true);
                        textInputLayout.setError(MainApplication.sLastActivity.getString(R.string.field_is_required));
                    } else {
                        int index = mandatoryQuestions.indexOf("" + questionId);
                        textInputLayout.setError("");
                        mandatoryQuestions.remove(index);
                    }
                }
            } else {
                textInputLayout.setError("");
            }
        } else {
            textInputLayout.setError("");
        }
    }

    /**
     * Version for the stepper row's plain error TextView. The message is shown or hidden by
     * visibility, and, as in the TextInputLayout version, only null or empty counts as missing.
     */
    private void checkMandatoryQuestionsEditText(int questionId, TextView tv_error_msg) {
        if (mandatoryQuestions != null && !mandatoryQuestions.isEmpty()) {
            if (mandatoryQuestions.contains("" + questionId)) {
                if (answerHashMap != null) {
                    UpdateBookingAnswer updateBookingAnswer = answerHashMap.get(questionId);
                    if (updateBookingAnswer == null || updateBookingAnswer.getAnswers() == null || updateBookingAnswer.getAnswers().equalsIgnoreCase("")) {
                        tv_error_msg.setVisibility(View.VISIBLE);
                        tv_error_msg.setText(MainApplication.sLastActivity.getString(R.string.field_is_required));
                    } else {
                        int index = mandatoryQuestions.indexOf("" + questionId);
                        tv_error_msg.setVisibility(View.GONE);
                        mandatoryQuestions.remove(index);
                    }
                }
            } else {
                tv_error_msg.setVisibility(View.GONE);
            }
        } else {
            tv_error_msg.setVisibility(View.GONE);
        }
    }

    private void updateAnswer(Integer questionId, UpdateBookingAnswer updateBookingAnswer) {
        // Each branch puts the answer under its question id, replacing any earlier answer, and
        // then rebuilds the host's list from all map values. The list therefore follows HashMap
        // iteration order, not question order. The branch order matches the constructor's, so the
        // map written here is the one rows read on bind.
        if (context instanceof StartJobBookingDetailsActivity) {
            ((StartJobBookingDetailsActivity) context).updateBookingAnswerHashMap.put(questionId, updateBookingAnswer);

            ((StartJobBookingDetailsActivity) context).updateBookingAnswerList.clear();

            ((StartJobBookingDetailsActivity) context).updateBookingAnswerList.addAll(((StartJobBookingDetailsActivity) context).updateBookingAnswerHashMap.values());

        } else if (context instanceof FinishJobBookingDetailsActivity) {
            ((FinishJobBookingDetailsActivity) context).updateBookingAnswerHashMap.put(questionId, updateBookingAnswer);
            ((FinishJobBookingDetailsActivity) context).updateBookingAnswerList.clear();
            ((FinishJobBookingDetailsActivity) context).updateBookingAnswerList.addAll(((FinishJobBookingDetailsActivity) context).updateBookingAnswerHashMap.values());
        } else if (dialog != null) {
            // Reached only when the context is neither job-details activity. The dialog's map is
            // then the one the constructor stored.
            dialog.updateBookingAnswerHashMap.put(questionId, updateBookingAnswer);
            dialog.updateBookingAnswerList.clear();
            dialog.updateBookingAnswerList.addAll(dialog.updateBookingAnswerHashMap.values());
        } else if (context instanceof MakeBookingActivity) {
            // Writes to the first FormsFragment page found, the same search the constructor makes.
            // With no such page the answer is dropped.
            for (int i = 0; i < ((MakeBookingActivity) context).adapter.getCount(); i++) {
                if (((MakeBookingActivity) context).adapter.getItem(i) instanceof FormsFragment) {
                    FormsFragment formsFragment = (FormsFragment) ((MakeBookingActivity) context).adapter.getItem(i);
                    formsFragment.updateBookingAnswerHashMap.put(questionId, updateBookingAnswer);
                    formsFragment.updateBookingAnswerList.clear();
                    formsFragment.updateBookingAnswerList.addAll(formsFragment.updateBookingAnswerHashMap.values());
                    break;
                }
            }
        }
    }

    /**
     * Called on every bind, so it overrides any background set when a holder is created. Rows
     * hosted by either job-details activity get the light gray colour and all others white.
     */
    private void changeBackgroundColor(ViewGroup viewGroup) {
        try {
            if (context instanceof FinishJobBookingDetailsActivity || context instanceof StartJobBookingDetailsActivity) {
                viewGroup.setBackgroundColor(ContextCompat.getColor(context, R.color.color_gray_f5));
            } else {
                viewGroup.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
}
