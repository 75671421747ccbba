// Host stand-in: Robolectric has no Google Play services, so the availability check answers
// "missing" and SettingsMain would hide its Classroom and e-mail rows (SettingsCloudAccount its
// Drive row). This shadow answers "available" (ConnectionResult.SUCCESS), as on a device with Play
// services. GooglePlayServicesUtil and GoogleApiAvailability both end in this check.
package hoststubs;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtilLight.class)
public class ShadowGooglePlayServicesUtilLight {
    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        // minApkVersion is ignored, so an outdated version is never reported.
        return ConnectionResult.SUCCESS;
    }
}
