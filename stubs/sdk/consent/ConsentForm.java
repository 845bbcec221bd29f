// Stand-in for the consent SDK (package consent): its entry point and form. No form is ever shown;
// update and show report no error on the main thread.
package consent;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentForm {
    /**
     * Gets null when all went well, else the error.
     */
    public interface Listener {
        void onResult(ConsentError error);
    }

    private static final ConsentStatus status = new ConsentStatus();

    public static ConsentStatus getStatus(Context context) {
        return status;
    }

    public static void update(Activity activity, Listener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onResult(null));
    }

    public static void show(Activity activity, Listener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onResult(null));
    }
}
