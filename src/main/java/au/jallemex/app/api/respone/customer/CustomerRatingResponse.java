/*
 * Holds parsed rating data: a list of question forms, and for each contractor a comment with a
 * list of tagged rates. Gson builds the nested classes straight from the JSON arrays. Only the
 * comment and the rate have setters, so those are the only values callers can change after
 * parsing.
 */
package au.jallemex.app.api.respone.customer;

import au.jallemex.app.db.table.QuestionForms;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CustomerRatingResponse {
    @SerializedName("forms")
    private List<QuestionForms> forms;
    @SerializedName("customer_rating_array_responses")
    private ArrayList<CustomerRatingArrayResponse> customerRatingArrayResponses;

    public List<QuestionForms> getForms() {
        return forms;
    }

    public ArrayList<CustomerRatingArrayResponse> getCustomerRatingArrayResponses() {
        return customerRatingArrayResponses;
    }

    /**
     * One contractor's rating entry. It is declared as a non-static inner class, so each instance
     * belongs to an outer CustomerRatingResponse.
     */
    public class CustomerRatingArrayResponse {
        @SerializedName("contractor_id")
        private int contractor_id;
        @SerializedName("comment")
        private String comment;
        @SerializedName("customer_rate_tags_responses")
        private ArrayList<CustomerRateTagsArrayResponse> customerRateTagsResponses;

        public int getContractor_id() {
            return contractor_id;
        }

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public ArrayList<CustomerRateTagsArrayResponse> getCustomerRateTagsResponses() {
            return customerRateTagsResponses;
        }

        /**
         * One named tag with its rate, nested inside a contractor's entry. It repeats that
         * contractor's id as its own field.
         */
        public class CustomerRateTagsArrayResponse {
            @SerializedName("id")
            private int id;
            @SerializedName("contractor_id")
            private int contractor_id;
            @SerializedName("name")
            private String name;
            /**
             * A float field, so a JSON number such as 4.5 keeps its fraction.
             */
            @SerializedName("rate")
            private float rate;

            public int getId() {
                return id;
            }

            public int getContractor_id() {
                return contractor_id;
            }

            public String getName() {
                return name;
            }

            public float getRate() {
                return rate;
            }

            public void setRate(float rate) {
                this.rate = rate;
            }
        }
    }
}
