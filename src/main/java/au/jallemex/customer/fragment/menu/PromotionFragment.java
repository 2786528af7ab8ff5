/*
 * Sets up the promotions screen. It inflates the layout, binds the list, the progress bar, the
 * no-data and data-not-synced layouts and the shimmer placeholders, and shows the loading shimmer
 * each time the fragment resumes.
 */
package au.jallemex.customer.fragment.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.customer.interfaces.IOnBackPressedWithBooleanListener;

import com.facebook.shimmer.ShimmerFrameLayout;

import dk.waxing.app.R;

public class PromotionFragment extends Fragment implements IOnBackPressedWithBooleanListener {

    RecyclerView rvPromotion;
    ProgressBar pbLoad;
    ShimmerFrameLayout mShimmerViewContainer;
    LinearLayout ll_loading_placeholders;
    LinearLayout tvDataNotSynced, llNoData;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_promotion, container, false);
        rvPromotion = (RecyclerView) view.findViewById(R.id.rv_promotions);
        pbLoad = view.findViewById(R.id.activity_promotion_pbLoad);
        // This field holds a LinearLayout and is bound to ll_data_not_synced.
        tvDataNotSynced = view.findViewById(R.id.ll_data_not_synced);
        llNoData = view.findViewById(R.id.ll_no_data);
        mShimmerViewContainer = view.findViewById(R.id.shimmer_view_container);
        ll_loading_placeholders = view.findViewById(R.id.ll_loading_placeholders);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
       // Runs on every resume, not only the first one, so the placeholders show again whenever the
       // user comes back to this screen.
       startShimmerAnimation();
    }

    /*start animation with specific order and update views properly*/
    private void startShimmerAnimation() {
          /*set shimmer visible */
        ll_loading_placeholders.setVisibility(View.VISIBLE);
        mShimmerViewContainer.startShimmerAnimation();
    }

    /*stop animation with specific order and update views properly*/
    private void stopShimmerAnimation() {
          /*set shimmer invisible */
        ll_loading_placeholders.setVisibility(View.GONE);
        mShimmerViewContainer.useDefaults();
    }

    @Override
    public boolean onBackPressedWithBoolean() {
        return false;
    }
}
