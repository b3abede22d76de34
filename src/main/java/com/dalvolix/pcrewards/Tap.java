/*
 * Copies the five columns of the Taps row that a cursor points at, so TapOperations.getTapByID can
 * close its cursor and still return the values. The cursor must be on a row, and each column is
 * found by name.
 */
package com.dalvolix.pcrewards;

import android.database.Cursor;

/**
 * One stored tap, read from a row of the Taps table.
 */
public class Tap
{
	private String tap_type;
	private String view_date;
	private String vendor_id;
	private String coupon_id;
	private String cat_name;

	Tap(Cursor c)
	{
		tap_type = c.getString(c.getColumnIndex(DataBaseWrapper.TAP_TAP_TYPE));
		view_date = c.getString(c.getColumnIndex(DataBaseWrapper.TAP_VIEW_DATE));
		vendor_id = c.getString(c.getColumnIndex(DataBaseWrapper.TAP_VENDOR_ID));
		coupon_id = c.getString(c.getColumnIndex(DataBaseWrapper.TAP_COUPON_ID));
		cat_name = c.getString(c.getColumnIndex(DataBaseWrapper.TAP_CAT_NAME));
	}

	public String getTap_type()
	{
		return tap_type;
	}

	public String getView_date()
	{
		return view_date;
	}

	public String getVendor_id()
	{
		return vendor_id;
	}

	public String getCoupon_id()
	{
		return coupon_id;
	}

	public String getCat_name()
	{
		return cat_name;
	}
}
