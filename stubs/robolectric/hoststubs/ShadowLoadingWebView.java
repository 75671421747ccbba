// Host stand-in: Robolectric's WebView loads nothing and fires no page-load callbacks unless a test
// asks. A real WebView reports onPageFinished once loaded data is shown, so this shadow turns on
// Robolectric's own success callbacks for every loadDataWithBaseURL.
package hoststubs;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowLoadingWebView extends ShadowWebView {
    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
