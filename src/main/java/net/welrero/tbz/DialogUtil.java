/*
 * Shows a titled AlertDialog whose negative button calls onCancel and whose positive button calls
 * onDone. Either click also dismisses it, and the listener must be non-null or the click throws.
 */
package net.welrero.tbz;

import android.app.AlertDialog;
import android.content.Context;

public class DialogUtil {

    public interface DialogBtnListener {
        void onCancel();

        void onDone();
    }

    public static void showSystemDialog(Context context, String title, String message, String cancelText,
            String doneText, DialogBtnListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(cancelText, (dialog, which) -> listener.onCancel())
                .setPositiveButton(doneText, (dialog, which) -> listener.onDone())
                .show();
    }
}
