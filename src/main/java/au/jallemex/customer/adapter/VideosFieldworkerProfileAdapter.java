/*
 * Builds one row per list entry, and the entry values are never read. Each row is a WebView that
 * loads the same inline HTML page, which embeds a fixed video player iframe filling the view. Rows
 * are inflated from MainApplication.sLastActivity. Any exception thrown while binding is printed
 * instead of being passed on.
 */
package au.jallemex.customer.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.app.MainApplication;

import dk.waxing.app.R;

import java.util.List;

public class VideosFieldworkerProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Integer> mDataSet;

    public VideosFieldworkerProfileAdapter(List<Integer> list) {
        this.mDataSet = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;
        view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.item_videos_fieldworker_profile_adapter, parent, false);
        viewHolder = new DetailsViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            DetailsViewHolder detailsViewHolder = (DetailsViewHolder) holder;
            int adapterPosition = holder.getAdapterPosition();

            // JavaScript is turned on because the embedded player iframe runs scripts. A
            // WebChromeClient is set so the WebView handles browser-level events for the page.
            detailsViewHolder.wv_video.getSettings().setJavaScriptEnabled(true);
            detailsViewHolder.wv_video.setWebChromeClient(new WebChromeClient() {});
            // The page is loaded again on each bind, so a recycled row reloads the player. The
            // body margin and padding are zeroed so the iframe fills the row.
            detailsViewHolder.wv_video.loadData("<html><body> <body style=\"margin: 0; padding: 0\"><iframe width=\"100%\" height=\"100%\" style=\"border:none\" style=\"outline:none\" src=\"https://www.youtube.com/embed/QZ3ol7gSNo4\" frameBorder=\"0\" allowfullscreen></iframe></body></html>"
                    ,"text/html","utf-8");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The row count follows the list size only.
        return mDataSet.size();
    }

    private class DetailsViewHolder extends RecyclerView.ViewHolder {

        WebView wv_video;
        View view;

        DetailsViewHolder(View itemView) {
            super(itemView);
            wv_video = itemView.findViewById(R.id.wv_video);
            view=itemView.findViewById(R.id.view);
        }
    }


}
