/*
 * Reads the active network once and judges its speed by its type and, for mobile networks, by its
 * subtype.
 */
package com.renrabex.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Tells whether the device is on a fast connection: Wi-Fi, Ethernet, or a 3G-or-better mobile
 * network.
 */
public class Connectivity
{
	public static boolean isConnectedFast(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one not yet connected, counts as not fast.
		if (info == null || !info.isConnected())
		{
			return false;
		}
		// Any network type other than mobile is taken as fast.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE)
		{
			return true;
		}
		switch (info.getSubtype())
		{
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				// These subtypes, and an unknown one, count as slow. Every other mobile subtype
				// counts as fast, including any not listed here.
				return false;
			default:
				return true;
		}
	}
}
