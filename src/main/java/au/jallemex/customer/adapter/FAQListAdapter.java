/*
 * Shows a list of FAQ questions. Tapping a row opens FAQDetailsActivity, passing that question and
 * its answer as extras in a Bundle.
 */
package au.jallemex.customer.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.customer.activity.FAQDetailsActivity;
import au.jallemex.customer.response.CustomerFaqs;
import au.jallemex.customer.utils.CustomerUtils;

import dk.waxing.app.R;

import java.util.List;

public class FAQListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    private List<CustomerFaqs.Faq> faqList;

    public FAQListAdapter(Activity activity, List<CustomerFaqs.Faq> faqList) {
        this.faqList = faqList;
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(activity);
        View itemView = li.inflate(R.layout.customer_list_item_faq, parent, false);
        return new DetailsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // A null entry still counts in getItemCount, but its row is left unbound and gets no click
        // listener.
        if (faqList.get(position) != null) {
            final DetailsViewHolder newHolder = (DetailsViewHolder) holder;
            // Read once at bind time. The click handler then uses this index to fetch the question
            // and answer again from the list.
            final int pos = holder.getAdapterPosition();

            newHolder.tvFAQ_Question.setText(faqList.get(pos).getQuestion());
            newHolder.rlFQA.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CustomerUtils.hideMyKeyboard(view);
                    Intent intent = new Intent(activity, FAQDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    // Stored under the keys "question" and "answer". The answer is put as a
                    // Serializable.
                    bundle.putString("question", faqList.get(pos).getQuestion());
                    bundle.putSerializable("answer", faqList.get(pos).getAnswer());
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return faqList.size();
    }

    /**
     * Returning the position as the view type gives every row its own type, so RecyclerView never
     * hands one row's holder to another row.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout rlFQA;
        private TextView tvFAQ_Question;

        private DetailsViewHolder(View itemView) {
            super(itemView);
            rlFQA = itemView.findViewById(R.id.rl_faq);
            tvFAQ_Question = itemView.findViewById(R.id.tv_faq_question);
        }
    }
}
