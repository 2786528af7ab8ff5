/*
 * Immutable pair of login id and client key, created through createMerchantAuthentication;
 * buildRequest sends them as "name" and "clientKey" under merchantAuthentication.
 */
package au.jallemex.app.contractorpaymentmethodAPI.ContractorAuthorizedNetAPI;

/**
 * The merchant's API login id and public client key, which the Accept service checks.
 */
public class ContractorClientKeyBasedMerchantAuthentication {

    private final String apiLoginId;
    private final String clientKey;

    /**
     * Private, so outside code creates one through the static factory.
     */
    private ContractorClientKeyBasedMerchantAuthentication(String apiLoginId, String clientKey) {
        this.apiLoginId = apiLoginId;
        this.clientKey = clientKey;
    }

    public static ContractorClientKeyBasedMerchantAuthentication createMerchantAuthentication(String apiLoginId, String clientKey) {
        return new ContractorClientKeyBasedMerchantAuthentication(apiLoginId, clientKey);
    }

    public String getApiLoginId() {
        return apiLoginId;
    }

    public String getClientKey() {
        return clientKey;
    }
}
