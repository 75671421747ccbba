// Host stand-in: Robolectric has no Google Play services, so the availability check answers
// "missing" and SettingsMain would hide its Classroom and e-mail rows. This shadow answers
// "available" (ConnectionResult.SUCCESS), as on a device with Play services.
package hoststubs;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtil.class)
public class ShadowGooglePlayServicesUtil {
    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
