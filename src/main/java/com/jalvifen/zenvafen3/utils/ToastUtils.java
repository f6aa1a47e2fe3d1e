/*
 * Builds and shows toasts through SafeToast. A styled variant sets a background, centres the text,
 * and sets its size and color. The text view is found through a platform resource ID that is
 * looked up by reflection once and cached in a static field. The show methods skip contexts that
 * are finishing or destroyed activities.
 */
package com.jalvifen.zenvafen3.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.jalvifen.zenvafen3.R;

import toast.SafeToast;

public class ToastUtils {


    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Stays null until a lookup succeeds; a failed lookup leaves it null and is retried on the
     * next styled toast.
     */
    private static Integer messageId = null;

    public static SafeToast createToast(Context context, CharSequence text) {

        SafeToast toast = ToastUtils.createStyledToast(
                context,
                text,
                Color.WHITE,
                20,
                context.getResources().getDrawable(R.drawable.toast_frame)
        );

        // set content padding
        int PADDING = DisplayUtils.dpToPx(context, 16.0F);
        // The sides get the full 16 dp value and the top and bottom get half, so a 32 px value
        // gives 32 px sides and 16 px top and bottom.
        toast.getView().setPadding(PADDING, PADDING/2, PADDING, PADDING/2);
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);

        return toast;
    }

    public static SafeToast createStyledToast(Context ctx, CharSequence text, int textColor, int textSizeSp, Drawable drawable) {

        SafeToast toast = SafeToast.makeText(ctx, text, 0);

        View view = toast.getView();
        if (drawable != null) {
            view.setBackgroundDrawable(drawable);
        }

        if (messageId == null) {
            try {
                messageId = Class.forName("com.android.internal.R$id").getField("message").getInt(null);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        try {
            // If the ID lookup failed, messageId is null and intValue throws; the catch then
            // returns the toast with only the background applied.
            TextView textView = (TextView) view.findViewById(messageId.intValue());
            textView.setGravity(Gravity.CENTER);

            // The color is applied only together with a positive size, so a size of 0 also keeps
            // the default text color.
            if (textSizeSp > 0){
                textView.setTextSize(textSizeSp);
                textView.setTextColor(textColor);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return toast;
    }


    public static void showResource(final Context context,final int id){

        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            // isDestroyed is only checked from JELLY_BEAN_MR1, so older levels check isFinishing
            // alone; non-activity contexts always show the toast.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                    && activity.isDestroyed()) || activity.isFinishing()) {
                return;
            }
        }
        SafeToast.makeText(context, id, 0).show();
    }

    public static void showMessage(final Context context,final String message){

        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                    && activity.isDestroyed()) || activity.isFinishing()) {
                return;
            }
        }
        SafeToast.makeText(context, message, 0).show();
    }

    public static void showDefault(final Context context, final CharSequence text) {

        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                    && activity.isDestroyed()) || activity.isFinishing()) {
                return;
            }
        }
        ToastUtils.createToast(context, text).show();
    }

}
