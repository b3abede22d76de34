/*
 * Runs the app end to end as the launcher starts it. A test API server serves stubs/offers.json,
 * App.strAPIURL is pointed at it, and MainActivity is created. After the queued sync tasks run,
 * the list rows and the first coupon's screen are printed and compared with the offers in the stub
 * file.
 */
package com.dalvolix.pcrewards;

import static com.dalvolix.pcrewards.TestSupport.runBackground;
import static com.dalvolix.pcrewards.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import apiserver.ApiServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the stand-in API server with stubs/offers.json, then the app as the phone launches it.
 * Prints what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	private ApiServer server;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.setUp();
		server = new ApiServer(new File("stubs/offers.json"));
		// start returns the address the server listens on, and every request the app makes in this
		// test goes there.
		App.strAPIURL = server.start();
	}

	@After
	public void tearDown()
	{
		server.stop();
		TestSupport.tearDown();
	}

	@Test
	public void launcherSyncsListsTheCouponsAndOpensThePickedOne()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// MainActivity's syncs only queue their AsyncTasks, so nothing reaches the list until this
		// runs them and the main looper.
		runBackground();

		ListAdapter list = main.getListAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
		{
			View row = list.getView(i, null, main.getListView());
			rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
					+ ((TextView) row.findViewById(android.R.id.text2)).getText());
			System.out.println("[START] row " + rows.get(i));
		}
		// The rows follow insertion order, which is the order of the offers in the stub file.
		assertEquals(List.of("Corner Bakery | Free coffee with any pastry", "Main Street Cycles | 10% off a tune-up",
				"Lakeview Books | $5 off $25"), rows);

		// Passes the first row's local _id, as a real tap would. The started intent is then opened
		// as its own activity.
		main.getListView().performItemClick(null, 0, list.getItemId(0));
		CouponViewActivity coupon = TestSupport.open(shadowOf(main).getNextStartedActivity());
		String screen = coupon.getTitle() + " | " + text(coupon, R.id.offer_text) + " | " + text(coupon, R.id.address)
				+ " | " + text(coupon, R.id.phone) + " | " + text(coupon, R.id.redeem_button) + " | "
				+ text(coupon, R.id.redeem_message);
		System.out.println("[START] coupon " + screen);
		// Redeem together with Daily Offer shows that the first coupon is due and daily.
		assertEquals("Corner Bakery | Free coffee with any pastry | 12 Main St, Springfield, IL 62701 | 217-555-0101"
				+ " | Redeem | Daily Offer", screen);
	}
}
