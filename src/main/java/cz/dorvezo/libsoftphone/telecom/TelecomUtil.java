/*
 * Wraps Android telecom operations behind one static facade: finding phone accounts, placing
 * calls, checking permissions, detecting emergency numbers and detecting calls outside the app.
 * The nested classes carry the behaviour for each platform level. Api26 extends Api23 and Api29
 * extends Api26, and each overrides only what differs. The static API field picks one of them
 * once, at class load, and most public static methods just forward to it.
 * findApplicablePhoneAccountHandle and hasExternalCall also read the callIntegrationMode
 * preference to choose between self-managed and system-managed behaviour.
 */
package cz.dorvezo.libsoftphone.telecom;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.Conferenceable;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;

import java.util.List;

public class TelecomUtil
{
	/**
	 * Baseline for platforms below O, where self-managed accounts do not exist. Self-managed
	 * lookups therefore return null, and isSelfManaged is false for every handle.
	 */
	public static class Api23
	{
		public boolean canAddIncomingCallWithHandle(PhoneAccountHandle accountHandle)
		{
			return true;
		}

		/**
		 * A null account or a missing TelecomManager only logs and returns, so the caller gets no
		 * sign that no call was placed.
		 */
		protected void callWithAccount(Uri uri, PhoneAccountHandle account)
		{
			if (account == null) {
				LOG.warning("callWithAccount: PhoneAccountHandle was null!");
				return;
			}
			TelecomManager manager = AndroidUtil.getTelecomManager();
			if (manager == null) {
				LOG.error("callWithAccount: TelecomManager was null!");
				return;
			}
			Bundle extras = new Bundle();
			extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account);
			manager.placeCall(uri, extras);
		}

		/**
		 * Labels are written in handle order, so index i of the result names handles[i]. The
		 * method returns null when TelecomManager is unavailable.
		 */
		protected CharSequence[] getAccountNamesForHandles(PhoneAccountHandle[] handles)
		{
			CharSequence names[] = new String[handles.length];
			int i = 0;
			TelecomManager manager = AndroidUtil.getTelecomManager();
			if (manager == null) {
				return null;
			}
			for (PhoneAccountHandle handle : handles) {
				PhoneAccount account = manager.getPhoneAccount(handle);
				names[i++] = account.getLabel().toString();
			}
			return names;
		}

		/**
		 * The loop walks from the end so that removing an element does not shift the indices still
		 * to be visited. Only accounts whose component package is com.android.phone remain in the
		 * returned list.
		 */
		protected List<PhoneAccountHandle> getAndroidPhoneAccountHandles()
		{
			TelecomManager manager = AndroidUtil.getTelecomManager();
			if (manager == null) {
				return null;
			}
			List<PhoneAccountHandle> accounts = manager.getCallCapablePhoneAccounts();
			if (accounts == null) {
				return null;
			}
			// remove third party apps to result in the list similar to what is shown by the OS
			// in its phone app
			for (int i = accounts.size() - 1; i >= 0; --i) {
				PhoneAccountHandle account = accounts.get(i);
				if (!account.getComponentName().getPackageName().equals("com.android.phone")) {
					accounts.remove(account);
				}
			}
			return accounts;
		}

		protected boolean checkCallPermission()
		{
			return AndroidUtil.checkPermission(Manifest.permission.CALL_PHONE);
		}

		public boolean canPlaceCallWithHandle(PhoneAccountHandle handle)
		{
			return checkCallPermission();
		}

		public PhoneAccountHandle findSelfManagedPhoneAccountHandle()
		{
			return null;
		}

		/**
		 * Returns the first call-capable account whose component belongs to this application's own
		 * package. It returns null when READ_PHONE_STATE is denied, when TelecomManager is
		 * missing, or when no account matches.
		 */
		public PhoneAccountHandle findSystemManagedPhoneAccountHandle()
		{
			if (!AndroidUtil.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
				LOG.debug("Can't find PhoneAccountHandle without permission.");
				return null;
			}
			TelecomManager manager = AndroidUtil.getTelecomManager();
			if (manager == null) {
				return null;
			}
			List<PhoneAccountHandle> handles = manager.getCallCapablePhoneAccounts();
			for (PhoneAccountHandle handle : handles) {
				if (AndroidUtil.getApplicationContext().getPackageName().equals(handle.getComponentName().getPackageName())) {
					return handle;
				}
			}
			return null;
		}

		public boolean isSelfManaged(PhoneAccountHandle accountHandle)
		{
			return false;
		}

		/**
		 * Below O only a system-managed account can exist, so it is the only candidate.
		 */
		public PhoneAccountHandle findAnyPhoneAccountHandle()
		{
			return findSystemManagedPhoneAccountHandle();
		}

		public boolean isEmergencyNumber(Uri number)
		{
			//noinspection deprecation
			return PhoneNumberUtils.isEmergencyNumber(number.toString());
		}
	}

	/**
	 * Adds self-managed accounts, which are gated by the MANAGE_OWN_CALLS permission instead of
	 * CALL_PHONE.
	 */
	public static class Api26 extends Api23
	{
		@Override
		public boolean canPlaceCallWithHandle(PhoneAccountHandle handle)
		{
			// CALL_PHONE alone is enough for any handle. Without it, the handle must be
			// self-managed and MANAGE_OWN_CALLS must be granted. For example, CALL_PHONE denied
			// with a self-managed handle and MANAGE_OWN_CALLS granted gives true.
			return  checkCallPermission() || (isSelfManaged(handle) &&
					AndroidUtil.checkPermission(android.Manifest.permission.MANAGE_OWN_CALLS));
		}

		@Override
		public boolean canAddIncomingCallWithHandle(PhoneAccountHandle handle)
		{
			// A system-managed handle always passes, while a self-managed one needs
			// MANAGE_OWN_CALLS. Because of short-circuiting, isSelfManaged is only queried when
			// that permission is missing.
			return super.canAddIncomingCallWithHandle(handle) && (AndroidUtil.checkPermission(
					android.Manifest.permission.MANAGE_OWN_CALLS) || !isSelfManaged(handle));
		}

		@Override
		public boolean isSelfManaged(PhoneAccountHandle accountHandle)
		{
			TelecomManager manager = AndroidUtil.getTelecomManager();
			if (manager == null) {
				return false;
			}
			// Reads the registered PhoneAccount and tests its CAPABILITY_SELF_MANAGED flag, which
			// registerCallingAccount sets on O and later.
			PhoneAccount account = manager.getPhoneAccount(accountHandle);
			return account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED);
		}

		@Override
		public PhoneAccountHandle findSelfManagedPhoneAccountHandle()
		{
			if (!AndroidUtil.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
				LOG.debug("Can't find PhoneAccountHandle without permission.");
				return null;
			}
			TelecomManager manager = AndroidUtil.getTelecomManager();
			if (manager == null) {
				return null;
			}
			List<PhoneAccountHandle> handles = manager.getSelfManagedPhoneAccounts();
			for (PhoneAccountHandle handle : handles) {
				if (AndroidUtil.getApplicationContext().getPackageName().equals(handle.getComponentName().getPackageName())) {
					return handle;
				}
			}
			return null;
		}

		/**
		 * Prefers the system-managed account and falls back to the self-managed one only when no
		 * system-managed account is found.
		 */
		@Override
		public PhoneAccountHandle findAnyPhoneAccountHandle()
		{
			PhoneAccountHandle handle = super.findAnyPhoneAccountHandle();
			if (handle != null) {
				return handle;
			}
			return findSelfManagedPhoneAccountHandle();
		}
	}

	/**
	 * Replaces the deprecated static PhoneNumberUtils check with the TelephonyManager instance
	 * method available from Q.
	 */
	public static class Api29 extends Api26
		{
			@Override
			public boolean isEmergencyNumber(Uri number)
			{
				return AndroidUtil.getTelephonyManager().isEmergencyNumber(number.toString());
			}
		}

	private static final Log LOG = new Log(TelecomUtil.class);

	/**
	 * SDK_INT is evaluated once. Q and above gets Api29, O through P gets Api26, and anything
	 * older gets Api23.
	 */
	static private final Api23 API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new Api29()
			: Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
			? new Api26() : new Api23();

	/**
	 * "bestEffort" selects the self-managed account and "managed" selects the system-managed one.
	 * Any other value, including null, yields null, because equals is called on the literal.
	 */
	public static PhoneAccountHandle findApplicablePhoneAccountHandle()
	{
		Preferences prefs = (Preferences) Instance.preferences;
		String integrationMode = prefs.callIntegrationMode.get();
		PhoneAccountHandle handle = null;
		if ("bestEffort".equals(integrationMode)) {
			handle = API.findSelfManagedPhoneAccountHandle();
		} else if ("managed".equals(integrationMode)) {
			handle = API.findSystemManagedPhoneAccountHandle();
		}
		return handle;
	}

	public static PhoneAccountHandle findSelfManagedPhoneAccountHandle()
	{
		return API.findSelfManagedPhoneAccountHandle();
	}

	public static PhoneAccountHandle findSystemManagedPhoneAccountHandle()
	{
		return API.findSystemManagedPhoneAccountHandle();
	}

	/**
	 * Connection and Conference each declare their own setDisconnected, so the object is cast to
	 * whichever it is. Any other Conferenceable is left unchanged.
	 */
	private static void setDisconnected(Conferenceable o, int causeCode)
	{
		if (o instanceof android.telecom.Connection) {
			((android.telecom.Connection) o).setDisconnected(new DisconnectCause(causeCode));
		} else if (o instanceof android.telecom.Conference) {
			((android.telecom.Conference) o).setDisconnected(new DisconnectCause(causeCode));
		}
	}

	public static Conference newConference(String number)
	{
		return new Conference(findApplicablePhoneAccountHandle(), number);
	}

	/**
	 * Each call is moved on its own, and a failed move is only logged, so the remaining calls are
	 * still moved.
	 */
	protected static void moveCalls(String oldConference, String newConference)
	{
		CallEvent[] calls = Instance.Calls.Conferences.getCalls(oldConference);
		for (CallEvent call : calls) {
			if (!Instance.Calls.Conferences.move(call, newConference)) {
				LOG.debug("Could not move call");
			}
		}
	}

	protected static boolean canAddIncomingCallWithHandle(PhoneAccountHandle accountHandle)
	{
		return API.canAddIncomingCallWithHandle(accountHandle);
	}

	protected static boolean canPlaceCallWithHandle(PhoneAccountHandle handle)
	{
		return API.canPlaceCallWithHandle(handle);
	}

	protected static boolean isSelfManaged(PhoneAccountHandle accountHandle)
	{
		return API.isSelfManaged(accountHandle);
	}

	/**
	 * Targets the system telecom settings screen by explicit component. That activity may be
	 * absent on a device, so isCallingAccountListScreenAvailable checks it before use.
	 */
	public static Intent getCallingAccountListScreenIntent()
	{
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.android.server.telecom",
				"com.android.server.telecom.settings.EnableAccountPreferenceActivity"));
		return intent;
	}

	public static boolean isCallingAccountListScreenAvailable()
	{
		return AndroidUtil.getContext().getPackageManager().resolveActivity(
				getCallingAccountListScreenIntent(),
				PackageManager.MATCH_ALL) != null;
	}

	/**
	 * The self-managed capability is applied only on O and later. Otherwise, or when selfManaged
	 * is false, the account is registered as a call provider. Either way, the account only
	 * declares support for tel URIs.
	 */
	public static void registerCallingAccount(String humanReadableLabel, String accountId,
			Icon accountIcon, ComponentName component, boolean selfManaged)
	{
		TelecomManager manager = AndroidUtil.getTelecomManager();
		if (manager == null) {
			return;
		}
		PhoneAccountHandle handle = new PhoneAccountHandle(component, accountId);
		PhoneAccount.Builder builder = PhoneAccount
				.builder(handle, humanReadableLabel)
				.setIcon(accountIcon);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && selfManaged) {
			builder.setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED);
		} else {
			builder.setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER);
		}
		builder.addSupportedUriScheme(PhoneAccount.SCHEME_TEL);
		manager.registerPhoneAccount(builder.build());
	}

	public static List<PhoneAccountHandle> getAndroidPhoneAccountHandles()
	{
		return API.getAndroidPhoneAccountHandles();
	}

	public static CharSequence[] getAccountNamesForHandles(PhoneAccountHandle[] handles)
	{
		return API.getAccountNamesForHandles(handles);
	}

	public static void callWithAccount(Uri uri, PhoneAccountHandle account)
	{
		API.callWithAccount(uri, account);
	}

	/**
	 * When READ_PHONE_STATE is not granted, the answer comes from the TelephonyManager call state,
	 * and any state other than idle counts as a call.
	 */
	public static boolean hasExternalCall()
	{
		if (!AndroidUtil.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
			TelephonyManager telephonyManager = AndroidUtil.getTelephonyManager();
			//noinspection deprecation
			return telephonyManager != null && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
		}
		TelecomManager manager = AndroidUtil.getTelecomManager();
		if (manager == null) {
			return false;
		}
		// In managed mode the app's own calls are system-managed too, so the final isInCall may
		// count them. That case is only logged, not corrected.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Preferences prefs = (Preferences) Instance.preferences;
			String integrationMode = prefs.callIntegrationMode.get();
			if ("bestEffort".equals(integrationMode) &&
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
					AndroidUtil.isSelfManagedCallIntegrationEnabled()) {
				int nonTerminalCalls = Instance.Calls.getNonTerminalCount();
				// If we have any registered call, we need to use isInManagedCall which does
				// not return true for self-managed calls.
				if (nonTerminalCalls == 0) {
					return manager.isInCall();
				} else {
					return manager.isInManagedCall();
				}
			}
			if ("managed".equals(integrationMode) &&
					AndroidUtil.isSystemManagedCallIntegrationEnabled() &&
					Instance.Calls.getNonTerminalCount() != 0) {
				LOG.warning("External call detection may not work properly in managed " +
						"call integration mode!");
			}
		}
		return manager.isInCall();
	}

	/**
	 * Keeps the scheme-specific part and the fragment of the remote user's transport URI and swaps
	 * its scheme for tel. For example, "sip:100@host" becomes a tel URI with scheme-specific part
	 * "100@host".
	 */
	public static Uri getCompatibleRemoteUserUri(RemoteUser user)
	{
		String transportUri = user.getOriginalTransportUri();
		Uri parsed = Uri.parse(transportUri);
		return Uri.fromParts(PhoneAccount.SCHEME_TEL, parsed.getSchemeSpecificPart(),
				parsed.getFragment());
	}

	public static boolean isEmergencyNumber(Uri number)
	{
		return API.isEmergencyNumber(number);
	}

	/**
	 * Does nothing unless the number is an emergency number. NEW_TASK is required because the
	 * activity is started from the application context rather than from an activity. If no system
	 * dialer is found, setPackage(null) leaves the dial intent open to any matching app.
	 */
	public static void performEmergencyCall(Uri number) {
		if (!isEmergencyNumber(number)) {
			return;
		}

		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(number);
		intent.setPackage(getSystemDialerAppPackageName());
		AndroidUtil.getApplication().startActivity(intent);
	}

	/**
	 * Returns the package of the first ACTION_DIAL handler whose application has FLAG_SYSTEM, or
	 * null if none does.
	 */
	private static String getSystemDialerAppPackageName() {
		Intent intent = new Intent(Intent.ACTION_DIAL);
		List<ResolveInfo> resolveInfos = AndroidUtil.getContext().getPackageManager()
				.queryIntentActivities(
						intent,
						PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo resolveInfo : resolveInfos) {
			if (resolveInfo.activityInfo.applicationInfo != null
					&& (resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				return resolveInfo.activityInfo.applicationInfo.packageName;
			}
		}
		return null;
	}
}
