// Stand-in for the Samsung store's IAP SDK (not served by any registry): it answers "not purchased".
// Base of a product: its price text.
package c.b.a.b.a.a.g;

public class a_2 {
    private final String priceString;

    public a_2(String priceString) {
        this.priceString = priceString;
    }

    /** Price text. */
    public String j() {
        return priceString;
    }
}
