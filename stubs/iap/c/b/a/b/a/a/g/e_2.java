// Stand-in for the Samsung store's IAP SDK (not served by any registry): it answers "not purchased".
// A purchase: dump text, item id and pass-through parameter.
package c.b.a.b.a.a.g;

public class e_2 {
    private final String itemId;
    private final String passThroughParam;

    public e_2(String itemId, String passThroughParam) {
        this.itemId = itemId;
        this.passThroughParam = passThroughParam;
    }

    /** Dump text. */
    public String a() {
        return "itemId: " + itemId + ", passThroughParam: " + passThroughParam;
    }

    /** Item id. */
    public String g() {
        return itemId;
    }

    /** Pass-through parameter. */
    public String w() {
        return passThroughParam;
    }
}
