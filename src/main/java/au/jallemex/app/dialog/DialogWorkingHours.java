/*
 * Shows a dialog for choosing one week day and editing a list of start/end periods for it, then
 * sends them to the server and passes the result back. The caller supplies, through newInstance,
 * the days already saved, the items behind the caller's list and, when editing, the entry being
 * changed; onCreate sets update mode from that last one. onCreateDialog builds the day spinner,
 * the period list and the button handlers. Save runs its day and duplicate checks, then calls
 * addWorkingHour. That method posts on a background thread and hands a success either to a target
 * fragment or to the callback, depending on the current activity, before closing the dialog.
 */
package au.jallemex.app.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.SetupProfileActivity;
import au.jallemex.app.activity.profile.ProfileActivity;
import au.jallemex.app.adapter.WorkingHourAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AddWorkingHourResponse;
import au.jallemex.app.api.respone.WorkingHoursResult;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.interfaces.OnChangeWorkingHours;
import au.jallemex.app.models.WorkingHour;
import au.jallemex.app.singleton.ProfileSignelton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogWorkingHours extends DialogFragment {

    private Spinner sprWeekDays;
    /**
     * Index into weekDay of the chosen day. It is set by the spinner listener or, in update mode,
     * by looking up comingDay, and it is read both by the duplicate check and when building the
     * request.
     */
    private int selectedDayIndex;
    private TextView tvDayEmpty;
    private TextView tvSave;
    private TextView tvDeleteOrCancel;
    private RecyclerView recyclerViewWorkingHour;
    private TextView tv_add_working_hours;
    private TextView dayFound;
    /**
     * Becomes true once Save finds the chosen day in whr. It is reset only when the spinner
     * selection changes, so it carries over between Save presses on the same day.
     */
    public boolean isFound = false;
    /**
     * Day of the entry being edited, empty in add mode. This day is kept in weekDay when the other
     * saved days are removed.
     */
    private String comingDay = "";
    private boolean isUpdate;
    private WorkingHoursResult workingHoursResult;
    private List<WorkingHoursResult> whr;
    /**
     * Spinner items: the seven day names minus the days that already have hours, with the
     * select-day placeholder last.
     */
    private ArrayList<String> weekDay = new ArrayList<>();
    private ProgressBar pb_loading, pb_loading_delete;
    /**
     * Items of the caller's list; only its WorkingHoursResult elements are looked at, and other
     * kinds are skipped.
     */
    private List<Serializable> myDataSet = new ArrayList<Serializable>();
    List<WorkingHoursResult> workingHoursResults = new ArrayList<>();
    private WorkingHourAdapter workingHourAdapter;
    /**
     * Periods shown by the adapter and sent on Save. The adapter and the add button share this
     * same list instance.
     */
    private ArrayList<WorkingHour> WorkingHourList = new ArrayList<>();
    /**
     * Reset to zero on each spinner selection; the update-mode duplicate check only blocks when
     * this is above zero.
     */
    private int count = 0;
    private OnChangeWorkingHours onChangeWorkingHours;
    private ProfileResponse profileResponse;
    private NestedScrollView nestedScrollView;


    /**
     * Assigns the inputs straight to fields instead of an arguments Bundle, so a copy that the
     * framework recreates gets none of them. A null workingHoursResult means adding a new day, and
     * a non-null one switches to update mode.
     */
    public static DialogWorkingHours newInstance(List<WorkingHoursResult> whr, List<Serializable> myDataSet, WorkingHoursResult workingHoursResult, OnChangeWorkingHours onChangeWorkingHours) {
        DialogWorkingHours dialogWorkingHours = new DialogWorkingHours();
        dialogWorkingHours.myDataSet = myDataSet;
        dialogWorkingHours.workingHoursResult = workingHoursResult;
        dialogWorkingHours.whr = whr;
        dialogWorkingHours.onChangeWorkingHours = onChangeWorkingHours;
        return dialogWorkingHours;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken now so that addWorkingHoursList can later update the shared profile's
        // completeness.
        profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();

        if (workingHoursResult != null) {
            isUpdate = true;
            comingDay = workingHoursResult.getDay();
            // Copies the existing periods into this dialog's own list, so rows added here do not
            // change workingHoursResult's list; the WorkingHour objects themselves are still
            // shared.
            WorkingHourList.addAll(workingHoursResult.getWorkingHourList());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the keyboard closed when the dialog opens, and makes the window background
        // transparent so the layout's own background shows.
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog and every string lookup go through MainApplication.sLastActivity, so it must
        // be non-null when the dialog is created.
        Dialog dialog = new Dialog(MainApplication.sLastActivity);
        View view = View.inflate(getActivity(), R.layout.dialog_working_hours, null);
        // Seven day names in Sunday-first order, then the select-day placeholder. The placeholder
        // must stay last, because the adapter hides the final item and Save treats the last
        // position as no day chosen.
        weekDay.add(MainApplication.sLastActivity.getString(R.string.sunday));
        weekDay.add(MainApplication.sLastActivity.getString(R.string.monday));
        weekDay.add(MainApplication.sLastActivity.getString(R.string.tuesday));
        weekDay.add(MainApplication.sLastActivity.getString(R.string.wednesday));
        weekDay.add(MainApplication.sLastActivity.getString(R.string.thursday));
        weekDay.add(MainApplication.sLastActivity.getString(R.string.friday));
        weekDay.add(MainApplication.sLastActivity.getString(R.string.saturday));
        weekDay.add(MainApplication.sLastActivity.getString(R.string.select_day));

        // Default for newly added rows: today at 07:00 until today at 19:00. Seconds and
        // milliseconds keep their current values.
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(new Date());
        startCalendar.set(Calendar.HOUR_OF_DAY, 7);
        startCalendar.set(Calendar.MINUTE, 0);


        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(new Date());
        endCalendar.set(Calendar.HOUR_OF_DAY, 19);
        endCalendar.set(Calendar.MINUTE, 0);
        sprWeekDays = view.findViewById(R.id.sprWeekDays);
        dayFound = view.findViewById(R.id.dayFound);
        tv_add_working_hours = view.findViewById(R.id.tv_add_working_hours);
        tvDayEmpty = view.findViewById(R.id.dayEmpty);
        tvSave = view.findViewById(R.id.tv_save);
        nestedScrollView = view.findViewById(R.id.nestedScrollView);
        nestedScrollView.setNestedScrollingEnabled(false);
        tvDeleteOrCancel = view.findViewById(R.id.tv_delete);
        recyclerViewWorkingHour = view.findViewById(R.id.recyclerViewWorkingHour);
        LinearLayout llErrorDialog = view.findViewById(R.id.ll_error_dialog);
        LinearLayout llWorkingHoursDialog = view.findViewById(R.id.ll_working_hours_dialog);
        TextView okButtonError = view.findViewById(R.id.ok);
        pb_loading = view.findViewById(R.id.pb_loading);
        pb_loading_delete = view.findViewById(R.id.pb_loading_delete);
        int countOfWorkingHours = 0;

        //remove day from spinner
        for (int j = 0; j < myDataSet.size(); j++) {
            if (myDataSet.get(j) instanceof WorkingHoursResult) {
                countOfWorkingHours = j;
            }
            for (int i = 0; i < weekDay.size(); i++) {
                if (!(myDataSet.get(j) instanceof WorkingHoursResult)) {
                    continue;
                }
                if (weekDay.get(i).equalsIgnoreCase(((WorkingHoursResult) myDataSet.get(j)).getDay())) {
                    if (!(weekDay.get(i).equalsIgnoreCase(comingDay))) {
                        weekDay.remove(i);
                        break;
                    }
                }
            }
        }

        // The editor is shown when that index is below 7 or when editing. Otherwise the error
        // panel replaces it, and its OK button only closes the dialog; for example, index 7 in add
        // mode shows the error panel.
        if (countOfWorkingHours < 7) {
            llErrorDialog.setVisibility(View.GONE);
            llWorkingHoursDialog.setVisibility(View.VISIBLE);
        } else if (isUpdate) {
            llErrorDialog.setVisibility(View.GONE);
            llWorkingHoursDialog.setVisibility(View.VISIBLE);
        } else {
            llErrorDialog.setVisibility(View.VISIBLE);
            llWorkingHoursDialog.setVisibility(View.GONE);
        }

        okButtonError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogWorkingHours.this.dismiss();
            }
        });

        // An existing entry's day cannot be changed, only its periods.
        if (isUpdate) {
            sprWeekDays.setEnabled(false);
            tvSave.setText(getString(R.string.save));
        }

        // getCount reports one item fewer, so the dropdown leaves out the trailing placeholder,
        // yet the spinner can still be set to that last position. getView then draws it as empty
        // text with the placeholder as a hint. With all 8 items, getCount is 7 and position 7
        // shows the hint.
        ArrayAdapter arrayAdapter = new ArrayAdapter<String>(MainApplication.sLastActivity, R.layout.spinner_item_week_days, R.id.tv_week_day, weekDay) {
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {

                View v = super.getView(position, convertView, parent);

                if (position == getCount()) {
                    ((TextView) v.findViewById(R.id.tv_week_day)).setText("");
                    ((TextView) v.findViewById(R.id.tv_week_day)).setHint(getItem(getCount()));
                }

                return v;
            }

            @Override
            public int getCount() {
                return super.getCount() - 1;
            }
        };
        sprWeekDays.setAdapter(arrayAdapter);

        // The removal loop kept comingDay in weekDay, so this lookup finds its index; if no name
        // matches, selectedDayIndex stays 0.
        if (isUpdate) {
            for (int i = 0; i < weekDay.size(); i++) {
                if (weekDay.get(i).equalsIgnoreCase(comingDay)) {
                    selectedDayIndex = i;
                    break;
                }
            }
            sprWeekDays.setSelection(selectedDayIndex);
        } else {
            // A new day starts with one default 07:00–19:00 period and the placeholder selected,
            // so Save refuses until a day is picked.
            WorkingHour workingHour = new WorkingHour();
            workingHour.setEnd_time(endCalendar.getTime());
            workingHour.setStart_time(startCalendar.getTime());
            WorkingHourList.add(workingHour);
            sprWeekDays.setSelection(weekDay.size() - 1);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(MainApplication.sLastActivity);
        recyclerViewWorkingHour.setLayoutManager(layoutManager);
        // The adapter receives the same list instance, so later additions only need a notify call.
        workingHourAdapter = new WorkingHourAdapter(isUpdate, WorkingHourList);
        recyclerViewWorkingHour.setAdapter(workingHourAdapter);


        tv_add_working_hours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press appends another default period. Calendar.getTime returns a new Date
                // each time, so rows never share Date objects, and only the new last position is
                // notified.
                WorkingHour workingHour1 = new WorkingHour();
                workingHour1.setEnd_time(endCalendar.getTime());
                workingHour1.setStart_time(startCalendar.getTime());
                WorkingHourList.add(workingHour1);
                workingHourAdapter.notifyItemInserted(WorkingHourList.size() - 1);
            }
        });


        sprWeekDays.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a day clears both validation messages and the duplicate state, so Save
                // checks again from scratch.
                if (tvDayEmpty.getVisibility() == View.VISIBLE) {
                    tvDayEmpty.setVisibility(View.GONE);
                }

                if (dayFound.getVisibility() == View.VISIBLE) {
                    dayFound.setVisibility(View.GONE);
                }
                selectedDayIndex = position;
                count = 0;
                isFound = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainApplication.isConnected) {
                    // The last position is the placeholder, which means no day was picked.
                    if (sprWeekDays.getSelectedItemPosition() == weekDay.size() - 1) {
                        tvDayEmpty.setVisibility(View.VISIBLE);
                        return;
                    }
                    // Compares the chosen day name with every saved day, ignoring case. isFound is
                    // only ever set to true here, never back to false.
                    if (whr != null && whr.size() > 0) {
                        for (WorkingHoursResult whr1 : whr) {
                            if (whr1.getDay().equalsIgnoreCase(weekDay.get(selectedDayIndex))) {
                                isFound = true;

                            }
                        }

                        // Adding a day that already has hours is blocked. When editing, the block
                        // also needs count above zero, so the edited day matching itself does not
                        // stop the save.
                        if (isUpdate && isFound && count > 0) {
                            dayFound.setVisibility(View.VISIBLE);
                            return;
                        } else if (!isUpdate && isFound) {
                            dayFound.setVisibility(View.VISIBLE);
                            return;
                        }
                    }

                    // Disables Cancel while the request runs; addWorkingHour enables it again once
                    // the response is handled.
                    if (!isFound || isUpdate) {
                        tvDeleteOrCancel.setEnabled(false);

                        addWorkingHour();
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });

        // Cancel only closes the dialog; nothing is sent.
        tvDeleteOrCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogWorkingHours.this.dismiss();
            }
        });
        // requestFeature has to come before the content view is set. The window is then centred,
        // full width and as tall as its content.
        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        return dialog;
    }


    /**
     * Runs on a new background thread. It shows the progress ring, builds the multi-period payload
     * and calls the server synchronously through RequestWrapper, then switches back to the UI
     * thread for the result and the dismissal.
     */
    private void addWorkingHour() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                MsgWrapper.showRingProgress(pb_loading, tvSave);
                FormBody.Builder formbuilder = new FormBody.Builder();
                JSONObject jsonObject = null;
                try {

                    jsonObject = new JSONObject();
                    // The payload is {"day": chosen day name, "period": [{start_time, end_time,
                    // working_hours_id}, ...]}. Times are formatted with Utils.sdfTimeToSend, and
                    // each row's working_hours_id is sent as the WorkingHour holds it.
                    jsonObject.put("day", weekDay.get(selectedDayIndex));
                    JSONArray array = new JSONArray();
                    for (WorkingHour workingHour : WorkingHourList) {
                        JSONObject jsonObject1 = new JSONObject();

                        jsonObject1.put("start_time", Utils.sdfTimeToSend.format(workingHour.getStart_time()));
                        jsonObject1.put("end_time", Utils.sdfTimeToSend.format(workingHour.getEnd_time()));
                        jsonObject1.put("working_hours_id", workingHour.getWorking_hours_id());

                        array.put(jsonObject1);
                    }
                    jsonObject.put("period", array);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Sent as form fields: the JSON string, is_multi set to 1, the logged-in user's
                // access token and the platform name.
                formbuilder.add("working_hours_multi", jsonObject.toString());
                formbuilder.add("is_multi", "1");
                formbuilder.add("access_token", MainApplication.getLoginUser().getAccess_token());
                formbuilder.add("os", "android");

                AddWorkingHourResponse addWorkingHourResponse = RequestWrapper.addWorkingHours(formbuilder.build());

                // A null or unauthorised response goes straight to the dismissal below, with no
                // message shown.
                if (addWorkingHourResponse != null && addWorkingHourResponse.getAuthrezed()) {
                    switch (addWorkingHourResponse.getType()) {

                        case success:

                            if (MainApplication.sLastActivity != null) {
                                // Which route the result takes depends on the current activity.
                                // ProfileActivity gets it through the target fragment and
                                // SetupProfileActivity through the callback; any other activity
                                // gets nothing.
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (MainApplication.sLastActivity instanceof ProfileActivity) {
                                            if (isUpdate) {
                                                editWorkingHoursList(addWorkingHourResponse.getWorkingHoureResult());
                                            } else {
                                                addWorkingHoursList(addWorkingHourResponse);
                                            }
                                        } else if (MainApplication.sLastActivity instanceof SetupProfileActivity) {
                                            if (onChangeWorkingHours != null) {
                                                onChangeWorkingHours.onSuccess(addWorkingHourResponse);
                                            }
                                        }
                                    }
                                });
                            }

                            break;
                        case error:
                            // Passes the response type's name and the server's message to the
                            // error dialog.
                            MsgWrapper.MsgshowErrorDialog(addWorkingHourResponse.getType().toString(), addWorkingHourResponse.getMessage());
                            break;
                        default:
                            break;
                    }

                }
                // Runs for every outcome. Both UI tasks are posted from this same thread in order,
                // so on success the result is delivered before the dialog closes;
                // dismissAllowingStateLoss still works after the activity has saved its state.
                if (MainApplication.sLastActivity != null) {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogWorkingHours.this.dismissAllowingStateLoss();
                            tvDeleteOrCancel.setEnabled(true);
                        }
                    });
                }
                // Paired with showRingProgress at the start of the thread, using the same two
                // views.
                MsgWrapper.dismissRingProgress(pb_loading, tvSave);
            }
        }).start();

    }


    /**
     * On an add success, sets the shared profile's completeness from the response. It then sends
     * the returned days to the target fragment under the extra "workingHours" with result code 1,
     * if a target fragment is set.
     */
    private void addWorkingHoursList(AddWorkingHourResponse addWorkingHourResponse) {
        if (profileResponse.getUserProfileObject() != null) {
            profileResponse.getUserProfileObject().setProfileCompleteness(addWorkingHourResponse.getProfile_completeness());
        }

        Intent intent = new Intent();
        intent.putExtra("workingHours", addWorkingHourResponse.getWorkingHoureResult());
        if (getTargetFragment() != null)
            getTargetFragment().onActivityResult(getTargetRequestCode(), 1, intent);
    }

    /**
     * On an update success, uses the same extra key but result code 2 and leaves the profile
     * unchanged, so the target fragment can tell an edit from an add by the code.
     */
    private void editWorkingHoursList(ArrayList<WorkingHoursResult> workingHoureResult) {
        Intent intent = new Intent();
        intent.putExtra("workingHours", workingHoureResult);
        if (getTargetFragment() != null)
            getTargetFragment().onActivityResult(getTargetRequestCode(), 2, intent);
    }


}
