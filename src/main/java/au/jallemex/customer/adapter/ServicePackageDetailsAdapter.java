/*
 * Renders each service package as a card of bold-labelled lines: its name, when it expires, how
 * many bookings it includes and how often it recurs. The weekday list built once in the
 * constructor turns a package's selected days into names. Whether rows can be chosen depends on
 * the callback. With a callback, each row shows an arrow, and a tap passes the package to the
 * callback and closes the dialog if there is one. Without a callback, the list is display-only.
 * The divider under the last row is hidden.
 */
package au.jallemex.customer.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.api.respone.ServicePackage;
import au.jallemex.app.interfaces.SelectServicePackagesCallBack;
import au.jallemex.customer.dialog.SelectServicePackagesDialog;
import au.jallemex.customer.entities.WeekDays;
import au.jallemex.customer.utils.CustomerUtils;

import dk.waxing.app.R;

import java.util.ArrayList;

public class ServicePackageDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ArrayList<ServicePackage> servicePackages;
    Activity activity;
    SelectServicePackagesCallBack selectServicePackagesCallBack;
    SelectServicePackagesDialog selectServicePackagesDialog;
    /**
     * The constructor replaces this list with CustomerUtils.prepareDayOfWeekList, so the clear
     * there only empties the initial list.
     */
    private ArrayList<WeekDays> weekDays = new ArrayList<>();

    public ServicePackageDetailsAdapter(ArrayList<ServicePackage> servicePackages, Activity activity, SelectServicePackagesCallBack selectServicePackagesCallBack, SelectServicePackagesDialog selectServicePackagesDialog) {
        this.servicePackages = servicePackages;
        this.activity = activity;
        this.selectServicePackagesCallBack = selectServicePackagesCallBack;
        this.selectServicePackagesDialog = selectServicePackagesDialog;
        weekDays.clear();

        weekDays = CustomerUtils.prepareDayOfWeekList(activity);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view  = LayoutInflater.from(activity).inflate(R.layout.item_service_pacakge_details, parent, false);

        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        // Any exception while binding is printed, and the row stays as far as it had been bound.
        try {
            final int finalI = holder.getAdapterPosition();
            final ItemViewHolder mHolder = (ItemViewHolder) holder;
            final ServicePackage servicePackage = servicePackages.get(finalI);

            // The arrow shows only when rows are selectable, which matches the click listener set
            // further down.
            if (selectServicePackagesCallBack == null){
                mHolder.tv_arrow.setVisibility(View.GONE);
            } else {
                mHolder.tv_arrow.setVisibility(View.VISIBLE);
            }
            if (servicePackage.getService_package_name() != null) {
                String packageName = servicePackage.getService_package_name();
                SpannableString packageName_bold = new SpannableString(packageName);
                // The bold span covers the whole name, from index 0 to its length.
                packageName_bold.setSpan(new StyleSpan(Typeface.BOLD), 0, packageName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mHolder.tv_package_name.setText(packageName_bold, TextView.BufferType.SPANNABLE);
            }

            // For example, expiry 1 gives the label followed by the day string, expiry 30 gives
            // the label, 30 and the days string, and expiry 0 gives the label and the unlimited
            // string.
            if (servicePackage.getExpiry() != 0) {
                SpannableStringBuilder expires_after_bold = new SpannableStringBuilder();
                String expires_after = activity.getString(R.string.expiry_after);
                SpannableString expires_after_str = new SpannableString(expires_after);
                expires_after_str.setSpan(new StyleSpan(Typeface.BOLD), 0, expires_after.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                expires_after_bold.append(expires_after_str)
                        .append(" ");
                if (servicePackage.getExpiry() == 1){
                    expires_after_bold.append(activity.getString(R.string.day));
                } else {
                    expires_after_bold.append(String.valueOf(servicePackage.getExpiry()))
                            .append(" ")
                            .append(activity.getString(R.string.days));
                }
                mHolder.tv_expires_after.setText(expires_after_bold, TextView.BufferType.SPANNABLE);
            } else {
                SpannableStringBuilder expires_after_bold = new SpannableStringBuilder();
                String expires_after = activity.getString(R.string.expiry_after);
                SpannableString expires_after_str = new SpannableString(expires_after);
                expires_after_str.setSpan(new StyleSpan(Typeface.BOLD), 0, expires_after.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                expires_after_bold.append(expires_after_str)
                        .append(" ");
                expires_after_bold.append(activity.getString(R.string.unlimited));
                mHolder.tv_expires_after.setText(expires_after_bold, TextView.BufferType.SPANNABLE);
            }
            // When the number is 0 the booking-count line is hidden.
            if (servicePackage.getNumber() != 0) {
                mHolder.tv_number_of_repeats.setVisibility(View.VISIBLE);
                SpannableStringBuilder number_of_repeats_bold = new SpannableStringBuilder();
                String number_of_repeats = activity.getString(R.string.number_of_bookings);
                SpannableString number_of_repeats_str = new SpannableString(number_of_repeats);
                number_of_repeats_str.setSpan(new StyleSpan(Typeface.BOLD), 0, number_of_repeats.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                number_of_repeats_bold.append(number_of_repeats_str)
                        .append(" ")
                .append(servicePackage.getNumber() + "");
                mHolder.tv_number_of_repeats.setText(number_of_repeats_bold, TextView.BufferType.SPANNABLE);
            } else {
                mHolder.tv_number_of_repeats.setVisibility(View.GONE);
            }
            // A frequency of 0 hides the recurrence line. A frequency of 1 shows only the duration
            // name, and higher values are prefixed with the number, so frequency 3 gives "3 "
            // followed by the name CustomerUtils returns for that duration and count.
            if (servicePackage.getFrequency() != 0) {
                mHolder.tv_recurs_every.setVisibility(View.VISIBLE);
                StringBuilder frequencyName = new StringBuilder();
                if (servicePackage.getFrequency() > 1) {
                    frequencyName.append(servicePackage.getFrequency());
                    frequencyName.append(" ");
                }
                frequencyName.append(CustomerUtils.getFrequencyDurationName(servicePackage.getFrequency_duration(), servicePackage.getFrequency(), activity));

                // Only duration codes 2 and 5 add the selected days, and only when that list is
                // non-empty; CustomerUtils.getDaysById maps them against weekDays.
                if ((servicePackage.getFrequency_duration() == 2 || servicePackage.getFrequency_duration() == 5) && servicePackage.getSelected_days() != null && !servicePackage.getSelected_days().isEmpty()) {
                    frequencyName.append(" ");
                    frequencyName.append(activity.getString(R.string.on));
                    frequencyName.append(" ");
                    frequencyName.append(CustomerUtils.getDaysById(servicePackage.getSelected_days(), weekDays));
                }
                SpannableStringBuilder start_date_bold = new SpannableStringBuilder();
                String start_date = activity.getString(R.string.recurs_every);
                SpannableString start_date_str = new SpannableString(start_date);
                start_date_str.setSpan(new StyleSpan(Typeface.BOLD), 0, start_date.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                start_date_bold.append(start_date_str)
                        .append(" ")
                        .append(frequencyName);
                mHolder.tv_recurs_every.setText(start_date_bold, TextView.BufferType.SPANNABLE);
            } else {
                mHolder.tv_recurs_every.setVisibility(View.GONE);
            }
            // No listener is set without a callback; the callback is fixed for the whole adapter,
            // so every row is bound in the same mode.
            if (selectServicePackagesCallBack != null) {
                mHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog may be null, in which case the callback still runs and
                        // nothing is dismissed.
                        if (selectServicePackagesCallBack != null){
                            selectServicePackagesCallBack.onSuccess(servicePackage);
                            if (selectServicePackagesDialog != null) {
                                selectServicePackagesDialog.dismissAllowingStateLoss();
                            }
                        }
                    }
                });
            }

            // The last row, at index size minus one, drops its divider; with 4 packages only index
            // 3 hides it, and the else branch restores the divider on recycled rows.
            if (servicePackages.size() - 1 == finalI) {
                mHolder.view_divider.setVisibility(View.GONE);
            } else {
                mHolder.view_divider.setVisibility(View.VISIBLE);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return servicePackages.size();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        View view;
        View view_divider;
        /**
         * tv_arrow marks selectable rows, and view is the clickable root.
         */
        TextView tv_package_name, tv_expires_after, tv_number_of_repeats, tv_recurs_every, tv_arrow;

        private ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            view = itemView;
            view_divider = itemView.findViewById(R.id.view_divider);
            tv_package_name = itemView.findViewById(R.id.tv_package_name);
            tv_expires_after = itemView.findViewById(R.id.tv_expires_after);
            tv_number_of_repeats = itemView.findViewById(R.id.tv_number_of_repeats);
            tv_recurs_every = itemView.findViewById(R.id.tv_recurs_every);
            tv_arrow = itemView.findViewById(R.id.tv_arrow);
        }
    }
}
