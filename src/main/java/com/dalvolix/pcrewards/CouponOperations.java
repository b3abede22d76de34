/*
 * Gives access to the Coupons table through a DataBaseWrapper helper, holding one writable handle.
 * addCoupon inserts a row from its positional arguments and reads it back by local _id through
 * getCouponByID. getCouponByID builds a Coupon and closes its own cursor. getAllData hands an open
 * cursor to the caller, who then owns it. markCouponRedeemed rewrites the redemption columns of
 * one row, and deleteAllCoupons empties the table.
 */
package com.dalvolix.pcrewards;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Reads and writes the Coupons table. The database is open as soon as this is made; open() and
 * close() open and close it again around a batch of writes.
 */
public class CouponOperations
{
	/**
	 * Owns the connection; close() goes through the helper, not through database.
	 */
	private DataBaseWrapper dbHelper;

	/**
	 * Set by open(). After close() it still refers to the closed handle until open() runs again,
	 * so calls made in between work on a closed database.
	 */
	private SQLiteDatabase database;

	public CouponOperations(Context context)
	{
		dbHelper = new DataBaseWrapper(context);
		open();
	}

	public void open()
	{
		database = dbHelper.getWritableDatabase();
	}

	public void close()
	{
		dbHelper.close();
	}

	public void deleteAllCoupons()
	{
		// A null where clause deletes every row.
		database.delete(DataBaseWrapper.COUPONS, null, null);
	}

	/**
	 * Stores one coupon, each value in the column of its name, and returns it as stored.
	 */
	public Coupon addCoupon(String vendor_name, String vendor_id, String offer, String listing,
			String mini_logo_url, String mini_logo_filename, String full_logo_url, String full_logo_filename,
			String distance, String latitude, String longitude, String notified, String coupon_id,
			String vendor_address, String vendor_phone, String vendor_tags, String disclaimer, String category,
			String redeemed, String redemption_frequency, String redemption_next, String redemption_last,
			String vendor_hours, String business_description, String business_page_active,
			String link_1_url, String link_2_url, String link_3_url, String link_4_url, String link_5_url, String link_6_url,
			String link_1_image_url, String link_2_image_url, String link_3_image_url,
			String link_4_image_url, String link_5_image_url, String link_6_image_url,
			String link_1_image_filename, String link_2_image_filename, String link_3_image_filename,
			String link_4_image_filename, String link_5_image_filename, String link_6_image_filename,
			String slider_1_filename, String slider_2_filename, String slider_3_filename,
			String slider_4_filename, String slider_5_filename, String web_link, String vendor_website)
	{
		// The arguments are 50 strings matched by position. A caller that shifts one stores it in
		// the wrong column with no error; TestSupport.storeCoupon passes the full order.
		ContentValues values = new ContentValues();
		values.put(DataBaseWrapper.COUPON_VENDOR_NAME, vendor_name);
		values.put(DataBaseWrapper.COUPON_VENDOR_ID, vendor_id);
		values.put(DataBaseWrapper.COUPON_OFFER, offer);
		values.put(DataBaseWrapper.COUPON_LISTING, listing);
		values.put(DataBaseWrapper.COUPON_MINI_LOGO_URL, mini_logo_url);
		values.put(DataBaseWrapper.COUPON_MINI_LOGO_FILENAME, mini_logo_filename);
		values.put(DataBaseWrapper.COUPON_FULL_LOGO_URL, full_logo_url);
		values.put(DataBaseWrapper.COUPON_FULL_LOGO_FILENAME, full_logo_filename);
		values.put(DataBaseWrapper.COUPON_DISTANCE, distance);
		values.put(DataBaseWrapper.COUPON_LATITUDE, latitude);
		values.put(DataBaseWrapper.COUPON_LONGITUDE, longitude);
		values.put(DataBaseWrapper.COUPON_NOTIFIED, notified);
		values.put(DataBaseWrapper.COUPON_COUPON_ID, coupon_id);
		values.put(DataBaseWrapper.COUPON_VENDOR_ADDRESS, vendor_address);
		values.put(DataBaseWrapper.COUPON_VENDOR_PHONE, vendor_phone);
		values.put(DataBaseWrapper.COUPON_VENDOR_TAGS, vendor_tags);
		values.put(DataBaseWrapper.COUPON_DISCLAIMER, disclaimer);
		values.put(DataBaseWrapper.COUPON_CATEGORY, category);
		values.put(DataBaseWrapper.COUPON_REDEEMED, redeemed);
		values.put(DataBaseWrapper.COUPON_REDEMPTION_FREQUENCY, redemption_frequency);
		values.put(DataBaseWrapper.COUPON_REDEMPTION_NEXT, redemption_next);
		values.put(DataBaseWrapper.COUPON_REDEMPTION_LAST, redemption_last);
		values.put(DataBaseWrapper.COUPON_VENDOR_HOURS, vendor_hours);
		values.put(DataBaseWrapper.COUPON_BUSINESS_DESCRIPTION, business_description);
		values.put(DataBaseWrapper.COUPON_BUSINESS_PAGE_ACTIVE, business_page_active);
		values.put(DataBaseWrapper.COUPON_LINK_1_URL, link_1_url);
		values.put(DataBaseWrapper.COUPON_LINK_2_URL, link_2_url);
		values.put(DataBaseWrapper.COUPON_LINK_3_URL, link_3_url);
		values.put(DataBaseWrapper.COUPON_LINK_4_URL, link_4_url);
		values.put(DataBaseWrapper.COUPON_LINK_5_URL, link_5_url);
		values.put(DataBaseWrapper.COUPON_LINK_6_URL, link_6_url);
		values.put(DataBaseWrapper.COUPON_LINK_1_IMAGE_URL, link_1_image_url);
		values.put(DataBaseWrapper.COUPON_LINK_2_IMAGE_URL, link_2_image_url);
		values.put(DataBaseWrapper.COUPON_LINK_3_IMAGE_URL, link_3_image_url);
		values.put(DataBaseWrapper.COUPON_LINK_4_IMAGE_URL, link_4_image_url);
		values.put(DataBaseWrapper.COUPON_LINK_5_IMAGE_URL, link_5_image_url);
		values.put(DataBaseWrapper.COUPON_LINK_6_IMAGE_URL, link_6_image_url);
		values.put(DataBaseWrapper.COUPON_LINK_1_IMAGE_FILENAME, link_1_image_filename);
		values.put(DataBaseWrapper.COUPON_LINK_2_IMAGE_FILENAME, link_2_image_filename);
		values.put(DataBaseWrapper.COUPON_LINK_3_IMAGE_FILENAME, link_3_image_filename);
		values.put(DataBaseWrapper.COUPON_LINK_4_IMAGE_FILENAME, link_4_image_filename);
		values.put(DataBaseWrapper.COUPON_LINK_5_IMAGE_FILENAME, link_5_image_filename);
		values.put(DataBaseWrapper.COUPON_LINK_6_IMAGE_FILENAME, link_6_image_filename);
		values.put(DataBaseWrapper.COUPON_SLIDER_1_IMAGE_FILENAME, slider_1_filename);
		values.put(DataBaseWrapper.COUPON_SLIDER_2_IMAGE_FILENAME, slider_2_filename);
		values.put(DataBaseWrapper.COUPON_SLIDER_3_IMAGE_FILENAME, slider_3_filename);
		values.put(DataBaseWrapper.COUPON_SLIDER_4_IMAGE_FILENAME, slider_4_filename);
		values.put(DataBaseWrapper.COUPON_SLIDER_5_IMAGE_FILENAME, slider_5_filename);
		values.put(DataBaseWrapper.COUPON_WEB_LINK, web_link);
		values.put(DataBaseWrapper.COUPON_VENDOR_WEBSITE, vendor_website);
		// insert returns the new row's _id, or -1 when it fails. The int cast relies on _id values
		// staying within int range.
		long id = database.insert(DataBaseWrapper.COUPONS, null, values);
		return getCouponByID((int) id);
	}

	/**
	 * All stored coupons, with their local _id.
	 */
	public Cursor getAllData()
	{
		// A null column list returns every column, including the _id that MainActivity's
		// SimpleCursorAdapter needs. The caller must close the cursor.
		return database.query(DataBaseWrapper.COUPONS, null, null, null, null, null, null);
	}

	/**
	 * The coupon whose local _id is id, or null when there is none.
	 */
	public Coupon getCouponByID(int id)
	{
		// The id is passed as a bound argument rather than written into the SQL text.
		Cursor c = database.query(DataBaseWrapper.COUPONS, null, DataBaseWrapper.COUPON_ID + " = ?",
				new String[] { String.valueOf(id) }, null, null, null);
		try
		{
			// Coupon copies the values out before finally closes the cursor.
			return c.moveToFirst() ? new Coupon(c) : null;
		}
		finally
		{
			c.close();
		}
	}

	public void markCouponRedeemed(int id, String redemptionNext, String redemptionLast)
	{
		// Only these three columns change. An id with no row updates nothing and gives no error.
		ContentValues values = new ContentValues();
		values.put(DataBaseWrapper.COUPON_REDEMPTION_NEXT, redemptionNext);
		values.put(DataBaseWrapper.COUPON_REDEMPTION_LAST, redemptionLast);
		values.put(DataBaseWrapper.COUPON_REDEEMED, "1");
		database.update(DataBaseWrapper.COUPONS, values, DataBaseWrapper.COUPON_ID + " = ?",
				new String[] { String.valueOf(id) });
	}
}
