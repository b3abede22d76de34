/*
 * Copies twelve columns of the Coupons row that a cursor points at into strings, which the coupon
 * screen reads through getters. It keeps no link to the cursor, so CouponOperations.getCouponByID
 * can close the cursor as soon as the constructor returns. The local _id is not kept; coupon_id
 * holds the COUPON_COUPON_ID column instead.
 */
package com.dalvolix.pcrewards;

import android.database.Cursor;

/**
 * One stored coupon, read from a row of the Coupons table. All values are kept as the text stored.
 */
public class Coupon
{
	private String vendor_name;
	private String offer;
	private String disclaimer;
	private String vendor_address;
	private String vendor_phone;
	private String full_logo_filename;
	private String redeemed;
	private String coupon_id;
	private String vendor_id;
	private String redemption_next;
	private String redemption_frequency;
	private String category;

	/**
	 * The cursor must already be on a row. Each column is found by its name constant, so the
	 * column order of the query does not matter.
	 */
	Coupon(Cursor c)
	{
		vendor_name = c.getString(c.getColumnIndex(DataBaseWrapper.COUPON_VENDOR_NAME));
		offer = c.getString(c.getColumnIndex(DataBaseWrapper.COUPON_OFFER));
		disclaimer = c.getString(c.getColumnIndex(DataBaseWrapper.COUPON_DISCLAIMER));
		vendor_address = c.getString(c.getColumnIndex(DataBaseWrapper.COUPON_VENDOR_ADDRESS));
		vendor_phone = c.getString(c.getColumnIndex(DataBaseWrapper.COUPON_VENDOR_PHONE));
		full_logo_filename = c.getString(c.getColumnIndex(DataBaseWrapper.COUPON_FULL_LOGO_FILENAME));
		// Kept as the stored text; markCouponRedeemed writes it as "1".
		redeemed = c.getString(c.getColumnIndex(DataBaseWrapper.COUPON_REDEEMED));
		coupon_id = c.getString(c.getColumnIndex(DataBaseWrapper.COUPON_COUPON_ID));
		vendor_id = c.getString(c.getColumnIndex(DataBaseWrapper.COUPON_VENDOR_ID));
		redemption_next = c.getString(c.getColumnIndex(DataBaseWrapper.COUPON_REDEMPTION_NEXT));
		redemption_frequency = c.getString(c.getColumnIndex(DataBaseWrapper.COUPON_REDEMPTION_FREQUENCY));
		category = c.getString(c.getColumnIndex(DataBaseWrapper.COUPON_CATEGORY));
	}

	public String getVendor_name()
	{
		return vendor_name;
	}

	public String getOffer()
	{
		return offer;
	}

	public String getDisclaimer()
	{
		return disclaimer;
	}

	public String getVendor_address()
	{
		return vendor_address;
	}

	public String getVendor_phone()
	{
		return vendor_phone;
	}

	public String getFull_logo_filename()
	{
		return full_logo_filename;
	}

	public String getRedeemed()
	{
		return redeemed;
	}

	public String getCoupon_id()
	{
		return coupon_id;
	}

	public String getVendor_id()
	{
		return vendor_id;
	}

	public String getRedemption_next()
	{
		return redemption_next;
	}

	public String getRedemption_frequency()
	{
		return redemption_frequency;
	}

	public String getCategory()
	{
		return category;
	}
}
