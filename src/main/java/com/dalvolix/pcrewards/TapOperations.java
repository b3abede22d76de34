/*
 * Gives access to the Taps table over its own writable handle, opened in the constructor and not
 * closed here. recordCouponTap inserts one row for each coupon view. getAllData and getTapByID
 * read the rows back, and deleteTap removes one by its local _id.
 */
package com.dalvolix.pcrewards;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads and writes the Taps table: the coupon views kept until syncTaps sends them.
 */
public class TapOperations
{
	private SQLiteDatabase database;

	public TapOperations(Context context)
	{
		database = new DataBaseWrapper(context).getWritableDatabase();
	}

	public void recordCouponTap(String couponId, String vendorId)
	{
		ContentValues values = new ContentValues();
		values.put(DataBaseWrapper.TAP_TAP_TYPE, "coupon");
		// Local time with seconds. The English locale keeps the digits ASCII whatever the device's
		// language.
		values.put(DataBaseWrapper.TAP_VIEW_DATE, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()));
		// Coupon taps carry an empty category name rather than null.
		values.put(DataBaseWrapper.TAP_CAT_NAME, "");
		values.put(DataBaseWrapper.TAP_VENDOR_ID, vendorId);
		values.put(DataBaseWrapper.TAP_COUPON_ID, couponId);
		database.insert(DataBaseWrapper.TAPS, null, values);
	}

	public Cursor getAllData()
	{
		return database.query(DataBaseWrapper.TAPS, null, null, null, null, null, null);
	}

	/**
	 * Returns null when no row has this _id. The Tap copies its values before the cursor closes.
	 */
	public Tap getTapByID(int id)
	{
		Cursor c = database.query(DataBaseWrapper.TAPS, null, DataBaseWrapper.TAP_ID + " = ?",
				new String[] { String.valueOf(id) }, null, null, null);
		try
		{
			return c.moveToFirst() ? new Tap(c) : null;
		}
		finally
		{
			c.close();
		}
	}

	public void deleteTap(int id)
	{
		database.delete(DataBaseWrapper.TAPS, DataBaseWrapper.TAP_ID + " = ?", new String[] { String.valueOf(id) });
	}
}
