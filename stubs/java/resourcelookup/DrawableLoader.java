/*
 * Stand-in for the resource helper the app imports as resourcelookup.DrawableLoader: a drawable of
 * the app by its resource name (null when there is none).
 */
package resourcelookup;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public class DrawableLoader {
    public static Drawable load(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id == 0 ? null : ContextCompat.getDrawable(context, id);
    }
}
