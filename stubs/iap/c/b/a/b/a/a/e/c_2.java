// Stand-in for the Samsung store's IAP SDK (not served by any registry): it answers "not purchased".
// Listener for a payment.
package c.b.a.b.a.a.e;

public interface c_2 {
    void i(c.b.a.b.a.a.g.b_2 error, c.b.a.b.a.a.g.e_2 purchase);
}
