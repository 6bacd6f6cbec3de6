/*
 * Offers four factories that all build the same Toast.makeText result, so callers pick a kind only
 * by the method they call. The toast is returned without being shown, so the caller must call
 * show(). duration is passed straight through, so it should be Toast.LENGTH_SHORT or
 * Toast.LENGTH_LONG.
 */
package util;

import android.content.Context;
import android.widget.Toast;

/**
 * The app's toasts by kind. Each is a plain Toast with the text for the given duration; withIcon
 * is taken from the callers, and the plain toast shows no icon.
 */
public final class ErrorToasts {
    public static Toast error(Context context, CharSequence text, int duration, boolean withIcon) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast success(Context context, CharSequence text, int duration, boolean withIcon) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast info(Context context, CharSequence text, int duration, boolean withIcon) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast warning(Context context, CharSequence text, int duration, boolean withIcon) {
        return Toast.makeText(context, text, duration);
    }
}
