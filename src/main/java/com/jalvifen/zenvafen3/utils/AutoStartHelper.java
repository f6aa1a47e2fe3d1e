/*
 * Collects intents for the settings screens where a user can exempt this app from battery
 * optimization or let it start in the background, and offers only those the device can open.
 * setAppContext must be called first. Without a context the label is empty, no entry reports
 * itself available, and getAutoStartIntents returns a fresh empty list without caching it. The
 * first call with a context builds the list once into a static cache and records the
 * battery-optimization state. getEnabledIntents then keeps only the entries whose intent resolves
 * to an activity.
 */
package com.jalvifen.zenvafen3.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class AutoStartHelper
{
	/**
	 * Built once by getAutoStartIntents and never rebuilt, so later changes in exemption state or
	 * installed packages are not reflected.
	 */
	protected static List<AutoStartHelper> autoStartIntents;
	/**
	 * The intent this entry would launch; getEnabledIntents returns it unchanged.
	 */
	protected Intent intent;
	private static Context appContext;
	/**
	 * Cached label, null until getAppLabel first runs with a context.
	 */
	protected static String appLabel;
	/**
	 * Set only while the list is being built, so it reads false before then and on levels below M.
	 */
	private static boolean ignoringBatteryOptimizations;

	protected AutoStartHelper(Intent intent, int row)
	{
		this.intent	= intent;
	}

	/**
	 * Requires both a non-empty MATCH_DEFAULT_ONLY query and a non-null resolveActivity result, so
	 * an intent that matches only non-default activities counts as unresolvable.
	 */
	public static boolean canResolve(@NonNull Context context, @NonNull Intent intent)
	{
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list != null && list.size() > 0 && intent.resolveActivity(packageManager) != null;
	}

	public static boolean isIgnoringBatteryOptimizations()
	{
		return ignoringBatteryOptimizations;
	}

	/**
	 * Falls back from this app's details screen to the general application settings, then to the
	 * manage-applications screen; that last intent is returned even if it does not resolve.
	 */
	public static Intent getAppSettingsIntent(@NonNull Context context)
	{
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse("package:" + context.getPackageName()));
		if(!canResolve(context, intent))
		{
			intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
			if(!canResolve(context, intent))
				intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
		}
		return intent;
	}

	public static String getAppLabel()
	{
		// A missing package entry falls back to the package name, which is cached like a real
		// label; a missing context returns an empty string and caches nothing.
		if(appLabel == null)
		{
			if(appContext == null) return "";
			try
			{
				PackageManager packageManager = appContext.getPackageManager();
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(appContext.getPackageName(), 0);
				appLabel = packageManager.getApplicationLabel(applicationInfo).toString();
			}
			catch(PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
				appLabel = appContext.getPackageName();
			}
		}
		return appLabel;
	}

	public static List<AutoStartHelper> getAutoStartIntents()
	{
		if(autoStartIntents == null)
		{
			if(appContext == null) return new ArrayList<>();

			// Reset before the check so that levels below M report false.
			ignoringBatteryOptimizations = false;

			autoStartIntents = new ArrayList<>();

			// On M and later, the request to ignore battery optimization goes first in the list,
			// and only when the app is not already exempted.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
				boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(appContext.getPackageName());
				ignoringBatteryOptimizations = isIgnoringBatteryOptimizations;
				if(!isIgnoringBatteryOptimizations)
				{
					Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
					intent.setData(Uri.parse("package:" + appContext.getPackageName()));
					autoStartIntents.add(new AutoStartHelper(intent, 0x62));
				}
			}


			// The remaining entries target device-specific screens by action or by explicit
			// component; they are added unconditionally and are filtered later by isAvailable.
			Intent autoStartIntent = new Intent();
			autoStartIntent.setAction("huawei.intent.action.HSM_BOOTAPP_MANAGER");
			autoStartIntents.add(new AutoStartHelper(autoStartIntent, 0x63));

			autoStartIntent = new Intent();
			autoStartIntent.setAction("miui.intent.action.OP_AUTO_START");
			autoStartIntent.addCategory(Intent.CATEGORY_DEFAULT);
			autoStartIntents.add(new AutoStartHelper(autoStartIntent, 0x65));

			autoStartIntent = new Intent();
			autoStartIntent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
			autoStartIntent.addCategory(Intent.CATEGORY_DEFAULT);
			autoStartIntents.add(new AutoStartHelper(autoStartIntent, 0x65));

			autoStartIntent = new Intent();
			autoStartIntent.setComponent(new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
			// These extras tell the target screen which app to show, using this app's package name
			// and label.
			autoStartIntent.putExtra("package_name", appContext.getPackageName());
			autoStartIntent.putExtra("package_label", getAppLabel());
			autoStartIntents.add(new AutoStartHelper(autoStartIntent, 0x66));

			// getLaunchIntentForPackage returns null when that package is not installed, so these
			// three entries exist only on devices that have it.
			autoStartIntent = appContext.getPackageManager().getLaunchIntentForPackage("com.samsung.android.sm");
			if(autoStartIntent != null)
				autoStartIntents.add(new AutoStartHelper(autoStartIntent, 0x67));

			autoStartIntent = appContext.getPackageManager().getLaunchIntentForPackage("com.samsung.android.sm_cn");
			if(autoStartIntent != null)
				autoStartIntents.add(new AutoStartHelper(autoStartIntent, 0x6b));

			autoStartIntent = appContext.getPackageManager().getLaunchIntentForPackage("com.samsung.android.sm_es");
			if(autoStartIntent != null)
				autoStartIntents.add(new AutoStartHelper(autoStartIntent, 0x6b));


			autoStartIntent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
			autoStartIntent.addCategory(Intent.CATEGORY_DEFAULT);
			autoStartIntent.putExtra("packageName", appContext.getPackageName());
			autoStartIntents.add(new AutoStartHelper(autoStartIntent, 0x68));

			autoStartIntent = new Intent();
			autoStartIntent.setComponent(new ComponentName("com.meizu.safe","com.meizu.safe.powerui.PowerAppPermissionActivity"));
			autoStartIntents.add(new AutoStartHelper(autoStartIntent, 0x69));

			autoStartIntent = new Intent();
			autoStartIntent.setComponent(new ComponentName("com.coloros.safecenter","com.coloros.safecenter.permission.startup.StartupAppListActivity"));
			autoStartIntents.add(new AutoStartHelper(autoStartIntent, 0x6a));

			//oppo G
			autoStartIntent = new Intent();
			autoStartIntent.setComponent(new ComponentName("com.color.safecenter","com.color.safecenter.permission.startup.StartupAppListActivity"));
			autoStartIntents.add(new AutoStartHelper(autoStartIntent, 0x6c));

			autoStartIntent = new Intent();
			autoStartIntent.setComponent(new ComponentName("com.vivo.abe","com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity"));
			autoStartIntents.add(new AutoStartHelper(autoStartIntent, 0x6d));

			//IQOO
			autoStartIntent = new Intent();
			autoStartIntent.setComponent(new ComponentName("com.iqoo.secure","com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"));
			autoStartIntents.add(new AutoStartHelper(autoStartIntent, 0x6d));

			autoStartIntent = new Intent();
			autoStartIntent.setComponent(new ComponentName("com.gionee.softmanager","com.gionee.softmanager.MainActivity"));
			autoStartIntents.add(new AutoStartHelper(autoStartIntent, 0x6e));

			autoStartIntent = new Intent();
			autoStartIntent.setComponent(new ComponentName("com.letv.android.letvsafe","com.letv.android.letvsafe.AutobootManageActivity"));
			autoStartIntents.add(new AutoStartHelper(autoStartIntent, 0x6f));

			autoStartIntent = new Intent();
			autoStartIntent.setComponent(new ComponentName("com.letv.android.letvsafe","com.letv.android.letvsafe.BackgroundAppManageActivity"));
			autoStartIntents.add(new AutoStartHelper(autoStartIntent, 0x70));

			autoStartIntent = new Intent();
			autoStartIntent.setComponent(new ComponentName("com.yulong.android.security","com.yulong.android.seccenter.tabbarmain"));
			autoStartIntents.add(new AutoStartHelper(autoStartIntent, 0x71));

			autoStartIntent = new Intent();
			autoStartIntent.setComponent(new ComponentName("com.lenovo.security","com.lenovo.security.purebackground.PureBackgroundActivity"));
			autoStartIntents.add(new AutoStartHelper(autoStartIntent, 0x72));

			autoStartIntent = new Intent();
			autoStartIntent.setComponent(new ComponentName("com.lenovo.powersetting","com.lenovo.powersetting.ui.Settings$HighPowerApplicationsActivity"));
			autoStartIntents.add(new AutoStartHelper(autoStartIntent, 0x73));

			autoStartIntent = new Intent();
			autoStartIntent.setComponent(new ComponentName("com.zte.heartyservice","com.zte.heartyservice.autorun.AppAutoRunManager"));
			autoStartIntents.add(new AutoStartHelper(autoStartIntent, 0x74));

			autoStartIntent = new Intent();
			autoStartIntent.setComponent(new ComponentName("com.zte.heartyservice","com.zte.heartyservice.setting.ClearAppSettingsActivity"));
			autoStartIntents.add(new AutoStartHelper(autoStartIntent, 0x75));


			autoStartIntent = new Intent();
			autoStartIntent.setComponent(new ComponentName("com.oneplus.security","com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"));
			autoStartIntents.add(new AutoStartHelper(autoStartIntent, 0x77));

			autoStartIntent = new Intent();
			autoStartIntent.putExtra("packageName", appContext.getPackageName());
			autoStartIntent.setComponent(new ComponentName("com.smartisanos.security","com.smartisanos.security.invokeHistory.InvokeHistoryActivity"));
			autoStartIntents.add(new AutoStartHelper(autoStartIntent, 0x78));

			autoStartIntent = new Intent();
			autoStartIntent.setComponent(new ComponentName("com.evenwell.powersaving.g3","com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity"));
			autoStartIntents.add(new AutoStartHelper(autoStartIntent, 0x79));
		}

		return autoStartIntents;
	}

	/**
	 * Must run before the lookups above; setting a context after the list is built does not
	 * rebuild the list.
	 */
	public static void setAppContext(Context context)
	{
		appContext = context;
	}

	/**
	 * Resolution is checked on every call rather than cached, so the result reflects what is
	 * installed at that moment.
	 */
	protected boolean isAvailable()
	{
		if(appContext == null)
			return false;
		
		return canResolve(appContext, intent);
	}

	/**
	 * The order follows the cached list, so the battery-optimization request, when present, comes
	 * first.
	 */
	public static List<Intent> getEnabledIntents()
	{
		List<Intent> list = new ArrayList<>();
		List<AutoStartHelper> fixIntents = getAutoStartIntents();
		for(AutoStartHelper helper : fixIntents)
		{
			if(!helper.isAvailable()) continue;
			list.add(helper.intent);
		}
		return list;
	}
}
