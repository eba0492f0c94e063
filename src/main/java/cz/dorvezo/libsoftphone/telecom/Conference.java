/*
 * Builds a telecom conference bound to a phone account. On API 30 and above, its address is set to
 * a tel URI of the number, with presentation allowed.
 */
package cz.dorvezo.libsoftphone.telecom;

import android.net.Uri;
import android.os.Build;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

public class Conference extends android.telecom.Conference
{
	public Conference(PhoneAccountHandle phoneAccount, String number)
	{
		super(phoneAccount);
		// setAddress exists from API 30.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			setAddress(Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null),
					TelecomManager.PRESENTATION_ALLOWED);
		}
	}
}
