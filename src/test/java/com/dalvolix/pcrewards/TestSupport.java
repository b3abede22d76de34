/*
 * Holds what the Robolectric tests share. AsyncTasks are routed to a paused executor so background
 * work runs only inside runBackground. The app's data folder is created and its contents noted,
 * and tearDown removes new files and any folders that setUp made. storeCoupon, column and open
 * give a test a stored coupon, one of its columns by local _id, and a CouponViewActivity built for
 * it with the extra MainActivity sets.
 */
package com.dalvolix.pcrewards;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the tests share: stored coupons, the app folder, and AsyncTasks run when a test says so. */
final class TestSupport
{
	/**
	 * The same folder that App.fileExists checks.
	 */
	static final File APP_FOLDER = new File("/data/data/com.dalvolix.pcrewards");

	/**
	 * Replaced in each setUp, so tasks left from one test do not run in the next.
	 */
	private static PausedExecutorService background;

	private static Set<String> filesBefore;

	// the outermost folder that setUp made, which tearDown removes again
	private static File made;

	/** AsyncTasks wait until runBackground(); the app folder's files are noted to remove new ones later. */
	static void setUp()
	{
		background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		made = null;
		// Walks up to the outermost missing ancestor. If only /data exists, made ends at
		// /data/data, and tearDown removes the app folder and then /data/data. When the app folder
		// already exists the loop never runs and made stays null.
		for (File folder = APP_FOLDER; !folder.exists(); folder = folder.getParentFile())
		{
			made = folder;
		}
		APP_FOLDER.mkdirs();
		// Only names are kept. Files present before the test are never deleted by tearDown.
		filesBefore = new HashSet<>(Arrays.asList(APP_FOLDER.list()));
	}

	static void tearDown()
	{
		for (File file : APP_FOLDER.listFiles())
		{
			if (!filesBefore.contains(file.getName()))
			{
				file.delete();
			}
		}
		File folder = APP_FOLDER;
		// Stops at made, when setUp made nothing, or when a delete fails because a folder still
		// holds files.
		while (made != null && folder.delete() && !folder.equals(made))
		{
			folder = folder.getParentFile();
		}
	}

	/** Runs the waiting AsyncTasks on a background thread, then what they handed to the main thread. */
	static void runBackground()
	{
		background.runAll();
		// Results posted by onPostExecute stay queued on the main looper until it idles, so views
		// would still show the old state without this.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stores a coupon of server id 101 (daily on the stand-in server) and returns its local _id. */
	static int storeCoupon(String redemptionNext, String frequency)
	{
		CouponOperations co = new CouponOperations(App.context);
		// The arguments are in addCoupon's order: vendor v11, server coupon_id 101, the logo
		// filename logo_test.png, and frequency and next in the redemption slots. Every other
		// value is a fixed text or empty.
		co.addCoupon("Corner Bakery", "v11", "Free coffee with any pastry", "1", "", "", "", "logo_test.png",
				"0.4", "39.7990", "-89.6440", "0", "101", "12 Main St, Springfield, IL 62701", "217-555-0101",
				"food", "One per visit.", "Food", "0", frequency, redemptionNext, "", "", "", "0",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "");
		Cursor c = co.getAllData();
		// The new row is taken as the last one returned, which holds while rows come back in
		// insertion order.
		c.moveToLast();
		return c.getInt(c.getColumnIndex(DataBaseWrapper.COUPON_ID));
	}

	/**
	 * Scans every coupon row for the local _id and returns the named column as text, or null when
	 * no row matches.
	 */
	static String column(int id, String name)
	{
		Cursor c = new CouponOperations(App.context).getAllData();
		while (c.moveToNext())
		{
			if (c.getInt(c.getColumnIndex(DataBaseWrapper.COUPON_ID)) == id)
			{
				return c.getString(c.getColumnIndex(name));
			}
		}
		return null;
	}

	static CouponViewActivity open(Intent intent)
	{
		return Robolectric.buildActivity(CouponViewActivity.class, intent).setup().get();
	}

	static CouponViewActivity open(int id)
	{
		// Uses the same "coupon_id" extra that MainActivity puts on its intent.
		return open(new Intent(App.context, CouponViewActivity.class).putExtra("coupon_id", id));
	}

	static String text(android.app.Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
