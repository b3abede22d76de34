/*
 * Keeps app-wide state as statics that the syncs and screens read: the API address and key, the
 * sync flags, the last position, and the application context that the static helpers need.
 * onCreate must run before getDeviceKey is called, because getDeviceKey reads the context set
 * there. The helpers keep a per-install key in the default preferences, read a whole stream into
 * text, check for a file in the app's data folder, and stream a URL into a file.
 */
package com.dalvolix.pcrewards;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.UUID;

/**
 * The application: holds the API settings and the helpers that the syncs and the coupon screen
 * share.
 */
public class App extends Application
{
	/**
	 * Set in onCreate from getApplicationContext, so it outlives any one activity. It is null
	 * until then.
	 */
	public static Context context;

	// not final, so that a run on this machine can point it at another server
	public static String strAPIURL = "https://www.sync-service.example/api/api.php";

	public static final String API_KEY = "sht-android-3f9c2b";

	public static boolean sync_allowed = true;

	public static boolean sync_in_progress = false;

	// last known position, sent when offers are synced by gps
	public static double latitude;

	public static double longitude;

	@Override
	public void onCreate()
	{
		super.onCreate();
		context = getApplicationContext();
	}

	/**
	 * A key for this install, made once and kept in the default preferences.
	 */
	public static String getDeviceKey()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The empty default stands for no stored key.
		String key = prefs.getString("device_key", "");
		if( key.isEmpty() )
		{
			key = UUID.randomUUID().toString();
			// commit writes synchronously, so a call right after this one reads back the same key
			// instead of making a new one.
			prefs.edit().putString("device_key", key).commit();
		}
		return key;
	}

	public static String getPrefString(String key, Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
	}

	public static String convertInputStreamToString(InputStream inputStream) throws IOException {
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		String line = "";
		String result = "";
		// Lines are joined with nothing between them, so the stream's line breaks are dropped. The
		// reader uses the platform default charset.
		while ((line = bufferedReader.readLine()) != null)
			result += line;

		inputStream.close();
		return result;
	}

	public static boolean fileExists(String name)
	{
		// Looks only in the app's fixed data folder, with name appended as given.
		return new File("/data/data/com.dalvolix.pcrewards/" + name).exists();
	}

	/**
	 * Downloads url into path. A failed download leaves no file behind and is only logged.
	 */
	public static void saveImage(String url, String path)
	{
		File file = new File(path);
		// Creates any missing parent folders so that FileOutputStream can create the file.
		file.getParentFile().mkdirs();
		try
		{
			InputStream in = new URL(url).openStream();
			try
			{
				OutputStream out = new FileOutputStream(file);
				try
				{
					byte[] buffer = new byte[8192];
					int n;
					while( (n = in.read(buffer)) > 0 )
					{
						out.write(buffer, 0, n);
					}
				}
				finally
				{
					out.close();
				}
			}
			finally
			{
				in.close();
			}
		}
		catch( IOException e )
		{
			// Both finally blocks have already run, so the partial file is closed before it is
			// deleted. If the URL never opened, no file exists and delete only returns false.
			file.delete();
			Log.d("[SHT][SAVE-IMAGE]", "could not save " + url + " : " + e);
		}
	}
}
