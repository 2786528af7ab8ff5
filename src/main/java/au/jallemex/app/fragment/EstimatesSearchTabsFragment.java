/*
 * Shows estimate search results for a keyword in a list and runs the local query off the UI
 * thread. onCreateView stores its views, list and adapter in static fields, and the static
 * displayResults works through them. displayResults therefore needs a view to have been created
 * first, and it updates the most recently created one. A status panel shows while a search runs.
 * An empty result shows the no-result views; otherwise the list contents are replaced.
 */
package au.jallemex.app.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.SearchActivity;
import au.jallemex.app.adapter.EstimateRecyclerViewAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Estimate;

import java.util.ArrayList;
import java.util.List;

public class EstimatesSearchTabsFragment extends Fragment {
    private static final String TAG = "EstimatesSearchTabsFragment";
    /**
     * These fields are static so displayResults, which has no instance, can reach the views. Each
     * onCreateView replaces them.
     */
    static TextView txtSearch;
    static ImageView ivSearch;
    static LinearLayout llDataNotSynced;
    static RelativeLayout rlNoResultFound;
    static EstimateRecyclerViewAdapter adapter;
    static RecyclerView lvSearch;
    String mSearch;
    static List<Estimate> estimateList;

    public EstimatesSearchTabsFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_quick_search, container, false);

        lvSearch = (RecyclerView) view.findViewById(R.id.lv_search);
        txtSearch = (TextView) view.findViewById(R.id.txt_search);
        ivSearch = (ImageView) view.findViewById(R.id.imgv_search);
        llDataNotSynced = (LinearLayout) view.findViewById(R.id.ll_data_not_synced);
        rlNoResultFound = (RelativeLayout) view.findViewById(R.id.rl_no_result_found);

        mSearch = SearchActivity.searchKeyWord;

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(MainApplication.getContext());
        lvSearch.setLayoutManager(mLayoutManager);

        // displayResults refills this same list object and then notifies the adapter built on it.
        estimateList = new ArrayList<Estimate>();
        adapter = new EstimateRecyclerViewAdapter(estimateList);

        lvSearch.setAdapter(adapter);

        // Everything except the list starts hidden until a search finishes.
        txtSearch.setVisibility(View.GONE);
        ivSearch.setVisibility(View.GONE);
        rlNoResultFound.setVisibility(View.GONE);
        llDataNotSynced.setVisibility(View.GONE);

        lvSearch.addOnScrollListener(new RecyclerView.OnScrollListener() {


            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The start of any drag or fling hides the keyboard.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    Utils.hideMyKeyboard(recyclerView);
                }
            }
        });

        return view;
    }

    public void afterViews() {
    }

    /**
     * Static entry point for a search. The query runs in doInBackground, and views change only in
     * onPreExecute and onPostExecute on the UI thread.
     */
    public static void displayResults(final String keyword) {
        new AsyncTask<String, Void, List<Estimate>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // This panel stays visible while the query runs.
                llDataNotSynced.setVisibility(View.VISIBLE);
            }

            @Override
            protected List<Estimate> doInBackground(String... params) {
                List<Estimate> estimates = Estimate.getEstimateByQuickSearch(MainApplication.getLoginUser(), params[0]);
                return estimates;
            }

            @Override
            protected void onPostExecute(List<Estimate> estimates) {
                super.onPostExecute(estimates);

                llDataNotSynced.setVisibility(View.GONE);
                // A null result only hides the panel and leaves the previous results in place.
                if (estimates != null) {
                    // With no matches, the old rows stay in estimateList, but the list view is
                    // hidden.
                    if (estimates.size() == 0) {
                        txtSearch.setVisibility(View.VISIBLE);
                        ivSearch.setVisibility(View.VISIBLE);
                        rlNoResultFound.setVisibility(View.VISIBLE);
                        lvSearch.setVisibility(View.GONE);
                    } else {
                        txtSearch.setVisibility(View.GONE);
                        ivSearch.setVisibility(View.GONE);
                        rlNoResultFound.setVisibility(View.GONE);
                        lvSearch.setVisibility(View.VISIBLE);

                        estimateList.clear();
                        estimateList.addAll(estimates);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }.execute(keyword);
    }
}
