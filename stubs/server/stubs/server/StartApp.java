/*
 * The start command: starts the stand-ins (mosquitto, the API server on the setting's port, one
 * watch), then runs the app under Robolectric the way a phone would. Robolectric creates the
 * Application from the manifest; the runner then starts the launcher activity and follows each
 * screen it hands on to, printing the screen's class and visible texts (and those of a dialog it
 * shows) and saving a PNG of it under target/screens/.
 *
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 *
 * Not named *Test, so the normal test run leaves it out. -Dstart.screens=N caps the screens
 * followed (default 8), -Dstart.wait=S the seconds waited on each for the next (default 15).
 */
package stubs.server;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.shared();
        String serial = System.getProperty("start.watch", "860000000000001");
        FakeWatch watch = FakeWatch.start(server.brokerUrl(), serial);
        System.out.println("== stand-ins: API server http://" + ServerSettings.HOST + ", MQTT broker "
                + server.brokerUrl() + ", watch " + serial);

        Application app = RuntimeEnvironment.getApplication();
        System.out.println("== application: " + app.getClass().getName());
        // Android creates the service the Application binds in onCreate and hands it the bind's
        // intent; Robolectric does neither, so the app's start call is made again here, its bind
        // caught, and the service created with that intent.
        Intent[] bound = new Intent[1];
        com.jalvifen.zenvafen3.obb.AppResourceLoadService.Companion.startLoading(new android.content.ContextWrapper(app) {
            @Override public android.content.Context getApplicationContext() { return this; }
            @Override public boolean bindService(Intent service, android.content.ServiceConnection conn, int flags) {
                bound[0] = service;
                return true;
            }
        });
        Robolectric.buildService(com.jalvifen.zenvafen3.obb.AppResourceLoadService.class, bound[0]).create().get().onBind(bound[0]);
        run(Duration.ofMillis(500));

        int maxScreens = Integer.getInteger("start.screens", 8);
        long waitMs = Integer.getInteger("start.wait", 15) * 1000L;
        File dir = new File("target/screens");
        dir.mkdirs();

        Intent intent = launcherIntent(app);
        List<ActivityController<? extends Activity>> open = new ArrayList<>();
        for (int n = 1; intent != null && n <= maxScreens; n++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            open.add(controller);
            controller.setup();
            Activity activity = controller.get();
            // let the screen settle (splash timers, first requests) before it is shown
            Intent next = waitForNext(activity, Math.min(waitMs, 3000));
            show(n, activity, dir);
            if (next == null) next = waitForNext(activity, waitMs);
            intent = next;
        }
        if (intent != null) System.out.println("== stopped after " + maxScreens + " screens; next was " + intent.getComponent());
        watch.stop();
    }

    /** The MAIN/LAUNCHER activity the manifest declares. */
    private static Intent launcherIntent(Application app) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, PackageManager.MATCH_ALL);
        if (found.isEmpty()) throw new IllegalStateException("the manifest declares no launcher activity");
        ResolveInfo info = found.get(0);
        return main.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Runs the main looper (and the clock) while real time passes for the other threads. */
    private static void run(Duration d) throws InterruptedException {
        long end = System.currentTimeMillis() + d.toMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    private static Intent waitForNext(Activity activity, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            run(Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            // a screen may be started from the application context as well
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) return next;
        }
        return null;
    }

    private static void show(int n, Activity activity, File dir) throws IOException {
        String name = activity.getClass().getName();
        System.out.println("== screen " + n + ": " + name + (activity.isFinishing() ? " (finishing)" : ""));
        View root = activity.getWindow().getDecorView().getRootView();
        for (String t : texts(root)) System.out.println("   " + t);
        save(root, new File(dir, String.format("%02d-%s.png", n, activity.getClass().getSimpleName())));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            View dv = dialog.getWindow().getDecorView();
            System.out.println("   dialog:");
            for (String t : texts(dv)) System.out.println("     " + t);
            save(dv, new File(dir, String.format("%02d-%s-dialog.png", n, activity.getClass().getSimpleName())));
        }
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.toString().trim().length() > 0) out.add(text.toString().trim().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    private static void save(View v, File file) throws IOException {
        int w = v.getWidth(), h = v.getHeight();
        if (w <= 0 || h <= 0) {
            android.util.DisplayMetrics m = v.getResources().getDisplayMetrics();
            v.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
            w = v.getWidth();
            h = v.getHeight();
        }
        if (w <= 0 || h <= 0) return;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        v.draw(canvas);
        try (FileOutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("   saved " + file.getPath());
    }
}
