/*
 * Shows service packages by name in a selection dialog; tapping a row hands that package to the
 * SelectServicePackagesCallBack and closes the dialog with dismissAllowingStateLoss. The adapter
 * keeps the list, activity, callback and dialog that are passed to its constructor.
 */
package au.jallemex.customer.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.api.respone.ServicePackage;
import au.jallemex.app.interfaces.SelectServicePackagesCallBack;
import au.jallemex.customer.dialog.SelectServicePackagesDialog;

import dk.waxing.app.R;

import java.util.ArrayList;

public class SelectServicePackagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ArrayList<ServicePackage> servicePackages;
    Activity activity;
    SelectServicePackagesCallBack selectServicePackagesCallBack;
    SelectServicePackagesDialog selectServicePackagesDialog;

    public SelectServicePackagesAdapter(ArrayList<ServicePackage> servicePackages, Activity activity, SelectServicePackagesCallBack selectServicePackagesCallBack, SelectServicePackagesDialog selectServicePackagesDialog) {
        this.servicePackages = servicePackages;
        this.activity = activity;
        this.selectServicePackagesCallBack = selectServicePackagesCallBack;
        this.selectServicePackagesDialog = selectServicePackagesDialog;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view  = LayoutInflater.from(activity).inflate(R.layout.item_select_service_packages, parent, false);

        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        // The package is taken when the row is bound and captured by the listener, so a tap
        // reports the package the row showed at that time.
        final int finalI = holder.getAdapterPosition();
        final ItemViewHolder mHolder = (ItemViewHolder) holder;
        final ServicePackage servicePackage = servicePackages.get(finalI);

        mHolder.tv_package_name.setText(servicePackage.getService_package_name());


        mHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null callback a tap does nothing, not even close the dialog; whenever a
                // callback is given, the dialog must be non-null.
                if (selectServicePackagesCallBack != null){
                    selectServicePackagesCallBack.onSuccess(servicePackage);
                    // dismissAllowingStateLoss lets the dialog close even after the activity has
                    // saved its state, where dismiss would throw.
                    selectServicePackagesDialog.dismissAllowingStateLoss();
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return servicePackages.size();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * The row's root view, which receives the taps.
         */
        View view;
        TextView tv_package_name;
        ViewGroup ll_select_package;

        private ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            view = itemView;
            tv_package_name = itemView.findViewById(R.id.tv_package_name);
            ll_select_package = itemView.findViewById(R.id.ll_select_package);
        }
    }
}
