/*
 * Stores the application in AndroidUtil before creating Preferences, because Preferences reads its
 * settings through the context AndroidUtil holds.
 */
package com.mirirel.softphone.android;

import android.app.Application;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;

public class SoftphoneApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		AndroidUtil.setApplication(this);
		Instance.preferences = new Preferences();
	}
}
