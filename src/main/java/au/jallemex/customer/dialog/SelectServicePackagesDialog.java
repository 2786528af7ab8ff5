/*
 * Shows a bottom sheet listing the service packages the caller hands in, with a skip link. The
 * factory stores the activity, the list, the callback and the from_service flag through setData,
 * and onCreateView builds the list from them; nothing is fetched here.
 */
package au.jallemex.customer.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.api.respone.ServicePackage;
import au.jallemex.app.interfaces.SelectServicePackagesCallBack;
import au.jallemex.customer.adapter.ServicePackageDetailsAdapter;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import dk.waxing.app.R;

import java.util.ArrayList;

public class SelectServicePackagesDialog extends BottomSheetDialogFragment {
 Activity activity;
 ArrayList<ServicePackage> service_packages;
 SelectServicePackagesCallBack selectServicePackagesCallBack;
 /**
  * When true, the skip link is hidden, so the sheet offers no skip action.
  */
 private boolean from_service;

 public static SelectServicePackagesDialog getInstance(Activity activity, boolean from_service, ArrayList<ServicePackage> service_packages, SelectServicePackagesCallBack selectServicePackagesCallBack) {
  SelectServicePackagesDialog selectServicePackagesDialog=new SelectServicePackagesDialog();
  selectServicePackagesDialog.setData(activity, from_service, service_packages, selectServicePackagesCallBack);
  return selectServicePackagesDialog;
 }

 public void setData(Activity activity, boolean from_service, ArrayList<ServicePackage> service_packages, SelectServicePackagesCallBack selectServicePackagesCallBack) {
  this.activity=activity;
  this.service_packages=service_packages;
  this.selectServicePackagesCallBack =selectServicePackagesCallBack;
  this.from_service = from_service;
 }


 @Nullable
 @Override
 public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
  if (getDialog().getWindow() != null) {
   getDialog().getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  }
  // The transparent window background leaves only the inflated layout visible.
  getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
  if (activity == null) {
   // Recreated by the system without its data; it cannot be shown again.
   dismissAllowingStateLoss();
   return null;
  }
  // Inflates with the stored activity's inflater rather than the one passed in, which is why
  // activity must be checked for null first.
  View view=activity.getLayoutInflater().inflate(R.layout.dialog_select_service_packages, container, false);
  RecyclerView rv_service_packages=view.findViewById(R.id.rv_service_packages);
  TextView tv_skip=view.findViewById(R.id.tv_skip);
  if(from_service) {
   tv_skip.setVisibility(View.GONE);
  } else {
   tv_skip.setVisibility(View.VISIBLE);
  }
  rv_service_packages.setLayoutManager(new LinearLayoutManager(activity));
  rv_service_packages.setNestedScrollingEnabled(false);
  // The adapter gets the packages, the callback and this dialog, so package choices go straight to
  // the caller's callback from the rows.
  rv_service_packages.setAdapter(new ServicePackageDetailsAdapter(service_packages, activity, selectServicePackagesCallBack, this));
  // Skip only closes the sheet; the callback is not called, so the caller receives no selection.
  tv_skip.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    dismissAllowingStateLoss();
   }
  });
  return view;
 }

 @Override
 public void onCreate(@Nullable Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
 }
}
