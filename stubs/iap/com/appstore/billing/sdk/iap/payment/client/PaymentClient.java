// Stand-in for the Samsung store's IAP SDK (not served by any registry): it answers "not purchased".
// The store's client type; no members are called.
package com.appstore.billing.sdk.iap.payment.client;

public class PaymentClient {
}
