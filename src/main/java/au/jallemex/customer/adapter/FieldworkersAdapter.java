/*
 * Shows one identical fieldworker row per element of an integer list, and tapping any row opens
 * FieldworkerDetailsActivity.
 */
package au.jallemex.customer.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.activity.FieldworkerDetailsActivity;

import dk.waxing.app.R;

import java.util.ArrayList;

public class FieldworkersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Only its size is used, to set the row count. The values themselves are never read.
     */
    ArrayList<Integer> numbers;

    public FieldworkersAdapter(ArrayList<Integer> numbers) {
        this.numbers = numbers;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the activity held in MainApplication.sLastActivity rather than with the
        // parent's context.
        LayoutInflater li = LayoutInflater.from(MainApplication.sLastActivity);
        View itemView = li.inflate(R.layout.item_fieldworker_list, parent, false);
        return new DetailsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final DetailsViewHolder myHolder = (DetailsViewHolder) holder;

        // No data is bound to the row and the intent carries no extras, so every row opens the
        // same screen, started from MainApplication.sLastActivity.
        myHolder.rl_item_fieldworker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainApplication.sLastActivity, FieldworkerDetailsActivity.class);
                MainApplication.sLastActivity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return numbers.size();
    }

    private class DetailsViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup rl_item_fieldworker;

        private DetailsViewHolder(View itemView) {
            super(itemView);
            rl_item_fieldworker = itemView.findViewById(R.id.rl_item_fieldworker);

        }
    }
}
