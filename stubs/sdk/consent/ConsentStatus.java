// Stand-in for the consent SDK (package consent): its consent status. Consent is never required
// (status 1), and requestUpdate calls its success callback on the main thread.
package consent;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentStatus {
    /**
     * 0 unknown, 1 not required, 2 required, 3 obtained.
     */
    public int getStatus() {
        return 1;
    }

    public void requestUpdate(Activity activity, ConsentRequest request, Runnable success, ConsentForm.Listener failure) {
        new Handler(Looper.getMainLooper()).post(success);
    }
}
