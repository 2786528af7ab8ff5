package au.jallemex.customer.customerpaymentmethodAPI.customerwePayAPI;

import au.jallemex.app.contractorpaymentmethodAPI.ContractorwePayAPI.ContractorWePay;

import com.sytemex.android.models.Config;

/**
 * The customer screens tokenize cards the same way as the contractor's payment screen.
 */
public class CustomerWePay extends ContractorWePay {

    public CustomerWePay(Config config) {
        super(config);
    }
}
