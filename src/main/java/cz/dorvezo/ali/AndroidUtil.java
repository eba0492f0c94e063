/*
 * Keeps the running Application in a static field and derives from it the context, telecom and
 * telephony services, permission checks and call-integration checks. setApplication must run
 * before any other method here, or getApplicationContext throws a NullPointerException on the null
 * field.
 */
package cz.dorvezo.ali;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

public class AndroidUtil
{
	private static Application application;

	public static void setApplication(Application app)
	{
		application = app;
	}

	public static Application getApplication()
	{
		return application;
	}

	public static Context getApplicationContext()
	{
		return application.getApplicationContext();
	}

	public static Context getContext()
	{
		return getApplicationContext();
	}

	public static TelecomManager getTelecomManager()
	{
		return (TelecomManager) getContext().getSystemService(Context.TELECOM_SERVICE);
	}

	public static TelephonyManager getTelephonyManager()
	{
		return (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static boolean checkPermission(String permission)
	{
		// True only when the permission is currently granted to this app.
		return getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Self-managed integration needs API 26 or higher as well as the connection-service feature.
	 */
	public static boolean isSelfManagedCallIntegrationEnabled()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isSystemManagedCallIntegrationEnabled();
	}

	public static boolean isSystemManagedCallIntegrationEnabled()
	{
		return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CONNECTION_SERVICE);
	}
}
