/*
 * Static helpers with no shared state: toasts and device checks for the screens, text read from
 * raw resources or written to files in UTF-8, and the copy of the asset database to a device path.
 * Text read and write failures are absorbed, as an empty string or a log line. The database copy
 * passes its IOException on to the caller.
 */
package com.renrabex.lib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Small helpers shared by the screens: toasts, device checks, text files and the bundled database.
 */
public class DGUtil
{
	public static void toastBottom(Context context, String message)
	{
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
		// Centred, and raised 100 px above the bottom edge.
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 100);
		toast.show();
	}

	public static boolean isTelephonyEnabled(Context context)
	{
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// False when the service is missing or the phone type is none.
		return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	public static boolean isInternetAvailable(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// True only for a connected active network, whatever its speed.
		return info != null && info.isConnected();
	}

	// app name and version, e.g. "Diabetes Log 1.0"
	public static String getAppFullName(Context context)
	{
		String name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		try
		{
			return name + " " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Without package info, the name is returned alone.
			return name;
		}
	}

	public static float spToPixel(Context context, float sp)
	{
		// The result scales with the user's font size as well as with screen density.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
	}

	public static String readRawTextFile(Context context, int resId)
	{
		try (InputStream in = context.getResources().openRawResource(resId))
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toString("UTF-8");
		}
		catch (IOException e)
		{
			// A read failure yields an empty string.
			return "";
		}
	}

	public static String getStringOrEmpty(String s)
	{
		return (s == null) ? "" : s;
	}

	public static void createFileAbsolutePathWithContent(String path, String content)
	{
		File file = new File(path);
		// Parent folders are made first, then the file is overwritten whole.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file))
		{
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			// Write errors are logged, not thrown.
			android.util.Log.e("DGUtil", "cannot write " + path, e);
		}
	}

	public static boolean checkDataBaseExist(String path)
	{
		return new File(path).exists();
	}

	// copies the database shipped in the assets to its place on the device
	public static void copyDatabase(Context context, String fullPath, String assetName) throws IOException
	{
		// Both streams close even if the copy fails, and any existing file at fullPath is
		// overwritten.
		try (InputStream in = context.getAssets().open(assetName); OutputStream out = new FileOutputStream(fullPath))
		{
			copy(in, out);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		int n;
		// Copies 8 KB at a time and stops when read returns -1 at the end of the stream.
		while ((n = in.read(buffer)) > 0)
		{
			out.write(buffer, 0, n);
		}
	}
}
