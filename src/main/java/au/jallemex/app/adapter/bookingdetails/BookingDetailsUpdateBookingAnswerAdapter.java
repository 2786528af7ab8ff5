/*
 * Shows a booking's form answers in a RecyclerView whose list mixes UpdateBookingAnswer entries,
 * drawn as question-and-answer rows, with any other Serializable, drawn as a form-name header.
 * getItemViewType picks the row type with an instanceof test, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills it in. A header takes its title from the entry after
 * it, so each header must be followed by an answer.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AnswerAttachment;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.dialog.DialogViewImage;
import au.jallemex.app.fragment.bookingdetials.JobFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BookingDetailsUpdateBookingAnswerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Serializable> answersWithFormName;
    /**
     * These view-type values are returned by getItemViewType and checked in onCreateViewHolder;
     * any value other than VIEW_ITEM gets a header layout.
     */
    private final int VIEW_TOP = 0;
    private final int VIEW_ITEM = 1;
    /**
     * The fragment is used here only to look up the yes/no strings.
     */
    private JobFragment context;

    public BookingDetailsUpdateBookingAnswerAdapter(JobFragment context, ArrayList<Serializable> answersWithFormName) {
        this.context =context;
        this.answersWithFormName = answersWithFormName;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == VIEW_ITEM) {
            View v = LayoutInflater
                    .from(MainApplication.sLastActivity)
                    .inflate(R.layout.item_booking_details_form_question_answer, parent, false);
            holder = new QuestionAndAnswerViewHolder(v);
        } else {
            View v = LayoutInflater
                    .from(MainApplication.sLastActivity)
                    .inflate(R.layout.item_booking_details_form_header, parent, false);
            holder = new FormNameViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // This test must give the same result as getItemViewType, because the holder cast below
        // assumes the matching layout was created.
        if (answersWithFormName.get(position) instanceof UpdateBookingAnswer) {
            try {
                UpdateBookingAnswer updateBookingAnswer = (UpdateBookingAnswer) answersWithFormName.get(position);
                QuestionAndAnswerViewHolder questionAndAnswerViewHolder = (QuestionAndAnswerViewHolder) viewHolder;
                String questionText = updateBookingAnswer.getmQuestion_text();
                questionAndAnswerViewHolder.tv_question.setText(questionText);

               String answers_text;
               // For boolean questions, a null answer or a trimmed "0" shows No and any other text
               // shows Yes; for example " 0 " gives No and "1" gives Yes.
               if(updateBookingAnswer.getQuestion_type() != null && updateBookingAnswer.getQuestion_type() == UpdateBookingAnswer.QuestionType._boolean)
               {
                    answers_text = (updateBookingAnswer.getAnswer_text_names() != null && !updateBookingAnswer.getAnswer_text_names().trim().equalsIgnoreCase("0")) ? context.getString(R.string.yes) : context.getString(R.string.no);
               }
               else {
                    answers_text = updateBookingAnswer.getAnswer_text_names();
               }

                questionAndAnswerViewHolder.tv_answers.setText(answers_text);

                // Attachments are queried by the answer's id on every bind and copied into a list
                // that the click listener captures.
                List<AnswerAttachment> answerAttachmentList = AnswerAttachment.getAnswerAttachment(updateBookingAnswer.getId().intValue());
                ArrayList<AnswerAttachment> attachments = new ArrayList<>(answerAttachmentList);

                if (!attachments.isEmpty()) {
                    questionAndAnswerViewHolder.iv_answer_attachments.setVisibility(View.VISIBLE);
                } else {
                    questionAndAnswerViewHolder.iv_answer_attachments.setVisibility(View.GONE);
                }

                // The listener is replaced on each bind, so a recycled holder always opens the
                // attachments for its current answer, passing the adapter position to the dialog.
                questionAndAnswerViewHolder.iv_answer_attachments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (!attachments.isEmpty()) {
                                DialogViewImage.newInstanceOFDialogViewImage(position,
                                        "", null, attachments).show(MainApplication.sLastActivity.getSupportFragmentManager(), "imageView");
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // The header's title comes from the next entry's form name. If the header is the
                // last entry, or the next entry is not an answer, the exception is printed and the
                // text keeps its previous value, which for a recycled holder is an older form
                // name.
                UpdateBookingAnswer updateBookingAnswer = (UpdateBookingAnswer) answersWithFormName.get(position + 1);
                FormNameViewHolder formNameViewHolder = (FormNameViewHolder) viewHolder;
                formNameViewHolder.tv_form_name.setText(updateBookingAnswer.getForm_name());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not an UpdateBookingAnswer, including null, is treated as a header.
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

        private TextView tv_question, tv_answers;
        private ImageView iv_answer_attachments;

        private QuestionAndAnswerViewHolder(View view) {
            super(view);
            tv_question = (TextView) view.findViewById(R.id.tv_question);
            tv_answers = (TextView) view.findViewById(R.id.tv_answers);
            iv_answer_attachments = (ImageView) view.findViewById(R.id.iv_answer_attachments);
        }
    }

    private class FormNameViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_form_name;

        private FormNameViewHolder(View view) {
            super(view);
            tv_form_name = (TextView) view.findViewById(R.id.tv_form_name);
        }
    }
}
