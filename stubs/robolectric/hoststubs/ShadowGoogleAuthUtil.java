// Host stand-in for Google sign-in, which needs Google Play services (absent under Robolectric):
// hands GoogleAccountCredential a token for the chosen account, as the device's sign-in would.
package hoststubs;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {
    @Implementation
    protected static String getToken(Context context, String accountName, String scope) {
        // Any account name gets a token here.
        return "stand-in-token-for-" + accountName;
    }
}
