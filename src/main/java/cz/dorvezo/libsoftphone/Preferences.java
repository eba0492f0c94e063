/*
 * Exposes named settings that are read on demand from the default SharedPreferences of the context
 * AndroidUtil holds. Each get sees the latest stored value and needs setApplication called first.
 */
package cz.dorvezo.libsoftphone;

import android.preference.PreferenceManager;

import cz.dorvezo.ali.AndroidUtil;

public class Preferences
{
	/**
	 * A string kept in the app's default SharedPreferences; null while unset.
	 */
	public static class StringPreference
	{
		private final String key;

		StringPreference(String key)
		{
			this.key = key;
		}

		public String get()
		{
			//noinspection deprecation
			return PreferenceManager.getDefaultSharedPreferences(AndroidUtil.getContext())
					.getString(key, null);
		}
	}

	/** "bestEffort", "managed", or anything else for no call integration. */
	public final StringPreference callIntegrationMode = new StringPreference("callIntegrationMode");
}
