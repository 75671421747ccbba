// Stand-in for the Samsung store's IAP SDK (not served by any registry): it answers "not purchased".
// An owned product: its item id.
package c.b.a.b.a.a.g;

public class c_2 {
    private final String itemId;

    public c_2(String itemId) {
        this.itemId = itemId;
    }

    /** Item id. */
    public String g() {
        return itemId;
    }
}
