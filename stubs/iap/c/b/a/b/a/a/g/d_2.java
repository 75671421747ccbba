// Stand-in for the Samsung store's IAP SDK (not served by any registry): it answers "not purchased".
// A product (its price text comes from a_2).
package c.b.a.b.a.a.g;

public class d_2 extends a_2 {
    public d_2(String priceString) {
        super(priceString);
    }
}
