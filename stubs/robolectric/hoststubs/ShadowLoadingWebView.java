// Host stand-in: Robolectric's WebView loads nothing and fires no page-load callbacks unless a test
// asks. A real WebView reports onPageFinished once loaded data is shown, so this shadow turns on
// Robolectric's own success callbacks for every loadDataWithBaseURL. A real WebView also reports
// progress 100, a content height and each new picture (null since API 18) to its PictureListener
// once the page is drawn; here a loaded page is 1000 px high (Robolectric's WebView keeps no size).
package hoststubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowLoadingWebView extends ShadowWebView {
    @RealObject private WebView real;
    private boolean loaded;
    private WebView.PictureListener pictureListener;

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        loaded = true;
        newPicture();
    }

    @Implementation
    protected int getProgress() {
        return loaded ? 100 : 0;
    }

    @Implementation
    protected int getContentHeight() {
        // The height is always 1000 once loaded, whatever the data, whereas a real WebView
        // measures the page.
        return loaded ? 1000 : 0;
    }

    @Implementation
    protected void setPictureListener(WebView.PictureListener listener) {
        pictureListener = listener;
        newPicture();
    }

    private void newPicture() {
        if (loaded && pictureListener != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (pictureListener != null) pictureListener.onNewPicture(real, null);
            });
        }
    }
}
