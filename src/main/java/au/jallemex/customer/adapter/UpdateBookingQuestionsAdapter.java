/*
 * Renders booking questions as a form, one row per question, with a layout picked from the
 * question type plus an optional photo section and form heading. The constructor borrows the host
 * screen's answer map, keyed by question id, and two id lists of questions still lacking an answer
 * or photos. Each bind makes a fresh answer object, restores the saved answer, shows validation
 * state and wires listeners. On input, a listener fills that object, updateAnswer stores it in the
 * host, and the id leaves the mandatory list. getItemViewType and onBindViewHolder must classify
 * questions identically.
 */
package au.jallemex.customer.adapter;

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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.annca.Annca;
import au.jallemex.app.annca.internal.configuration.AnncaConfiguration;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AnswerAttachment;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.db.table.UpdateBookingOptions;
import au.jallemex.app.db.table.UpdateBookingQuestions;
import au.jallemex.customer.activity.ContractorRatingActivity;
import au.jallemex.customer.activity.MakeBookingActivity;
import au.jallemex.customer.fragment.FormsFragment;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import dk.waxing.app.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import org.json.JSONArray;

/**
 * Row holders are inner classes so their constructors can read viewPool. Each prepareX helper runs
 * on every bind and rebuilds its row from the question and the shared answer map, so a recycled
 * holder takes on the new question's content; any view a helper does not set keeps the state it
 * had from its earlier bind.
 */
public class UpdateBookingQuestionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type ids, given the distinct values 0 to 8 in the constructor. getItemViewType returns
     * one of them and onCreateViewHolder compares against them to pick a layout and holder class;
     * RecyclerView only compares them for equality, so any distinct values would do.
     */
    private int UNKNOWN, LONG_TEXT, CHECKBOX, DATE, TIME, TEXT_INPUT, ENUM_DROPDOWN, SET_MULTISELECT, TEXT_INPUT_NEW;
    /**
     * Questions to show, in row order; position n renders questions.get(n). The constructor keeps
     * the caller's list itself rather than a copy.
     */
    private List<UpdateBookingQuestions> questions;
    /**
     * Saved answers by question id, taken from the host in the constructor and read when a row
     * binds so its widgets show the earlier answer. New answers are written through updateAnswer,
     * which puts them into the host's map field.
     */
    private HashMap<Integer, UpdateBookingAnswer> answerHashMap;
    /**
     * One pool handed to the inner option lists of every dropdown and multiselect row, so item
     * views leaving one row's list can be reused by another row's list.
     */
    private RecyclerView.RecycledViewPool viewPool;
    /**
     * Host screen. Its class decides where answers are read from and written to, and it also
     * supplies strings, colours and the context for the inner option adapters.
     */
    Context context;
    /**
     * Question ids as decimal strings, so id 42 is stored as "42". mandatoryQuestions holds
     * mandatory questions not yet answered and requirePhotos those still needing a photo; entries
     * are removed as rows find an answer or attachments. Both are the host's own list objects, so
     * removals show up in the host.
     */
    private ArrayList<String> mandatoryQuestions, requirePhotos;

    /**
     * Borrows the answer map and the two id lists from the host. For ContractorRatingActivity they
     * are that activity's fields; for MakeBookingActivity they come from the first FormsFragment
     * in its adapter. For any other context, or when no FormsFragment is found, all three stay
     * null and the null checks in the bind helpers skip restoring and validation.
     */
    public UpdateBookingQuestionsAdapter(Context context, ArrayList<UpdateBookingQuestions> questions) {
        UNKNOWN = 0;
        LONG_TEXT = 1;
        CHECKBOX = 2;
        DATE = 3;
        TIME = 4;
        TEXT_INPUT = 5;
        ENUM_DROPDOWN = 6;
        SET_MULTISELECT = 7;
        TEXT_INPUT_NEW = 8;
        this.context = context;
        this.questions = questions;
        this.viewPool = new RecyclerView.RecycledViewPool();
        if (context instanceof ContractorRatingActivity) {
            answerHashMap = ((ContractorRatingActivity) context).updateBookingAnswerHashMap;
            mandatoryQuestions = ((ContractorRatingActivity) context).mandatoryQuestions;
            requirePhotos = ((ContractorRatingActivity) context).requirePhotos;
        } else if (context instanceof MakeBookingActivity) {
            // Scans the activity's adapter items in order and stops at the first FormsFragment;
            // later forms fragments are not consulted.
            for (int i = 0; i < ((MakeBookingActivity) context).adapter.getCount(); i++) {
                if (((MakeBookingActivity) context).adapter.getItem(i) instanceof FormsFragment) {
                    FormsFragment fragment = (FormsFragment) ((MakeBookingActivity) context).adapter.getItem(i);
                    answerHashMap = fragment.updateBookingAnswerHashMap;
                    mandatoryQuestions = fragment.mandatoryQuestions;
                    requirePhotos = fragment.requirePhotos;
                    break;
                }
            }
        }
    }

    /**
     * Maps a question type to a view type. text_input splits in two by getIs_new, Enum and
     * dropdown share one layout, set and multiselect share another, and a null or unlisted type
     * falls back to LONG_TEXT, so every branch yields a value from 1 to 8.
     */
    @Override
    public int getItemViewType(int position) {
        UpdateBookingQuestions mQues = questions.get(position);
        if (mQues.getQuestion_type() != null
                && mQues.getQuestion_type().equals(UpdateBookingQuestions.QuestionType.long_text)) {
            return LONG_TEXT;
        } else if (mQues.getQuestion_type() != null
                && mQues.getQuestion_type().equals(UpdateBookingQuestions.QuestionType.checkbox)) {
            return CHECKBOX;
        } else if (mQues.getQuestion_type() != null
                && mQues.getQuestion_type().equals(UpdateBookingQuestions.QuestionType.date)) {
            return DATE;
        } else if (mQues.getQuestion_type() != null
                && mQues.getQuestion_type().equals(UpdateBookingQuestions.QuestionType.time)) {
            return TIME;
        } else if (mQues.getQuestion_type() != null
                && mQues.getQuestion_type().equals(UpdateBookingQuestions.QuestionType.text_input)) {
            // A text_input with getIs_new true gets the layout whose tvMin and tvPlus step the
            // number down and up; otherwise the plain one-line field.
            if (mQues.getIs_new()) {
                return TEXT_INPUT_NEW;
            } else {
                return TEXT_INPUT;
            }
        } else if (mQues.getQuestion_type() != null
                && (mQues.getQuestion_type().equals(UpdateBookingQuestions.QuestionType.Enum) || mQues.getQuestion_type().equals(UpdateBookingQuestions.QuestionType.dropdown))) {
            return ENUM_DROPDOWN;
        } else if (mQues.getQuestion_type() != null
                && (mQues.getQuestion_type().equals(UpdateBookingQuestions.QuestionType.set) || mQues.getQuestion_type().equals(UpdateBookingQuestions.QuestionType.multiselect))) {
            return SET_MULTISELECT;
        } else {
            return LONG_TEXT;
        }
    }

    /**
     * Inflates the layout for the view type with MainApplication.sLastActivity as the inflater's
     * context rather than the parent's, passing attachToRoot false because RecyclerView attaches
     * the row itself. Constructing a holder also runs that holder's one-time setup, such as
     * keyboard listeners and the shared view pool.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == LONG_TEXT) {
            View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.question_item_edit_text_long, viewGroup, false);
            holder = new UpdateBookingQuestionsAdapter.LongTextViewHolder(v);
        } else if (viewType == CHECKBOX) {
            View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.question_item_check_box, viewGroup, false);
            holder = new UpdateBookingQuestionsAdapter.CheckboxViewHolder(v);
        } else if (viewType == DATE) {
            // DATE and TIME inflate the same question_item_time layout; both holders look up
            // ll_time, tv_time and lbl_to in it and hide lbl_to.
            View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.question_item_time, viewGroup, false);
            holder = new UpdateBookingQuestionsAdapter.DateViewHolder(v);
        } else if (viewType == TIME) {
            View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.question_item_time, viewGroup, false);
            holder = new UpdateBookingQuestionsAdapter.TimeViewHolder(v);
        } else if (viewType == TEXT_INPUT) {
            View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.question_item_edit_text, viewGroup, false);
            holder = new UpdateBookingQuestionsAdapter.InputTextViewHolder(v);
        } else if (viewType == TEXT_INPUT_NEW) {
            View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.question_item_new_edit_text, viewGroup, false);
            holder = new UpdateBookingQuestionsAdapter.NewInputTextViewHolder(v);
        } else if (viewType == ENUM_DROPDOWN) {
            View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.question_item_drop_down, viewGroup, false);
            holder = new UpdateBookingQuestionsAdapter.EnumDropdownViewHolder(v);
        } else if (viewType == SET_MULTISELECT) {
            View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.question_item_multi, viewGroup, false);
            holder = new UpdateBookingQuestionsAdapter.SetMultiselectViewHolder(v);
        } else if (viewType == UNKNOWN) {
            View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.question_item_edit_text_long, viewGroup, false);
            holder = new UpdateBookingQuestionsAdapter.LongTextViewHolder(v);
        } else {
            View v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.question_item_edit_text_long, viewGroup, false);
            holder = new UpdateBookingQuestionsAdapter.LongTextViewHolder(v);
        }
        return holder;
    }

    /**
     * Repeats the classification chain of getItemViewType and casts the holder to the class
     * created for that type. If the two chains ever disagree, the cast throws ClassCastException,
     * so a new question type has to be added to both, and to onCreateViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        UpdateBookingQuestions question = questions.get(position);
        if (question.getQuestion_type() != null
                && question.getQuestion_type().equals(UpdateBookingQuestions.QuestionType.long_text)) {
            prepareLongText(question, (LongTextViewHolder) viewHolder, position);
        } else if (question.getQuestion_type() != null
                && question.getQuestion_type().equals(UpdateBookingQuestions.QuestionType.checkbox)) {
            prepareCheckBox(question, (CheckboxViewHolder) viewHolder, position);
        } else if (question.getQuestion_type() != null
                && question.getQuestion_type().equals(UpdateBookingQuestions.QuestionType.date)) {
            prepareDate(question, (DateViewHolder) viewHolder, position);
        } else if (question.getQuestion_type() != null
                && question.getQuestion_type().equals(UpdateBookingQuestions.QuestionType.time)) {
            prepareTime(question, (TimeViewHolder) viewHolder, position);
        } else if (question.getQuestion_type() != null
                && question.getQuestion_type().equals(UpdateBookingQuestions.QuestionType.text_input)) {
            if (question.getIs_new()) {
                prepareNewInputText(question, (NewInputTextViewHolder) viewHolder, position);
            } else {
                prepareInputText(question, (InputTextViewHolder) viewHolder, position);
            }
        } else if (question.getQuestion_type() != null
                && (question.getQuestion_type().equals(UpdateBookingQuestions.QuestionType.Enum) || question.getQuestion_type().equals(UpdateBookingQuestions.QuestionType.dropdown))) {
            prepareDropdown(question, (EnumDropdownViewHolder) viewHolder, position);
        } else if (question.getQuestion_type() != null
                && (question.getQuestion_type().equals(UpdateBookingQuestions.QuestionType.set) || question.getQuestion_type().equals(UpdateBookingQuestions.QuestionType.multiselect))) {
            prepareMulti(question, (SetMultiselectViewHolder) viewHolder, position);
        } else {
            prepareLongText(question, (LongTextViewHolder) viewHolder, position);
        }
    }

    @Override
    public int getItemCount() {
        // Read live from the list, so adding or removing questions needs the matching notify call
        // before RecyclerView sees the change.
        return questions.size();
    }

    /**
     * Sets up a row's photo section. When the question allows photos, the section shows, tapping
     * tv_add_images starts the camera, existing attachments are listed horizontally and the
     * require-photo message is updated; otherwise the whole section is hidden.
     */
    private void prepareUploadImages(UpdateBookingQuestions updateBookingQuestions, int position, ViewGroup ll_upload_photos, TextView tv_add_images, TextView tv_error_msg_upload_image, RecyclerView rl_upload_images) {
        if (updateBookingQuestions.getShow_answer_photo()) {
            ll_upload_photos.setVisibility(View.VISIBLE);
            tv_add_images.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Devices without the camera feature get the not-supported message and no
                    // camera launch. With no current activity stored, the tap does nothing.
                    if (MainApplication.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                        if (MainApplication.sLastActivity != null) {
                            // From API 23 camera and storage are runtime permissions and must be
                            // granted before openCam; below that they are granted at install, so
                            // the camera opens directly.
                            if (Build.VERSION.SDK_INT >= 23) {
                                final String[] requiredPermissions = new String[]{
                                        android.Manifest.permission.CAMERA,
                                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                };
                                // If any of the three is missing, only the permission request is
                                // made and the camera does not open on this tap; the user has to
                                // tap again after granting.
                                if (!CheckAndRequestPermission.hasPermissions(MainApplication.sLastActivity, requiredPermissions)) {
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

            ArrayList<AnswerAttachment> answerAttachments = updateBookingQuestions.getAnswer_attachment();
            // A null or empty attachment list hides the thumbnail strip.
            if (answerAttachments != null && !answerAttachments.isEmpty()) {
                rl_upload_images.setVisibility(View.VISIBLE);
                LinearLayoutManager layoutManager = new LinearLayoutManager(MainApplication.sLastActivity, LinearLayoutManager.HORIZONTAL, false);
                rl_upload_images.setLayoutManager(layoutManager);
                // Collects each attachment's getCompressed_file value in list order and hands them
                // to a new UpdateBookingQuestionsPhotoAdapter, with a fresh horizontal
                // LinearLayoutManager, on every bind.
                ArrayList<String> attachmentFiles = new ArrayList<>();
                for (int i = 0; i < updateBookingQuestions.getAnswer_attachment().size(); i++) {
                    attachmentFiles.add(updateBookingQuestions.getAnswer_attachment().get(i).getCompressed_file());
                }
                UpdateBookingQuestionsPhotoAdapter photoAdapter = new UpdateBookingQuestionsPhotoAdapter(attachmentFiles, MainApplication.sLastActivity);
                rl_upload_images.setAdapter(photoAdapter);
            } else {
                rl_upload_images.setVisibility(View.GONE);
            }

            // Worked case: question 42 requires photos and requirePhotos is ["42", "57"]. With
            // attachments present, "42" is removed and the message cleared, leaving ["57"];
            // without them, the required message shows. If the id is not in the list, or the list
            // is null or empty, the message text is left as it was.
            if (updateBookingQuestions.getRequire_photos()) {
                if (requirePhotos != null && !requirePhotos.isEmpty()) {
                    if (requirePhotos.contains(updateBookingQuestions.getId() + "")) {
                        if (answerAttachments != null && !answerAttachments.isEmpty()) {
                            // The position is found by string, then remove(int) drops that entry.
                            // Passing the int id straight to remove would select the int overload
                            // and remove by position instead.
                            int index = requirePhotos.indexOf(updateBookingQuestions.getId() + "");
                            tv_error_msg_upload_image.setText("");
                            requirePhotos.remove(index);
                        } else {
                            tv_error_msg_upload_image.setText(context.getString(R.string.required_to_upload_images));
                        }
                    }
                }
            } else {
                // A question that does not require photos clears the message on every bind.
                tv_error_msg_upload_image.setText("");
            }
        } else {
            // With photos off, only the container is hidden; the click listener, thumbnail list
            // and message are not touched.
            ll_upload_photos.setVisibility(View.GONE);
        }
    }

    /**
     * Builds an Annca configuration and starts the camera with launchCamera. The numbers given to
     * the builder, setMediaAction and setMediaResultBehaviour are passed through as they stand;
     * the question id and row position are stored on the same configuration before build().
     */
    private void openCam(int questions_id, int questions_position){
        AnncaConfiguration.Builder videoLimited = new AnncaConfiguration.Builder(MainApplication.sLastActivity, 368);
        videoLimited.setMediaAction(101);
        videoLimited.setMediaResultBehaviour(1);
        videoLimited.setQuestionsId(questions_id);
        videoLimited.setQuestionsPosition(questions_position);
        new Annca(videoLimited.build(),false,false).launchCamera();
    }

    /**
     * Binds a date question. The label shows the saved answer; tapping the row opens a
     * DatePickerDialog seeded from that label, and a picked date is formatted, shown, stored
     * through updateAnswer and checked off the mandatory list.
     */
    private void prepareDate(final UpdateBookingQuestions updateBookingQuestions, final DateViewHolder dateViewHolder, int position) {

        final UpdateBookingAnswer updateBookingAnswer = new UpdateBookingAnswer();
        // Answer ids keep the low 28 bits of the current time in milliseconds, so they are
        // non-negative and at most 268435455. Every prepareX helper builds its answer this way, so
        // two rows bound in the same millisecond receive equal ids.
        updateBookingAnswer.setId((int) (System.currentTimeMillis() & 0xfffffff));
        updateBookingAnswer.setQuestion_id(updateBookingQuestions.getId());
        updateBookingAnswer.setQuestion_type(UpdateBookingAnswer.QuestionType.date);

        dateViewHolder.lblDate.setText(updateBookingQuestions.getQuestion_text());
        dateViewHolder.tvTitleDate.setText(updateBookingQuestions.getQuestion_text());

        // The saved answer is restored only when the host map has entries. Ids are compared as
        // strings: for question 42 with a saved answer, "42" equals "42" and the text is shown;
        // with no saved answer the other side is String.valueOf(null), which is "null", so the
        // label is cleared.
        if (answerHashMap != null && !answerHashMap.isEmpty()) {
            final UpdateBookingAnswer selectedAnswer = answerHashMap.get(updateBookingQuestions.getId());
            if (String.valueOf(updateBookingQuestions.getId()).equalsIgnoreCase(String.valueOf(selectedAnswer != null ? selectedAnswer.getQuestion_id() : null))) {
                dateViewHolder.tv_Date.setText(selectedAnswer != null ? selectedAnswer.getAnswers() : null);
            } else {
                dateViewHolder.tv_Date.setText("");
            }
        }
        checkMandatoryQuestions(updateBookingQuestions.getId(), dateViewHolder.tv_error_msg);
        prepareUploadImages(updateBookingQuestions, position, dateViewHolder.ll_upload_photos, dateViewHolder.tv_add_images, dateViewHolder.tv_error_msg_upload_image, dateViewHolder.rl_upload_images);
        // Hides the keyboard, then opens the picker on the date the label now shows, or today if
        // the label is blank.
        dateViewHolder.llDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date dt = new Date();
                try {
                    CustomerUtils.hideMyKeyboard(v);
                    // A blank label keeps today. Text that sdfDayDate cannot parse raises
                    // ParseException, which is logged to Crashlytics and also leaves today as the
                    // starting date.
                    if (!dateViewHolder.tv_Date.getText().toString().trim().equalsIgnoreCase("")) {
                        dt = CustomerUtils.sdfDayDate.parse(dateViewHolder.tv_Date.getText().toString());
                    }
                    if (dt.getYear() == 70) {  // a 1970 date is treated as unset
                        dt = new Date();
                    }
                } catch (ParseException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

                // Date's deprecated getters give the year minus 1900 and a 0-based month, and
                // DatePickerDialog also counts months from 0; adding 1900 turns the year back into
                // the full year the dialog expects.
                DatePickerDialog dialog = new DatePickerDialog(MainApplication.sLastActivity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        try {
                            // The deprecated Date constructor expects the year minus 1900 and a
                            // 0-based month, matching what the picker reports for month, and gives
                            // midnight local time. Formatting with sdfDayDate, the formatter used
                            // for parsing above, lets the next tap read the label back.
                            Date dateSelected = new Date(year - 1900, monthOfYear, dayOfMonth);
                            String strDate = CustomerUtils.sdfDayDate.format(dateSelected);
                            dateViewHolder.tv_Date.setText(strDate);
                            updateBookingAnswer.setAnswers(strDate);

                            // The answer reaches the host first, then the id leaves the mandatory
                            // list. The error label is not redrawn here; it clears on the next
                            // bind, when checkMandatoryQuestions no longer finds the id.
                            updateAnswer(updateBookingQuestions.getId(), updateBookingAnswer);

                            onCheckAnswerAndChangeMandatory(updateBookingQuestions.getId(), updateBookingAnswer, updateBookingQuestions.getMandatory());
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }, dt.getYear() + 1900, dt.getMonth(), dt.getDate());
                dialog.show();
            }
        });

        setFormTitle(updateBookingQuestions, dateViewHolder.tv_form_title);
    }

    /**
     * Binds a time question the same way prepareDate binds a date, using sdfTime12Hours to show
     * and read the label and a TimePickerDialog for input.
     */
    private void prepareTime(final UpdateBookingQuestions updateBookingQuestions, final TimeViewHolder timeViewHolder, int position) {

        final UpdateBookingAnswer updateBookingAnswer = new UpdateBookingAnswer();
        updateBookingAnswer.setId((int) (System.currentTimeMillis() & 0xfffffff));
        updateBookingAnswer.setQuestion_id(updateBookingQuestions.getId());
        updateBookingAnswer.setQuestion_type(UpdateBookingAnswer.QuestionType.date);

        timeViewHolder.lblTime.setText(updateBookingQuestions.getQuestion_text());
        timeViewHolder.tvTitleTime.setText(updateBookingQuestions.getQuestion_text());

        if (answerHashMap != null && !answerHashMap.isEmpty()) {
            final UpdateBookingAnswer selectedAnswer = answerHashMap.get(updateBookingQuestions.getId());
            if (String.valueOf(updateBookingQuestions.getId()).equalsIgnoreCase(String.valueOf(selectedAnswer != null ? selectedAnswer.getQuestion_id() : null))) {
                timeViewHolder.tv_time.setText(selectedAnswer != null ? selectedAnswer.getAnswers() : null);
            } else {
                timeViewHolder.tv_time.setText("");
            }
        }
        checkMandatoryQuestions(updateBookingQuestions.getId(), timeViewHolder.tv_error_msg);
        prepareUploadImages(updateBookingQuestions, position, timeViewHolder.ll_upload_photos, timeViewHolder.tv_add_images, timeViewHolder.tv_error_msg_upload_image, timeViewHolder.rl_upload_images);
        timeViewHolder.llTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date dt = new Date();
                try {
                    // A non-empty label is parsed with sdfTime12Hours; an empty label, or a
                    // ParseException, leaves dt at the current time, whose hour and minute seed
                    // the dialog.
                    if (!timeViewHolder.tv_time.getText().toString().equalsIgnoreCase("")) {
                        dt = CustomerUtils.sdfTime12Hours.parse(timeViewHolder.tv_time.getText().toString());
                    }
                } catch (ParseException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                try {
                    // The final true asks TimePickerDialog for a 24-hour view; the stored answer
                    // text still comes from sdfTime12Hours. Any exception while building or
                    // showing the dialog is logged and swallowed.
                    TimePickerDialog mTimePickerDialog = new TimePickerDialog(MainApplication.sLastActivity, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            Calendar calendar = Calendar.getInstance();
                            // Sets year, month and day to 0 and hour and minute to the picked
                            // values; seconds and milliseconds keep whatever getInstance gave.
                            calendar.set(0, 0, 0, hourOfDay, minute);
                            String time = CustomerUtils.sdfTime12Hours.format(calendar.getTime());

                            timeViewHolder.tv_time.setText(time);
                            updateBookingAnswer.setAnswers(time);

                            updateAnswer(updateBookingQuestions.getId(), updateBookingAnswer);

                            onCheckAnswerAndChangeMandatory(updateBookingQuestions.getId(), updateBookingAnswer, updateBookingQuestions.getMandatory());
                        }
                    }, dt.getHours(), dt.getMinutes(), true);

                    mTimePickerDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        setFormTitle(updateBookingQuestions, timeViewHolder.tv_form_title);
    }

    /**
     * Binds a single-choice question. The options go into an inner RecyclerView through one of two
     * adapter classes, chosen by getIs_new, and a pick is stored as the chosen option's id.
     */
    private void prepareDropdown(final UpdateBookingQuestions updateBookingQuestions, EnumDropdownViewHolder enumDropdownViewHolder, int position) {
        final UpdateBookingAnswer updateBookingAnswer = new UpdateBookingAnswer();
        updateBookingAnswer.setId((int) (System.currentTimeMillis() & 0xfffffff));
        updateBookingAnswer.setQuestion_id(updateBookingQuestions.getId());
        updateBookingAnswer.setQuestion_type(UpdateBookingAnswer.QuestionType.text);

        enumDropdownViewHolder.tv_title.setText(updateBookingQuestions.getQuestion_text());

        DropdownQuestionRecycleAdapter enumDropdownAdapter;
        DropdownQuestionNewRecycleAdapter enumDropdownNewAdapter;
        // Both adapters get their own ArrayList copy of getOptions() and the same callback body;
        // only the adapter class differs.
        if (updateBookingQuestions.getIs_new()) {
            enumDropdownNewAdapter = new DropdownQuestionNewRecycleAdapter(context,
                    new ArrayList<>(updateBookingQuestions.getOptions()), new DropdownSelected() {
                @Override
                public void isSelected(UpdateBookingOptions option) {
                    // Stored as the option id in text, so option 7 gives "7", then written to the
                    // host and checked off the mandatory list.
                    updateBookingAnswer.setAnswers(String.valueOf(option.getId()));
                    updateAnswer(updateBookingQuestions.getId(), updateBookingAnswer);
                    onCheckAnswerAndChangeMandatory(updateBookingQuestions.getId(), updateBookingAnswer, updateBookingQuestions.getMandatory());
                }
            });
            // A new LinearLayoutManager is set on every bind, replacing the one from any earlier
            // bind of this holder.
            enumDropdownViewHolder.lv_dropdown.setLayoutManager(new LinearLayoutManager(context));
            enumDropdownViewHolder.lv_dropdown.setAdapter(enumDropdownNewAdapter);
        } else {
            enumDropdownAdapter = new DropdownQuestionRecycleAdapter(context,
                    new ArrayList<>(updateBookingQuestions.getOptions()), new DropdownSelected() {
                @Override
                public void isSelected(UpdateBookingOptions option) {
                    updateBookingAnswer.setAnswers(String.valueOf(option.getId()));
                    updateAnswer(updateBookingQuestions.getId(), updateBookingAnswer);
                    onCheckAnswerAndChangeMandatory(updateBookingQuestions.getId(), updateBookingAnswer, updateBookingQuestions.getMandatory());
                }
            });
            enumDropdownViewHolder.lv_dropdown.setLayoutManager(new LinearLayoutManager(context));
            enumDropdownViewHolder.lv_dropdown.setAdapter(enumDropdownAdapter);
        }

        checkMandatoryQuestions(updateBookingQuestions.getId(), enumDropdownViewHolder.tv_error_msg);
        prepareUploadImages(updateBookingQuestions, position, enumDropdownViewHolder.ll_upload_photos, enumDropdownViewHolder.tv_add_images, enumDropdownViewHolder.tv_error_msg_upload_image, enumDropdownViewHolder.rl_upload_images);

        setFormTitle(updateBookingQuestions, enumDropdownViewHolder.tv_form_title);
    }

    /**
     * Binds a multiple-choice question. An inner RecyclerView lists the options and reports the
     * checked set; the answer becomes the JSON array text of the checked option ids.
     */
    private void prepareMulti(final UpdateBookingQuestions updateBookingQuestions, SetMultiselectViewHolder setMultiselectViewHolder, int position) {
        final UpdateBookingAnswer updateBookingAnswer = new UpdateBookingAnswer();
        updateBookingAnswer.setId((int) (System.currentTimeMillis() & 0xfffffff));
        updateBookingAnswer.setQuestion_id(updateBookingQuestions.getId());
        updateBookingAnswer.setQuestion_type(UpdateBookingAnswer.QuestionType.multiple);

        setMultiselectViewHolder.tvTitle.setText(updateBookingQuestions.getQuestion_text());

        MultiItemQuestionRecycleAdapter multiItemQuestionRecycleAdapter;
        MultiItemQuestionNewRecycleAdapter multiItemQuestionNewRecycleAdapter;
        if (updateBookingQuestions.getIs_new()) {
            multiItemQuestionNewRecycleAdapter = new MultiItemQuestionNewRecycleAdapter(context,
                    new ArrayList<>(updateBookingQuestions.getOptions()), new MultiItemSelected() {
                @Override
                public void isSelected(SparseBooleanArray items) {
                    // Reads keys 0 through size() - 1 of the SparseBooleanArray as option
                    // positions; an absent key reads as false. With option ids 10, 20 and 30 and
                    // items {0: true, 1: false, 2: true}, the loop keeps positions 0 and 2.
                    JSONArray jsonArray = new JSONArray();

                    for (int index = 0; index < items.size(); index++) {
                        if (items.get(index)) {
                            // Each checked position copies getOptions() into a new ArrayList to
                            // index it, so position n is the nth option in that collection's
                            // iteration order.
                            jsonArray.put(new ArrayList<>(updateBookingQuestions.getOptions()).get(index).getId());
                        }
                    }
                    // Appending "" calls JSONArray.toString, so the example above stores "[10,30]"
                    // and an empty selection stores "[]", which checkMandatoryQuestions treats as
                    // unanswered.
                    updateBookingAnswer.setAnswers(jsonArray + "");
                    updateAnswer(updateBookingQuestions.getId(), updateBookingAnswer);
                    onCheckAnswerAndChangeMandatory(updateBookingQuestions.getId(), updateBookingAnswer, updateBookingQuestions.getMandatory());
                }
            });
            setMultiselectViewHolder.lv_multi.setLayoutManager(new LinearLayoutManager(context));
            setMultiselectViewHolder.lv_multi.setAdapter(multiItemQuestionNewRecycleAdapter);
        } else {
            multiItemQuestionRecycleAdapter = new MultiItemQuestionRecycleAdapter(context,
                    new ArrayList<>(updateBookingQuestions.getOptions()), new MultiItemSelected() {
                @Override
                public void isSelected(SparseBooleanArray items) {
                    JSONArray jsonArray = new JSONArray();

                    for (int index = 0; index < items.size(); index++) {
                        if (items.get(index)) {
                            jsonArray.put(new ArrayList<>(updateBookingQuestions.getOptions()).get(index).getId());
                        }
                    }
                    updateBookingAnswer.setAnswers(jsonArray + "");
                    updateAnswer(updateBookingQuestions.getId(), updateBookingAnswer);
                    onCheckAnswerAndChangeMandatory(updateBookingQuestions.getId(), updateBookingAnswer, updateBookingQuestions.getMandatory());
                }
            });
            setMultiselectViewHolder.lv_multi.setLayoutManager(new LinearLayoutManager(context));
            setMultiselectViewHolder.lv_multi.setAdapter(multiItemQuestionRecycleAdapter);
        }

        checkMandatoryQuestions(updateBookingQuestions.getId(), setMultiselectViewHolder.tv_error_msg);
        prepareUploadImages(updateBookingQuestions, position, setMultiselectViewHolder.ll_upload_photos, setMultiselectViewHolder.tv_add_images, setMultiselectViewHolder.tv_error_msg_upload_image, setMultiselectViewHolder.rl_upload_images);

        setFormTitle(updateBookingQuestions, setMultiselectViewHolder.tv_form_title);
    }

    /**
     * Binds a yes/no question with two TextViews acting as buttons; Yes stores "1", No stores "0",
     * and setEnableButton draws which one is selected.
     */
    private void prepareCheckBox(final UpdateBookingQuestions updateBookingQuestions, final CheckboxViewHolder checkboxViewHolder, int position) {
        final UpdateBookingAnswer updateBookingAnswer = new UpdateBookingAnswer();
        updateBookingAnswer.setId((int) (System.currentTimeMillis() & 0xfffffff));
        updateBookingAnswer.setQuestion_id(updateBookingQuestions.getId());
        updateBookingAnswer.setQuestion_type(UpdateBookingAnswer.QuestionType._boolean);

        checkboxViewHolder.tvTitleCheck.setText(updateBookingQuestions.getQuestion_text());

        // Each tap hides the keyboard, redraws the pair, stores the answer and re-runs
        // checkMandatoryQuestions. When the host map written by updateAnswer is the one
        // answerHashMap refers to, that check finds the new answer, drops the id from the
        // mandatory list and clears the error at once.
        checkboxViewHolder.tv_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomerUtils.hideMyKeyboard(v);
                setEnableButton(checkboxViewHolder.tv_yes, checkboxViewHolder.tv_no,true);
                updateBookingAnswer.setAnswers("1");
                updateAnswer(updateBookingQuestions.getId(), updateBookingAnswer);
                checkMandatoryQuestions(updateBookingQuestions.getId(), checkboxViewHolder.tv_error_msg);
            }
        });
        checkboxViewHolder.tv_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomerUtils.hideMyKeyboard(v);
                setEnableButton(checkboxViewHolder.tv_yes, checkboxViewHolder.tv_no,false);
                updateBookingAnswer.setAnswers("0");
                updateAnswer(updateBookingQuestions.getId(), updateBookingAnswer);
                checkMandatoryQuestions(updateBookingQuestions.getId(), checkboxViewHolder.tv_error_msg);
            }
        });
        // A saved entry for this question restores the Yes/No state; with no entry the default
        // below applies.
        if (answerHashMap != null && answerHashMap.get(updateBookingQuestions.getId()) != null) {
                final UpdateBookingAnswer selectedAnswer = answerHashMap.get(updateBookingQuestions.getId());
                // The ids are compared as strings; when they do not match, the buttons are left as
                // they are.
                if (String.valueOf(updateBookingQuestions.getId()).equalsIgnoreCase(String.valueOf(selectedAnswer != null ? selectedAnswer.getQuestion_id() : null))) {
                    // An answer of "1" selects Yes; any other value, "0" included, selects No.
                    if (selectedAnswer != null && selectedAnswer.getAnswers().equalsIgnoreCase("1")) {
                        setEnableButton(checkboxViewHolder.tv_yes, checkboxViewHolder.tv_no,true);
                    } else {
                        setEnableButton(checkboxViewHolder.tv_yes, checkboxViewHolder.tv_no,false);
                    }
                }
        } else {
            // With no saved answer for this question, the checkbox defaults to "No" by running the
            // No handler. That handler stores "0" in the host map, so every checkbox question
            // starts with an answer.
            checkboxViewHolder.tv_no.performClick();
        }
        // Runs after the default No, so on a host whose map is the one answerHashMap refers to, a
        // mandatory checkbox already has "0" saved here and shows no error.
        checkMandatoryQuestions(updateBookingQuestions.getId(), checkboxViewHolder.tv_error_msg);
        prepareUploadImages(updateBookingQuestions, position, checkboxViewHolder.ll_upload_photos, checkboxViewHolder.tv_add_images, checkboxViewHolder.tv_error_msg_upload_image, checkboxViewHolder.rl_upload_images);

        setFormTitle(updateBookingQuestions, checkboxViewHolder.tv_form_title);
    }

    /**
     * Binds a one-line text question. The field is filled from the host map, the TextInputLayout
     * shows the required error, and the text is saved when the field loses focus.
     */
    private void prepareInputText(final UpdateBookingQuestions updateBookingQuestions, final InputTextViewHolder inputTextViewHolder, int position) {
        final UpdateBookingAnswer updateBookingAnswer = new UpdateBookingAnswer();
        updateBookingAnswer.setId((int) (System.currentTimeMillis() & 0xfffffff));
        updateBookingAnswer.setQuestion_id(updateBookingQuestions.getId());
        updateBookingAnswer.setQuestion_type(UpdateBookingAnswer.QuestionType.text);

        inputTextViewHolder.tvTitleEdit.setText(updateBookingQuestions.getQuestion_text());
        // Clears text a recycled holder may still show; when the map is empty nothing is restored
        // and the field stays blank.
        inputTextViewHolder.et_value.setText("");

        if (answerHashMap != null && !answerHashMap.isEmpty()) {
                final UpdateBookingAnswer selectedAnswer = answerHashMap.get(updateBookingQuestions.getId());
                if (String.valueOf(updateBookingQuestions.getId()).equalsIgnoreCase(String.valueOf(selectedAnswer != null ? selectedAnswer.getQuestion_id() : null))) {
                    inputTextViewHolder.et_value.setText(selectedAnswer != null ? selectedAnswer.getAnswers() : null);
                } else {
                    inputTextViewHolder.et_value.setText("");
                }
        }
        // Passes the TextInputLayout and no TextView, so the required error appears as the
        // layout's error text.
        checkMandatoryQuestionsEditText(updateBookingQuestions.getId(), inputTextViewHolder.til_edit, null);

        inputTextViewHolder.et_value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Saving happens only when focus leaves the field; typing alone stores nothing.
                // Exceptions while saving are logged to Crashlytics and swallowed.
                if (!hasFocus) {
                    try {
                        updateBookingAnswer.setAnswers(inputTextViewHolder.et_value.getText().toString());
                        updateAnswer(updateBookingQuestions.getId(), updateBookingAnswer);
                        onCheckAnswerAndChangeMandatory(updateBookingQuestions.getId(), updateBookingAnswer, updateBookingQuestions.getMandatory());
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            }
        });

        // Each row registers one keyboard listener on the current activity, on its first bind.
        prepareUploadImages(updateBookingQuestions, position, inputTextViewHolder.ll_upload_photos, inputTextViewHolder.tv_add_images, inputTextViewHolder.tv_error_msg_upload_image, inputTextViewHolder.rl_upload_images);

        setFormTitle(updateBookingQuestions, inputTextViewHolder.tv_form_title);
    }

    /**
     * Binds a numeric text question whose tvMin and tvPlus step the value by one. Restoring,
     * validating and saving on focus loss follow prepareInputText, but the error goes to tv_error,
     * and the field is cleared before the restore so an unmatched id leaves it blank. The whole
     * body sits in a try, so an exception leaves the row partly bound and is only printed.
     */
    private void prepareNewInputText(final UpdateBookingQuestions updateBookingQuestions, final NewInputTextViewHolder newInputTextViewHolder, int position) {
        try {
            final UpdateBookingAnswer updateBookingAnswer = new UpdateBookingAnswer();
            updateBookingAnswer.setId((int) (System.currentTimeMillis() & 0xfffffff));
            updateBookingAnswer.setQuestion_id(updateBookingQuestions.getId());
            updateBookingAnswer.setQuestion_type(UpdateBookingAnswer.QuestionType.text);

            newInputTextViewHolder.tv_label.setText(updateBookingQuestions.getQuestion_text());
            newInputTextViewHolder.et_value.setText("");

            if (answerHashMap != null && !answerHashMap.isEmpty()) {
                    final UpdateBookingAnswer selectedAnswer = answerHashMap.get(updateBookingQuestions.getId());
                    if (String.valueOf(updateBookingQuestions.getId()).equalsIgnoreCase(String.valueOf(selectedAnswer != null ? selectedAnswer.getQuestion_id() : null))) {
                        newInputTextViewHolder.et_value.setText(selectedAnswer != null ? selectedAnswer.getAnswers() : null);
                    }
            }
            // Passes no TextInputLayout and the plain tv_error view, which is shown or hidden
            // along with its text.
            checkMandatoryQuestionsEditText(updateBookingQuestions.getId(), null, newInputTextViewHolder.tv_error);

            // Same focus-loss save as the plain text row; a failure while logging is itself caught
            // and printed.
            newInputTextViewHolder.et_value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        try {
                            updateBookingAnswer.setAnswers(newInputTextViewHolder.et_value.getText().toString());
                            updateAnswer(updateBookingQuestions.getId(), updateBookingAnswer);
                            onCheckAnswerAndChangeMandatory(updateBookingQuestions.getId(), updateBookingAnswer, updateBookingQuestions.getMandatory());
                        } catch (Exception e) {
                            try {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                }
            });

            prepareUploadImages(updateBookingQuestions, position, newInputTextViewHolder.ll_upload_photos, newInputTextViewHolder.tv_add_images, newInputTextViewHolder.tv_error_msg_upload_image, newInputTextViewHolder.rl_upload_images);
            setFormTitle(updateBookingQuestions, newInputTextViewHolder.tv_form_title);

            // Decrements the number in the field by one, but only while it is at least 1, writes
            // an integer back, saves it and hides any error.
            newInputTextViewHolder.tvMin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        double d = 0.0;
                        try {
                            // Commas are removed before Utils.tokenizeNumber reads the number. An
                            // empty field, or an exception from parsing, leaves d at 0.0.
                            if (!newInputTextViewHolder.et_value.getText().toString().equalsIgnoreCase("")) {
                                d = Utils.tokenizeNumber(newInputTextViewHolder.et_value.getText().toString().replace(",", ""));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Examples: 3 becomes 2 and shows "2"; 1 becomes 0 and takes the "0"
                        // branch; if the parse yields 3.7, d becomes 2.7 and shows "2" because the
                        // int cast truncates. Locale.US keeps %d in ASCII digits whatever the
                        // device locale.
                        if (d >= 1) {
                            d = d - 1;
                            if (d == 0) {
                                newInputTextViewHolder.et_value.setText("0");
                                updateBookingAnswer.setAnswers(newInputTextViewHolder.et_value.getText().toString());
                                updateAnswer(updateBookingQuestions.getId(), updateBookingAnswer);
                                onCheckAnswerAndChangeMandatory(updateBookingQuestions.getId(), updateBookingAnswer, updateBookingQuestions.getMandatory());
                            } else {
                                newInputTextViewHolder.et_value.setText(String.format(Locale.US, "%d", (int) d));
                                updateBookingAnswer.setAnswers(newInputTextViewHolder.et_value.getText().toString());
                                updateAnswer(updateBookingQuestions.getId(), updateBookingAnswer);
                                onCheckAnswerAndChangeMandatory(updateBookingQuestions.getId(), updateBookingAnswer, updateBookingQuestions.getMandatory());
                            }
                        } else {
                            // Below 1, including blank or unreadable text, the field text is left
                            // alone and its hint set to "0.00", and the current text, possibly
                            // empty, is still saved and checked.
                            newInputTextViewHolder.et_value.setHint("0.00");
                            updateBookingAnswer.setAnswers(newInputTextViewHolder.et_value.getText().toString());
                            updateAnswer(updateBookingQuestions.getId(), updateBookingAnswer);
                            onCheckAnswerAndChangeMandatory(updateBookingQuestions.getId(), updateBookingAnswer, updateBookingQuestions.getMandatory());
                        }
                        // Puts the cursor after the last character, then clears and hides tv_error
                        // directly, without calling checkMandatoryQuestionsEditText.
                        newInputTextViewHolder.et_value.setSelection(newInputTextViewHolder.et_value.getText().toString().length());
                        newInputTextViewHolder.tv_error.setText("");
                        newInputTextViewHolder.tv_error.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Increments by one with no upper bound, saves the integer text and hides any error,
            // in the same way as the minus button.
            newInputTextViewHolder.tvPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        double d = 0.0;
                        try {
                            if (!newInputTextViewHolder.et_value.getText().toString().equalsIgnoreCase("")) {
                                d = Utils.tokenizeNumber(newInputTextViewHolder.et_value.getText().toString().replace(",", ""));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Examples: blank becomes 1; 2 becomes 3; if the parse yields 2.5 the
                        // field shows "3"; only a value of -1 reaches the d == 0 branch and shows
                        // "0".
                        d = d + 1;
                        if (d == 0) {
                            newInputTextViewHolder.et_value.setText("0");
                            updateBookingAnswer.setAnswers(newInputTextViewHolder.et_value.getText().toString());
                            updateAnswer(updateBookingQuestions.getId(), updateBookingAnswer);
                            onCheckAnswerAndChangeMandatory(updateBookingQuestions.getId(), updateBookingAnswer, updateBookingQuestions.getMandatory());
                        } else {
                            newInputTextViewHolder.et_value.setText(String.format(Locale.US, "%d", (int) d));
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
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds a multi-line text question; apart from using etValueLong and til_edit_long it matches
     * prepareInputText: clear, restore from the host map, show the required error in the
     * TextInputLayout, save on focus loss, then set up photos and the form heading.
     */
    private void prepareLongText(final UpdateBookingQuestions updateBookingQuestions, final LongTextViewHolder longTextViewHolder, int position) {
        final UpdateBookingAnswer updateBookingAnswer = new UpdateBookingAnswer();
        updateBookingAnswer.setId((int) (System.currentTimeMillis() & 0xfffffff));
        updateBookingAnswer.setQuestion_id(updateBookingQuestions.getId());
        updateBookingAnswer.setQuestion_type(UpdateBookingAnswer.QuestionType.text);

        longTextViewHolder.tvTitle.setText(updateBookingQuestions.getQuestion_text());
        longTextViewHolder.etValueLong.setText("");

        if (answerHashMap != null && !answerHashMap.isEmpty()) {
                final UpdateBookingAnswer selectedAnswer = answerHashMap.get(updateBookingQuestions.getId());
                if (String.valueOf(updateBookingQuestions.getId()).equalsIgnoreCase(String.valueOf(selectedAnswer != null ? selectedAnswer.getQuestion_id() : null))) {
                    longTextViewHolder.etValueLong.setText(selectedAnswer != null ? selectedAnswer.getAnswers() : null);
                } else {
                    longTextViewHolder.etValueLong.setText("");
                }
        }
        checkMandatoryQuestionsEditText(updateBookingQuestions.getId(), longTextViewHolder.til_edit_long, null);

        longTextViewHolder.etValueLong.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    try {
                        updateBookingAnswer.setAnswers(longTextViewHolder.etValueLong.getText().toString());
                        updateAnswer(updateBookingQuestions.getId(), updateBookingAnswer);
                        onCheckAnswerAndChangeMandatory(updateBookingQuestions.getId(), updateBookingAnswer, updateBookingQuestions.getMandatory());
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            }
        });

        prepareUploadImages(updateBookingQuestions, position, longTextViewHolder.ll_upload_photos, longTextViewHolder.tv_add_images, longTextViewHolder.tv_error_msg_upload_image, longTextViewHolder.rl_upload_images);

        setFormTitle(updateBookingQuestions, longTextViewHolder.tv_form_title);
    }

    /**
     * Holder for multi-line text rows, also used for UNKNOWN and unmatched types. Its constructor
     * hides the price label, sets a minimum height for the field and registers a keyboard listener
     * on the current activity.
     */
    private class LongTextViewHolder extends RecyclerView.ViewHolder {
        TextInputLayout til_edit_long;

        EditText etValueLong;
        private TextView tvTitle, tv_attribute_price_long;
        ViewGroup rv_root, ll_upload_photos;
        private TextView tv_add_images, tv_error_msg_upload_image, tv_form_title;
        RecyclerView rl_upload_images;

        private LongTextViewHolder(View view) {
            super(view);
            tvTitle = (TextView) view.findViewById(R.id.tv_title);
            tv_attribute_price_long = (TextView) view.findViewById(R.id.tv_attribute_price_long);
            rv_root = (ViewGroup) view.findViewById(R.id.rv_root);
            til_edit_long = (TextInputLayout) view.findViewById(R.id.til_dynamic_edit_long);
            ll_upload_photos = (ViewGroup) view.findViewById(R.id.ll_upload_photos);
            tv_add_images = (TextView) view.findViewById(R.id.tv_add_images);
            rl_upload_images = (RecyclerView) view.findViewById(R.id.rl_upload_images);
            tv_error_msg_upload_image = (TextView) view.findViewById(R.id.tv_error_msg_upload_image);
            tv_form_title = (TextView) view.findViewById(R.id.tv_form_title);

            etValueLong = (EditText) view.findViewById(R.id.et_value_long);
            // setMinLines(2) keeps the field at least two lines tall even when empty.
            etValueLong.setMinLines(2);

            tv_attribute_price_long.setVisibility(View.GONE);
            // As in the plain text row, closing the keyboard moves focus to tvTitle, so
            // etValueLong loses focus and its listener in prepareLongText saves the text.
            KeyboardVisibilityEvent.setEventListener(MainApplication.sLastActivity, new KeyboardVisibilityEventListener() {
                @Override
                public void onVisibilityChanged(boolean isOpen) {
                    if (!isOpen) {
                        tvTitle.setFocusableInTouchMode(true);
                        tvTitle.setFocusable(true);
                        tvTitle.requestFocus();
                    }
                }
            });
        }
    }

    /**
     * Holder for plain one-line text rows; views are looked up once here and reused on every bind.
     */
    private class InputTextViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitleEdit, tv_attribute_price;
        private TextView tv_add_images, tv_error_msg_upload_image, tv_form_title;
        ViewGroup rl_root, ll_upload_photos;
        TextInputLayout til_edit;
        EditText et_value;
        RecyclerView rl_upload_images;

        private InputTextViewHolder(View view) {
            super(view);
            tvTitleEdit = (TextView) view.findViewById(R.id.tv_title);
            tv_attribute_price = (TextView) view.findViewById(R.id.tv_attribute_price);
            ll_upload_photos = (ViewGroup) view.findViewById(R.id.ll_upload_photos);
            tv_add_images = (TextView) view.findViewById(R.id.tv_add_images);
            rl_upload_images = (RecyclerView) view.findViewById(R.id.rl_upload_images);
            tv_error_msg_upload_image = (TextView) view.findViewById(R.id.tv_error_msg_upload_image);
            tv_form_title = (TextView) view.findViewById(R.id.tv_form_title);

            et_value = (EditText) view.findViewById(R.id.et_value);
            rl_root = (ViewGroup) view.findViewById(R.id.rl_root);
            til_edit = (TextInputLayout) view.findViewById(R.id.til_dynamic_edit);
            // The price label is hidden once here and no bind helper shows it again.
            tv_attribute_price.setVisibility(View.GONE);
            // Registered once, when the row is made. When the keyboard closes, focus moves to the
            // title, so the EditText loses focus and its focus listener saves the typed text.
            // Without this, hiding the keyboard would not commit the answer.
            KeyboardVisibilityEvent.setEventListener(MainApplication.sLastActivity, new KeyboardVisibilityEventListener() {
                @Override
                public void onVisibilityChanged(boolean isOpen) {
                    if (!isOpen) {
                        tvTitleEdit.setFocusableInTouchMode(true);
                        tvTitleEdit.setFocusable(true);
                        tvTitleEdit.requestFocus();
                    }
                }
            });
        }
    }

    /**
     * Holder for the numeric row with tvMin, et_value, tvPlus, its own tv_error and the photo
     * section. Construction sets a white background, makes the value area tappable and registers a
     * keyboard listener.
     */
    private class NewInputTextViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_label, tv_title, tv_error, tv_add_images, tv_form_title;
        private TextView tv_error_msg_upload_image;
        private IconTextView tvMin, tvPlus;
        private EditText et_value;
        private LinearLayout ll_value;
        ViewGroup ll_upload_photos;
        ConstraintLayout llContainer;
        RecyclerView rl_upload_images;

        private NewInputTextViewHolder(View view) {
            super(view);
            tv_label = view.findViewById(R.id.tv_label);
            tvMin = view.findViewById(R.id.tv_min);
            tvPlus = view.findViewById(R.id.tv_plus);
            et_value = view.findViewById(R.id.et_value);
            tv_title = view.findViewById(R.id.tv_title);
            tv_error = view.findViewById(R.id.tv_error);
            ll_value = view.findViewById(R.id.ll_value);
            llContainer = view.findViewById(R.id.llContainer);
            tv_form_title = view.findViewById(R.id.tv_form_title);

            // The colour is resolved from MainApplication.sContext rather than from the row's
            // view.
            llContainer.setBackgroundColor(ContextCompat.getColor(MainApplication.sContext, R.color.color_white));
            ll_upload_photos = view.findViewById(R.id.ll_upload_photos);
            tv_add_images = view.findViewById(R.id.tv_add_images);
            rl_upload_images = view.findViewById(R.id.rl_upload_images);
            tv_error_msg_upload_image = view.findViewById(R.id.tv_error_msg_upload_image);

            ll_value.setFocusable(true);
            // Tapping anywhere in ll_value hands focus to et_value, puts the cursor at the end and
            // opens the keyboard, so the whole value area acts as the input target.
            ll_value.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ll_value.clearFocus();
                        et_value.requestFocus();
                        et_value.setSelection(et_value.getText().toString().length());
                        Utils.showMyKeyboard(et_value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Closing the keyboard moves focus to tv_label, which takes it from et_value and
            // triggers the focus-loss save in prepareNewInputText.
            KeyboardVisibilityEvent.setEventListener(MainApplication.sLastActivity, new KeyboardVisibilityEventListener() {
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
     * Holder for date rows. It shares question_item_time with TimeViewHolder, so its date text
     * lives in the view with id tv_time and its tap target is ll_time.
     */
    private class DateViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitleDate, lblDate, tv_Date, tv_error_msg, tv_add_images, tv_form_title;
        LinearLayout llDate;
        ViewGroup rl_root, ll_upload_photos;
        TextView tv_error_msg_upload_image;
        RecyclerView rl_upload_images;
        private DateViewHolder(View view) {
            super(view);
            tvTitleDate = (TextView) view.findViewById(R.id.tv_title);
            llDate = (LinearLayout) view.findViewById(R.id.ll_time);
            lblDate = (TextView) view.findViewById(R.id.lbl_to);
            tv_Date = (TextView) view.findViewById(R.id.tv_time);
            tv_error_msg = (TextView) view.findViewById(R.id.tv_error_msg);
            rl_root = (ViewGroup) view.findViewById(R.id.rl_root);
            ll_upload_photos = (ViewGroup) view.findViewById(R.id.ll_upload_photos);
            tv_add_images = (TextView) view.findViewById(R.id.tv_add_images);
            rl_upload_images = (RecyclerView) view.findViewById(R.id.rl_upload_images);
            tv_error_msg_upload_image = (TextView) view.findViewById(R.id.tv_error_msg_upload_image);
            tv_form_title = (TextView) view.findViewById(R.id.tv_form_title);
            // lbl_to is hidden once here; prepareDate still sets the question text on it each
            // bind.
            lblDate.setVisibility(View.GONE);
        }
    }

    /**
     * Holder for time rows over the same layout and ids as DateViewHolder, with lbl_to hidden the
     * same way.
     */
    private class TimeViewHolder extends RecyclerView.ViewHolder {
        TextView lblTime, tvTitleTime, tv_time, tv_error_msg, tv_add_images, tv_form_title;
        LinearLayout llTime;
        ViewGroup ll_upload_photos, rl_root;
        RecyclerView rl_upload_images;
        TextView tv_error_msg_upload_image;
        private TimeViewHolder(View view) {
            super(view);
            tvTitleTime = (TextView) view.findViewById(R.id.tv_title);
            llTime = (LinearLayout) view.findViewById(R.id.ll_time);
            lblTime = (TextView) view.findViewById(R.id.lbl_to);
            tv_time = (TextView) view.findViewById(R.id.tv_time);
            tv_error_msg = (TextView) view.findViewById(R.id.tv_error_msg);
            rl_root = (ViewGroup) view.findViewById(R.id.rl_root);
            ll_upload_photos = (ViewGroup) view.findViewById(R.id.ll_upload_photos);
            tv_add_images = (TextView) view.findViewById(R.id.tv_add_images);
            rl_upload_images = (RecyclerView) view.findViewById(R.id.rl_upload_images);
            tv_error_msg_upload_image = (TextView) view.findViewById(R.id.tv_error_msg_upload_image);
            tv_form_title = (TextView) view.findViewById(R.id.tv_form_title);
            lblTime.setVisibility(View.GONE);
        }
    }

    /**
     * Holder for yes/no rows; tv_yes and tv_no are styled as buttons by setEnableButton, and
     * tv_error_msg carries the required message.
     */
    private class CheckboxViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitleCheck, tv_yes, tv_no, tv_add_images, tv_error_msg_upload_image, tv_form_title, tv_error_msg;
        ViewGroup rl_root, ll_upload_photos;
        RecyclerView rl_upload_images;

        private CheckboxViewHolder(View view) {
            super(view);
            tvTitleCheck = (TextView) view.findViewById(R.id.tv_title);
            tv_yes = (TextView) view.findViewById(R.id.tv_yes);
            tv_no = (TextView) view.findViewById(R.id.tv_no);
            rl_root = (ViewGroup) view.findViewById(R.id.rl_root);
            ll_upload_photos = (ViewGroup) view.findViewById(R.id.ll_upload_photos);
            tv_add_images = (TextView) view.findViewById(R.id.tv_add_images);
            rl_upload_images = (RecyclerView) view.findViewById(R.id.rl_upload_images);
            tv_error_msg_upload_image = (TextView) view.findViewById(R.id.tv_error_msg_upload_image);
            tv_form_title = (TextView) view.findViewById(R.id.tv_form_title);
            tv_error_msg = (TextView) view.findViewById(R.id.tv_error_msg);
        }
    }

    /**
     * Holder for single-choice rows, whose options live in the inner lv_dropdown list.
     */
    private class EnumDropdownViewHolder extends RecyclerView.ViewHolder {
        RecyclerView lv_dropdown;
        TextView tv_title, tv_error_msg, tv_add_images, tv_error_msg_upload_image, tv_form_title;
        ViewGroup ll_root, ll_upload_photos;
        RecyclerView rl_upload_images;

        private EnumDropdownViewHolder(View view) {
            super(view);
            lv_dropdown = (RecyclerView) view.findViewById(R.id.lv_dropdown);
            tv_title = (TextView) view.findViewById(R.id.tv_title);
            ll_root = (ViewGroup) view.findViewById(R.id.ll_root);
            tv_error_msg = (TextView) view.findViewById(R.id.tv_error_msg);
            tv_title.setVisibility(View.VISIBLE);
            // setHasFixedSize(true) tells RecyclerView that adapter changes do not alter the inner
            // list's own size, and the shared pool lets option views move between different rows'
            // lists.
            lv_dropdown.setHasFixedSize(true);
            lv_dropdown.setRecycledViewPool(viewPool);

            ll_upload_photos = (ViewGroup) view.findViewById(R.id.ll_upload_photos);
            tv_add_images = (TextView) view.findViewById(R.id.tv_add_images);
            rl_upload_images = (RecyclerView) view.findViewById(R.id.rl_upload_images);
            tv_error_msg_upload_image = (TextView) view.findViewById(R.id.tv_error_msg_upload_image);
            tv_form_title = (TextView) view.findViewById(R.id.tv_form_title);
        }
    }

    /**
     * Holder for multiple-choice rows; lv_multi gets the same fixed-size setting and shared pool
     * as the dropdown list.
     */
    private class SetMultiselectViewHolder extends RecyclerView.ViewHolder {
        RecyclerView lv_multi;
        TextView tv_error_msg;
        TextView tvTitle, tv_add_images, tv_error_msg_upload_image, tv_form_title;
        ViewGroup ll_root, ll_upload_photos;
        RecyclerView rl_upload_images;

        private SetMultiselectViewHolder(View view) {
            super(view);
            lv_multi = (RecyclerView) view.findViewById(R.id.lv_multi);
            tv_error_msg = (TextView) view.findViewById(R.id.tv_error_msg);
            lv_multi.setHasFixedSize(true);
            lv_multi.setRecycledViewPool(viewPool);
            tvTitle = (TextView) view.findViewById(R.id.tv_title);
            ll_root = (ViewGroup) view.findViewById(R.id.ll_root);

            ll_upload_photos = (ViewGroup) view.findViewById(R.id.ll_upload_photos);
            tv_add_images = (TextView) view.findViewById(R.id.tv_add_images);
            rl_upload_images = (RecyclerView) view.findViewById(R.id.rl_upload_images);
            tv_error_msg_upload_image = (TextView) view.findViewById(R.id.tv_error_msg_upload_image);
            tv_form_title = (TextView) view.findViewById(R.id.tv_form_title);
        }
    }

    /**
     * Callback from the dropdown adapters when an option is picked; prepareDropdown's
     * implementations store that option's id.
     */
    interface DropdownSelected {
        void isSelected(UpdateBookingOptions option);
    }

    /**
     * Callback from the multiselect adapters with the checked state by position; prepareMulti
     * reads keys 0 to size() - 1 from it.
     */
    interface MultiItemSelected {
        void isSelected(SparseBooleanArray items);
    }

    /**
     * Draws the yes/no pair: true marks Yes selected with white text on the selected background
     * and No unselected with gray text and a gray border; false mirrors it. It only styles the
     * views and stores nothing. Drawing errors are printed and sent to Crashlytics.
     */
    private void setEnableButton(TextView btnYes, TextView btnNo, boolean action) {
        try {
            if (action) {
                btnNo.setSelected(false);
                btnNo.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_666));
                btnNo.setBackground(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.btn_gray_border));
                btnYes.setSelected(true);
                btnYes.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.white));
                btnYes.setBackground(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.btn_bule_selected));
            } else {
                btnYes.setSelected(false);
                btnYes.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_666));
                btnYes.setBackground(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.btn_gray_border));
                btnNo.setSelected(true);
                btnNo.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.white));
                btnNo.setBackground(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.btn_bule_selected));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Shows the question's form heading when it has non-empty text, otherwise clears and hides the
     * view, so a recycled row does not keep the previous question's heading.
     */
    private void setFormTitle(UpdateBookingQuestions question, TextView tv_form_title) {
        //====================Form Ui Title=======================
        if (question.getmFormTitle() != null && !question.getmFormTitle().equalsIgnoreCase("")) {
            tv_form_title.setVisibility(View.VISIBLE);
            tv_form_title.setText(question.getmFormTitle());
        } else {
            tv_form_title.setText("");
            tv_form_title.setVisibility(View.GONE);
        }
    }

    /**
     * Removes a question from mandatoryQuestions once it has a non-blank answer. Example: question
     * 42 is mandatory and the answer " 5 " trims to "5", so "42" is found and removed; an answer
     * of spaces trims to empty and nothing changes. Questions that are not mandatory, and ids not
     * in the list, are ignored. It only edits the list; the error label changes on the next bind.
     */
    private void onCheckAnswerAndChangeMandatory(Integer question_id, UpdateBookingAnswer updateBookingAnswer, Boolean is_mandatory) {
        if (is_mandatory && !updateBookingAnswer.getAnswers().trim().equalsIgnoreCase("")) {
            int index = mandatoryQuestions.indexOf(question_id + "");
            if (index != -1 && !mandatoryQuestions.isEmpty()) {
                mandatoryQuestions.remove(index);
            }
        }
    }

    /**
     * Shows or clears a row's required message against mandatoryQuestions and the saved answer. A
     * listed id with a saved non-empty answer other than "[]" is removed and the message cleared;
     * a listed id without one shows the message in red. An unlisted id, or a null or empty list,
     * clears the message. With answerHashMap null, a listed id leaves the message as it was.
     */
    private void checkMandatoryQuestions(int question_id, TextView tv_error_msg) {
        if (mandatoryQuestions != null && !mandatoryQuestions.isEmpty()) {
            if (mandatoryQuestions.contains(question_id + "")) {
                if (answerHashMap != null) {
                        final UpdateBookingAnswer selectedAnswer = answerHashMap.get(question_id);
                        // "[]" is what prepareMulti stores for no checked options, so an empty
                        // multiple choice still counts as unanswered here.
                        if (selectedAnswer != null && selectedAnswer.getAnswers() != null && !selectedAnswer.getAnswers().equalsIgnoreCase("") && !selectedAnswer.getAnswers().equalsIgnoreCase("[]")) {
                            int index = mandatoryQuestions.indexOf(question_id + "");
                            tv_error_msg.setText("");
                            // Once the id is removed, later binds of this row take the unlisted
                            // branch and keep the message clear.
                            mandatoryQuestions.remove(index);
                        } else {
                            tv_error_msg.setTextColor(ContextCompat.getColor(context, R.color.color_material_red_600));
                            tv_error_msg.setText(MainApplication.sLastActivity.getString(R.string.field_is_required));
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
     * Text-row version of checkMandatoryQuestions that reports through a TextInputLayout, a
     * TextView or both; a null argument is skipped. It does not treat "[]" as empty. An exception
     * anywhere is printed, leaving the widgets as they were at that point.
     */
    private void checkMandatoryQuestionsEditText(int question_id, TextInputLayout til, TextView tv_error) {
        try {
            if (mandatoryQuestions != null && !mandatoryQuestions.isEmpty()) {
                if (mandatoryQuestions.contains(question_id + "")) {
                    if (answerHashMap != null) {
                            final UpdateBookingAnswer selectedAnswer = answerHashMap.get(question_id);
                            if (selectedAnswer != null && selectedAnswer.getAnswers() != null && !selectedAnswer.getAnswers().equalsIgnoreCase("")) {
                                int index = mandatoryQuestions.indexOf(question_id + "");
                                mandatoryQuestions.remove(index);
                                if (til != null) til.setError("");
                                if (tv_error != null) tv_error.setVisibility(View.GONE);
                            } else {
                                if (til != null) {
                                    til.setErrorEnabled(true);
                                    til.setError(MainApplication.sLastActivity.getString(R.string.field_is_required));
                                }
                                if (tv_error != null) {
                                    tv_error.setVisibility(View.VISIBLE);
                                    tv_error.setText(MainApplication.sLastActivity.getString(R.string.field_is_required));
                                }
                            }
                    }
                } else {
                    if (til != null) til.setError("");
                    if (tv_error != null) tv_error.setVisibility(View.GONE);
                }
            } else {
                if (til != null) til.setError("");
                if (tv_error != null) tv_error.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores an answer in the host: put into the host map under the question id, replacing any
     * earlier answer for that id, then the host's answer list is cleared and refilled from the map
     * values, so it holds one answer per question in HashMap iteration order. For
     * MakeBookingActivity the target is the first FormsFragment in its adapter. Other contexts
     * store nothing.
     */
    private void updateAnswer(Integer question_id, UpdateBookingAnswer updateBookingAnswer) {
        if(context instanceof ContractorRatingActivity) {
            ((ContractorRatingActivity)context).updateBookingAnswerHashMap.put(question_id, updateBookingAnswer);
            ((ContractorRatingActivity)context).updateBookingAnswerList.clear();
            ((ContractorRatingActivity)context).updateBookingAnswerList.addAll(((ContractorRatingActivity)context).updateBookingAnswerHashMap.values());
        }else if(context instanceof MakeBookingActivity) {
            // Re-reads the host's fields on each call rather than using the references captured in
            // the constructor; they are the same objects only while the host keeps its fields
            // pointing at them.
            for (int i = 0; i < ((MakeBookingActivity) context).adapter.getCount(); i++) {
                if (((MakeBookingActivity) context).adapter.getItem(i) instanceof FormsFragment) {
                    FormsFragment fragment = ((FormsFragment) ((MakeBookingActivity) context).adapter.getItem(i));
                    fragment.updateBookingAnswerHashMap.put(question_id, updateBookingAnswer);
                    fragment.updateBookingAnswerList.clear();
                    fragment.updateBookingAnswerList.addAll(fragment.updateBookingAnswerHashMap.values());
                    break;
                }
            }
        }
    }
}
