package au.jallemex.app.contractorpaymentmethodAPI.ContractorAuthorizedNetAPI;

import java.util.List;

/**
 * The Accept service's answer when it refuses a request: its result code and messages.
 */
public class ContractorErrorTransactionResponse {

    private Messages messages;

    public static class Messages {
        private String resultCode;
        private List<Message> message;
    }

    public static class Message {
        private String code;
        private String text;
    }
}
