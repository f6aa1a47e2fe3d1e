/*
 * Helper activity that runs one permission flow per launch, chosen by the "requestCode" extra, and
 * finishes when done. launchPermissionRequest parks the caller's PermissionRequest in a static
 * field and starts the activity with code 35071. The new instance claims it only if the permission
 * list in its intent rebuilds the same key, then reports through the request's callbacks. Code
 * 116, and requestOverlayAndWriteSettings under code 112, open system settings screens for overlay
 * and write-settings access. onActivityResult rechecks that access and toasts which one is still
 * missing.
 */
package com.jalvifen.zenvafen3.ui;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.lorrerel.java.memoryleakfixer.InnerClassHelper;
import com.jalvifen.zenvafen3.R;
import com.jalvifen.zenvafen3.utils.ToastUtils;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

public class LunchModeStartActivityForResultCompatibleActivity extends BaseActivity {
    /**
     * Read from the "requestCode" extra; 0 when the extra is absent, which matches no case.
     */
    int requestCode;

    private String[] permissions;

    private PermissionRequest activePermissionRequest;
    /**
     * Static so the request object survives the hop through startActivity; a matching instance
     * moves it into activePermissionRequest and clears it, and onDestroy clears it too.
     */
    private static PermissionRequest pendingRequest;

    public static boolean hasOverlayPermission(Context context) {
        // The runtime overlay permission does not exist below API 23, so access is reported as
        // granted.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        } else if (Build.VERSION.SDK_INT >= 27) {
            return Settings.canDrawOverlays(context);
        } else {
            // On API 23 to 26 a false canDrawOverlays is rechecked through AppOps for this app's
            // uid; any exception there counts as not granted.
            if (Settings.canDrawOverlays(context)) return true;
            try {
                AppOpsManager appOpsMgr = (AppOpsManager) context.getSystemService
                        (Context.APP_OPS_SERVICE);
                int mode = appOpsMgr.checkOpNoThrow("android:system_alert_window",
                        android.os.Process.myUid(), context.getPackageName());
                Log.d("StartActivityForResultCompatibleActivity", "android:system_alert_window: " +
                        "mode=" + mode);
                return mode == AppOpsManager.MODE_ALLOWED;

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Starts a fresh instance carrying requestCode and, when called from an instance of this
     * activity, finishes that caller.
     */
    public static void relaunchWithRequestCode(Context context, int requestCode) {
        Intent intent = new Intent(context, LunchModeStartActivityForResultCompatibleActivity
                .class);
        intent.putExtra("requestCode", requestCode);
        context.startActivity(intent);
        if (context instanceof LunchModeStartActivityForResultCompatibleActivity) {
            ((LunchModeStartActivityForResultCompatibleActivity) context).finish();
        }
    }

    public static void launchPermissionRequest(Context context, PermissionRequest request, String... permissions) {
        // The match key joins the non-empty names in order, e.g. {"a", "", "b"} gives "ab"; with
        // no permissions the key is left as is, and the launched instance simply finishes.
        if (permissions != null && permissions.length > 0) {
            request.permissionsKey = "";
            for (String permission : permissions) {
                if (!TextUtils.isEmpty(permission)) {
                    request.permissionsKey += permission;
                }
            }
        }
        // Only one request can wait here; a second call before an instance claims it replaces the
        // first.
        pendingRequest = request;
        Intent intent = new Intent(context, LunchModeStartActivityForResultCompatibleActivity
                .class);
        intent.putExtra("requestCode", 35071);
        intent.putExtra("WillCheckedPermissions", permissions);
        context.startActivity(intent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            onUserInteraction();
        }
        getWindow().superDispatchTouchEvent(ev);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 113 follows the same path as 112, except that full success does not call
            // onPermissionsReady.
            case 112:
            case 113:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Runnable runnable = InnerClassHelper.createProxyInnerClassInstance(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            boolean suc = false;
                            if (Settings.canDrawOverlays(LunchModeStartActivityForResultCompatibleActivity.this) || hasOverlayPermission(LunchModeStartActivityForResultCompatibleActivity.this)) {
                                suc = true;
                            }
                            boolean sysWrt = Settings.System.canWrite(LunchModeStartActivityForResultCompatibleActivity.this);
                            // Three outcomes: both granted ends the cycle; overlay granted but
                            // write missing relaunches once with the same code while
                            // settingsPromptAllowed is still true; anything else toasts the
                            // missing access, overlay first, and finishes.
                            if (suc && sysWrt) {
                                settingsPromptAllowed = false;
                                if (requestCode != 113)
                                    onPermissionsReady();
                            } else if (suc && !sysWrt && settingsPromptAllowed) {
                                settingsPromptAllowed = false;
                                relaunchWithRequestCode(LunchModeStartActivityForResultCompatibleActivity.this, requestCode);
                                finish();
                            } else {
                                // Re-arms the single relaunch for the next attempt.
                                settingsPromptAllowed = true;
                                String notice = getString(R.string.permission_notice_format);
                                // Highlight the permission name inserted after the colon
                                int index = notice.indexOf(':') + 2;
                                String arg1 = getString(!suc ? R.string.permission_name_overlay : R.string.permission_name_modify_settings);
                                SpannableStringBuilder spannable = new SpannableStringBuilder(String.format(notice, arg1));
                                // Assumes the argument follows the colon and one space; a format
                                // "Allow: %s" gives index 7, so the span covers exactly the
                                // inserted name.
                                spannable.setSpan(new ForegroundColorSpan(0xffe88d7f), index, index + arg1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                ToastUtils.showDefault(LunchModeStartActivityForResultCompatibleActivity.this, spannable);
                                finish();
                            }
                        }
                    });
                    // While overlay access is not yet reported, shows a progress bar and polls
                    // every 100 ms for up to 1500 ms, running the runnable as soon as either check
                    // passes or when time runs out.
                    if (!Settings.canDrawOverlays(LunchModeStartActivityForResultCompatibleActivity
                            .this)) {
                        showDefaultProgressBar();
                        new CountDownTimer(1500, 100) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                if (Settings.canDrawOverlays(LunchModeStartActivityForResultCompatibleActivity.this)
                                        || hasOverlayPermission(LunchModeStartActivityForResultCompatibleActivity.this)) {
                                    // Stops the timer and runs the runnable now instead of waiting
                                    // out the 1500 ms.
                                    cancel();
                                    onFinish();
                                }
                            }

                            @Override
                            public void onFinish() {
                                runnable.run();
                            }

                        }.start();
                    } else {
                        runnable.run();
                    }
                }
                break;
            case 116:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(this)) {
                        onWriteSettingsGranted();
                        finish();
                    } else {
                        // Same highlighted toast as above, always naming the write-settings
                        // access.
                        String notice = getString(R.string.permission_notice_format);
                        int index = notice.indexOf(':') + 2;
                        String arg1 = getString(R.string.permission_name_modify_settings);
                        SpannableStringBuilder spannable = new SpannableStringBuilder(String
                                .format(notice, arg1));
                        spannable.setSpan(new ForegroundColorSpan(0xffe88d7f), index, index + arg1
                                .length(), Spannable
                                .SPAN_EXCLUSIVE_EXCLUSIVE);
                        ToastUtils.showDefault(this, spannable);
                        finish();
                    }
                }
                break;
        }
    }

    void exitWithoutResult() {
        finish();
    }

    void dismiss() {
        finish();
    }


    @Override
    protected void loadViewAndDataAfterOnCreate(Bundle savedInstanceState) {
        requestCode = getIntent().getIntExtra("requestCode", 0);
        switch (requestCode) {
            case 112:
                // PermissionHelper handles this request; its result comes back through
                // onRequestPermissionsResult, which forwards it.
                PermissionHelper.requestCameraAudioPermission(this);
                break;
            case 115:
                PermissionHelper.requestAudioPermission(this);
                break;
            case 116:
                // When write access is already present, or below API 23, success is reported at
                // once without opening settings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(LunchModeStartActivityForResultCompatibleActivity.this)) {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS", Uri.parse("package:" + LunchModeStartActivityForResultCompatibleActivity.this.getPackageName()));
                    startActivityForResult(intent, 116);
                } else {
                    onWriteSettingsGranted();
                    finish();
                }
                break;
            case 35071:
                permissions = getIntent().getStringArrayExtra("WillCheckedPermissions");
                // Finishes when nothing is waiting, e.g. a second launch after the request was
                // already claimed or cleared by onDestroy.
                if (pendingRequest == null || pendingRequest.permissionsKey == null) {
                    finish();
                    return;
                }
                if (permissions != null && permissions.length > 0) {
                    String reqKey = "";
                    for (String permission : permissions) {
                        if (!TextUtils.isEmpty(permission)) {
                            reqKey += permission;
                        }
                    }
                    // Only an intent whose list rebuilds the same key claims the parked request;
                    // any other list leaves it in place.
                    if (!pendingRequest.permissionsKey.equals(reqKey)) {
                        finish();
                        return;
                    }
                    activePermissionRequest = pendingRequest;
                    pendingRequest = null;
                } else {
                    finish();
                    return;
                }
                // Already granted reports prepared(false, true), then granted, and finishes. If a
                // rationale should be shown and the request allows it, control passes to
                // requestWithCallback. Otherwise the system dialog opens and its answer arrives
                // under 35071.
                if (PermissionUtils.hasSelfPermissions(this, permissions)) {
                    activePermissionRequest.onPermissionPrepared(false, true);
                    activePermissionRequest.onPermissionsGranted();
                    finish();
                } else if (PermissionUtils.shouldShowRequestPermissionRationale(this, permissions) && activePermissionRequest.canShowRationale()) {
                    activePermissionRequest.requestWithCallback(new PermissionCallback(this, activePermissionRequest, permissions), permissions);
                } else {
                    activePermissionRequest.onPermissionPrepared(true, false);
                    ActivityCompat.requestPermissions(this, permissions, 35071);
                }
                break;
        }
    }

    /**
     * Allows one relaunch in the 112/113 result handling; cleared before relaunching and set again
     * after a failure.
     */
    private boolean settingsPromptAllowed = true;

    void requestOverlayAndWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Here suc is true when overlay access is missing.
            boolean suc = !(Settings.canDrawOverlays(LunchModeStartActivityForResultCompatibleActivity
                    .this) || hasOverlayPermission(LunchModeStartActivityForResultCompatibleActivity
                    .this));
            boolean sysWrt = Settings.System.canWrite(LunchModeStartActivityForResultCompatibleActivity
                    .this);
            // With overlay present and write access granted, reports ready at once; otherwise
            // opens the overlay screen if overlay is missing, else the write-settings screen, both
            // under 112, allowing a relaunch only in the overlay case.
            if (!suc && sysWrt) {
                onPermissionsReady();
            } else {
                settingsPromptAllowed = suc;
                startActivityForResult(new Intent(suc ?
                        "android.settings.action.MANAGE_OVERLAY_PERMISSION"
                        : "android.settings.action.MANAGE_WRITE_SETTINGS", Uri.parse
                        ("package:" + LunchModeStartActivityForResultCompatibleActivity.this
                                .getPackageName())), 112);
            }
        } else {
            onPermissionsReady();
        }
    }

    private void onWriteSettingsGranted() {

    }

    private void onPermissionsReady() {

    }

    @Override
    protected void onDestroy() {
        pendingRequest = null;
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded first so PermissionHelper can handle its own codes; only 35071 is handled
        // below.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
        if (requestCode == 35071) {
            // verifyPermissions needs every entry granted; otherwise no rationale reports
            // onPermissionsDenied and a showable rationale reports onPermissionsPermanentlyDenied,
            // each followed by finish.
            if (PermissionUtils.verifyPermissions(grantResults)) {
                activePermissionRequest.onPermissionsGranted();
                finish();
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, this.permissions)) {
                activePermissionRequest.onPermissionsDenied(this.permissions);
                finish();
            } else {
                activePermissionRequest.onPermissionsPermanentlyDenied();
                finish();
            }
        }
    }

    /**
     * Passed to requestWithCallback so the request's rationale step can grant, proceed to the
     * system dialog, or cancel; the weak reference keeps the request from holding the activity
     * alive.
     */
    private static class PermissionCallback implements GrantableRequest {
        private final WeakReference<LunchModeStartActivityForResultCompatibleActivity> activityRef;
        private final PermissionRequest request;
        private final String[] permissions;

        private PermissionCallback(LunchModeStartActivityForResultCompatibleActivity activity, PermissionRequest request, String... permissions) {
            activityRef = new WeakReference<LunchModeStartActivityForResultCompatibleActivity>(activity);
            this.request = request;
            this.permissions = permissions;
        }

        @Override
        public void grant() {
            request.onPermissionsGranted();
            LunchModeStartActivityForResultCompatibleActivity activity = activityRef.get();
            if (activity != null) {
                activity.finish();
            }
        }

        @Override
        public void proceed() {
            // If the activity is already gone, proceed does nothing and no dialog is shown.
            LunchModeStartActivityForResultCompatibleActivity activity = activityRef.get();
            if (activity != null) {
                request.onPermissionPrepared(true, false);
                ActivityCompat.requestPermissions(activity, permissions, 35071);
            }
        }

        @Override
        public void cancel() {
            request.onPermissionsDenied(permissions);
            LunchModeStartActivityForResultCompatibleActivity activity = activityRef.get();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * Caller-supplied handler for one 35071 flow; permissionsKey is filled in by
     * launchPermissionRequest.
     */
    public abstract static class PermissionRequest {
        String permissionsKey;

        public abstract boolean canShowRationale();

        /**
         * Empty by default, so a subclass returning true from canShowRationale has to override
         * this and call a listener method, or the activity stays open.
         */
        public void requestWithCallback(GrantableRequest listener, String... permissions) {
        }

        public abstract void onPermissionsGranted();

        /**
         * Called with (false, true) when everything is already held and with (true, false) just
         * before the system dialog.
         */
        public abstract void onPermissionPrepared(boolean needRequesting, boolean immediatelyGranted);

        public abstract void onPermissionsDenied(String... permissions);

        public abstract void onPermissionsPermanentlyDenied();
    }
}
