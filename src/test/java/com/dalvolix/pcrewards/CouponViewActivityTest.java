/*
 * Robolectric tests of CouponViewActivity opened on coupons stored with TestSupport.storeCoupon.
 * They cover the texts and logo it shows, the tap recorded on opening, and how the redeem button
 * and message follow the stored next date and frequency. They also cover the map intent from the
 * address, the options menu, and DataBaseWrapper's rebuild and upgrade leaving empty, usable
 * tables.
 */
package com.dalvolix.pcrewards;

import static com.dalvolix.pcrewards.TestSupport.open;
import static com.dalvolix.pcrewards.TestSupport.storeCoupon;
import static com.dalvolix.pcrewards.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class CouponViewActivityTest
{
	@Before
	public void setUp()
	{
		TestSupport.setUp();
	}

	@After
	public void tearDown()
	{
		TestSupport.tearDown();
	}

	@Test
	public void viewShowsTheCouponWithItsLogoAndRecordsATap() throws Exception
	{
		// storeCoupon records the logo filename logo_test.png, so copying a sample image under
		// that name lets the view load a drawable.
		Files.copy(new File("stubs/logo.png").toPath(), new File(TestSupport.APP_FOLDER, "logo_test.png").toPath());
		CouponViewActivity activity = open(storeCoupon("2000-01-01", "daily"));

		assertEquals("Corner Bakery", activity.getTitle().toString());
		assertEquals("Free coffee with any pastry", text(activity, R.id.offer_text));
		assertEquals("One per visit.", text(activity, R.id.offer_disclaimer));
		assertEquals("12 Main St, Springfield, IL 62701", text(activity, R.id.address));
		assertEquals("217-555-0101", text(activity, R.id.phone));
		assertNotNull(((ImageView) activity.findViewById(R.id.logo)).getDrawable());

		// Opening the view is what records the tap, so exactly one row is expected.
		TapOperations taps = new TapOperations(activity);
		Cursor c = taps.getAllData();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		Tap tap = taps.getTapByID(c.getInt(c.getColumnIndex(DataBaseWrapper.TAP_ID)));
		assertEquals("coupon", tap.getTap_type());
		assertEquals("101", tap.getCoupon_id());
		assertEquals("v11", tap.getVendor_id());
	}

	@Test
	public void redemptionStatusFollowsRedemptionNext()
	{
		// Today's date in the yyyy-MM-dd form that redemption_next is stored in.
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
		// A next date of today or in the past gives an enabled Redeem button. A far-future date
		// gives a disabled button that names the date as month/day/year. "never" in any letter
		// case stops redemption, and an unreadable value such as "soon" counts as redeemable with
		// no message.
		assertStatus(today, "daily", "Redeem", true, "Daily Offer");
		assertStatus("2000-01-01", "one_time", "Redeem", true, "1-Time Use Offer");
		assertStatus("2999-12-31", "weekly", "Redeem again 12/31/2999", false, "Redeem Once a Week");
		assertStatus("2999-12-31", "one_time", "Redeem again 12/31/2999", false, "One Time Offer Already Used");
		assertStatus("never", "monthly", "No longer redeemable", false, "");
		assertStatus("NEVER", "daily", "No longer redeemable", false, "");
		assertStatus("soon", "daily", "Redeem", true, "");
	}

	/**
	 * Each assertion uses next as its message, so a failure names the case that broke.
	 */
	private void assertStatus(String next, String frequency, String button, boolean enabled, String message)
	{
		CouponViewActivity activity = open(storeCoupon(next, frequency));
		Button b = (Button) activity.findViewById(R.id.redeem_button);
		assertEquals(next, button, b.getText().toString());
		assertEquals(next, enabled, b.isEnabled());
		assertEquals(next, message, text(activity, R.id.redeem_message));
	}

	@Test
	public void tappingTheAddressMapsIt()
	{
		CouponViewActivity activity = open(storeCoupon("2000-01-01", "daily"));
		activity.findViewById(R.id.address).performClick();

		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The address is URL-encoded into a geo query, with spaces as %20, the comma as %2C, and
		// 0,0 as the position.
		assertEquals("geo:0,0?q=12%20Main%20St%2C%20Springfield%2C%20IL%2062701", map.getData().toString());
	}

	@Test
	public void optionsMenuHasSettingsAndConsumesIt()
	{
		CouponViewActivity activity = open(storeCoupon("2000-01-01", "daily"));
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));

		MenuItem settings = menu.findItem(R.id.action_settings);
		assertEquals("Settings", settings.getTitle().toString());
		// True means the activity handled the item itself.
		assertTrue(activity.onOptionsItemSelected(settings));
	}

	@Test
	public void rebuildAndUpgradeLeaveTheTablesEmptyAndUsable()
	{
		storeCoupon("2000-01-01", "daily");
		new TapOperations(App.context).recordCouponTap("101", "v11");
		DataBaseWrapper wrapper = new DataBaseWrapper(App.context);
		SQLiteDatabase db = wrapper.getWritableDatabase();

		// rebuildDB empties both tables, and the checks below show they still accept rows
		// afterwards.
		wrapper.rebuildDB(db);
		assertEquals(0, new CouponOperations(App.context).getAllData().getCount());
		assertEquals(0, new TapOperations(App.context).getAllData().getCount());

		storeCoupon("2000-01-01", "daily");
		assertEquals(1, new CouponOperations(App.context).getAllData().getCount());
		// The upgrade from 11 to 12 drops the stored coupons again. The Messages table exists but
		// is empty, since querying a missing table would throw.
		wrapper.onUpgrade(db, 11, 12);
		assertEquals(0, new CouponOperations(App.context).getAllData().getCount());
		assertFalse(db.query(DataBaseWrapper.MESSAGES, null, null, null, null, null, null).moveToFirst());
	}
}
