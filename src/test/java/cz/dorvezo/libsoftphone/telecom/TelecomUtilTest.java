/*
 * Robolectric tests that drive TelecomUtil through shadowed telecom, telephony and package
 * managers and check its answers on account choice, registration, listing, call placing, external
 * calls, emergency dialing, conferences and moving calls. Each test sets state through the shadows
 * and the account and mode helpers before asserting. Instance.Calls is static and never cleared,
 * so tests that add calls mark them terminal in a finally block to keep later counts of live calls
 * right.
 */
package cz.dorvezo.libsoftphone.telecom;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.MANAGE_OWN_CALLS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTelecomManager.OutgoingCallRecord;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TelecomUtilTest
{
	/**
	 * Package of the app under test: accounts registered under it count as the app's own, and
	 * those under other packages do not.
	 */
	private static final String PACKAGE = "com.mirirel.softphone.android";
	private final Application app = RuntimeEnvironment.getApplication();
	private final TelecomManager telecom = app.getSystemService(TelecomManager.class);

	/** Registers an account as the app does; telecom enables the call-capable ones. */
	private PhoneAccountHandle account(String packageName, String id, boolean selfManaged)
	{
		ComponentName component = new ComponentName(packageName, "Service");
		TelecomUtil.registerCallingAccount("Label " + id, id, null, component, selfManaged);
		PhoneAccountHandle handle = new PhoneAccountHandle(component, id);
		// Self-managed accounts are marked disabled, so a lookup that still returns one, as in
		// bestEffort mode, does not depend on the enabled flag.
		shadowOf(telecom).enablePhoneAccount(handle, !selfManaged);
		return handle;
	}

	private void mode(String mode)
	{
		// commit writes synchronously, so the next TelecomUtil call reads the new mode through
		// Preferences under the same key.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("callIntegrationMode", mode).commit();
	}

	@Test
	public void picksAccountOfIntegrationMode()
	{
		assertEquals(PACKAGE, AndroidUtil.getApplicationContext().getPackageName());
		account("other.app", "other", false);
		PhoneAccountHandle managed = account(PACKAGE, "managed", false);
		PhoneAccountHandle self = account(PACKAGE, "self", true);
		mode("managed");
		// Without READ_PHONE_STATE the lookup yields null even though a matching account exists.
		assertNull(TelecomUtil.findApplicablePhoneAccountHandle());
		shadowOf(app).grantPermissions(READ_PHONE_STATE);
		assertEquals(managed, TelecomUtil.findApplicablePhoneAccountHandle());
		mode("bestEffort");
		// bestEffort switches the choice from the managed account to the self-managed one.
		assertEquals(self, TelecomUtil.findApplicablePhoneAccountHandle());
		mode("none");
		assertNull(TelecomUtil.findApplicablePhoneAccountHandle());
	}

	@Test
	public void anyAccountFallsBackToSelfManaged()
	{
		shadowOf(app).grantPermissions(READ_PHONE_STATE);
		PhoneAccountHandle self = account(PACKAGE, "self", true);
		// With only a self-managed account registered, the any-account lookup still returns it.
		assertEquals(self, new TelecomUtil.Api26().findAnyPhoneAccountHandle());
	}

	@Test
	public void registersCallingAccountForTelOnly()
	{
		PhoneAccount self = telecom.getPhoneAccount(account(PACKAGE, "self", true));
		PhoneAccount provider = telecom.getPhoneAccount(account(PACKAGE, "provider", false));
		assertEquals("Label self", self.getLabel().toString());
		// Capabilities are compared exactly: a self-managed account gets only the self-managed
		// flag, and a managed one gets only the call-provider flag.
		assertEquals(PhoneAccount.CAPABILITY_SELF_MANAGED, self.getCapabilities());
		assertEquals(PhoneAccount.CAPABILITY_CALL_PROVIDER, provider.getCapabilities());
		assertEquals(Collections.singletonList(PhoneAccount.SCHEME_TEL), self.getSupportedUriSchemes());
	}

	@Test
	public void findsCallingAccountListScreenWhenPresent()
	{
		// Stays false until the package manager resolves an activity for the intent's component.
		assertFalse(TelecomUtil.isCallingAccountListScreenAvailable());
		shadowOf(app.getPackageManager())
				.addActivityIfNotPresent(TelecomUtil.getCallingAccountListScreenIntent().getComponent());
		assertTrue(TelecomUtil.isCallingAccountListScreenAvailable());
	}

	@Test
	public void listsSimAccountsAndTheirNamesInOrder()
	{
		PhoneAccountHandle sim1 = account("com.android.phone", "1", false);
		account(PACKAGE, "own", false);
		PhoneAccountHandle sim2 = account("com.android.phone", "2", false);
		// Only accounts of com.android.phone are listed, in registration order, and the app's own
		// account registered between them is dropped.
		assertEquals(Arrays.asList(sim1, sim2), TelecomUtil.getAndroidPhoneAccountHandles());
		// Names follow the order of the handles given, not registration order, and each label is
		// Label plus the id.
		assertArrayEquals(new CharSequence[] {"Label 2", "Label 1"},
				TelecomUtil.getAccountNamesForHandles(new PhoneAccountHandle[] {sim2, sim1}));
	}

	@Test
	public void callsThroughChosenAccountOnly()
	{
		Uri uri = Uri.parse("tel:123");
		TelecomUtil.callWithAccount(uri, null);
		assertTrue(shadowOf(telecom).getAllOutgoingCalls().isEmpty());
		PhoneAccountHandle handle = account(PACKAGE, "own", false);
		TelecomUtil.callWithAccount(uri, handle);
		OutgoingCallRecord call = shadowOf(telecom).getLastOutgoingCall();
		assertEquals(uri, call.address);
		assertEquals(handle, call.extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
	}

	@Test
	public void detectsExternalCall()
	{
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// Lacking READ_PHONE_STATE, a ringing telephony state is reported as an external call.
		assertTrue(TelecomUtil.hasExternalCall());
		shadowOf(app).grantPermissions(READ_PHONE_STATE);
		// Once the permission is granted, ringing alone no longer counts, and the telecom in-call
		// flag decides, as the next assertion shows.
		assertFalse(TelecomUtil.hasExternalCall());
		shadowOf(telecom).setIsInCall(true);
		assertTrue(TelecomUtil.hasExternalCall());
	}

	@Test
	public void bestEffortCountsOnlyManagedCallsBesideOwnCall()
	{
		shadowOf(app).grantPermissions(READ_PHONE_STATE);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CONNECTION_SERVICE, true);
		shadowOf(telecom).setIsInCall(true);
		mode("bestEffort");
		CallEvent call = new CallEvent("own");
		Instance.Calls.add(call);
		try {
			// One live call of the app's own accounts for the in-call flag, so no external call is
			// reported.
			assertFalse(TelecomUtil.hasExternalCall());
		} finally {
			// Marked terminal even if the assertion fails, because otherwise the static call list
			// would keep a live call into later tests.
			call.terminal = true;
		}
		assertTrue(TelecomUtil.hasExternalCall());
	}

	@Test
	public void turnsSipUriIntoTelUri()
	{
		// The sip scheme is swapped for tel, and everything after it, host included, is kept as
		// the number.
		assertEquals(Uri.fromParts(PhoneAccount.SCHEME_TEL, "123@host", null),
				TelecomUtil.getCompatibleRemoteUserUri(new RemoteUser("sip:123@host")));
	}

	@Test
	public void handsEmergencyNumberToSystemDialer()
	{
		// 123 is not an emergency number, so no activity is started.
		TelecomUtil.performEmergencyCall(Uri.parse("123"));
		assertNull(shadowOf(app).getNextStartedActivity());
		TelecomUtil.performEmergencyCall(Uri.parse("112"));
		assertNull(shadowOf(app).getNextStartedActivity().getPackage());
		ComponentName dialer = new ComponentName("com.android.dialer", "Dialer");
		ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
		// The system flag and the DIAL filter added below let this activity be chosen as the
		// system dialer.
		packageManager.addActivityIfNotPresent(dialer).applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
		IntentFilter filter = new IntentFilter(Intent.ACTION_DIAL);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		packageManager.addIntentFilterForActivity(dialer, filter);
		TelecomUtil.performEmergencyCall(Uri.parse("112"));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals(Uri.parse("112"), intent.getData());
		// The intent is now pinned to the dialer's package, with ACTION_DIAL and the number
		// unchanged as its data.
		assertEquals("com.android.dialer", intent.getPackage());
	}

	@Test
	public void startsConferenceOnApplicableAccount()
	{
		shadowOf(app).grantPermissions(READ_PHONE_STATE);
		mode("managed");
		PhoneAccountHandle handle = account(PACKAGE, "own", false);
		// The conference takes the account that managed mode selects, which needs the
		// READ_PHONE_STATE permission granted above.
		Conference conference = TelecomUtil.newConference("123");
		assertEquals(handle, conference.getPhoneAccountHandle());
		assertEquals(Uri.fromParts(PhoneAccount.SCHEME_TEL, "123", null), conference.getAddress());
	}

	@Test
	public void movesLiveCallsIntoOtherConference()
	{
		CallEvent first = new CallEvent("old"), ended = new CallEvent("old"), second = new CallEvent("old");
		ended.terminal = true;
		Instance.Calls.add(first);
		Instance.Calls.add(ended);
		Instance.Calls.add(second);
		try {
			// Only live calls move: the ended one stays in old, and the moved calls keep their
			// list order.
			TelecomUtil.moveCalls("old", "new");
			assertArrayEquals(new CallEvent[] {first, second}, Instance.Calls.Conferences.getCalls("new"));
			assertArrayEquals(new CallEvent[] {ended}, Instance.Calls.Conferences.getCalls("old"));
		} finally {
			first.terminal = second.terminal = true;
		}
	}

	@Test
	public void decidesWhetherAccountMayPlaceOrTakeCall()
	{
		PhoneAccountHandle self = account(PACKAGE, "self", true);
		PhoneAccountHandle managed = account(PACKAGE, "managed", false);
		assertTrue(new TelecomUtil.Api23().canAddIncomingCallWithHandle(managed));
		assertTrue(TelecomUtil.isSelfManaged(self));
		assertFalse(TelecomUtil.isSelfManaged(managed));
		// Without MANAGE_OWN_CALLS, a self-managed account may neither place nor take calls.
		assertFalse(TelecomUtil.canPlaceCallWithHandle(self));
		assertFalse(TelecomUtil.canAddIncomingCallWithHandle(self));
		assertTrue(TelecomUtil.canAddIncomingCallWithHandle(managed));
		shadowOf(app).grantPermissions(MANAGE_OWN_CALLS);
		assertTrue(TelecomUtil.canPlaceCallWithHandle(self));
		assertTrue(TelecomUtil.canAddIncomingCallWithHandle(self));
		// MANAGE_OWN_CALLS does not let a managed account place calls; that takes CALL_PHONE,
		// which is granted next.
		assertFalse(TelecomUtil.canPlaceCallWithHandle(managed));
		shadowOf(app).grantPermissions(CALL_PHONE);
		assertTrue(TelecomUtil.canPlaceCallWithHandle(managed));
	}
}
