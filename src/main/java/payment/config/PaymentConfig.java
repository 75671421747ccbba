/*
 * Holds one lazily created, process-wide PaymentConfig that carries a PaymentClient; getInstance
 * builds it on first use, and after reset the next getInstance call builds a fresh one whose
 * client is null until setClient is called.
 */
package payment.config;

import com.appstore.billing.sdk.iap.payment.client.PaymentClient;

public class PaymentConfig {
    private static PaymentConfig instance = null;

    private PaymentClient client = null;

    private PaymentConfig() {
        client = null;
    }

    public static void reset() {
        instance = null;
    }

    public static PaymentConfig getInstance() {
        if(instance == null) {
            instance = new PaymentConfig();
        }

        return instance;
    }

    public PaymentClient getClient() { return client; }

    public void setClient(PaymentClient client) { this.client = client; }
}
