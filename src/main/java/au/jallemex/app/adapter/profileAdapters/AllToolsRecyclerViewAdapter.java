/*
 * Shows a contractor's vehicles, equipment, other apparatus and chemicals as one RecyclerView list
 * built from two parallel lists: one holds the row objects and the other holds each row's view
 * type. Header rows carry an add action for their section. Vehicles and equipment open
 * AddVehicleEquipmentActivity for a result. Apparatus and chemicals open a ToolsDialog, whose
 * callback changes the owning ToolsTabFragment's lists and asks it to rebuild. Detail rows show a
 * name, an optional image and optional bottom text, and open the matching edit screen or dialog
 * when tapped. Every inflation, dialog and intent uses MainApplication.sLastActivity as its
 * context.
 */
package au.jallemex.app.adapter.profileAdapters;

import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.activity.profile.AddVehicleEquipmentActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.profile.AddApparatusResponse;
import au.jallemex.app.api.respone.profile.AddChemicalsResponse;
import au.jallemex.app.api.respone.profile.ContractorVehicleResponse;
import au.jallemex.app.api.respone.profile.DeclarationOfChemicalsResponse;
import au.jallemex.app.api.respone.profile.DeclarationOfEquipmentResponse;
import au.jallemex.app.api.respone.profile.DeclarationOfOtherApparatusResponse;
import au.jallemex.app.api.respone.profile.ImagesResponse;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.ToolsDialog;
import au.jallemex.app.fragment.profilefragments.ToolsTabFragment;
import au.jallemex.app.interfaces.IDialogToolsAction;
import au.jallemex.app.singleton.ProfileSignelton;
import au.jallemex.app.view.CircleTransform;

import com.joanzapata.iconify.widget.IconTextView;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AllToolsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes read from the types list. Code 2 is not defined here, so a type of 2 or any
     * other unknown value gets the details layout and is bound by the last branch of
     * onBindViewHolder as plain grey text.
     */
    private final int VIEW_TOP = 0;
    private final int VIEW_DETAILS = 1;
    private final int VIEW_FOOTER = 3;

    /**
     * Action codes passed to ToolsDialog and to the fragment's update methods. The dialog's
     * callback type is compared against DELETE_TOOL (4) and DELETE_CHEMICAL (5) to tell a delete
     * from an edit.
     */
    private final int ADD_CHEMICAL = 0;
    private final int EDIT_CHEMICAL = 1;
    private final int ADD_TOOL = 2;
    private final int EDIT_TOOL = 3;
    private final int DELETE_TOOL = 4;
    private final int DELETE_CHEMICAL = 5;
    /**
     * Row objects, indexed in step with types. A header or plain row holds a String; a detail row
     * holds one of the response classes cast in onBindViewHolder.
     */
    private List<Serializable> mDataset = new ArrayList<>();
    /**
     * The view type for each position. Its size is the item count, so mDataset must have at least
     * as many entries.
     */
    private List<Integer> types = new ArrayList<>();
    /**
     * Re-read from ProfileSignelton on every bind. The add-button listeners read this field when
     * clicked, so they see the most recently bound profile.
     */
    private ProfileResponse profileResponse;
    /**
     * Owning fragment whose tools and chemicals lists are changed directly by dialog callbacks
     * before it is asked to rebuild.
     */
    private ToolsTabFragment fragment;

    /**
     * Stores the caller's list references as given, so any change the fragment makes to them is
     * what this adapter reads. The fragment must call a notify method after such a change.
     */
    public AllToolsRecyclerViewAdapter(List<Serializable> mDataset, List<Integer> types, ToolsTabFragment fragment) {
        this.mDataset = mDataset;
        this.types = types;
        this.fragment = fragment;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the stored code unchanged; onCreateViewHolder picks a layout from it.
        return types.get(position);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        // The inflater uses sLastActivity's context, not the parent's. attachToRoot is false
        // because RecyclerView attaches the row view itself.
        if (viewType == VIEW_TOP) {
            view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_recyclerview_all_tools_top, parent, false);
            holder = new TopViewHolder(view);
        } else if (viewType == VIEW_DETAILS) {
            view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_recyclerview_all_tools_details, parent, false);
            holder = new DetailsViewHolder(view);
        } else if (viewType == VIEW_FOOTER) {
            view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.footer, parent, false);
            holder = new FooterViewHolder(view);
        } else {
            // Unknown codes reuse the details layout, so the fallback bind branch can cast to
            // DetailsViewHolder.
            view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_recyclerview_all_tools_details, parent, false);
            holder = new DetailsViewHolder(view);
        }
        return holder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Refreshed here so click handlers created below check the current contractor info, not
        // the value from when the adapter was built.
        profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();
        if (types.get(position) == VIEW_TOP) {
            // Matches the header text case-insensitively against localized section names. Any text
            // that is not vehicles, equipment or apparatus falls through to the chemical add
            // action.
            if (((String) mDataset.get(position)).equalsIgnoreCase(MainApplication.sLastActivity.getResources().getString(R.string.vehicles))) {
                ((TopViewHolder) holder).llAddTool.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Each add action first requires a connection, then a contractor record
                        // with a non-zero id. Otherwise it shows an error dialog instead of
                        // opening anything.
                        if (MainApplication.isConnected) {
                            if (profileResponse.getContractorInfo() == null || (profileResponse.getContractorInfo().getId() == 0)) {
                                MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Error),
                                        MainApplication.sLastActivity.getResources().getString(R.string.complete_account_info));
                            } else {
                                Intent intent = new Intent(MainApplication.sLastActivity, AddVehicleEquipmentActivity.class);
                                // Vehicle add launches with type 0 and request code 6. The result
                                // is delivered to sLastActivity's onActivityResult under that
                                // code.
                                intent.putExtra("type", 0);
                                MainApplication.sLastActivity.startActivityForResult(intent, 6);
                            }
                        } else MsgWrapper.MsgNoInternetConnection();
                    }
                });

            } else if (((String) mDataset.get(position)).equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.equipment))) {
                ((TopViewHolder) holder).llAddTool.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (MainApplication.isConnected) {
                            if (profileResponse.getContractorInfo() == null || (profileResponse.getContractorInfo().getId() == 0)) {
                                MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Error),
                                        MainApplication.sLastActivity.getResources().getString(R.string.complete_account_info));
                            } else {
                                Intent intent = new Intent(MainApplication.sLastActivity, AddVehicleEquipmentActivity.class);
                                // Equipment add uses type 1 and request code 8, so the activity's
                                // result handler can tell it from the vehicle add.
                                intent.putExtra("type", 1);
                                MainApplication.sLastActivity.startActivityForResult(intent, 8);
                            }
                        } else MsgWrapper.MsgNoInternetConnection();
                    }
                });

            } else if (((String) mDataset.get(position)).equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.apparatus))) {
                ((TopViewHolder) holder).llAddTool.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (MainApplication.isConnected) {
                            if (profileResponse.getContractorInfo() == null || (profileResponse.getContractorInfo().getId() == 0)) {
                                MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Error),
                                        MainApplication.sLastActivity.getResources().getString(R.string.complete_account_info));
                            } else {
                                // Apparatus is added through a dialog in ADD_TOOL mode. The
                                // callback object is cast to AddApparatusResponse, so the dialog
                                // must pass that class in this mode.
                                ToolsDialog dialog = new ToolsDialog(MainApplication.sLastActivity, ADD_TOOL);
                                dialog.setAction(new IDialogToolsAction() {
                                    @Override
                                    public void okListener(Serializable object, int type) {
                                        AddApparatusResponse element = (AddApparatusResponse) object;
                                        // The new item goes to index 0 of the fragment's list, so
                                        // it appears first in its section after the rebuild.
                                        fragment.tools.add(0, element.getResultOtherApparatusObject());
                                        // The rebuild runs through runOnUiThread. It runs at once
                                        // when the dialog calls back on the UI thread and is
                                        // posted otherwise.
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                fragment.addAllToolsToList();
                                            }
                                        });

                                    }
                                });
                                dialog.showDialog();
                            }
                        } else MsgWrapper.MsgNoInternetConnection();
                    }
                });

            } else {
                ((TopViewHolder) holder).llAddTool.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (MainApplication.isConnected) {
                            if (profileResponse.getContractorInfo() == null || (profileResponse.getContractorInfo().getId() == 0)) {
                                MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Error),
                                        MainApplication.sLastActivity.getResources().getString(R.string.complete_account_info));
                            } else {
                                // Same flow as apparatus, but in ADD_CHEMICAL mode. The result is
                                // cast to AddChemicalsResponse and put at the front of
                                // fragment.chemicals.
                                ToolsDialog dialog = new ToolsDialog(MainApplication.sLastActivity, ADD_CHEMICAL);
                                dialog.setAction(new IDialogToolsAction() {
                                    @Override
                                    public void okListener(Serializable object, int type) {
                                        AddChemicalsResponse element = (AddChemicalsResponse) object;
                                        fragment.chemicals.add(0, element.getResultChemicalObject());
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                fragment.addAllToolsToList();
                                            }
                                        });
                                    }
                                });
                                dialog.showDialog();
                            }
                        } else MsgWrapper.MsgNoInternetConnection();
                    }
                });

            }

            ((TopViewHolder) holder).tvToolName.setText((String) mDataset.get(position));
        } else if (types.get(position) == VIEW_DETAILS) {
            // Chemical rows are text only: image, bottom text and arrow are hidden, and the name
            // loses its margins and is centred vertically.
            if (mDataset.get(position) instanceof DeclarationOfChemicalsResponse) {
                DetailsViewHolder detailsHolder = ((DetailsViewHolder) holder);
                ((ViewGroup.MarginLayoutParams) detailsHolder.tvName.getLayoutParams()).setMargins(0, 0, 0, 0);
                detailsHolder.tvName.setGravity(Gravity.CENTER_VERTICAL);
                detailsHolder.ivImage.setVisibility(View.GONE);
                detailsHolder.tvBottomDetails.setVisibility(View.GONE);
                detailsHolder.tvName.setVisibility(View.VISIBLE);
                detailsHolder.taArrow.setVisibility(View.GONE);

                // Final so the click listener and dialog callback can capture the exact object
                // bound to this row.
                final DeclarationOfChemicalsResponse chemicalsObject = (DeclarationOfChemicalsResponse) mDataset.get(position);
                detailsHolder.tvName.setText(chemicalsObject.getChemicals());

                detailsHolder.cvItem.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Opens the edit dialog pre-filled with the chemical's name and id.
                        final ToolsDialog dialog = new ToolsDialog(MainApplication.sLastActivity, EDIT_CHEMICAL, chemicalsObject.getChemicals(), chemicalsObject.getId());
                        dialog.setAction(new IDialogToolsAction() {
                            @Override
                            public void okListener(final Serializable obj, final int type) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // On delete the bound object is handed back for removal.
                                        // On edit the updated object is taken from the
                                        // AddChemicalsResponse the dialog returns.
                                        if (type == DELETE_CHEMICAL) {
                                            fragment.updateChemicalsList(DELETE_CHEMICAL, chemicalsObject);
                                        } else {
                                            fragment.updateChemicalsList(EDIT_CHEMICAL, ((AddChemicalsResponse) obj).getResultChemicalObject());
                                        }
                                        // The dialog is dismissed only after the fragment list is
                                        // updated, inside the same UI-thread runnable.
                                        dialog.dismiss();
                                    }
                                });
                            }
                        });
                        dialog.showDialog();
                    }
                });

            } else if (mDataset.get(position) instanceof DeclarationOfOtherApparatusResponse) {
                // Apparatus rows use the same text-only look as chemical rows, with EDIT_TOOL and
                // DELETE_TOOL in place of the chemical codes.
                DetailsViewHolder detailsHolder = ((DetailsViewHolder) holder);
                detailsHolder.ivImage.setVisibility(View.GONE);
                detailsHolder.tvBottomDetails.setVisibility(View.GONE);
                detailsHolder.tvName.setVisibility(View.VISIBLE);
                detailsHolder.taArrow.setVisibility(View.GONE);
                ((ViewGroup.MarginLayoutParams) detailsHolder.tvName.getLayoutParams()).setMargins(0, 0, 0, 0);
                detailsHolder.tvName.setGravity(Gravity.CENTER_VERTICAL);

                final DeclarationOfOtherApparatusResponse toolObject = (DeclarationOfOtherApparatusResponse) mDataset.get(position);
                detailsHolder.tvName.setText(toolObject.getOther_apparatus());

                detailsHolder.cvItem.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        final ToolsDialog dialog = new ToolsDialog(MainApplication.sLastActivity, EDIT_TOOL, toolObject.getOther_apparatus(), toolObject.getId());
                        dialog.setAction(new IDialogToolsAction() {
                            @Override
                            public void okListener(final Serializable obj, final int type) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Same delete-or-edit split as chemicals. An edit reads
                                        // the updated object from AddApparatusResponse.
                                        if (type == DELETE_TOOL) {
                                            fragment.updateToolsList(DELETE_TOOL, toolObject);
                                        } else {
                                            fragment.updateToolsList(EDIT_TOOL, ((AddApparatusResponse) obj).getResultOtherApparatusObject());
                                        }
                                        dialog.dismiss();
                                    }
                                });
                            }
                        });
                        dialog.showDialog();
                    }
                });

            } else if (mDataset.get(position) instanceof DeclarationOfEquipmentResponse) {
                DetailsViewHolder detailsHolder = ((DetailsViewHolder) holder);
                // Equipment rows show an image and an arrow but no bottom text. The tvName margins
                // and gravity are restored to their layout values, so a recycled chemical or
                // apparatus holder does not keep its zeroed margins.
                detailsHolder.ivImage.setVisibility(View.VISIBLE);
                detailsHolder.tvBottomDetails.setVisibility(View.GONE);
                detailsHolder.tvName.setVisibility(View.VISIBLE);
                detailsHolder.taArrow.setVisibility(View.VISIBLE);
                detailsHolder.restoreNameLayout();
                final DeclarationOfEquipmentResponse equipmentObject = (DeclarationOfEquipmentResponse) mDataset.get(position);

                // Cancelling any pending load and resetting the default image stops a recycled
                // holder from showing, or later receiving, the previous row's picture. Rows
                // without attachments keep the default.
                Picasso.get().cancelRequest(detailsHolder.ivImage);
                detailsHolder.ivImage.setImageResource(R.drawable.image_default_equipment);
                // Only the first attachment is shown. Its entries are cast to ImagesResponse.
                if (equipmentObject.getAttachmentsEquipment().size() > 0) {
                    String imgPath;
                    // A path starting with "http" is used as a full URL; any other path is rebuilt
                    // against PHOTO_PROFILE_PATH.
                    if (((ImagesResponse) equipmentObject.getAttachmentsEquipment().get(0)).getPath().startsWith("http")
                            || ((ImagesResponse) equipmentObject.getAttachmentsEquipment().get(0)).getPath().startsWith("https")) {
                        imgPath = ((ImagesResponse) equipmentObject.getAttachmentsEquipment().get(0)).getPath();
                    } else {
                        String str = ((ImagesResponse) equipmentObject.getAttachmentsEquipment().get(0)).getPath();
                        // split takes a regex, and "uploads" matches literally. For
                        // "/srv/uploads/eq/1.jpg", parts is ["/srv/", "/eq/1.jpg"] and imgPath
                        // becomes PHOTO_PROFILE_PATH + "/eq/1.jpg". Only the text between the
                        // first and any second "uploads" is kept.
                        String[] parts = str.split("uploads");
                        imgPath = RequestWrapper.PHOTO_PROFILE_PATH + parts[1];
                    }
                    // The image is cropped by CircleTransform and shrunk to 100x100 only when
                    // larger (onlyScaleDown). The default drawable shows while it loads.
                    Picasso.get()
                            .load(imgPath)
                            .transform(new CircleTransform())
                            .resize(100, 100)
                            .onlyScaleDown()
                            .placeholder(R.drawable.image_default_equipment)
                            .into(detailsHolder.ivImage);
                }
                detailsHolder.tvName.setText(equipmentObject.getEquipment());

                detailsHolder.cvItem.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent intent = new Intent(MainApplication.sLastActivity, AddVehicleEquipmentActivity.class);
                        // Tapping an equipment row opens the shared add/edit activity with type 3
                        // and the row object as an extra, under request code 9.
                        intent.putExtra("type", 3);
                        intent.putExtra("equipment", equipmentObject);
                        MainApplication.sLastActivity.startActivityForResult(intent, 9);
                    }
                });

            } else {

                // Any other detail object is treated as a vehicle, the only detail kind that shows
                // bottom text.
                final DetailsViewHolder detailsHolder = ((DetailsViewHolder) holder);
                detailsHolder.ivImage.setVisibility(View.VISIBLE);
                detailsHolder.tvBottomDetails.setVisibility(View.VISIBLE);
                detailsHolder.taArrow.setVisibility(View.VISIBLE);
                detailsHolder.tvName.setVisibility(View.VISIBLE);
                detailsHolder.restoreNameLayout();

                // The cast throws ClassCastException if a detail row holds a type not handled
                // above.
                final ContractorVehicleResponse vehicleObject = (ContractorVehicleResponse) mDataset.get(position);

                Picasso.get().cancelRequest(detailsHolder.ivImage);
                detailsHolder.ivImage.setImageResource(R.drawable.image_default_car);
                if (vehicleObject.getAttachmentsVehicle().size() > 0) {
                    String imgPath;
                    if (((ImagesResponse) vehicleObject.getAttachmentsVehicle().get(0)).getPath().startsWith("http")
                            || ((ImagesResponse) vehicleObject.getAttachmentsVehicle().get(0)).getPath().startsWith("https")) {
                        imgPath = ((ImagesResponse) vehicleObject.getAttachmentsVehicle().get(0)).getPath();
                    } else {
                        String str = ((ImagesResponse) vehicleObject.getAttachmentsVehicle().get(0)).getPath();
                        String[] parts = str.split("uploads");
                        imgPath = RequestWrapper.PHOTO_PROFILE_PATH + parts[1];
                    }
                    Picasso.get()
                            .load(imgPath)
                            .transform(new CircleTransform())
                            .resize(100, 100)
                            .onlyScaleDown()
                            .placeholder(R.drawable.image_default_car)
                            .into(detailsHolder.ivImage);
                }

                // For example, make "Toyota", model "Hilux", colour "White" and year 2018 give
                // "Toyota Hilux White 2018". A null part prints as "null".
                String name = vehicleObject.getMake() + " " + vehicleObject.getModle() + " " + vehicleObject.getColor() + " " + vehicleObject.getModelYear();
                detailsHolder.tvName.setText(name);

                // The registration number fills the bottom line, which only vehicle rows make
                // visible.
                detailsHolder.tvBottomDetails.setText(vehicleObject.getRegistrationNo());

                detailsHolder.cvItem.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent intent = new Intent(MainApplication.sLastActivity, AddVehicleEquipmentActivity.class);
                        // Vehicle edit uses type 2 and request code 7, passing the bound vehicle
                        // as the "vehicle" extra.
                        intent.putExtra("type", 2);
                        intent.putExtra("vehicle", vehicleObject);
                        MainApplication.sLastActivity.startActivityForResult(intent, 7);
                    }
                });
            }
        } else if (types.get(position) == VIEW_FOOTER) {
            ((FooterViewHolder) holder).v_shadow.setVisibility(View.VISIBLE);

        } else {
            // Fallback for unknown type codes: the String in mDataset is shown as grey, centred
            // text with zero margins and no image or arrow.
            DetailsViewHolder detailsHolder = ((DetailsViewHolder) holder);
            detailsHolder.ivImage.setVisibility(View.GONE);
            detailsHolder.tvBottomDetails.setVisibility(View.GONE);
            detailsHolder.taArrow.setVisibility(View.GONE);
            detailsHolder.tvName.setText((String) mDataset.get(position));
            // Only this branch sets a text colour.
            detailsHolder.tvName.setTextColor(Color.parseColor("#cccccc"));
            ((ViewGroup.MarginLayoutParams) detailsHolder.tvName.getLayoutParams()).setMargins(0, 0, 0, 0);
            detailsHolder.tvName.setGravity(Gravity.CENTER_VERTICAL);
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from types, not mDataset, so the two lists must be kept the same length.
        return types.size();
    }

    /**
     * Holds the section title and the clickable area that starts that section's add action.
     */
    private class TopViewHolder extends RecyclerView.ViewHolder {
        private TextView tvToolName;
        /**
         * Rebound on every bind with a listener chosen by the header text.
         */
        private ViewGroup llAddTool;

        private TopViewHolder(View view) {
            super(view);
            tvToolName = (TextView) view.findViewById(R.id.row_recyclerview_all_tools_top_tvToolName);
            llAddTool = (ViewGroup) view.findViewById(R.id.row_recyclerview_all_tools_top_llAddTool);
        }
    }

    /**
     * Shared by chemical, apparatus, equipment, vehicle and fallback rows. Each bind branch sets
     * visibility for all four parts because holders are recycled across row kinds.
     */
    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivImage;
        private TextView tvName;
        private TextView tvBottomDetails;
        /**
         * Declared as TextView but inflated as an IconTextView.
         */
        private TextView taArrow;
        private LinearLayout cvItem;
        /**
         * The name's margins as inflated, in left, top, right, bottom order, kept so rows that
         * zero them can be undone on rebind.
         */
        private int[] nameMargins;
        private int nameGravity;

        private DetailsViewHolder(View view) {
            super(view);
            ivImage = (ImageView) view.findViewById(R.id.row_recyclerview_all_tools_details_ivImage);
            tvName = (TextView) view.findViewById(R.id.row_recyclerview_all_tools_details_tvName);
            tvBottomDetails = (TextView) view.findViewById(R.id.row_recyclerview_all_tools_details_tvBottomDetails);
            taArrow = (IconTextView) view.findViewById(R.id.row_recyclerview_all_tools_details_taArrow);
            cvItem = (LinearLayout) view.findViewById(R.id.row_recyclerview_all_tools_details_cvItem);
            // Read once at construction, before any bind changes the layout params, so these are
            // the layout file's own values.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) tvName.getLayoutParams();
            nameMargins = new int[]{lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin};
            nameGravity = tvName.getGravity();
        }

        /**
         * Puts back the captured margins and gravity. Equipment and vehicle rows call it after a
         * chemical, apparatus or fallback bind has zeroed them on the same holder.
         */
        private void restoreNameLayout() {
            ((ViewGroup.MarginLayoutParams) tvName.getLayoutParams()).setMargins(nameMargins[0], nameMargins[1], nameMargins[2], nameMargins[3]);
            tvName.setGravity(nameGravity);
        }
    }

    //footer
    private class FooterViewHolder extends RecyclerView.ViewHolder {
        /**
         * Shadow view under the list, set visible whenever a footer row is bound.
         */
        private View v_shadow;

        private FooterViewHolder(View view) {
            super(view);
            v_shadow = (View) view.findViewById(R.id.v_shadow);
        }
    }
}
