/*
 * Gson fills this from an error reply, reading only messages.message[].text and ignoring other
 * keys such as resultCode and code.
 */
package au.jallemex.customer.customerpaymentmethodAPI.customerAuthorizedNetAPI;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Error answer of the card tokenizer: {"messages":{"message":[{"text":"..."}]}}.
 */
public class CustomerErrorTransactionResponse {
    @SerializedName("messages")
    private Messages messages;

    /**
     * Returns null instead of throwing when messages is absent or its message list is absent or
     * empty, so callers must check for null.
     */
    public Message getFirstErrorMessage() {
        if (messages == null || messages.message == null || messages.message.isEmpty()) {
            return null;
        }
        return messages.message.get(0);
    }

    public static class Messages {
        @SerializedName("message")
        private List<Message> message;
    }

    public static class Message {
        @SerializedName("text")
        private String text;

        public String getMessageText() {
            return text;
        }
    }
}
