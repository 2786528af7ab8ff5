/*
 * Holds the two credentials that buildRequest writes into merchantAuthentication, apiLoginId as
 * "name" and clientKey as "clientKey". Instances come only from createMerchantAuthentication and
 * cannot change afterwards.
 */
package au.jallemex.customer.customerpaymentmethodAPI.customerAuthorizedNetAPI;

/**
 * The merchant's API login id and public client key, which the Accept service checks.
 */
public class ClientKeyBasedMerchantAuthentication {

    private final String apiLoginId;
    private final String clientKey;

    private ClientKeyBasedMerchantAuthentication(String apiLoginId, String clientKey) {
        this.apiLoginId = apiLoginId;
        this.clientKey = clientKey;
    }

    /**
     * Passes both values through as given, nulls included.
     */
    public static ClientKeyBasedMerchantAuthentication createMerchantAuthentication(String apiLoginId, String clientKey) {
        return new ClientKeyBasedMerchantAuthentication(apiLoginId, clientKey);
    }

    public String getApiLoginId() {
        return apiLoginId;
    }

    public String getClientKey() {
        return clientKey;
    }
}
