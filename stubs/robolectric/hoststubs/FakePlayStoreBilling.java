// Host stand-in: Robolectric has no Play Store, so Google Play Billing finds no billing service
// and never gets the product. This is the Play Store's billing service as the real billing library
// binds it (com.android.vending, action ...InAppBillingService.BIND): it offers the premium
// product, answers "not purchased" (nothing owned, every purchase cancelled by the user) and
// records what the app asked for. A test installs it with install().
package hoststubs;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;

import com.google.android.gms.internal.play_billing.zzd;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

public class FakePlayStoreBilling extends Binder implements zzd {
    static final String SERVICE = "com.android.vending.billing.InAppBillingService";
    static final int OK = 0;
    static final int USER_CANCELED = 1;

    private final String productId;
    /** What the app asked the store for, in order: "purchase <sku>" or "owned". */
    public final List<String> requests = new ArrayList<>();

    private FakePlayStoreBilling(String productId) {
        this.productId = productId;
        attachInterface(this, "com.android.vending.billing.IInAppBillingService");
    }

    /** Makes the billing service resolvable and bindable; it offers productId. */
    public static FakePlayStoreBilling install(String productId) {
        FakePlayStoreBilling store = new FakePlayStoreBilling(productId);
        ComponentName component = new ComponentName("com.android.vending", SERVICE);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = component.getPackageName();
        resolveInfo.serviceInfo.name = component.getClassName();
        Intent bind = new Intent(SERVICE + ".BIND").setPackage("com.android.vending");
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(bind, resolveInfo);
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindService(component, store);
        return store;
    }

    /** The product list, or nothing owned: one answer serves every query. */
    private Bundle answer() {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", OK);
        ArrayList<String> details = new ArrayList<>();
        // This one product is listed whatever SKUs or type the app asks for, whereas the Play
        // Store lists only the products asked for.
        details.add("{\"productId\":\"" + productId + "\",\"type\":\"inapp\",\"price\":\"$2.99\","
                + "\"price_amount_micros\":2990000,\"price_currency_code\":\"USD\",\"title\":\"Premium\"}");
        bundle.putStringArrayList("DETAILS_LIST", details);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return bundle;
    }

    private Bundle owned() {
        requests.add("owned");
        return answer();
    }

    private Bundle purchase(String sku) {
        requests.add("purchase " + sku);
        Bundle bundle = new Bundle();
        // No buy intent is returned, so no purchase screen opens; the Play Store answers with a
        // buy intent and code 0.
        bundle.putInt("RESPONSE_CODE", USER_CANCELED);
        return bundle;
    }

    // The library's shrunk names for the service calls (isBillingSupported..., getSkuDetails...,
    // getBuyIntent..., getPurchases..., consumePurchase...): the buy-intent calls are zzf and zzg.
    @Override public int zza(int v, String p, String t) { return OK; }
    @Override public int zzb(int v, String p, String t) { return OK; }
    @Override public int zzc(int v, String p, String t, Bundle b) { return OK; }
    @Override public Bundle zzd(int v, String p, String t, Bundle b) { return answer(); }
    @Override public Bundle zze(int v, String p, String t, Bundle b) { return answer(); }
    @Override public Bundle zzf(int v, String p, String sku, String t, String d) { return purchase(sku); }
    @Override public Bundle zzg(int v, String p, String sku, String t, String d, Bundle b) { return purchase(sku); }
    @Override public Bundle zzh(int v, String p, String t, String s, Bundle b) { return owned(); }
    @Override public Bundle zzi(int v, String p, String t, String s) { return owned(); }
    @Override public Bundle zzj(int v, String p, String t, String s, Bundle b) { return owned(); }
    @Override public Bundle zzk(int v, String p, String t, Bundle b) { return answer(); }
    @Override public Bundle zzl(int v, String p, String t, Bundle b, Bundle e) { return answer(); }
    @Override public Bundle zzm(int v, String p, String t, String s, Bundle b) { return owned(); }

    @Override
    public android.os.IBinder asBinder() {
        return this;
    }
}
