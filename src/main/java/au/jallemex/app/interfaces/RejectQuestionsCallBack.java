package au.jallemex.app.interfaces;

import org.json.JSONArray;

/**
 * Carries the answer of the reject questions dialog: a visit declined or missed, or services
 * rejected.
 */
public interface RejectQuestionsCallBack {
    void declineVisit(int visitId);
    void missedVisit(int visitId);
    void rejectServices(JSONArray jsonArray);
}
