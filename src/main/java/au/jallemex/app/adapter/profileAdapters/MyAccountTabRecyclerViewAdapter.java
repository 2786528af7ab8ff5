/*
 * Renders a contractor profile screen as one flat list, where the types list gives each position's
 * view kind and the same index in mDataset gives its content. Header rows (kind 0) carry a String
 * title, and the title picks the action behind the row's add control; each add action needs
 * connectivity and a shared profile with a contractor id. Detail rows (kind 1) branch on the data
 * object's runtime class to fill name, status and details text and to open an edit screen or the
 * agreement dialog. Kind 3 is a footer, and any other kind shows its String as a grey line with no
 * arrow.
 */
package au.jallemex.app.adapter.profileAdapters;

import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.profile.UpdateInsuranceActivity;
import au.jallemex.app.activity.profile.UpdateLicenceActivity;
import au.jallemex.app.activity.profile.UpdateOwnerEmployeeActivity;
import au.jallemex.app.api.respone.profile.ContractorAgreements;
import au.jallemex.app.api.respone.profile.ContractorEmployeeResponse;
import au.jallemex.app.api.respone.profile.ContractorInsuranceResponse;
import au.jallemex.app.api.respone.profile.ContractorLicenceResponse;
import au.jallemex.app.api.respone.profile.ContractorOwnerResponse;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.ContractorAgreementDialog;
import au.jallemex.app.singleton.ProfileSignelton;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Both lists must be index-aligned, and mDataset must be at least as long as types, because the
 * count comes from types and every bind reads the same index from both lists.
 */
public class MyAccountTabRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Compared against the raw integers in types; any value other than 0, 1 or 3 is inflated as a
     * details row and bound as a plain String line.
     */
    private final int VIEW_TOP = 0;
    private final int VIEW_DETAILS = 1;
    private final int VIEW_FOOTER = 3;
    /**
     * Element classes must match the kind at the same index: a String for header and plain rows, a
     * profile response object for detail rows; the casts in onBindViewHolder depend on this.
     */
    private List<Serializable> mDataset = new ArrayList<>();
    private List<Integer> types = new ArrayList<>();
    /**
     * Refreshed from the singleton on every header bind; the add listeners read this field when
     * clicked, not a captured copy, so they use the profile from the most recent header bind.
     */
    private ProfileResponse profileResponse;


    /**
     * Keeps the caller's list objects themselves, so entries the caller later adds or removes are
     * the ones this adapter reads.
     */
    public MyAccountTabRecyclerViewAdapter(List<Serializable> profileslist, List<Integer> types) {
        this.mDataset = profileslist;
        this.types = types;
    }


    @Override
    public int getItemViewType(int position) {
        // Returns the stored kind unchanged; no range check is made here.
        return types.get(position);
    }


    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {

        // create a new view
        RecyclerView.ViewHolder holder;
        // All layouts are inflated with MainApplication.sLastActivity as the inflater context
        // rather than the parent's context. Unknown kinds still get a DetailsViewHolder, which the
        // final bind branch relies on for its cast.
        if (viewType == VIEW_TOP) {
            View v = LayoutInflater.from(MainApplication.sLastActivity)
                    .inflate(R.layout.row_recyclerview_my_account_tab_top, parent, false);
            holder = new TopViewHolder(v);
        } else if (viewType == VIEW_DETAILS) {
            View v = LayoutInflater.from(MainApplication.sLastActivity)
                    .inflate(R.layout.row_recyclerview_my_account_tab_details, parent, false);
            holder = new DetailsViewHolder(v);
        } else if (viewType == VIEW_FOOTER) {
            View v = LayoutInflater.from(MainApplication.sLastActivity)
                    .inflate(R.layout.footer, parent, false);
            holder = new FooterViewHolder(v);
        } else {
            View v = LayoutInflater.from(MainApplication.sLastActivity)
                    .inflate(R.layout.row_recyclerview_my_account_tab_details, parent, false);
            holder = new DetailsViewHolder(v);
        }

        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewholder, final int position) {
        // Header rows: the title string decides whether the add control is shown and which screen
        // it opens.
        if (types.get(position) == VIEW_TOP) {
            profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();
            // Titles are matched case-insensitively against localized string resources, so callers
            // must build titles from those same resources. A title matching none of the four
            // checks gets the add-employee action in the last branch.
            if (((String) mDataset.get(position)).equalsIgnoreCase(MainApplication.sLastActivity.getResources().getString(R.string.insurance))) {
                ((TopViewHolder) viewholder).llAddItem.setVisibility(View.VISIBLE);
                ((TopViewHolder) viewholder).llAddItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Adding needs connectivity and a contractor record with a non-zero id;
                        // without the id an error dialog asks the user to complete account info
                        // first.
                        if (MainApplication.isConnected) {

                            if (profileResponse.getContractorInfo() != null && profileResponse.getContractorInfo().getId() != 0) {
                                Intent intent = new Intent(MainApplication.sLastActivity, UpdateInsuranceActivity.class);
                                intent.putExtra("isNew", true);
                                // Request code 1014 is also used when an insurance detail row is
                                // tapped, so one result handler covers both new and edited
                                // insurance.
                                MainApplication.sLastActivity.startActivityForResult(intent, 1014);
                            } else {
                                MsgWrapper.MsgshowErrorDialog(
                                        MainApplication.sLastActivity.getResources().getString(R.string.Error),
                                        MainApplication.sLastActivity.getResources().getString(R.string.complete_account_info));
                            }

                        } else {
                            MsgWrapper.MsgNoInternetConnection();
                        }

                    }
                });

            } else if (((String) mDataset.get(position)).equalsIgnoreCase(MainApplication.sLastActivity.getResources().getString(R.string.licence_registration))) {
                ((TopViewHolder) viewholder).llAddItem.setVisibility(View.VISIBLE);
                ((TopViewHolder) viewholder).llAddItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MainApplication.isConnected) {

                            if (profileResponse.getContractorInfo() != null && profileResponse.getContractorInfo().getId() != 0) {
                                Intent intent = new Intent(MainApplication.sLastActivity, UpdateLicenceActivity.class);
                                intent.putExtra("isNew", true);
                                // Request code 1015 is shared with licence detail rows; isNew true
                                // opens an empty licence form.
                                MainApplication.sLastActivity.startActivityForResult(intent, 1015);
                            } else {
                                MsgWrapper.MsgshowErrorDialog(
                                        MainApplication.sLastActivity.getResources().getString(R.string.Error),
                                        MainApplication.sLastActivity.getResources().getString(R.string.complete_account_info));
                            }

                        } else {
                            MsgWrapper.MsgNoInternetConnection();
                        }
                    }
                });

            } else if (((String) mDataset.get(position)).equalsIgnoreCase(MainApplication.sLastActivity.getResources().getString(R.string.agreements))) {
                ((TopViewHolder) viewholder).llAddItem.setVisibility(View.GONE);

            } else if (((String) mDataset.get(position)).equalsIgnoreCase(MainApplication.sLastActivity.getResources().getString(R.string.owner))) {

                ((TopViewHolder) viewholder).llAddItem.setVisibility(View.VISIBLE);
                ((TopViewHolder) viewholder).llAddItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Open activity to add a new owner
                        if (MainApplication.isConnected) {
                            // Unlike the other three add actions, this one also checks that
                            // profileResponse itself is non-null before reading it.
                            if (profileResponse != null && profileResponse.getContractorInfo() != null && profileResponse.getContractorInfo().getId() != 0) {
                                Intent intent = new Intent(v.getContext(), UpdateOwnerEmployeeActivity.class);
                                intent.putExtra("isOwner", true);
                                intent.putExtra("isEdit", false);
                                // isOwner true with isEdit false opens an empty owner form; code
                                // 1012 is shared with owner detail rows.
                                MainApplication.sLastActivity.startActivityForResult(intent, 1012);


                            } else {
                                MsgWrapper.MsgshowErrorDialog(
                                        MainApplication.sLastActivity.getResources().getString(R.string.Error),
                                        MainApplication.sLastActivity.getResources().getString(R.string.complete_account_info));
                            }
                        } else {
                            MsgWrapper.MsgNoInternetConnection();
                        }
                    }
                });

            } else {
                ((TopViewHolder) viewholder).llAddItem.setVisibility(View.VISIBLE);
                ((TopViewHolder) viewholder).llAddItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (MainApplication.isConnected) {
                            if (profileResponse.getContractorInfo() != null && profileResponse.getContractorInfo().getId() != 0) {

                                Intent intent = new Intent(v.getContext(), UpdateOwnerEmployeeActivity.class);
                                intent.putExtra("isOwner", false);
                                intent.putExtra("isEdit", false);
                                // isOwner false selects the employee form; code 1016 is shared
                                // with employee detail rows.
                                MainApplication.sLastActivity.startActivityForResult(intent, 1016);
                            } else {
                                MsgWrapper.MsgshowErrorDialog(
                                        MainApplication.sLastActivity.getResources().getString(R.string.Error),
                                        MainApplication.sLastActivity.getResources().getString(R.string.complete_account_info));
                            }
                        } else {
                            MsgWrapper.MsgNoInternetConnection();
                        }

                    }
                });
            }
            ((TopViewHolder) viewholder).tvItemName.setText((String) mDataset.get(position));
        } else if (types.get(position) == VIEW_DETAILS) {

            // For detail rows the object's class, not the type value, picks the variant. Each
            // branch resets visibility, margins and gravity because holders are recycled across
            // variants.
            if (mDataset.get(position) instanceof ContractorInsuranceResponse) {

                ((DetailsViewHolder) viewholder).tvStatus.setVisibility(View.GONE);
                ((DetailsViewHolder) viewholder).tvBottomDetails.setVisibility(View.VISIBLE);
                ((DetailsViewHolder) viewholder).tvName.setVisibility(View.VISIBLE);
                ((DetailsViewHolder) viewholder).restoreNameLayout();

                ((DetailsViewHolder) viewholder).taArrow.setVisibility(View.VISIBLE);

                // Insurance rows show the policy number as the name and the insurance type
                // underneath; restoreNameLayout above undoes any zeroed margins and centred
                // gravity left by an employee, owner or agreement binding.
                final ContractorInsuranceResponse insuranceObject = (ContractorInsuranceResponse) mDataset.get(position);
                ((DetailsViewHolder) viewholder).tvBottomDetails.setText(insuranceObject.getInsurance_type());
                ((DetailsViewHolder) viewholder).tvName.setText(insuranceObject.getInsurance_policy_number());

                ((DetailsViewHolder) viewholder).cvItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes both the id and the whole insurance object; no connectivity check
                        // is made before editing.
                        Intent intent = new Intent(MainApplication.sLastActivity, UpdateInsuranceActivity.class);
                        intent.putExtra("insuranceId", insuranceObject.getId());
                        intent.putExtra("insurance", insuranceObject);
                        MainApplication.sLastActivity.startActivityForResult(intent, 1014);
                    }
                });

            } else if (mDataset.get(position) instanceof ContractorEmployeeResponse) {
                ((ViewGroup.MarginLayoutParams) ((DetailsViewHolder) viewholder).tvName.getLayoutParams()).setMargins(0, 0, 0, 0);
                ((DetailsViewHolder) viewholder).tvName.setGravity(Gravity.CENTER_VERTICAL);
                ((DetailsViewHolder) viewholder).tvStatus.setVisibility(View.GONE);
                ((DetailsViewHolder) viewholder).tvBottomDetails.setVisibility(View.GONE);
                ((DetailsViewHolder) viewholder).tvName.setVisibility(View.VISIBLE);

                ((DetailsViewHolder) viewholder).taArrow.setVisibility(View.VISIBLE);

                final ContractorEmployeeResponse employeeObject = (ContractorEmployeeResponse) mDataset.get(position);
                ((DetailsViewHolder) viewholder).tvName.setText(employeeObject.getName());

                ((DetailsViewHolder) viewholder).cvItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MainApplication.isConnected) {
                            // Editing needs connectivity and passes only the employee id, not the
                            // object.
                            Intent intent = new Intent(MainApplication.sLastActivity, UpdateOwnerEmployeeActivity.class);
                            intent.putExtra("isEdit", true);
                            intent.putExtra("isOwner", false);
                            intent.putExtra("employee_id", employeeObject.getEmployeeId());
                            MainApplication.sLastActivity.startActivityForResult(intent, 1016);

                        } else {
                            MsgWrapper.MsgNoInternetConnection();
                        }


                    }
                });
            } else if (mDataset.get(position) instanceof ContractorOwnerResponse) {
                ((ViewGroup.MarginLayoutParams) ((DetailsViewHolder) viewholder).tvName.getLayoutParams()).setMargins(0, 0, 0, 0);
                ((DetailsViewHolder) viewholder).tvName.setGravity(Gravity.CENTER_VERTICAL);

                ((DetailsViewHolder) viewholder).tvStatus.setVisibility(View.GONE);
                ((DetailsViewHolder) viewholder).tvBottomDetails.setVisibility(View.GONE);
                ((DetailsViewHolder) viewholder).tvName.setVisibility(View.VISIBLE);

                ((DetailsViewHolder) viewholder).taArrow.setVisibility(View.VISIBLE);

                final ContractorOwnerResponse ownerObject = (ContractorOwnerResponse) mDataset.get(position);
                ((DetailsViewHolder) viewholder).tvName.setText(ownerObject.getName());

                ((DetailsViewHolder) viewholder).cvItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MainApplication.isConnected) {
                            // Same pattern as employees, keyed by the contractor owner id with
                            // isOwner true.
                            Intent intent = new Intent(MainApplication.sLastActivity, UpdateOwnerEmployeeActivity.class);
                            intent.putExtra("isEdit", true);
                            intent.putExtra("isOwner", true);
                            intent.putExtra("owner_id", ownerObject.getContractor_owner_id());
                            MainApplication.sLastActivity.startActivityForResult(intent, 1012);
                        } else {
                            MsgWrapper.MsgNoInternetConnection();
                        }
                    }
                });

            } else if (mDataset.get(position) instanceof ContractorLicenceResponse) {
                ((DetailsViewHolder) viewholder).tvBottomDetails.setVisibility(View.VISIBLE);
                ((DetailsViewHolder) viewholder).taArrow.setVisibility(View.VISIBLE);
                ((DetailsViewHolder) viewholder).tvName.setVisibility(View.VISIBLE);
                ((DetailsViewHolder) viewholder).restoreNameLayout();
                // Licence rows show a status label only when an expiry date exists; otherwise the
                // status is hidden and the expiry text stays empty.
                final ContractorLicenceResponse licenceObject = (ContractorLicenceResponse) mDataset.get(position);
                String strLicenceExpiry = "";
                if (licenceObject.getLicenceExpiry() != null) {
                    Calendar mExpriyDate = Calendar.getInstance();
                    mExpriyDate.setTime(licenceObject.getLicenceExpiry());
                    strLicenceExpiry = Utils.sdfDayDateProfile.format(mExpriyDate.getTime());
                    // A date in the year 1970 is displayed as blank, but the comparison below
                    // still runs on it, so such a row reports expired.
                    if (mExpriyDate.get(Calendar.YEAR) == 1970)
                        strLicenceExpiry = "";
                    long expiryTime = mExpriyDate.getTimeInMillis();
                    long currentTime = Calendar.getInstance().getTimeInMillis();
                    // Current time must be strictly later than the expiry to count as expired
                    // (red); an expiry equal to now or later is current (green). For example, a
                    // licence expiring next month shows current.
                    if (currentTime > expiryTime) {
                        ((DetailsViewHolder) viewholder).tvStatus.setText(R.string.expired);
                        ((DetailsViewHolder) viewholder).tvStatus.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_red_accent_400));

                    } else {
                        ((DetailsViewHolder) viewholder).tvStatus.setText(R.string.current);
                        ((DetailsViewHolder) viewholder).tvStatus.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_material_green_500));
                    }
                    ((DetailsViewHolder) viewholder).tvStatus.setVisibility(View.VISIBLE);
                } else
                    ((DetailsViewHolder) viewholder).tvStatus.setVisibility(View.GONE);

                // Any type other than "trade", ignoring case, is laid out as a driver licence.
                if (licenceObject.getType().equalsIgnoreCase("trade")) {
                    String strLicenceStart = "";

                    if (licenceObject.getLicenceStart() != null) {

                        Calendar mStartDate = Calendar.getInstance();
                        mStartDate.setTime(licenceObject.getLicenceStart());
                        strLicenceStart = Utils.sdfDayDateProfile.format(mStartDate.getTime());
                        // As with the expiry, a start date in 1970 becomes an empty string, which
                        // selects the shorter details format below.
                        if (mStartDate.get(Calendar.YEAR) == 1970)
                            strLicenceStart = "";
                    }
                    ((DetailsViewHolder) viewholder).tvName.setText(R.string.trade_licence);

                    String details = "";
                    // With no start date the text is: no label, number, class label, licence type,
                    // expiry label, expiry. With a start date the start date is added and joined
                    // to the expiry by " / ", using a different expiry label resource. Spacing
                    // other than the added " " must come from the resources.
                    if (strLicenceStart.equalsIgnoreCase(""))
                        details = MainApplication.sLastActivity.getString(R.string.no_) + " "
                                + licenceObject.getLicenceNumber() + MainApplication.sLastActivity.getString(R.string.licence_class_)
                                + " " + licenceObject.getLicenceType() + MainApplication.sLastActivity.getString(R.string.expiry_)
                                + " " + strLicenceExpiry;
                    else
                        details = MainApplication.sLastActivity.getString(R.string.no_) + " "
                                + licenceObject.getLicenceNumber() + MainApplication.sLastActivity.getString(R.string.licence_class_)
                                + " " + licenceObject.getLicenceType() + MainApplication.sLastActivity.getString(R.string.start_)
                                + " " + strLicenceStart + " / " +
                                MainApplication.sLastActivity.getString(R.string.expiry_without_new_line)
                                + " " + strLicenceExpiry;
                    ((DetailsViewHolder) viewholder).tvBottomDetails.setText(details);
                } else {

                    ((DetailsViewHolder) viewholder).tvName.setText(R.string.driver_licence);
                    // Driver licences show only the number and expiry, with no class or start
                    // date.
                    String details = MainApplication.sLastActivity.getString(R.string.no_) + " "
                            + licenceObject.getLicenceNumber() + MainApplication.sLastActivity.getString(R.string.expiry_)
                            + " " + strLicenceExpiry;
                    ((DetailsViewHolder) viewholder).tvBottomDetails.setText(details);
                }

                ((DetailsViewHolder) viewholder).cvItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MainApplication.sLastActivity, UpdateLicenceActivity.class);
                        // The full licence object goes to the edit screen, and isNew false marks
                        // it as an edit.
                        intent.putExtra("licenceObject", licenceObject);
                        intent.putExtra("isNew", false);
                        MainApplication.sLastActivity.startActivityForResult(intent, 1015);
                    }
                });

            } else if (mDataset.get(position) instanceof ContractorAgreements) {
                ((ViewGroup.MarginLayoutParams) ((DetailsViewHolder) viewholder).tvName.getLayoutParams()).setMargins(0, 0, 0, 0);
                ((DetailsViewHolder) viewholder).tvName.setGravity(Gravity.CENTER_VERTICAL);

                ((DetailsViewHolder) viewholder).tvStatus.setVisibility(View.GONE);
                ((DetailsViewHolder) viewholder).tvBottomDetails.setVisibility(View.GONE);
                ((DetailsViewHolder) viewholder).tvName.setVisibility(View.VISIBLE);

                ((DetailsViewHolder) viewholder).taArrow.setVisibility(View.VISIBLE);

                final ContractorAgreements agreementsObject = (ContractorAgreements) mDataset.get(position);
                // Builds the signed-at label followed by a space; only when a signing date exists
                // does it add the "on" label and the date. For example, with no date the text is
                // just the label plus a trailing space.
                StringBuilder sb = new StringBuilder();
                sb.append(MainApplication.sLastActivity.getString(R.string.signed_at));
                sb.append(" ");
                if (agreementsObject.getSigned_at() != null) {
                    sb.append(MainApplication.sLastActivity.getString(R.string.on));
                    sb.append(" ");

                    sb.append(Utils.getDateFormat(false).format(agreementsObject.getSigned_at()));

                }
                ((DetailsViewHolder) viewholder).tvName.setText(sb.toString());

                ((DetailsViewHolder) viewholder).cvItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The dialog is only shown when an activity is recorded, and it is posted
                        // to that activity's UI thread. Any exception while creating or showing it
                        // is printed and reported to Crashlytics rather than thrown out of the
                        // click.
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ContractorAgreementDialog contractorAgreementDialog = ContractorAgreementDialog.getInstance(agreementsObject);
                                        contractorAgreementDialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "ContractorAgreementDialog");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }

                                }
                            });
                        }
                    }
                });

            }
        } else if (types.get(position) == VIEW_FOOTER) {
            View shadow = ((FooterViewHolder) viewholder).v_shadow;

            // Visibility is set on every bind rather than left to the layout default.
            shadow.setVisibility(View.VISIBLE);

        } else {
            ((DetailsViewHolder) viewholder).tvBottomDetails.setVisibility(View.GONE);
            ((DetailsViewHolder) viewholder).taArrow.setVisibility(View.GONE);
            ((DetailsViewHolder) viewholder).tvName.setText(((String) mDataset.get(position)));
            ((DetailsViewHolder) viewholder).tvName.setTextColor(Color.parseColor("#cccccc"));
            ((ViewGroup.MarginLayoutParams) ((DetailsViewHolder) viewholder).tvName.getLayoutParams()).setMargins(0, 0, 0, 0);
            ((DetailsViewHolder) viewholder).tvName.setGravity(Gravity.CENTER_VERTICAL);
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from types alone, so mDataset needs at least this many entries.
        return types.size();
    }


    // View holder for section headers
    private class TopViewHolder extends RecyclerView.ViewHolder {
        /**
         * Section title text, set from the String at the row's index on each bind.
         */
        private TextView tvItemName;
        /**
         * Add control; its visibility and click listener are set during binding, not here.
         */
        private ViewGroup llAddItem;

        private TopViewHolder(View v) {
            super(v);
            tvItemName = (TextView) itemView.findViewById(R.id.row_recyclerview_my_account_tab_top_tvItemName);
            llAddItem = (ViewGroup) itemView.findViewById(R.id.row_recyclerview_my_account_tab_top_llAddItem);


        }
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {
        /**
         * Shadow view made visible whenever a footer is bound.
         */
        private View v_shadow;

        private FooterViewHolder(View v) {
            super(v);
            v_shadow = (View) itemView.findViewById(R.id.v_shadow);
        }
    }

    // View holder for detail rows
    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName;
        private TextView tvStatus;
        private TextView tvBottomDetails;
        private TextView taArrow;
        private LinearLayout cvItem;
        /**
         * tvName's left, top, right and bottom margins as inflated, captured once so
         * restoreNameLayout can undo the zeroing done for single-line rows.
         */
        private int[] nameMargins;
        private int nameGravity;

        /**
         * The cast requires tvName's layout params to be MarginLayoutParams, which both
         * restoreNameLayout and the margin-zeroing bind branches also assume.
         */
        private DetailsViewHolder(View v) {
            super(v);
            tvName = (TextView) itemView.findViewById(R.id.row_recyclerview_my_account_tab_details_tvName);
            tvStatus = (TextView) itemView.findViewById(R.id.row_recyclerview_my_account_tab_details_tvStatus);
            tvBottomDetails = (TextView) itemView.findViewById(R.id.row_recyclerview_my_account_tab_details_tvBottomDetails);
            // Found as an IconTextView but held as a plain TextView, since only its visibility is
            // changed.
            taArrow = (IconTextView) itemView.findViewById(R.id.row_recyclerview_my_account_tab_details_taArrow);
            cvItem = (LinearLayout) itemView.findViewById(R.id.row_recyclerview_my_account_tab_details_cvItem);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) tvName.getLayoutParams();
            nameMargins = new int[]{lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin};
            nameGravity = tvName.getGravity();
        }

        /**
         * Puts back the margins and gravity captured in the constructor; insurance and licence
         * rows call it because another row kind may have zeroed them on this recycled holder.
         */
        private void restoreNameLayout() {
            ((ViewGroup.MarginLayoutParams) tvName.getLayoutParams()).setMargins(nameMargins[0], nameMargins[1], nameMargins[2], nameMargins[3]);
            tvName.setGravity(nameGravity);
        }
    }

}
