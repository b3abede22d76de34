/*
 * Lists the stored coupons. onCreate starts a taps sync and an offers sync, and the list is filled
 * from a fresh cursor on every resume and again when the offers sync's progress dialog is
 * dismissed. A picked row's local _id goes to CouponViewActivity as the "coupon_id" extra.
 */
package com.dalvolix.pcrewards;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * The launcher: syncs taps and offers with the API server and lists the stored coupons. Picking
 * one opens it in CouponViewActivity.
 */
public class MainActivity extends ListActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Starts with no cursor until showCoupons supplies one. The vendor name and offer become
		// the two lines of each row.
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
				new String[] { DataBaseWrapper.COUPON_VENDOR_NAME, DataBaseWrapper.COUPON_OFFER },
				new int[] { android.R.id.text1, android.R.id.text2 }, 0));

		syncTaps taps = new syncTaps();
		taps.setContext(this);
		taps.sync_taps();

		syncOffers offers = new syncOffers();
		offers.setContext(this);
		offers.sync_offers();

		// the offers sync dismisses its progress dialog when it is over
		if( offers.pd != null )
		{
			offers.pd.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog)
				{
					showCoupons();
				}
			});
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		showCoupons();
	}

	/**
	 * changeCursor closes the previous cursor, so repeated refreshes do not leave old cursors
	 * open.
	 */
	private void showCoupons()
	{
		((SimpleCursorAdapter) getListAdapter()).changeCursor(new CouponOperations(this).getAllData());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		Intent intent = new Intent(this, CouponViewActivity.class);
		// For a cursor adapter, id is the row's _id, which is what getCouponByID looks up.
		intent.putExtra("coupon_id", (int) id);
		startActivity(intent);
	}
}
