package net.bratedor.android.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

/**
 * This is a helper class to deal with necessary that we show system
 * toasts within the Unity studio view.
 */
public class ToastHelper {

    private Activity activity;

    /**
     * Constructs a new object and applies the Unity activity.
     *
     * @param activity Your Unity ativity.
     */
    public ToastHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the Toast notification.
     *
     * @param message The text of the toast; null is shown as an empty text.
     */
    public void showToast(final String message) {
        // Toasts must be created on the UI thread, while callers from Unity may be on another
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String theMessage = message;
                // The application context is used so the toast does not hold on to the activity.
                Context context = activity.getApplicationContext();
                // A null message is replaced before the toast is built, so null shows as an empty
                // toast.
                if (theMessage == null)
                    theMessage = "";
                Toast.makeText(context, theMessage, Toast.LENGTH_LONG).show();
            }
        });
    }
}
