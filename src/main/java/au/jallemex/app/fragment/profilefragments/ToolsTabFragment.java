/*
 * Shows a profile tab that lists the contractor's vehicles, equipment, apparatus and chemicals in
 * one RecyclerView, taking the four lists from the profile held by ProfileSignelton.
 * addAllToolsToList flattens the four lists into two parallel lists, alltools and types. The
 * adapter holds both lists by reference, so each rebuild ends with notifyDataSetChanged. Changes
 * arrive three ways: onActivityResult when add or edit screens return, updateChemicalsList and
 * updateToolsList called from the adapter, and a swipe refresh that reloads the profile on a
 * background thread and swaps it in on the UI thread. When the host activity implements
 * CallbackRefreshProfile, it is told of completeness and avatar changes.
 */
package au.jallemex.app.fragment.profilefragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.profile.ProfileActivity;
import au.jallemex.app.adapter.profileAdapters.AllToolsRecyclerViewAdapter;
import au.jallemex.app.api.respone.profile.ContractorVehicleResponse;
import au.jallemex.app.api.respone.profile.DeclarationOfChemicalsResponse;
import au.jallemex.app.api.respone.profile.DeclarationOfEquipmentResponse;
import au.jallemex.app.api.respone.profile.DeclarationOfOtherApparatusResponse;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.app.interfaces.CallbackRefreshProfile;
import au.jallemex.app.singleton.ProfileSignelton;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ToolsTabFragment extends Fragment {

    /**
     * Recreated in onResume and in setToolsTabData, and always built over the same alltools and
     * types list objects.
     */
    public AllToolsRecyclerViewAdapter adapter;

    /**
     * After onResume this is the same list object as the profile's vehicle list, so adding to it
     * also changes profileResponse.
     */
    private List<ContractorVehicleResponse> vehicles = new ArrayList<>();
    private List<DeclarationOfEquipmentResponse> equipments = new ArrayList<>();
    public List<DeclarationOfOtherApparatusResponse> tools = new ArrayList<>();
    public List<DeclarationOfChemicalsResponse> chemicals = new ArrayList<>();
    /**
     * Flattened rows: for each of the four sections, a header string, then the section's items or
     * one placeholder string, then the literal "footer".
     */
    private List<Serializable> alltools = new ArrayList<>();
    /**
     * Row codes matching alltools index for index: 0 header, 1 item, 2 placeholder for an empty
     * section, 3 footer. Two vehicles give [0, 1, 1, 3] against [Vehicles header, v1, v2,
     * "footer"].
     */
    private List<Integer> types = new ArrayList<>();
    private RecyclerView rvTools;

    /**
     * Request codes for the vehicle add and edit/delete screens, matched in onActivityResult.
     */
    public static final int ADD_VEHICLE_CODE = 6;
    public static final int EDIT_DELETE_VEHICLE_CODE = 7;


    /**
     * Request codes for the equipment add and edit/delete screens, matched the same way.
     */
    public static final int ADD_EQUIPMENT_CODE = 8;
    public static final int EDIT_DELETE_EQUIPMENT_CODE = 9;

    /**
     * Type values the adapter passes to updateToolsList and updateChemicalsList to ask for
     * removal; any other value means replace.
     */
    public final int DELETE_TOOL = 4;
    public final int DELETE_CHEMICAL = 5;


    SwipeRefreshLayout srl_tools_tab;
    /**
     * Host callback, set in onAttach only when the host implements CallbackRefreshProfile;
     * otherwise it stays null.
     */
    CallbackRefreshProfile refresh;
    /**
     * Profile snapshot taken in onCreate and replaced after each swipe refresh that passes the
     * checks in updatedData.
     */
    ProfileResponse profileResponse;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so setToolsTabData already sees this profile there.
        profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView, so rvTools is set. Each null list on the profile is replaced
        // with a new empty list stored back on the profile, so fields and profile share list
        // objects and later adds land in both.
        if(profileResponse != null) {
            if (profileResponse.getContractorVehicle() != null) {
                vehicles = profileResponse.getContractorVehicle();
            } else {
                profileResponse.setContractorVehicle(new ArrayList<ContractorVehicleResponse>());
                vehicles = profileResponse.getContractorVehicle();
            }
            if (profileResponse.getDeclarationOfEquipment() != null) {
                equipments = profileResponse.getDeclarationOfEquipment();
            } else {
                profileResponse.setDeclarationOfEquipment(new ArrayList<DeclarationOfEquipmentResponse>());
                equipments = profileResponse.getDeclarationOfEquipment();
            }
            if (profileResponse.getDeclarationOfOtherApparatus() != null) {
                tools = profileResponse.getDeclarationOfOtherApparatus();
            } else {
                profileResponse.setDeclarationOfOtherApparatus(new ArrayList<DeclarationOfOtherApparatusResponse>());
                tools = profileResponse.getDeclarationOfOtherApparatus();
            }
            if (profileResponse.getDeclarationOfChemicals() != null) {
                chemicals = profileResponse.getDeclarationOfChemicals();
            } else {
                profileResponse.setDeclarationOfChemicals(new ArrayList<DeclarationOfChemicalsResponse>());
                chemicals = profileResponse.getDeclarationOfChemicals();
            }

            // The adapter is rebuilt, the rows are filled, and only then is it attached to the
            // view.
            adapter = new AllToolsRecyclerViewAdapter(alltools, types, this);
            addAllToolsToList();
            rvTools.setAdapter(adapter);
            // Whenever the list scrolls while ProfileActivity.shouldScroll is false, it is pushed
            // back to the first row.
            rvTools.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (!ProfileActivity.shouldScroll) {
                        rvTools.getLayoutManager().scrollToPosition(0);
                    }
                }
            });
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent view group.
        View view = View.inflate(getActivity(), R.layout.fragment_tools_tab, null);

        srl_tools_tab = (SwipeRefreshLayout) view.findViewById(R.id.srl_tools_tab);
        rvTools = view.findViewById(R.id.fragment_tools_tab_rvTools);
        rvTools.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The colour is resolved through MainApplication.sLastActivity, not this fragment's
        // context, so that activity must be set here.
        srl_tools_tab.setColorSchemeColors(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));

        srl_tools_tab.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // Must follow the findViewById calls because it sets the adapter on rvTools.
        setToolsTabData();
        return view;
    }

    /**
     * Initialize the list of tools from ProfileSignleton
     */
    private void setToolsTabData() {
        // Unlike onResume, a null profile list leaves the field as it was. When the profile holds
        // a different list object, the old field list is cleared before the field is repointed.
        // When both are already the same object, nothing is cleared, since that would empty the
        // profile's own data.
        if(profileResponse != null) {
            if (profileResponse.getContractorVehicle() != null) {
                if (vehicles != profileResponse.getContractorVehicle()) vehicles.clear();
                vehicles = profileResponse.getContractorVehicle();
            }
            if (profileResponse.getDeclarationOfEquipment() != null) {
                if (equipments != profileResponse.getDeclarationOfEquipment()) equipments.clear();
                equipments = profileResponse.getDeclarationOfEquipment();
            }
            if (profileResponse.getDeclarationOfOtherApparatus() != null) {
                if (tools != profileResponse.getDeclarationOfOtherApparatus()) tools.clear();
                tools =  profileResponse.getDeclarationOfOtherApparatus();
            }
            if (profileResponse.getDeclarationOfChemicals() != null) {
                if (chemicals != profileResponse.getDeclarationOfChemicals()) chemicals.clear();
                chemicals = profileResponse.getDeclarationOfChemicals();
            }

            adapter = new AllToolsRecyclerViewAdapter(alltools, types, ToolsTabFragment.this);
            addAllToolsToList();
            rvTools.setAdapter(adapter);
        }
    }


    //region Server Request
    void refresh() {
        // Without a connection no request is made, and the spinner started by the swipe stops at
        // once.
        if (MainApplication.isConnected) {
            updatedData();
        }else{
            srl_tools_tab.setRefreshing(false);
        }
    }

    /**
     * Touches the view, so callers reach it on the UI thread.
     */
    void onLoadComplete() {
        srl_tools_tab.setRefreshing(false);
    }

    /**
     * This method request to server for update profile data
     * And update all gathered data to SigLeton object for maiantain data update in app
     */
    public void updatedData() {
        // The network call runs off the main thread. If Utils.getProfileResponse throws, the error
        // is recorded and the singleton is not updated, so latest below can be the older profile.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ProfileSignelton.INSTANCE.setProfileResponse(Utils.getProfileResponse());
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                // This check reads the fields of the profileResponse held before the fetch and of
                // the freshly stored profile, which is assigned to the field on the UI thread below.
                final ProfileResponse latest = ProfileSignelton.INSTANCE.getProfileResponse();
                // The UI update needs a host activity, an old profile with both a user object and
                // contractor info, and a new profile with a user object; otherwise only the
                // spinner is stopped.
                if (MainApplication.sLastActivity != null && profileResponse != null && profileResponse.getUserProfileObject() != null && profileResponse.getContractorInfo()!= null
                        && latest != null && latest.getUserProfileObject() != null) {

                    // Views, the adapter and the fragment's profile field are changed on the UI
                    // thread.
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            profileResponse = latest;
                            setToolsTabData();
                            // Completeness is pushed to the host only when it is a
                            // ProfileActivity.
                            if (getActivity() != null && getActivity() instanceof ProfileActivity) {
                                ((ProfileActivity) getActivity()).RefreshCompleteness(profileResponse.getUserProfileObject().getProfileCompleteness());
                            }
                            // Passes the new avatar to the host callback.
                            refresh.RefreshProfile(profileResponse.getUserProfileObject().getAvatar());

                            // Copies display name, avatar, rate, location and status into the
                            // logged-in user and saves it with User.UpdateProfile on yet another
                            // thread, keeping that work off the UI thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    MainApplication.getLoginUser().setUsername(profileResponse.getUserProfileObject().getDisplay_name());
                                    MainApplication.getLoginUser().setAvatar(profileResponse.getUserProfileObject().getAvatar());
                                    MainApplication.getLoginUser().setContractorRate(profileResponse.getUserProfileObject().getContractorRate());
                                    MainApplication.getLoginUser().setLat(profileResponse.getUserProfileObject().getLat());
                                    MainApplication.getLoginUser().setLon(profileResponse.getUserProfileObject().getLon());
                                    // Status falls back to the localized online string when the
                                    // profile has no contractor info.
                                    if (profileResponse.getContractorInfo() != null) {
                                        MainApplication.getLoginUser().setStatus(profileResponse.getContractorInfo().getStatus());
                                    } else {
                                        MainApplication.getLoginUser().setStatus(MainApplication.sLastActivity.getString(R.string.online));
                                    }
                                    User.UpdateProfile(MainApplication.getLoginUser());
                                }
                            }).start();
                            // This stops the swipe spinner; the else branch below stops it when
                            // the profile checks above fail.
                            onLoadComplete();
                        }
                    });
                } else {
                    // Posts through the refresh view's own queue to reach the UI thread, since
                    // this branch also covers a null sLastActivity.
                    srl_tools_tab.post(new Runnable() {
                        public void run() {
                            onLoadComplete();
                        }
                    });
                }
            }
        }).start();
    }
    //endregion
    //region  On Activity Result

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK (-1) is handled, so cancelled screens, whose data intent may be null, are
        // never read.
        switch (resultCode) {
            case -1:

                //region  Result From Add Vehicle Activity
                if (requestCode == ADD_VEHICLE_CODE) {
                    // The message is shown as a snackbar and the returned vehicle is appended.
                    // vehicles normally is the profile's own list, so the profile gains it too.
                    String msg = data.getStringExtra("msg");
                    MsgWrapper.showSnackBar(rvTools, msg);
                    ContractorVehicleResponse vehicle = (ContractorVehicleResponse) data.getExtras().
                            getSerializable("vehicle");
                    vehicles.add(vehicle);
                }
                //endregion

                //region  Result From Edit Or Delete Vehicle Activity
                if (requestCode == EDIT_DELETE_VEHICLE_CODE) {
                    String type = data.getStringExtra("type");
                    String msg = data.getStringExtra("msg");
                    MsgWrapper.showSnackBar(rvTools, msg);
                    // A type of "delete", in any case, removes by the vehicleId extra, which
                    // defaults to 0 when absent. Any other or missing type is treated as an edit.
                    if (type != null && type.equalsIgnoreCase("delete")) {
                        int vehicleId = data.getIntExtra("vehicleId", 0);
                        for (int i = 0; i < vehicles.size(); i++) {
                            if (vehicles.get(i).getVehicleId() == vehicleId) {
                                vehicles.remove(i);
                            }

                        }
                    } else {
                        ContractorVehicleResponse vehicle = (ContractorVehicleResponse) data.getExtras().
                                getSerializable("vehicle");

                        // Each entry with the same id is replaced in the field list and at the
                        // same index in the profile's list, which relies on both having the same
                        // order. The profile is then stored back in the singleton.
                        for (int i = 0; i < vehicles.size(); i++) {
                            if (vehicle != null && vehicles.get(i).getVehicleId() == vehicle.getVehicleId()) {
                                vehicles.set(i, vehicle);
                                //Update SingLton Data for Profile
                                if (profileResponse != null) {
                                    profileResponse.getContractorVehicle().set(i, vehicle);
                                    ProfileSignelton.INSTANCE.setProfileResponse(profileResponse);
                                }
                            }
                        }
                    }
                }
                //endregion

                //region  Result From Add Equipment Activity
                if (requestCode == ADD_EQUIPMENT_CODE) {
                    // Reads the message through getExtras rather than getStringExtra; both return
                    // the same extra.
                    String msg = data.getExtras().getString("msg");
                    MsgWrapper.showSnackBar(rvTools, msg);
                    DeclarationOfEquipmentResponse equipment = (DeclarationOfEquipmentResponse) data.getExtras().
                            getSerializable("equipment");
                    equipments.add(equipment);
                }
                //endregion
                //region  Result From Edit Or Delete Equipment Activity
                if (requestCode == EDIT_DELETE_EQUIPMENT_CODE) {
                    String msg = data.getStringExtra("msg");
                    MsgWrapper.showSnackBar(rvTools, msg);
                    String type = data.getStringExtra("type");
                    if (type != null && type.equalsIgnoreCase("delete")) {
                        // Removal matches on getId against the equipmentId extra, which defaults
                        // to 0 when absent.
                        int equipmentId = data.getIntExtra("equipmentId", 0);
                        for (int i = 0; i < equipments.size(); i++) {
                            if (equipments.get(i).getId() == equipmentId) {
                                equipments.remove(i);
                            }

                        }
                    } else {
                        DeclarationOfEquipmentResponse equipment = (DeclarationOfEquipmentResponse) data.getExtras().
                                getSerializable("equipment");
                        // Same replacement rule as for vehicles: matching ids are replaced in both
                        // lists at index i and the singleton is updated.
                        for (int i = 0; i < equipments.size(); i++) {
                            if (equipment != null && equipments.get(i).getId() == equipment.getId()) {
                                equipments.set(i, equipment);
                                //Update SingLton Data for Profile
                                if (profileResponse != null) {
                                    profileResponse.getDeclarationOfEquipment().set(i, equipment);
                                    ProfileSignelton.INSTANCE.setProfileResponse(profileResponse);
                                }
                            }
                        }
                    }
                }

                //endregion

                break;
            default:
                break;
        }
        // Rebuilds the rows after every result, whatever its code.
        addAllToolsToList();
    }
    //endregion

    //region  Update List From Apdater Call

    public void updateChemicalsList(int type, DeclarationOfChemicalsResponse chemical){
       // DELETE_CHEMICAL removes each chemical with the same id, and any other type replaces it in
       // place. chemical must not be null, since its id is read on every pass.
       if(type == DELETE_CHEMICAL){
         for(int i = 0; i < chemicals.size(); i++){
              if(chemicals.get(i).getId() == chemical.getId()){
                  chemicals.remove(i);
              }
          }
       }else{
           for(int i = 0; i < chemicals.size(); i++){
               if(chemicals.get(i).getId() == chemical.getId()){
                   chemicals.set(i,chemical);
               }
           }
       }
        // Rebuilds the flattened rows so the adapter shows the change.
        addAllToolsToList();
    }
    /**
     * Same rules as updateChemicalsList, applied to the apparatus list, with DELETE_TOOL selecting
     * removal.
     */
    public void updateToolsList(int type, DeclarationOfOtherApparatusResponse tool){
       if(type == DELETE_TOOL){
           for(int i = 0; i < tools.size(); i++){
               if(tools.get(i).getId() == tool.getId()){
                    tools.remove(i);
               }
           }
        }else{
           for(int i = 0; i < tools.size(); i++){
               if(tools.get(i).getId() == tool.getId()){
                   tools.set(i,tool);
               }
           }
       }
        addAllToolsToList();
    }
    /**
     * Clears and refills alltools and types in place, because the adapter holds these same
     * objects. Each section adds the same count to both lists, which keeps them aligned.
     */
    public void addAllToolsToList() {
        try {
            alltools.clear();
            types.clear();

            //vehicles
            alltools.add(getString(R.string.vehicles));
            types.add(0);

            // An empty section gets one placeholder row with code 2, giving alltools [Vehicles
            // header, no-vehicles text, "footer"] and types [0, 2, 3].
            if (vehicles.size() > 0) {
                for (int i = 0; i < vehicles.size(); i++) {
                    alltools.add(vehicles.get(i));
                    types.add(1);
                }
                types.add(3);
            } else {
                alltools.add(getString(R.string.no_Vehicles));
                types.add(2);
                types.add(3);
            }
            // This string is the row that the final 3 added to types stands for.
            alltools.add("footer");

            //equipments
            alltools.add(getString(R.string.equipment));
            types.add(0);
            if (equipments.size() > 0) {
                for (int i = 0; i < equipments.size(); i++) {
                    alltools.add(equipments.get(i));
                    types.add(1);
                }
                types.add(3);
            } else {
                alltools.add(getString(R.string.no_Equipments));
                types.add(2);
                types.add(3);
            }
            alltools.add("footer");

            //apparatus
            alltools.add(getString(R.string.apparatus));
            types.add(0);
            if (tools.size() > 0) {
                for (int i = 0; i < tools.size(); i++) {
                    alltools.add(tools.get(i));
                    types.add(1);
                }
                types.add(3);
            } else {
                alltools.add(getString(R.string.no_Apparatus));
                types.add(2);
                types.add(3);
            }
            alltools.add("footer");

            //chemicals
            alltools.add(getString(R.string.chemical));
            types.add(0);

            if (chemicals.size() > 0) {
                for (int i = 0; i < chemicals.size(); i++) {
                    alltools.add(chemicals.get(i));
                    types.add(1);
                }
                types.add(3);
            } else {
                alltools.add(getString(R.string.no_Chemicals));
                types.add(2);
                types.add(3);
            }
            alltools.add("footer");

            //set profile completness
            if (profileResponse != null && profileResponse.getUserProfileObject() != null) {
                refresh.RefreshCompleteness(profileResponse.getUserProfileObject().getProfileCompleteness());
            }
            adapter.notifyDataSetChanged();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    //endregion

    //region Interface

    @Override
    public void onAttach(Activity activity) {
        // Older attach hook kept beside onAttach(Context). Each overload stores the host as the
        // callback only when it implements CallbackRefreshProfile.
        super.onAttach(activity);
        if(activity != null) {
            try {
                if (activity instanceof CallbackRefreshProfile) {
                    refresh = (CallbackRefreshProfile) activity;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        // In androidx, super.onAttach(context) can call the Activity overload, so both may assign
        // the same callback.
        super.onAttach(context);
        if(context != null) {
            try {
                if (context instanceof CallbackRefreshProfile) {
                    refresh = (CallbackRefreshProfile) context;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }
    //endregion
}
