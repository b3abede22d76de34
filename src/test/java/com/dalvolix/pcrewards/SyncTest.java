/*
 * Robolectric tests of the offers sync, the taps sync and the redeem button against a test API
 * server started for each test. The stub files are copied into a fresh temporary folder, so a test
 * can rewrite offers.json or stop the server without touching stubs/ or the other tests.
 * AsyncTasks wait until TestSupport.runBackground, so a test can check the state right after a
 * click and again after the background work and its main-thread results.
 */
package com.dalvolix.pcrewards;

import static com.dalvolix.pcrewards.TestSupport.APP_FOLDER;
import static com.dalvolix.pcrewards.TestSupport.column;
import static com.dalvolix.pcrewards.TestSupport.open;
import static com.dalvolix.pcrewards.TestSupport.runBackground;
import static com.dalvolix.pcrewards.TestSupport.storeCoupon;
import static com.dalvolix.pcrewards.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import apiserver.ApiServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The syncs and the redeem against the stand-in API server, started on this machine. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest
{
	private Path serverFolder;

	private ApiServer server;

	private Activity activity;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.setUp();
		serverFolder = Files.createTempDirectory("api");
		// The server serves the JSON and the image files it names from this folder.
		for (String name : new String[] { "offers.json", "logo.png", "link.png", "slider.png" })
		{
			Files.copy(new File("stubs", name).toPath(), serverFolder.resolve(name));
		}
		server = new ApiServer(serverFolder.resolve("offers.json").toFile());
		App.strAPIURL = server.start();
		// A bare activity serves as the context that syncOffers and syncTaps are given.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception
	{
		server.stop();
		// Files.delete removes only an empty folder, so its files go first.
		for (File file : serverFolder.toFile().listFiles())
		{
			file.delete();
		}
		Files.delete(serverFolder);
		TestSupport.tearDown();
	}

	private void syncOffers()
	{
		syncOffers sync = new syncOffers();
		sync.setContext(activity);
		sync.sync_offers();
		runBackground();
	}

	private List<String> storedVendors()
	{
		List<String> vendors = new ArrayList<>();
		Cursor c = new CouponOperations(App.context).getAllData();
		// Rows come back in table order, which is the order the sync inserted them.
		while (c.moveToNext())
		{
			vendors.add(c.getString(c.getColumnIndex(DataBaseWrapper.COUPON_VENDOR_NAME)));
		}
		return vendors;
	}

	@Test
	public void syncOffersReplacesTheCouponsAndSavesNewImagesInsideTheAppFolder() throws Exception
	{
		storeCoupon("2000-01-01", "daily");
		Path offers = serverFolder.resolve("offers.json");
		String json = new String(Files.readAllBytes(offers), StandardCharsets.UTF_8);
		// Points one slider filename one level up; the file must not appear beside the app folder
		// after the sync.
		Files.write(offers, json.replace("\"slider_101_1.png\"", "\"../pcrewards-escape.png\"").getBytes(StandardCharsets.UTF_8));
		// A mini logo already present with known text. That text surviving the sync shows an
		// existing file is not downloaded again.
		Files.write(new File(APP_FOLDER, "mini_101.png").toPath(), "kept".getBytes(StandardCharsets.UTF_8));

		syncOffers();

		assertEquals(List.of("Corner Bakery", "Main Street Cycles", "Lakeview Books"), storedVendors());
		// Each newly named image is downloaded with some content.
		assertTrue(new File(APP_FOLDER, "logo_101.png").length() > 0);
		assertTrue(new File(APP_FOLDER, "link_101_1.png").length() > 0);
		assertTrue(new File(APP_FOLDER, "mini_103.png").length() > 0);
		assertEquals("kept", new String(Files.readAllBytes(new File(APP_FOLDER, "mini_101.png").toPath()), StandardCharsets.UTF_8));
		assertFalse(new File(APP_FOLDER.getParentFile(), "pcrewards-escape.png").exists());

		// with no screen to show its progress on, the sync still stores the offers
		new syncOffers().sync_offers();
		runBackground();
		// Without setContext the sync still replaces the coupons with the same three offers.
		assertEquals(List.of("Corner Bakery", "Main Street Cycles", "Lakeview Books"), storedVendors());
	}

	@Test
	public void syncByZipcodeStoresTheOffersAtThatZipcode()
	{
		// A stored zipcode makes the sync ask for the offers there, and only one of the stub
		// vendors is there.
		PreferenceManager.getDefaultSharedPreferences(App.context).edit().putString("zipcode", "62629").commit();
		syncOffers();
		assertEquals(List.of("Lakeview Books"), storedVendors());
	}

	@Test
	public void refusedSyncShowsTheErrorAndKeepsTheCoupons()
	{
		storeCoupon("2000-01-01", "daily");
		// The server now rejects the app's key, answering 401.
		server.apiKey = "another-app";

		syncOffers();

		// The toast joins the status code and the server's message. The stored coupon survives, so
		// a refused answer does not replace the coupons.
		assertEquals("Communication Error: 401 : unknown api key", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Corner Bakery"), storedVendors());
	}

	@Test
	public void syncTapsSendsTheRecordedTapsAndDeletesThem()
	{
		int id = storeCoupon("2000-01-01", "daily");
		// Each opening of the view records one tap, so two are queued.
		open(id);
		open(id);
		runBackground();

		syncTaps sync = new syncTaps();
		sync.setContext(activity);
		sync.sync_taps();
		runBackground();

		// The server files taps under the key from App.getDeviceKey.
		List<JSONObject> sent = server.taps(App.getDeviceKey());
		assertEquals(2, sent.size());
		assertEquals("101", sent.get(0).optString("coupon_id"));
		assertEquals("coupon", sent.get(0).optString("tap_type"));
		// Sent taps are deleted locally once the server accepts them.
		assertEquals(0, new TapOperations(App.context).getAllData().getCount());

		// a tap that the server did not get is kept for the next sync
		open(id);
		// With the server down the send fails, and the tap recorded just before is kept.
		server.stop();
		sync.sync_taps();
		runBackground();
		assertEquals(1, new TapOperations(App.context).getAllData().getCount());
	}

	@Test
	public void redeemStoresTheServersDatesAndARefusedRedeemStoresNothing()
	{
		Date now = new Date();
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(now);
		String shown = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).format(now);
		// Tomorrow is now plus 86400000 ms, one 24-hour day.
		String tomorrow = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(now.getTime() + 86400000L));
		int id = storeCoupon(today, "daily");
		CouponViewActivity view = open(id);

		view.findViewById(R.id.redeem_button).performClick();

		String dialog = ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
		// The dialog shows the date as month/day/year.
		assertEquals("REDEEMED \n\n Corner Bakery\n\n Free coffee with any pastry \n\n Today's Date: " + shown, dialog);
		// The button is disabled at once, before the request to the server runs.
		assertFalse(view.findViewById(R.id.redeem_button).isEnabled());
		runBackground();
		// After the answer, the dates the server returned are stored: for a daily coupon, next is
		// tomorrow and last is today.
		assertEquals(tomorrow, column(id, DataBaseWrapper.COUPON_REDEMPTION_NEXT));
		assertEquals(today, column(id, DataBaseWrapper.COUPON_REDEMPTION_LAST));
		assertEquals("Redeem Once a Day", text(view, R.id.redeem_message));
		assertEquals("Redeemed " + shown, ((Button) view.findViewById(R.id.redeem_button)).getText().toString());

		// Sets both dates back to a past day locally, so the view offers Redeem again for a coupon
		// already redeemed today.
		new CouponOperations(App.context).markCouponRedeemed(id, "2000-01-01", "2000-01-01");
		CouponViewActivity again = open(id);
		again.findViewById(R.id.redeem_button).performClick();
		runBackground();
		// The server's answer leaves the stored next date unchanged, and the button reads only
		// "Redeemed".
		assertEquals("2000-01-01", column(id, DataBaseWrapper.COUPON_REDEMPTION_NEXT));
		assertEquals("Redeemed", text(again, R.id.redeem_button));

		// when the server cannot be reached, nothing is redeemed and the button is offered again
		server.stop();
		CouponViewActivity offline = open(id);
		offline.findViewById(R.id.redeem_button).performClick();
		runBackground();
		assertEquals("2000-01-01", column(id, DataBaseWrapper.COUPON_REDEMPTION_NEXT));
		assertTrue(offline.findViewById(R.id.redeem_button).isEnabled());
		assertEquals("Redeem", text(offline, R.id.redeem_button));
	}
}
