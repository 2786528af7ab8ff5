/*
 * Gson model of the FAQ list: a type string and questions with their answers, in the order of the
 * JSON array.
 */
package au.jallemex.customer.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CustomerFaqs {
    @SerializedName("type")
    private String type;
    @SerializedName("faqs")
    private ArrayList<Faq> faqs;

    public String getType() {
        return type;
    }

    /**
     * Null rather than empty when the faqs key is absent, so callers must check before iterating.
     */
    public ArrayList<Faq> getFaqs() {
        return faqs;
    }

    public class Faq {
        @SerializedName("question")
        private String question;
        @SerializedName("answer")
        private String answer;

        public String getQuestion() {
            return question;
        }

        public String getAnswer() {
            return answer;
        }
    }
}
