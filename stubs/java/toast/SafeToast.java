/*
 * Stand-in for the safe-toast wrapper the app imports as toast.SafeToast: a Toast with its own
 * text view (so getView() is always there to style), shown on the main thread, whose show() never
 * crashes the app (a window that went away just drops the toast).
 */
package toast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class SafeToast {
    private final Toast toast;

    private SafeToast(Toast toast) {
        this.toast = toast;
    }

    @SuppressWarnings("deprecation")
    public static SafeToast makeText(Context context, CharSequence text, int duration) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Toast toast = new Toast(app);
        TextView view = new TextView(app);
        view.setText(text);
        int pad = (int) (12 * app.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad / 2, pad, pad / 2);
        toast.setView(view);
        toast.setDuration(duration);
        return new SafeToast(toast);
    }

    public static SafeToast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getResources().getText(resId), duration);
    }

    @SuppressWarnings("deprecation")
    public View getView() {
        return toast.getView();
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        toast.setGravity(gravity, xOffset, yOffset);
    }

    public void setDuration(int duration) {
        toast.setDuration(duration);
    }

    public void cancel() {
        toast.cancel();
    }

    public void show() {
        Runnable show = () -> {
            try {
                toast.show();
            } catch (RuntimeException e) {
                Log.w("SafeToast", "toast not shown", e);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
