// Stand-in for the Samsung store's IAP SDK (not served by any registry): it answers "not purchased".
// The IAP helper under the name its caller uses; only the called members. Every answer is
// delivered at once to the listener: products -> an error with no products, owned list -> an
// empty list, payment -> cancelled. Nothing in main code calls the test hook below.
package c.b.a.b.a.a.d;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import payment.config.PaymentModes;

public class d_2 {
    /** Error code for "no error". */
    private static final int ERROR_NONE = 0;
    /** Error code for a payment the user cancelled. */
    private static final int PAYMENT_CANCELLED = 1;
    /** Error code for products that are not available. */
    private static final int ITEM_UNAVAILABLE = -1;

    private static d_2 instance = null;

    // Item ids a test has marked as owned; empty unless a test calls testGrantItem.
    private static final Set<String> testOwnedIds = new LinkedHashSet<>();

    private PaymentModes.OperationMode mode = PaymentModes.OperationMode.OPERATION_MODE_PRODUCTION;

    private d_2() {
    }

    /** getInstance: one helper for the whole process. */
    public static d_2 m(Context context) {
        if (instance == null) {
            instance = new d_2();
        }
        return instance;
    }

    /** Sets the operation mode. */
    public void u(PaymentModes.OperationMode mode) {
        this.mode = mode;
    }

    /** Gets products details: no products are available. */
    public void o(String itemIds, c.b.a.b.a.a.e.b_2 listener) {
        if (listener != null) {
            listener.f(new c.b.a.b.a.a.g.b_2(ITEM_UNAVAILABLE, "Products are not available"),
                    new ArrayList<c.b.a.b.a.a.g.d_2>());
        }
    }

    /** Starts a payment: cancelled, unless a test granted the item. */
    public void w(String itemId, String passThroughParam, boolean showSuccessDialog,
                  c.b.a.b.a.a.e.c_2 listener) {
        if (listener == null) {
            return;
        }
        if (itemId != null && testOwnedIds.contains(itemId)) {
            listener.i(new c.b.a.b.a.a.g.b_2(ERROR_NONE, ""),
                    new c.b.a.b.a.a.g.e_2(itemId, passThroughParam));
        } else {
            listener.i(new c.b.a.b.a.a.g.b_2(PAYMENT_CANCELLED, "Payment cancelled"), null);
        }
    }

    /** Gets the owned list: empty, unless a test granted items. */
    public void n(String productType, c.b.a.b.a.a.e.a_2 listener) {
        if (listener == null) {
            return;
        }
        ArrayList<c.b.a.b.a.a.g.c_2> owned = new ArrayList<>();
        for (String id : testOwnedIds) {
            owned.add(new c.b.a.b.a.a.g.c_2(id));
        }
        listener.g(new c.b.a.b.a.a.g.b_2(ERROR_NONE, ""), owned);
    }

    /** Test hook only: marks an item id as owned (null clears every grant). */
    public static void testGrantItem(String itemId) {
        // Grants live in a static set for the whole process, across tests, until a null call
        // clears them.
        if (itemId == null) {
            testOwnedIds.clear();
        } else {
            testOwnedIds.add(itemId);
        }
    }
}
