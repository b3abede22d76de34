/*
 * Defines the app's SQLite schema and opens the sht_main.db database through SQLiteOpenHelper.
 * Public constants name four tables (Coupons, Messages, Contests and Taps) and their columns, so
 * other classes can build queries from the same strings the CREATE statements use. onCreate builds
 * all four tables when the database file is first created. onUpgrade and rebuildDB both drop every
 * table and call onCreate, so a schema change is applied by discarding all stored rows rather than
 * migrating them.
 */
package com.dalvolix.pcrewards;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseWrapper extends SQLiteOpenHelper
{

	/**
	 * Coupon table name. The COUPON_ constants that follow are its column names and must match
	 * DATABASE_CREATE, which concatenates them.
	 */
	public static final String COUPONS = "Coupons";

	/**
	 * This is the local autoincrement key, separate from the text column _coupon_id.
	 * CouponViewActivity looks coupons up by an int extra but sends getCoupon_id, parsed to an
	 * int, to the API.
	 */
	public static final String COUPON_ID = "_id";

	public static final String COUPON_VENDOR_NAME = "_vendor_name";

	public static final String COUPON_VENDOR_ID = "_vendor_id";

	public static final String COUPON_OFFER = "_offer";
	
	public static final String COUPON_LISTING = "_listing";

	public static final String COUPON_MINI_LOGO_URL = "_mini_logo_url";

	public static final String COUPON_MINI_LOGO_FILENAME = "_mini_logo_filename";

	public static final String COUPON_FULL_LOGO_FILENAME = "_full_logo_filename";
	
	public static final String COUPON_FULL_LOGO_URL = "_full_logo_url";

	/**
	 * Distance and coordinates are declared text, so numeric sorting or arithmetic must convert
	 * them first. SQLite compares text as strings, so for example "10" sorts before "9".
	 */
	public static final String COUPON_DISTANCE = "_distance";
	
	public static final String COUPON_LATITUDE = "_latitude";
	
	public static final String COUPON_LONGITUDE = "_longitude";

	public static final String COUPON_NOTIFIED = "_notified";

	public static final String COUPON_COUPON_ID = "_coupon_id";
	
	public static final String COUPON_VENDOR_ADDRESS = "_vendor_address";
	
	/**
	 * The constant is named for the vendor phone, but the column itself is "_phone"; raw SQL must
	 * use the column string.
	 */
	public static final String COUPON_VENDOR_PHONE = "_phone";
	
	public static final String COUPON_VENDOR_TAGS = "_vendor_tags";
	
	public static final String COUPON_DISCLAIMER = "_disclaimer";
	
	public static final String COUPON_CATEGORY = "_category";
	
	/**
	 * All redemption fields are text, so flags and dates are stored as strings. yyyy-MM-dd strings
	 * sort in date order, so string comparisons on such values work by day.
	 */
	public static final String COUPON_REDEEMED = "_redeemed";
	
	public static final String COUPON_REDEMPTION_FREQUENCY = "_redemption_frequency";

	public static final String COUPON_REDEMPTION_NEXT = "_redemption_next";

	public static final String COUPON_REDEMPTION_LAST = "_redemption_last";
	
	public static final String COUPON_VENDOR_HOURS = "_vendor_hours";
	
	public static final String COUPON_BUSINESS_DESCRIPTION = "_business_description";
	
	public static final String COUPON_BUSINESS_PAGE_ACTIVE = "_business_page_active";
	
	public static final String COUPON_LINK_1_URL = "_link_1_url";
	
	public static final String COUPON_LINK_2_URL = "_link_2_url";
	
	public static final String COUPON_LINK_3_URL = "_link_3_url";
	
	public static final String COUPON_LINK_4_URL = "_link_4_url";
	
	public static final String COUPON_LINK_5_URL = "_link_5_url";
	
	public static final String COUPON_LINK_6_URL = "_link_6_url";
	
	public static final String COUPON_LINK_1_IMAGE_URL = "_link_1_image_url";
	
	public static final String COUPON_LINK_2_IMAGE_URL = "_link_2_image_url";
	
	public static final String COUPON_LINK_3_IMAGE_URL = "_link_3_image_url";
	
	public static final String COUPON_LINK_4_IMAGE_URL = "_link_4_image_url";
	
	public static final String COUPON_LINK_5_IMAGE_URL = "_link_5_image_url";
	
	public static final String COUPON_LINK_6_IMAGE_URL = "_link_6_image_url";
	
	public static final String COUPON_LINK_1_IMAGE_FILENAME = "_link_1_image_filename";
	
	public static final String COUPON_LINK_2_IMAGE_FILENAME = "_link_2_image_filename";
	
	public static final String COUPON_LINK_3_IMAGE_FILENAME = "_link_3_image_filename";
	
	public static final String COUPON_LINK_4_IMAGE_FILENAME = "_link_4_image_filename";
	
	public static final String COUPON_LINK_5_IMAGE_FILENAME = "_link_5_image_filename";
	
	public static final String COUPON_LINK_6_IMAGE_FILENAME = "_link_6_image_filename";
	
	public static final String COUPON_SLIDER_1_IMAGE_FILENAME = "_slider_1_image_filename";

	public static final String COUPON_SLIDER_2_IMAGE_FILENAME = "_slider_2_image_filename";

	public static final String COUPON_SLIDER_3_IMAGE_FILENAME = "_slider_3_image_filename";

	public static final String COUPON_SLIDER_4_IMAGE_FILENAME = "_slider_4_image_filename";

	public static final String COUPON_SLIDER_5_IMAGE_FILENAME = "_slider_5_image_filename";
	
	public static final String COUPON_VENDOR_WEBSITE = "_vendor_website";
	
	
	// base web site link 
	public static final String COUPON_WEB_LINK = "_web_link";

	/**
	 * Every column except _id is declared text. The final column, _vendor_website, has no type; in
	 * SQLite that gives it no affinity, so values are stored as bound. Because onCreate runs only
	 * for a new database file, edits to this string reach existing installs only through a
	 * DATABASE_VERSION increase.
	 */
	private static final String DATABASE_CREATE = "create table " + COUPONS + " (" + COUPON_ID
			+ " integer primary key autoincrement, " + 
			COUPON_VENDOR_NAME  + " text, " +
			COUPON_VENDOR_ID  + " text, " +
			COUPON_OFFER  + " text, " +
			COUPON_LISTING  + " text, " +
			COUPON_MINI_LOGO_URL + " text, " +
			COUPON_MINI_LOGO_FILENAME + " text, " +
			COUPON_FULL_LOGO_FILENAME + " text, " +
			COUPON_FULL_LOGO_URL + " text, " +
			COUPON_DISTANCE + " text, " +
			COUPON_LATITUDE + " text, " + 
			COUPON_LONGITUDE + " text, " + 
			COUPON_NOTIFIED + " text, " +
			COUPON_COUPON_ID + " text, " +
			COUPON_VENDOR_ADDRESS + " text, " +
			COUPON_VENDOR_PHONE + " text, " +
			COUPON_VENDOR_TAGS + " text, " +
			COUPON_DISCLAIMER + " text, " +
			COUPON_CATEGORY + " text, " +
			COUPON_REDEEMED + " text, " +
			COUPON_REDEMPTION_FREQUENCY + " text, " +
			COUPON_REDEMPTION_NEXT + " text, " +
			COUPON_REDEMPTION_LAST + " text, " +
			COUPON_VENDOR_HOURS + " text, " +
			COUPON_BUSINESS_DESCRIPTION + " text, " +
			COUPON_BUSINESS_PAGE_ACTIVE  + " text, " +
			COUPON_LINK_1_URL  + " text, " +
			COUPON_LINK_2_URL  + " text, " +
			COUPON_LINK_3_URL  + " text, " +
			COUPON_LINK_4_URL  + " text, " +
			COUPON_LINK_5_URL  + " text, " +
			COUPON_LINK_6_URL  + " text, " +
			COUPON_LINK_1_IMAGE_URL  + " text, " +
			COUPON_LINK_2_IMAGE_URL  + " text, " +
			COUPON_LINK_3_IMAGE_URL  + " text, " +
			COUPON_LINK_4_IMAGE_URL  + " text, " +
			COUPON_LINK_5_IMAGE_URL  + " text, " +
			COUPON_LINK_6_IMAGE_URL  + " text, " +
			COUPON_LINK_1_IMAGE_FILENAME  + " text, " +
			COUPON_LINK_2_IMAGE_FILENAME  + " text, " +
			COUPON_LINK_3_IMAGE_FILENAME  + " text, " +
			COUPON_LINK_4_IMAGE_FILENAME  + " text, " +
			COUPON_LINK_5_IMAGE_FILENAME  + " text, " +
			COUPON_LINK_6_IMAGE_FILENAME  + " text, " +	
			COUPON_SLIDER_1_IMAGE_FILENAME  + " text, " +
			COUPON_SLIDER_2_IMAGE_FILENAME  + " text, " +
			COUPON_SLIDER_3_IMAGE_FILENAME  + " text, " +
			COUPON_SLIDER_4_IMAGE_FILENAME  + " text, " +
			COUPON_SLIDER_5_IMAGE_FILENAME  + " text,  " +
			COUPON_WEB_LINK  + " text,  " +
			COUPON_VENDOR_WEBSITE  + 
			");";


	/** MESSAGE CONSTANTS */
	public static final String MESSAGES = "Messages";

	/**
	 * Each table has its own _id autoincrement key; the shared name does not link rows across
	 * tables.
	 */
	public static final String MESSAGE_ID = "_id";

	public static final String MESSAGE_SUBJECT = "_subject";

	public static final String MESSAGE_BODY = "_body";

	
	/**
	 * Messages hold only a subject and a body, both text.
	 */
	private static final String MESSAGES_TABLE_CREATE = " create table " + MESSAGES + " (" + MESSAGE_ID
			+ " integer primary key autoincrement, " + MESSAGE_SUBJECT + " text, " + MESSAGE_BODY + " text " + ");";

	
	/** CONTEST CONSTANTS */
	public static final String CONTESTS = "Contests";

	public static final String CONTEST_ID = "_id";

	/**
	 * The contest identifier is kept as text, separate from the local _id key.
	 */
	public static final String CONTEST_CONTEST_ID = "_contest_id";
	
	public static final String CONTEST_MINI_LOGO_URL = "_mini_logo_url";
	
	public static final String CONTEST_MINI_LOGO_FILENAME = "_mini_logo_filename";

	public static final String CONTEST_FULL_LOGO_FILENAME = "_full_logo_filename";
	
	public static final String CONTEST_FULL_LOGO_URL = "_full_logo_url";
	
	public static final String CONTEST_TEASER_1 = "_teaser_1";

	public static final String CONTEST_TEASER_2 = "_teaser_2";
	
	public static final String CONTEST_ENTERED = "_entered";
	
	public static final String CONTEST_RULES = "_rules";
	
	
	/**
	 * Unlike the coupon table, this statement lists the full logo URL before the full logo
	 * filename, so column positions differ between the two tables.
	 */
	private static final String CONTESTS_TABLE_CREATE = " create table " + CONTESTS + " (" + CONTEST_ID
			+ " integer primary key autoincrement, " + CONTEST_CONTEST_ID + " text, " 
			+ CONTEST_MINI_LOGO_URL + " text,"
			+ CONTEST_MINI_LOGO_FILENAME + " text," 
			+ CONTEST_FULL_LOGO_URL + " text," 
			+ CONTEST_FULL_LOGO_FILENAME + " text," 
			+ CONTEST_TEASER_1 + " text," 
			+ CONTEST_TEASER_2 + " text," 
			+ CONTEST_ENTERED + " text," 
			+ CONTEST_RULES + " text" 
			+ ");";
	
	/** TAP CONSTANTS */
	public static final String TAPS = "Taps";

	public static final String TAP_ID = "_id";
	
	public static final String TAP_TAP_TYPE = "_tap_type";

	public static final String TAP_VIEW_DATE = "_view_date";

	public static final String TAP_CAT_NAME = "_cat_name";
	
	public static final String TAP_VENDOR_ID = "_vendor_id";
		
	public static final String TAP_COUPON_ID = "_coupon_id";
	
	/**
	 * Holds one row per recorded tap. All columns, the view date included, are text, and no unique
	 * constraint stops repeated taps on the same coupon from adding rows.
	 */
	private static final String TAPS_TABLE_CREATE = " create table " + TAPS + " (" + TAP_ID
			+ " integer primary key autoincrement, " + TAP_TAP_TYPE + " text," 
			+ TAP_VIEW_DATE + " text," 
			+ TAP_CAT_NAME + " text," 
			+ TAP_VENDOR_ID + " text,"
			+ TAP_COUPON_ID + " text"
			+ ");";
	
	
	private static final String DATABASE_NAME = "sht_main.db";

	/**
	 * SQLiteOpenHelper compares this with the version stored in the file on open. A higher value
	 * triggers onUpgrade, which here wipes all tables; a lower value reaches the default
	 * onDowngrade, which throws.
	 */
	private static final int DATABASE_VERSION = 11;

	/**
	 * No database is opened here. SQLiteOpenHelper opens or creates it on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	public DataBaseWrapper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	
	/**
	 * Called only when the database file does not yet exist, inside the helper's transaction. The
	 * four tables have no foreign keys, so creation order does not matter.
	 */
	@Override
	public void onCreate(SQLiteDatabase database)
	{
		database.execSQL(DATABASE_CREATE);
		database.execSQL(MESSAGES_TABLE_CREATE);
		database.execSQL(CONTESTS_TABLE_CREATE);
		database.execSQL(TAPS_TABLE_CREATE);
		
		System.out.println("[SHT][DBWRAPPER][CREATED TABLES]" );
	}

	/**
	 * oldVersion and newVersion are ignored. Every upgrade, whatever the step, drops all four
	 * tables, so stored coupons, redemption dates, messages, contests and taps are all lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		
		System.out.println("[SHT][DBWRAPPER][CREATED TABLES]" );
		
		// IF EXISTS lets each drop succeed even when that table was never created.
		db.execSQL("DROP TABLE IF EXISTS " + COUPONS);
		
		db.execSQL("DROP TABLE IF EXISTS " + MESSAGES);
		
		db.execSQL("DROP TABLE IF EXISTS " + CONTESTS);
		
		db.execSQL("DROP TABLE IF EXISTS " + TAPS);
		// Recreates the tables from the current CREATE strings, so the schema matches these
		// constants.
		onCreate(db);
	}

	
	// drop all tables and create them again
	public void rebuildDB( SQLiteDatabase db )
	{
		System.out.println("[SHT][DBWRAPPER][DROPPING TABLES]" );
		db.execSQL("DROP TABLE IF EXISTS " + DataBaseWrapper.COUPONS);
		db.execSQL("DROP TABLE IF EXISTS " + DataBaseWrapper.MESSAGES);
		db.execSQL("DROP TABLE IF EXISTS " + DataBaseWrapper.CONTESTS);
		db.execSQL("DROP TABLE IF EXISTS " + DataBaseWrapper.TAPS);
		onCreate(db);
	}

}
