// Stand-in for the Samsung store's IAP SDK (not served by any registry): it answers "not purchased".
// An error: its text and its code (0 = none).
package c.b.a.b.a.a.g;

public class b_2 {
    private final int code;
    private final String message;

    public b_2(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** Error text. */
    public String a() {
        return message;
    }

    /** Error code, 0 for none. */
    public int b() {
        return code;
    }
}
