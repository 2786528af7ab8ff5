/*
 * Renders a flat list that mixes form headers with question-and-answer rows. getItemViewType picks
 * the row type by checking whether an element is an UpdateBookingAnswer. Any other object becomes
 * a header, whose title is built from the answer right after it. An answer row shows the question
 * and either Yes/No for boolean questions or the answer text otherwise. It also shows an icon that
 * opens the answer's attachments in DialogViewImage.
 */
package au.jallemex.customer.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AnswerAttachment;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.customer.dialog.DialogViewImage;

import dk.waxing.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FormsAnswerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type for header rows, used for every element that is not an UpdateBookingAnswer.
     */
    private final int VIEW_TOP = 0;
    private final int VIEW_ITEM = 1;

    /**
     * Order matters here: each header element must be directly followed by an UpdateBookingAnswer,
     * which supplies the header's title.
     */
    private List<Object> answersWithFormName;
    private Context context;

    public FormsAnswerAdapter(Context context, List<Object> answersWithFormName) {
        this.context = context;
        this.answersWithFormName = answersWithFormName;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == VIEW_ITEM) {
            // Both branches inflate with MainApplication.sLastActivity, not with the stored
            // context.
            LayoutInflater li = LayoutInflater.from(MainApplication.sLastActivity);
            View itemView = li.inflate(R.layout.item_form_question_answer, parent, false);
            holder = new QuestionAndAnswerViewHolder(itemView);
        } else {
            LayoutInflater li = LayoutInflater.from(MainApplication.sLastActivity);
            View itemView = li.inflate(R.layout.item_form_header, parent, false);
            holder = new FormNameViewHolder(itemView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        UpdateBookingAnswer answer;
        if (answersWithFormName.get(position) instanceof UpdateBookingAnswer) {
            try {
                answer = (UpdateBookingAnswer) answersWithFormName.get(position);
                QuestionAndAnswerViewHolder myHolder = (QuestionAndAnswerViewHolder) holder;

                String question = answer.getmQuestion_text();
                myHolder.tv_question.setText(question);

                String answerToset;
                // For boolean questions, a null answer or "0" shows No. Trimming means " 0 " also
                // shows No, while any other text, such as "1", shows Yes.
                if (answer.getQuestion_type() != null && answer.getQuestion_type() == UpdateBookingAnswer.QuestionType._boolean) {
                    if (answer.getAnswer_text_names() != null && !answer.getAnswer_text_names().trim().equalsIgnoreCase("0")) {
                        answerToset = context.getString(R.string.yes);
                    } else {
                        answerToset = context.getString(R.string.no);
                    }
                } else {
                    // Any other question type shows the answer text as stored, which may be null.
                    answerToset = answer.getAnswer_text_names();
                }
                myHolder.tv_answers.setText(answerToset);

                // Copies the attachment list. If getAnswer_attachment() returns null, the
                // ArrayList constructor throws, and the catch below skips the rest of this bind,
                // including the listener.
                final ArrayList<AnswerAttachment> attachments = new ArrayList<>(answer.getAnswer_attachment());
                if (!attachments.isEmpty()) {
                    myHolder.iv_answer_attachments.setVisibility(View.VISIBLE);
                } else {
                    myHolder.iv_answer_attachments.setVisibility(View.GONE);
                }
                // The listener is set even when the icon is hidden, and the click checks again
                // that there are images to show.
                myHolder.iv_answer_attachments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArrayList<String> images = new ArrayList<>();
                        for (int i = 0; i < attachments.size(); i++) {
                            // Only the compressed file of each attachment is handed to the viewer.
                            images.add(attachments.get(i).getCompressed_file());
                        }
                        if (!images.isEmpty()) {
                            Bundle bundle = new Bundle();
                            bundle.putStringArrayList("fullSizeImages", images);
                            // The viewer opens at the first image.
                            bundle.putInt("position", 0);
                            bundle.putInt("URL_TYPE", 1);

                            DialogViewImage dialogViewImage = new DialogViewImage();
                            dialogViewImage.setArguments(bundle);
                            // Shown through the support fragment manager of
                            // MainApplication.sLastActivity with the tag "images".
                            dialogViewImage.show(MainApplication.sLastActivity.getSupportFragmentManager(), "images");
                        }
                    }
                });
            } catch (Exception e) {
                // A failure while binding an answer row is only printed.
                e.printStackTrace();
            }
        } else {
            // A header that is the last element, or that is followed by another header, throws
            // here. The catch then leaves the title as the recycled view had it.
            try {
                // The header row takes its title from the answer that follows it
                UpdateBookingAnswer nextAnswer = (UpdateBookingAnswer) answersWithFormName.get(position + 1);
                FormNameViewHolder myHolder = (FormNameViewHolder) holder;

                // Example: form name "Intake" with display name "Guest" gives "Intake(" + for_ + "
                // Guest)", with no space before the bracket. Without a display name, only "Intake"
                // is shown.
                String s = "";
                if (nextAnswer.getDisplay_name() != null) {
                    s = "(" + context.getString(R.string.for_) + " " + nextAnswer.getDisplay_name() + ")";
                }
                myHolder.tv_form_name.setText(nextAnswer.getForm_name() + s);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with onBindViewHolder, which applies the same instanceof test before casting
        // the holder.
        if (answersWithFormName.get(position) instanceof UpdateBookingAnswer) {
            return VIEW_ITEM;
        } else {
            return VIEW_TOP;
        }
    }

    @Override
    public int getItemCount() {
        return answersWithFormName.size();
    }

    private class QuestionAndAnswerViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_question;
        private TextView tv_answers;
        private ImageView iv_answer_attachments;

        private QuestionAndAnswerViewHolder(View itemView) {
            super(itemView);
            tv_question = itemView.findViewById(R.id.tv_question);
            tv_answers = itemView.findViewById(R.id.tv_answers);
            iv_answer_attachments = itemView.findViewById(R.id.iv_answer_attachments);
        }
    }

    private class FormNameViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_form_name;

        private FormNameViewHolder(View itemView) {
            super(itemView);
            tv_form_name = itemView.findViewById(R.id.tv_form_name);
        }
    }
}
