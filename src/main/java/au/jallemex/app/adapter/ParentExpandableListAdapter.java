/*
 * Drives the home screen's expandable menu: group headers come from a list of titles, each title
 * keys its child row labels in a map, and a parallel icon list gives one header icon per position.
 * Each header and child view is bound by matching its label case-insensitively against string
 * resources, and the match decides which widgets show and which count badge is fetched from the
 * Booking, Invoice or Complaint tables. Badges are drawn by setRow and setOval, which size and
 * tint an oval background from the count text. The profile header also starts worker threads:
 * goOnline posts a status change and then has the list redrawn, while getProfileData shows a
 * progress overlay and opens the profile screen from the cached profile response.
 */
package au.jallemex.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.HomesActivity;
import au.jallemex.app.activity.profile.ProfileActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.profile.MsgProfileResponse;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.Complaint;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.db.table.User;
import au.jallemex.app.fontawesome.TextAwesome;
import au.jallemex.app.singleton.ProfileSignelton;
import au.jallemex.app.view.CircleTransform;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import okhttp3.FormBody;

public class ParentExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Used for inflating and for resources, colors and drawables; most labels are resolved through
     * it, so the header and child strings must equal these resources' text, ignoring case, to be
     * recognised.
     */
    private Context context;
    /**
     * Its order fixes group positions, and getGroupId returns the position itself.
     */
    private List<String> listDataHeader;
    /**
     * Keyed by the header string itself, so a header with no entry in this map yields zero
     * children.
     */
    private HashMap<String,List<String>> listDataChild;

    /**
     * Indexed by group position in getGroupView, so it needs at least as many entries as
     * listDataHeader; a shorter list throws there, outside any try.
     */
    private List<String> icons;

    /**
     * Keeps the caller's list and map references as given, so later changes to them appear once
     * the list view is told the data changed.
     */
    public ParentExpandableListAdapter(Context context, List<String> listDataHeader, HashMap<String, List<String>> listChildData, List<String> icons) {
        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listChildData;

        this.icons = icons;
    }

    /**
     * Looks up the child list by header string, then the label by position; a missing key or an
     * out-of-range index throws, is caught, and yields an empty string, which getChildView then
     * treats like any other label.
     */
    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        try {
            // Objects.requireNonNull exists only from API 19, so older devices index the map
            // result directly; both paths throw on a missing key and end in the same catch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                return Objects.requireNonNull(this.listDataChild.get(this.listDataHeader.get(groupPosition))).get(childPosititon);
        else {
                return this.listDataChild.get(this.listDataHeader.get(groupPosition)).get(childPosititon);
            }
        }catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Child ids are just positions and repeat across groups; hasStableIds returning false keeps
     * the list from relying on them.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        try {
            // Recycled rows come back with their previous state, so the branches below set or
            // reset every widget they touch.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Falls back to the application context's inflater when the system service lookup
                // returns null.
                if (inflater != null) {
                    convertView = inflater.inflate(R.layout.ex_list_item_homes,parent,false );
                } else {
                    LayoutInflater vi = LayoutInflater.from(MainApplication.getContext());
                    convertView = vi.inflate(R.layout.ex_list_item_homes,parent,false);
                }
            }

            TextView txtListChild = convertView.findViewById(R.id.lblListItem);
            TextView textCountText = convertView.findViewById(R.id.txtCountt);
            ImageView ta_arrow = convertView.findViewById(R.id.ta_arrow);

            LinearLayout LLl1 = convertView.findViewById(R.id.llRootsf);
            // Clears the highlight a recycled All Bookings row may still carry.
            LLl1.setBackground(null);

            RelativeLayout llstatus = convertView.findViewById(R.id.llstatus);

            // Child rows never show the arrow and always show the status area.
            ta_arrow.setVisibility(View.GONE);
            llstatus.setVisibility(View.VISIBLE);

            String groupName = getGroup(groupPosition).toString();
            String childName = (String) getChild(groupPosition, childPosition);
            txtListChild.setText(childName);
            txtListChild.setTextColor(ContextCompat.getColor(context, R.color.color_gray_333));
            // Profile children show only their label, with the count badge hidden.
            if (groupName.equalsIgnoreCase(context.getString(R.string.home_tabs_profile))) {
                txtListChild.setTextColor(ContextCompat.getColor(context, R.color.color_gray_333));
                textCountText.setVisibility(View.GONE);
            } else if (groupName.equalsIgnoreCase(context.getString(R.string.home_tabs_bookings))) {

                // This label, and the rejected and awaiting-approval labels below, are resolved
                // through MainApplication.sLastActivity rather than context; if that field is null
                // the exception is caught and recorded, and the row is returned partly bound.
                if (childName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.statustabs_bookingrequests))) {


                    // getTotalStatus returns the count as a string, and comparing it to "0"
                    // decides between a green badge and a cleared one: "3" gets a small green
                    // oval, while "0" leaves an empty label with no background.
                    String stringCountNewRequestsText = Booking.getTotalStatus(context.getResources().getString(R.string.countNewRequests), false);
                    if (!stringCountNewRequestsText.equals("" + 0)) {
                        textCountText.setText(stringCountNewRequestsText);
                        setOval(ContextCompat.getColor(context, R.color.color_material_green_500), textCountText);
                    } else {
                        textCountText.setBackground(null);
                        textCountText.setText("");
                    }

                } else if (childName.equalsIgnoreCase(context.getResources().getString(R.string.status_tabs_awaiting_update))) {

                    // The count key is a separate untranslatable string while the shown label is
                    // translated, so matching uses the localized text and counting uses the fixed
                    // key.
                    String stringAwaitingUpdate = Booking.getTotalStatus(context.getResources().getString(R.string.untranslatable_status_tabs_awaiting_update), false);
                    if (!stringAwaitingUpdate.equals("" + 0)) {
                        textCountText.setText(stringAwaitingUpdate);
                        setOval(ContextCompat.getColor(context, R.color.color_material_orange_500), textCountText);
                    } else {
                        textCountText.setBackground(null);
                        textCountText.setText("");
                    }


                } else if (childName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.accept_status_list_rejected))) {

                    String stringRejectedBooking = Booking.getTotalStatus(context.getResources().getString(R.string.untranslatable_accept_status_list_rejected), false);
                    if (!stringRejectedBooking.equals("" + 0)) {
                        textCountText.setText(stringRejectedBooking);
                        setOval(ContextCompat.getColor(context, R.color.color_gray_9e), textCountText);
                    } else {
                        textCountText.setBackground(null);
                        textCountText.setText("");
                    }
                } else if (childName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.awaitingApprovalString))) {
                        // Unlike the three colored cases above, the text is set even when it is
                        // "0"; setRow then blanks it and removes the badge.
                        String stringA = Booking.getTotalStatus(context.getResources().getString(R.string.untranslatable_awaiting_approval), false);
                        textCountText.setText(stringA);
                        setRow(stringA, textCountText, txtListChild);
                } else if (childName.equalsIgnoreCase(context.getResources().getString(R.string.AllBooking))) {
                    // All Bookings gets a translucent white row background and no count lookup.
                    LLl1.setBackgroundColor(ContextCompat.getColor(context, R.color.color_white_transparent_90_1));
                } else {
                    // Any other bookings label becomes a count key by mapping it to its English
                    // status and upper-casing it; the result goes straight to
                    // Booking.getTotalStatus.
                    String englishStatus = Utils.getEnglishStatus(childName).toUpperCase();
                    String stringCountText = Booking.getTotalStatus(englishStatus, false);
                    textCountText.setText(stringCountText);
                    setRow(stringCountText, textCountText, txtListChild);
                }
                // The badge is hidden only when All Bookings is the last child; in any other
                // position it stays visible.
                if (isLastChild && childName.equalsIgnoreCase(context.getResources().getString(R.string.AllBooking))) {
                    textCountText.setVisibility(View.GONE);
                } else {
                    textCountText.setVisibility(View.VISIBLE);
                }
            } else if (groupName.equalsIgnoreCase(context.getString(R.string.home_tabs_invoices))) {
                String stringCountText;

                // Open, Unpaid, Overdue, New Refunds and New Payments show a gray badge from
                // Invoice.getCountStatus; Closed, All, Payments Received, Refunds and Void hide
                // the badge and keep the plain gray text.
                if (childName.equalsIgnoreCase(context.getResources().getString(R.string.Invoice_Open))) {
                    textCountText.setVisibility(View.VISIBLE);
                    stringCountText = Invoice.getCountStatus(context.getResources().getString(R.string.countOfOpen));
                    textCountText.setText(stringCountText);

                    setRow(stringCountText, textCountText, txtListChild);

                } else if (childName.equalsIgnoreCase(context.getResources().getString(R.string.Invoice_Unpaid))) {
                    textCountText.setVisibility(View.VISIBLE);
                    stringCountText = Invoice.getCountStatus(context.getResources().getString(R.string.countOfUnpaid));
                    textCountText.setText(stringCountText);

                    setRow(stringCountText, textCountText, txtListChild);

                } else if (childName.equalsIgnoreCase(context.getResources().getString(R.string.Invoice_Overdue))) {
                    textCountText.setVisibility(View.VISIBLE);
                    stringCountText = Invoice.getCountStatus(context.getResources().getString(R.string.countOfOverdue));
                    textCountText.setText(stringCountText);

                    setRow(stringCountText, textCountText, txtListChild);

                } else if (childName.equalsIgnoreCase(context.getResources().getString(R.string.Invoice_Closed))) {
                    textCountText.setVisibility(View.GONE);
                    txtListChild.setTextColor(ContextCompat.getColor(context,R.color.color_gray_333));
                } else if (childName.equalsIgnoreCase(context.getResources().getString(R.string.Invoice_New_Refunds))) {
                    textCountText.setVisibility(View.VISIBLE);
                    stringCountText = Invoice.getCountStatus(context.getResources().getString(R.string.countNewRefunds));
                    textCountText.setText(stringCountText);

                    setRow(stringCountText, textCountText, txtListChild);

                } else if (childName.equalsIgnoreCase(context.getResources().getString(R.string.Invoice_New_Payments))) {
                    textCountText.setVisibility(View.VISIBLE);
                    stringCountText = Invoice.getCountStatus(context.getResources().getString(R.string.countUnapprovedPayments));
                    textCountText.setText(stringCountText);

                    setRow(stringCountText, textCountText, txtListChild);

                } else if (childName.equalsIgnoreCase(context.getResources().getString(R.string.Invoice_AllInvoice))) {
                    textCountText.setVisibility(View.GONE);
                    txtListChild.setTextColor(ContextCompat.getColor(context,R.color.color_gray_333));
                }else if (childName.equalsIgnoreCase(context.getResources().getString(R.string.Invoice_Payments_Received))) {
                    textCountText.setVisibility(View.GONE);
                    txtListChild.setTextColor(ContextCompat.getColor(context,R.color.color_gray_333));
                }else if (childName.equalsIgnoreCase(context.getResources().getString(R.string.Invoice_Refunds))) {
                    textCountText.setVisibility(View.GONE);
                    txtListChild.setTextColor(ContextCompat.getColor(context,R.color.color_gray_333));
                }else if (childName.equalsIgnoreCase(context.getResources().getString(R.string.Invoice_Void))) {
                    textCountText.setVisibility(View.GONE);
                    txtListChild.setTextColor(ContextCompat.getColor(context,R.color.color_gray_333));
                }

            }
        }catch (Exception e){
            // Any failure is reported to Crashlytics, and the row is still returned as bound so
            // far; it is null only if inflation itself failed.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Returns 0 when the header has no child list or groupPosition is out of range, so such groups
     * expand to nothing.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        int size = 0;
        try {
            // The map is read twice with the same key, so the null check here guards the size call
            // on the next line.
            if (this.listDataChild.get(this.listDataHeader.get(groupPosition)) != null)
        size = this.listDataChild.get(this.listDataHeader.get(groupPosition)).size();
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return size;
    }


    @Override
    public Object getGroup(int groupPosition) {
        // Throws IndexOutOfBoundsException for positions outside listDataHeader.
        return this.listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Binds one of three header layouts chosen by title: the profile card, the make-booking block,
     * or a plain labeled row with an optional complaints badge and expand arrow.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);

        if (convertView == null) {
            // Inflated without a parent, so the ex_header root's layout attributes that need a
            // parent are not applied.
            convertView = View.inflate(context, R.layout.ex_header, null);
        }
        TextAwesome meTv = convertView.findViewById(R.id.header_icon);
        RelativeLayout meTvimg = convertView.findViewById(R.id.Rl_imgAvatar);
        TextView lblListHeader =  convertView.findViewById(R.id.lblListHeader);
        ImageView imgAvatar = convertView.findViewById(R.id.imgAvatar);
        TextView txtContractorName =  (TextView) convertView.findViewById(R.id.txtContractorName);
        ImageView txtStutsIcons = (ImageView) convertView.findViewById(R.id.txtStutsIcons);
        RatingBar ContractorRating = (RatingBar) convertView.findViewById(R.id.ContractorRating);
        TextView btn_go_online = (TextView) convertView.findViewById(R.id.btn_go_online);
        ViewGroup ll_select = convertView.findViewById(R.id.ll_select);
        RelativeLayout llMainHeader = convertView.findViewById(R.id.llMainHeader);
        IconTextView itv_arrow = convertView.findViewById(R.id.itv_arrow);
        IconTextView itv_arrow_profile = convertView.findViewById(R.id.itv_arrow_profile);
        ViewGroup ll_make_booking = convertView.findViewById(R.id.ll_make_booking);


        // The loop sets icons.get(groupPosition) exactly once when groupPosition is a valid header
        // index; for example, position 2 of 5 headers sets icons.get(2).
        for (int i = 0; i < listDataHeader.size(); i++) {
            if (groupPosition == i) {
                    meTv.setText(icons.get(i));
            }
        }

        // Both arrows follow the expanded state; which of them is visible depends on the header
        // type below.
        if (isExpanded) {
            itv_arrow.setText(R.string.md_chevron_up);
            itv_arrow_profile.setText(R.string.md_chevron_up);
        } else {
            itv_arrow.setText(R.string.md_chevron_down);
            itv_arrow_profile.setText(R.string.md_chevron_down);
        }
        if (headerTitle.equalsIgnoreCase(context.getString(R.string.home_tabs_profile))) {
            try {
                llMainHeader.setVisibility(View.GONE);
                ll_make_booking.setVisibility(View.GONE);
                meTvimg.setVisibility(View.VISIBLE);

                // Tapping either the avatar container or the image runs getProfileData, passing
                // ll_select as the progress overlay and the avatar container as the view to
                // disable.
                meTvimg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getProfileData(ll_select,meTvimg);
                    }

                });

                txtContractorName.setTextColor(ContextCompat.getColor(context, R.color.color_gray_333));
                // These reads need a logged-in user; a null user throws inside this try, and the
                // rest of the profile card is left unbound.
                txtContractorName.setText(MainApplication.getLoginUser().getUsername());
                ContractorRating.setRating(MainApplication.getLoginUser().getContractorRate());

                // Picasso shows the default avatar while loading and on failure, and crops the
                // loaded image to a circle.
                Picasso.get().load(Utils.getLink(RequestWrapper.PROTOCOL_PATH, MainApplication.getLoginUser().getAvatar())).placeholder(R.drawable.ic_user_avatar).
                        error(R.drawable.ic_user_avatar).transform(new CircleTransform()).into(imgAvatar);

                imgAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getProfileData(ll_select,meTvimg);
                    }

                });
                // The status picks the indicator: online hides the go-online button, offline shows
                // it wired to goOnline, and any other value or null shows the online icon with no
                // button. Only the non-null unknown-status branch leaves the background resource
                // as it was.
                String strStatus = MainApplication.getLoginUser().getStatus();
                if (strStatus != null) {
                    if (strStatus.equalsIgnoreCase(context.getResources().getString(R.string.online))) {
                        txtStutsIcons.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_onlines));
                        txtStutsIcons.setBackgroundResource(R.drawable.ic_onlines);
                        btn_go_online.setVisibility(View.GONE);
                    } else if (strStatus.equalsIgnoreCase(context.getResources().getString(R.string.offline))) {
                        btn_go_online.setVisibility(View.VISIBLE);
                        txtStutsIcons.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_offonline));
                        txtStutsIcons.setBackgroundResource(R.drawable.ic_offonline);
                        // The listener is set again on every bind and replaces the one a recycled
                        // header had.
                        btn_go_online.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                goOnline();
                            }
                        });
                    } else {
                        txtStutsIcons.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_onlines));
                        btn_go_online.setVisibility(View.GONE);
                    }
                }else {
                    txtStutsIcons.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_onlines));
                    txtStutsIcons.setBackgroundResource(R.drawable.ic_onlines);
                    btn_go_online.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        } else if (headerTitle.equalsIgnoreCase(context.getResources().getString(R.string.home_tabs_add_new_booking))) {
            // The make-booking header shows only its own block; its label and arrows stay hidden
            // along with llMainHeader.
            meTvimg.setVisibility(View.GONE);
            llMainHeader.setVisibility(View.GONE);
            ll_make_booking.setVisibility(View.VISIBLE);
        } else {
            meTvimg.setVisibility(View.GONE);
            ll_make_booking.setVisibility(View.GONE);
            llMainHeader.setVisibility(View.VISIBLE);
            lblListHeader.setText(headerTitle);

            // Looked up inside the header view, so it is the header's own badge, separate from any
            // child row's.
            TextView stringCountText = convertView.findViewById(R.id.txtCountt);
            if (headerTitle.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.hometabs_complaints))) {
                // Passes true where the child rows pass false, and parses the string result to an
                // int, so only a nonzero unresolved count shows a white-on-gray badge; every other
                // title hides the badge.
                int i = Utils.ParseInteger(Booking.getTotalStatus(context.getResources().getString(R.string.unresolved_complaints), true));
                if (i != 0) {
                    stringCountText.setVisibility(View.VISIBLE);
                    stringCountText.setText("" + i);
                    stringCountText.setTextColor(ContextCompat.getColor(context, R.color.color_white));
                    setOval(ContextCompat.getColor(context, R.color.color_gray_9e), stringCountText);
                } else {
                    stringCountText.setVisibility(View.GONE);
                }
            } else {
                stringCountText.setVisibility(View.GONE);
            }
            // New estimate, new invoice, estimates, complaints and reports hide the expand arrow,
            // and every other title shows it; all branches set the same gray text color.
            if (headerTitle.equalsIgnoreCase(context.getResources().getString(R.string.home_tabs_add_new_estimate))) {
                lblListHeader.setTextColor(ContextCompat.getColor(context, R.color.color_gray_333));
                itv_arrow.setVisibility(View.GONE);
            } else if(headerTitle.equalsIgnoreCase(context.getResources().getString(R.string.home_tabs_add_new_invoice))) {
                lblListHeader.setTextColor(ContextCompat.getColor(context, R.color.color_gray_333));
                itv_arrow.setVisibility(View.GONE);
            }else if (headerTitle.equalsIgnoreCase(context.getResources().getString(R.string.home_tabs_estimates))) {
                lblListHeader.setTextColor(ContextCompat.getColor(context, R.color.color_gray_333));
                itv_arrow.setVisibility(View.GONE);
            } else if (headerTitle.equalsIgnoreCase(context.getResources().getString(R.string.hometabs_complaints))) {
                // With no complaints at all, the badge background is cleared; whether the badge is
                // visible was already decided above from the unresolved count.
                if (Complaint.getComplaintsCount() == 0) {
                    lblListHeader.setTextColor(ContextCompat.getColor(context, R.color.color_gray_333));
                    stringCountText.setBackground(null);
                } else {
                    lblListHeader.setTextColor(ContextCompat.getColor(context, R.color.color_gray_333));
                }itv_arrow.setVisibility(View.GONE);
            } else if (headerTitle.equalsIgnoreCase(context.getResources().getString(R.string.hometabs_reports))) {
                itv_arrow.setVisibility(View.GONE);
                lblListHeader.setTextColor(ContextCompat.getColor(context, R.color.color_gray_333));
            } else {
                lblListHeader.setTextColor(ContextCompat.getColor(context, R.color.color_gray_333));
                itv_arrow.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row is selectable, including All Bookings and rows whose badge is hidden.
        return true;
    }

    /**
     * Shows a gray badge for a nonzero count; otherwise it blanks the text and removes the badge.
     * The test is against the exact string "0", so a value such as "00" still gets a badge, and a
     * null count throws and is caught.
     */
    private void setRow(String stringCountText, TextView textView, TextView textView2) {
        try {
            if (!stringCountText.equals("" + 0)) {
                textView.setText(stringCountText);
                setOval(ContextCompat.getColor(context, R.color.color_gray_9e), textView);
            } else {
                textView.setText("");
                textView.setBackground(null);
                // Padding is reset to the small-badge values, so a recycled row that showed a
                // badge keeps the same spacing.
                textView.setPadding(dp(9), dp(3), dp(9), dp(3));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Picks a small or wide badge background by text length and tints it
    private void setOval(int color, TextView textView2) {
        // With text "7" the small oval and 9dp side padding are used, and with "12" the big oval
        // and 8dp; empty text falls through to the small oval with 8dp. The "1" case ends up the
        // same as any other single character.
        try {
            String value = textView2.getText().toString();
            int size = value.length();
            if (value.equals("1")) {
                textView2.setBackground(ContextCompat.getDrawable(context, R.drawable.oval_small));
                textView2.setPadding(dp(9), dp(3), dp(9), dp(3));
            } else if (size == 1) {
                textView2.setBackground(ContextCompat.getDrawable(context, R.drawable.oval_small));
                textView2.setPadding(dp(9), dp(3), dp(9), dp(3));
            } else if (size >= 2) {
                textView2.setBackground(ContextCompat.getDrawable(context, R.drawable.oval_big));
                textView2.setPadding(dp(8), dp(3), dp(8), dp(3));
            } else {
                textView2.setBackground(ContextCompat.getDrawable(context, R.drawable.oval_small));
                textView2.setPadding(dp(8), dp(3), dp(8), dp(3));
            }

            // SRC_ATOP paints the color over the drawable's opaque pixels, so the oval keeps its
            // shape and takes the badge color.
            textView2.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Multiplies by screen density and truncates toward zero: at density 2.75, dp(9) is 24.75 and
     * returns 24.
     */
    private int dp(int px) {
        return (int) (px * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Connectivity is checked once on the calling thread; the request returns its response
     * directly, so it runs on a new thread.
     */
    private void goOnline() {
        if (MainApplication.isConnected) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FormBody.Builder builder = new FormBody.Builder();

                    // Sends an empty status text together with the status online.
                    builder.add("status_text", "");
                    builder.add("status", "online");

                    MsgProfileResponse msgProfileResponse = RequestWrapper.changeContractorStatus(builder);
                    // A null response, or one not marked authorized, is reported as a server
                    // error.
                    if(msgProfileResponse != null && msgProfileResponse.getAuthrezed()) {
                        switch (msgProfileResponse.getType()) {
                            case success:
                                try {

                                    // On success the new status is written to the in-memory login
                                    // user, shared preferences, the cached profile response if one
                                    // is loaded, and the User table, in that order.
                                    MainApplication.getLoginUser().setStatus("online");

                                    SharedPreferenceConstant.setSharedPreferenceGoOnlineStatus(MainApplication.sLastActivity,MainApplication.getLoginUser().getStatus());
                                    if (ProfileSignelton.INSTANCE.getProfileResponse()!=null && ProfileSignelton.INSTANCE.getProfileResponse().getContractorInfo() !=null){
                                        ProfileSignelton.INSTANCE.getProfileResponse().getContractorInfo().setStatus(MainApplication.sLastActivity.getString(R.string.online));
                                    }
                                    User.UpdateProfile(MainApplication.getLoginUser());
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    e.printStackTrace();
                                }

                                // The list is invalidated on the UI thread so getGroupView rebinds
                                // the profile header and hides the go-online button; this happens
                                // only when the last activity is a HomesActivity.
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (MainApplication.sLastActivity instanceof HomesActivity){
                                                ((HomesActivity) MainApplication.sLastActivity).expListView.invalidateViews();
                                            }
                                        }
                                    });
                                }

                                break;
                            case error:
                                // The error dialog shows the server's message under the localized
                                // Error title.
                                MsgWrapper.MsgshowErrorDialog(MainApplication.sContext.getResources().getString(R.string.Error), msgProfileResponse.getMsg());
                                break;
                            default:
                                break;
                        }
                    }else {
                        MsgWrapper.MsgWrongFromServer();
                    }
                }
            }).start();
        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    /**
     * Posts to the last activity's UI thread because it is called from a worker thread; it shows
     * the overlay and disables the tapped view, which then ignores further taps. Does nothing when
     * no activity is recorded.
     */
    private void showRingProgress(final ViewGroup ll_select, final ViewGroup rlData) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (ll_select != null)
                            ll_select.setVisibility(View.VISIBLE);
                        if (rlData != null)
                            rlData.setEnabled(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Reverses showRingProgress; a second call sets the same state again, which matters because
     * getProfileData can call it twice.
     */
    private void dismissRingProgress(final ViewGroup ll_select, final ViewGroup rlData) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (ll_select != null)
                            ll_select.setVisibility(View.GONE);

                        if (rlData != null)
                            rlData.setEnabled(true);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Does not fetch the profile: it only checks the cached ProfileSignelton response, opens
     * ProfileActivity at child position 0 with a fade when that response exists and is authorized,
     * and otherwise shows a server or connectivity message.
     */
    private void getProfileData(final ViewGroup ll_select, final ViewGroup rlData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    showRingProgress(ll_select, rlData);
                    if (MainApplication.isConnected) {
                        ProfileResponse profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();
                        if(profileResponse != null && profileResponse.getAuthrezed()) {
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(MainApplication.sLastActivity, ProfileActivity.class);
                                        intent.putExtra("childPosition", 0);
                                        MainApplication.sLastActivity.startActivity(intent);
                                        MainApplication.sLastActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    }
                                });
                            }
                            // On success the overlay is dismissed here and again after the branch;
                            // every path that does not throw reaches the second call.
                            dismissRingProgress(ll_select, rlData);
                        }else {
                            MsgWrapper.MsgWrongFromServer();
                        }
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                    dismissRingProgress(ll_select, rlData);

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
