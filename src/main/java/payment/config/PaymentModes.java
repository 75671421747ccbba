/*
 * Declares three operation modes: production, test, and test with failure.
 */
package payment.config;

public class PaymentModes {
    public static enum OperationMode {
        OPERATION_MODE_TEST_FAILURE,
        OPERATION_MODE_PRODUCTION,
        OPERATION_MODE_TEST

    }
}
