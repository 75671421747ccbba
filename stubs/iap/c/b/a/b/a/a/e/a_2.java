// Stand-in for the Samsung store's IAP SDK (not served by any registry): it answers "not purchased".
// Listener for the owned list.
package c.b.a.b.a.a.e;

import java.util.ArrayList;

public interface a_2 {
    void g(c.b.a.b.a.a.g.b_2 error, ArrayList<c.b.a.b.a.a.g.c_2> ownedList);
}
