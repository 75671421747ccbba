// Stand-in for the Samsung store's IAP SDK (not served by any registry): it answers "not purchased".
// Listener for products details.
package c.b.a.b.a.a.e;

import java.util.ArrayList;

public interface b_2 {
    void f(c.b.a.b.a.a.g.b_2 error, ArrayList<c.b.a.b.a.a.g.d_2> products);
}
