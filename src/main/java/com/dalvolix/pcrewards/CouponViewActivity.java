/*
 * Shows one coupon, chosen by the int "coupon_id" intent extra, and lets the user redeem it
 * through the remote API. onCreate loads the coupon through CouponOperations, fills the text views
 * and a locally cached logo, records a tap, and sets the redeem button from the stored
 * next-redemption value. A redeem click first marks the screen redeemed on the UI thread, then
 * redemptionASYNC calls redeemCoupon in the background. On success the reply's serial and next
 * date go into fields, and saveSerial, posted back to the UI thread, writes them to the database
 * and updates the button. The methods that need coupon data each re-read it by the same intent
 * extra rather than sharing one object.
 */
package com.dalvolix.pcrewards;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class CouponViewActivity extends Activity
{
	private Context mContext;
	public void setContext( Context context)
	{
		mContext = context;
	}
	
	/**
	 * Set by redeemCoupon on the background thread from the API reply, then read by the Runnable
	 * it posts to the UI thread, which hands them to saveSerial.
	 */
	public String serial;
	public String redemptionNext;
	ProgressDialog pd = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_view);
		
		System.out.println("[SHT][COUPON-VIEW-ACTIVITY] onCreate");
		
		Intent intent = getIntent();
		
		intent.getStringExtra("type");
				
		System.out.println("[SHT][COUPON-VIEW-ACTIVITY] after intent get");
		
		CouponOperations datasource = new CouponOperations(App.context);
		
		System.out.println("[SHT][COUPON-VIEW-ACTIVITY] after CO call");
				 				
		Coupon coupon = datasource.getCouponByID( intent.getIntExtra("coupon_id", 0));	
		
		System.out.println("[SHT][COUPON-VIEW-ACTIVITY] after get coupon by ID");
		
		// update views
		this.setTitle(coupon.getVendor_name());
		TextView t = (TextView) findViewById(R.id.offer_text); 
		t.setText(coupon.getOffer());
		
		
		
		TextView disc = (TextView) findViewById(R.id.offer_disclaimer);
		disc.setText(coupon.getDisclaimer());
		
		t = (TextView) findViewById(R.id.address); 
		t.setText(coupon.getVendor_address());
		
		t = (TextView) findViewById(R.id.phone); 
		t.setText(coupon.getVendor_phone());
		
					
			File file;
			try
			{
				// When the stored name is a full remote URL, the replace strips the logo-cache
				// prefix; a name without that prefix passes through unchanged.
				String fileName = coupon.getFull_logo_filename();
				if( fileName.length() > 0 )
				{
					// logos are cached locally under their bare file name
					fileName = fileName.replace("http://www.coupon-cdn.example/wp-content/logo-cache/", "");
				}
				
				// The file is looked up directly in the app's data directory. When it is missing,
				// the logo view keeps its layout default and only a debug line is logged.
				file = new File("/data/data/com.dalvolix.pcrewards/" +fileName);
				
				if( file.exists() )
				{
					Log.d("[SHT][COUPON-VIEW-ACTIVITY]"," found logo " + fileName);
					
					String location = file.getAbsolutePath();
					
					Bitmap bitmap=BitmapFactory.decodeFile(location);
					
					ImageView img = (ImageView) findViewById(R.id.logo); 
					img.setImageBitmap(bitmap);
					
					
				}
				else
				{
					Log.d("[SHT][COUPON-VIEW-ACTIVITY]"," DID NOT find logo " + fileName);
					
				}
				
			}
			catch( Exception e )
			{
				// Any failure here, such as a null file name, only skips the logo; the rest of the
				// screen is still filled in.
				Log.d("[SHT][COUPON-VIEW-ACTIVITY]", "Exception with Logo" + e.getLocalizedMessage() );
			}
		
		
		Log.d("[SHT][COUPON-VIEW-ACTIVITY]"," REDEMPTION STATUS " + coupon.getRedeemed() );
		
		// Formatting today as yyyy-MM-dd and parsing it back below drops the time of day, so the
		// comparison with the next-redemption date is by calendar day only.
		String today = DateFormat.format("yyyy-MM-dd", new Date()).toString();
		
				
		// get text views, set values
		Button b = (Button) findViewById( R.id.redeem_button );
		
		TextView rm = (TextView) findViewById(R.id.redeem_message);
			
		
		CouponOperations datasource2 = new CouponOperations(this);
		
		Coupon coupon2 = datasource2.getCouponByID( intent.getIntExtra("coupon_id", 0));
		
		// get coupon id
		int local_coupon_id = Integer.parseInt(coupon2.getCoupon_id() );
		
		System.out.println("[SHT][COUPON-VIEW-ACTIVITY] REDEMPTION EVALUATION");
		
		SimpleDateFormat db_format = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
		
		SimpleDateFormat disp_format = new SimpleDateFormat("MM/dd/yyyy",Locale.ENGLISH);
		
		
		// record tap from this view as well 
		TapOperations tapper = new TapOperations(this);
		
		// A tap is recorded each time onCreate runs, whether or not the coupon can be redeemed.
		tapper.recordCouponTap( coupon2.getCoupon_id(), coupon2.getVendor_id() );

		
		// The "NEVER" marker is checked before any date parsing because it is not a yyyy-MM-dd
		// string. Otherwise it would land in the parse catch, with the button left in its layout
		// state.
		if( coupon2.getRedemption_next().equalsIgnoreCase("NEVER") )
		{
			// no longer available
			b.setText("No longer redeemable" );
			b.setEnabled(false);
			b.setBackgroundColor(Color.RED);
		}
		else
		{
		
		
		try
		{
			Date today_d = db_format.parse (today);
			
			
			
			String raw_compare = coupon2.getRedemption_next();
			
			Date compare_d = db_format.parse( raw_compare );
			
			System.out.println("[SHT][COUPON-VIEW-ACTIVITY] NEXT REDEMPTION string " + raw_compare );
			System.out.println("[SHT][COUPON-VIEW-ACTIVITY] NEXT REDEMPTION date " + compare_d );
			
			// Together the two tests mean today is strictly before the next-redemption date.
			// Example: a next date one day ahead gives a negative compareTo, so the button is
			// disabled; on the next date itself compareTo is 0, so it falls to the redeemable
			// branch, as does any later day.
			if( today_d.compareTo( compare_d) <= 0 && today_d.compareTo(compare_d) != 0 )
			{
				// its not redeemable yet 
				System.out.println("[SHT][COUPON-VIEW-ACTIVITY] ITS NOT REDEEMABLE");
				b.setText("Redeem again " + disp_format.format( db_format.parse( coupon2.getRedemption_next()) ) );
				b.setEnabled(false);
				b.setBackgroundColor(Color.RED);
				
				// Frequencies other than the four listed leave the message text untouched, here
				// and in the redeemable branch.
				if( coupon2.getRedemption_frequency().equals("daily") )
				{
					rm.setText("Redeem Once a Day");
				}
				else if (coupon2.getRedemption_frequency().equals("weekly") )
				{
					rm.setText("Redeem Once a Week");
				}
				else if (coupon2.getRedemption_frequency().equals("monthly") )
				{
					rm.setText("Redeem Once a Month");
				}
				else if ( coupon2.getRedemption_frequency().equals("one_time") )
				{
					rm.setText("One Time Offer Already Used");
				}
				
			}
			else
			{
				System.out.println("[SHT][COUPON-VIEW-ACTIVITY] ITS REDEEMABLE");
				
				if( coupon2.getRedemption_frequency().equals("daily") )
				{
					rm.setText("Daily Offer");
				}
				else if (coupon2.getRedemption_frequency().equals("weekly") )
				{
					rm.setText("Weekly Offer");
				}
				else if (coupon2.getRedemption_frequency().equals("monthly") )
				{
					rm.setText("Monthly Offer");
				}
				else if ( coupon2.getRedemption_frequency().equals("one_time") )
				{
					rm.setText("1-Time Use Offer");
				}
			}
			
		}
		catch( Exception e )
		{
			// A parse failure skips both branches, so the button and message keep whatever the
			// layout defines.
			System.out.println("[SHT][COUPON-VIEW-ACTIVITY] DATE PARSE EXCEPTION : " + e.toString() );
		}
		
		}
		
		// tell Fabric we viewed a coupon
		Answers.getInstance().logContentView(new ContentViewEvent()
				.putContentName(coupon.getVendor_name() + " - " + coupon.getOffer())
				.putContentType("Offer")
				.putContentId( coupon.getCoupon_id() )
				.putCustomAttribute("Coupon Category", coupon.getCategory() ));
		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.coupon_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// The settings item is consumed without any action.
		if (id == R.id.action_settings)
		{
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public final void mapAddress(View v)
	{
		Log.d("[SHT][COUPON-VIEW-ACTIVITY][MAP-ADDRESS]", "clicked" );
		
		// get address
		TextView address_view = (TextView) findViewById(R.id.address); 
				
		// Encoding the address lets spaces and commas pass as one query value. The 0,0 coordinates
		// with a q parameter ask the map app to search for that text.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q="+ Uri.encode(address_view.getText().toString()) )));
		
	}
	
	
	
	
	/**
	 * The screen is marked redeemed before the request starts. It stays disabled if the server
	 * refuses or App.sync_allowed is false, and is offered again if the server cannot be reached.
	 * The request itself runs off the main thread.
	 */
	public void redeemCouponButton( View v )
	{
		// The screen is updated first so the user sees the result at once, then a new
		// redemptionASYNC starts. Each click needs a new instance because an AsyncTask can be
		// executed only once.
		Log.d("[SHT][COUPON-VIEW-ACTIVITY][REDEEM-COUPON]", "clicked" );
				
		redemptionMessage();
		new redemptionASYNC().execute();
		
	}
	
	public void redemptionMessage()
	{
		// The date here is in display format, unlike the yyyy-MM-dd form passed to the database.
		String today_date = DateFormat.format("MM/dd/yyyy", new Date()).toString();
		
		// get text views, set values
		Button b = (Button) findViewById( R.id.redeem_button );
		b.setText("Redeemed" );
		b.setEnabled(false);
		b.setBackgroundColor(Color.RED);
		
		// onCreate set the title to the vendor name, so the dialog builds its text from the views
		// rather than reloading the coupon.
		String title = this.getTitle().toString();
		TextView top_text = (TextView) findViewById(R.id.offer_text);	
		String coupon_text = top_text.getText().toString();
			
		// get rid of old message
		TextView rm = (TextView) findViewById(R.id.redeem_message);
		// When the server call succeeds, saveSerial sets a text that matches the coupon's frequency.
		rm.setText("");
		
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		
		
		TextView mes = new TextView(this);
		
		mes.setText("REDEEMED \n\n "+ title +"\n\n "+ coupon_text +" \n\n Today's Date: "+ today_date );
		
		
		mes.setGravity(Gravity.CENTER_HORIZONTAL);
		
		
		alertDialog.setView( mes );      
		// The empty listener only gives the dialog an OK button; pressing it dismisses the dialog.
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{  
			public void onClick(DialogInterface dialog, int which) 
			{  
			}  
		});

		alertDialog.setIcon(android.R.drawable.ic_dialog_info);      
		alertDialog.show();

	}
	
	public void redeemCoupon()
	{
		Intent intent = getIntent();
		
		// get coupon id
		CouponOperations datasource2 = new CouponOperations(this);
		Coupon coupon = datasource2.getCouponByID( intent.getIntExtra("coupon_id", 0));		
		int coupon_id = Integer.parseInt(coupon.getCoupon_id() );

		// Permits all operations in the calling thread's StrictMode policy, so the blocking HTTP
		// call is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		try
		{
			HttpClient client = new DefaultHttpClient();
		
			HttpPost httpPost = new HttpPost(App.strAPIURL );

			JSONObject holder = new JSONObject();

			// build JSON object with request type and all relevant contextual data
		
			holder.accumulate("api_key",App.API_KEY );
			holder.accumulate("device_key", App.getDeviceKey() );
			holder.accumulate("pin", App.getPrefString("PIN", this ) );
			holder.accumulate("request", "redeem_coupon" );
			holder.accumulate("coupon_id", coupon_id );
			holder.accumulate("vendor_id", coupon.getVendor_id() );
	
		
			String json = holder.toString();

			// 5. set json to StringEntity
			StringEntity se = new StringEntity(json);
			

			// 6. set httpPost Entity
			httpPost.setEntity(se);

			// 7. Set some headers to inform server about the type of the content   
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");

			// This is a blocking call. The method is only reached from
			// redemptionASYNC.doInBackground, so it runs off the main thread.
			HttpResponse httpResponse = client.execute(httpPost);
			InputStream is = httpResponse.getEntity().getContent();

			if (is != null)
			{
				// build raw JSON stream
				String inputStr = App.convertInputStreamToString( is );   
				Log.d("[SHT][REDEEM-COUPON] - JSON DATA STREAM: ", inputStr);
					
				// parse raw json stream and extract parameters to calling activity variables
				int result_code;
				JSONObject ol;
				
				// parse raw content
				ol = new JSONObject( inputStr );

				// get result code
				result_code = ol.getInt("result_code");
				
				// Codes above 200 count as failure and are only logged; 200 and anything lower
				// take the success path. Example: 200 stores the serial, while 404 leaves the
				// screen as redemptionMessage set it.
				if( result_code > 200 )
				{
					Log.d("[SHT][REDEEM-COUPON] - API FAILURE", String.valueOf(result_code) );
				}
				else
				{
					// 200 - OK		
					Log.d("[SHT][REDEEM-COUPON]", "API SUCCEEDED" );
					
					if( pd != null )
					{
						pd.dismiss();
					}
					
					// The values are stored in fields so the Runnable below can read them after
					// this method returns. A missing key makes getString throw, which ends in the
					// catch and re-enables the button.
					this.serial = ol.getString("serial" );
					this.redemptionNext = ol.getString("redemption_next" );
					
					// saveSerial writes views, so it must run on the UI thread, not on this
					// background thread.
					runOnUiThread(new Runnable()
					{
					     @Override
					     public void run()
					     {
					    	
			            	saveSerial( serial, redemptionNext );	
					     }
					    });	
				}
				
			}
		}
		catch( Exception e )
		{
			// Network, HTTP and JSON errors end here. The local record stays unredeemed, so the
			// button is offered again.
			System.out.println( e.toString() );
			runOnUiThread(new Runnable()
			{
			     @Override
			     public void run()
			     {
			    	// Restores the button to its clickable default so the user can retry.
			    	Button b = (Button) findViewById( R.id.redeem_button );
			    	b.setText(R.string.redeem);
			    	b.setEnabled(true);
			    	b.setBackgroundResource(android.R.drawable.btn_default);
			    	((TextView) findViewById(R.id.redeem_message)).setText("Not redeemed, please try again");
			     }
			});
		}
		
		
	}
	
	public void saveSerial( String serial, String redemptionNext )
	{
		
		CouponOperations datasource = new CouponOperations(App.context);
		
		Intent intent = getIntent();
		
		int coupon_id = intent.getIntExtra("coupon_id", 0);
		
		// The coupon is read before it is marked redeemed; only its frequency is used below.
		Coupon coupon = datasource.getCouponByID( coupon_id );	
		
		System.out.println("[SHT] [COUPON-VIEW-ACTIVITY] [SAVE-SERIAL] Redemption_next " + redemptionNext );
		
		// Passes the server's next-redemption date and today's date in yyyy-MM-dd form, the format
		// onCreate parses when the coupon is opened again.
		datasource.markCouponRedeemed(coupon_id, redemptionNext,  DateFormat.format("yyyy-MM-dd", new Date()).toString() );
		
		TextView rm = (TextView) findViewById(R.id.redeem_message);		
		
		if( coupon.getRedemption_frequency().equals("daily") )
		{
			rm.setText("Redeem Once a Day");
		}
		else if (coupon.getRedemption_frequency().equals("weekly") )
		{
			rm.setText("Redeem Once a Week");
		}
		else if (coupon.getRedemption_frequency().equals("monthly") )
		{
			rm.setText("Redeem Once a Month");
		}
		else if ( coupon.getRedemption_frequency().equals("one_time") )
		{
			rm.setText("One Time Offer Already Used");
		}
		
		String today_date = DateFormat.format("MM/dd/yyyy", new Date()).toString();
				
		// get text views, set values
		Button b = (Button) findViewById( R.id.redeem_button );
		// The date on the button is the device's date in display format, not a value from the
		// server.
		b.setText("Redeemed " + today_date);
		b.setEnabled(false);
		b.setBackgroundColor(Color.RED);
	}
	
	
	/**
	 * Runs redeemCoupon off the UI thread. The params are ignored and the result string is not
	 * used.
	 */
	private class redemptionASYNC extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params)
		{
			
			if( App.sync_allowed )
			{
				redeemCoupon();				
			}
			return "done";
		}

		@Override
		protected void onProgressUpdate(Void... values)
		{
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String s)
		{
			// onPostExecute runs on the UI thread, and any exception from dismiss is swallowed.
			if( pd != null )
			{
				try
				{
					pd.dismiss();
				}
				catch( Exception e )
				{
					
				}
			}
			
			super.onPostExecute(s);
		}
	}
	
	
}
