/*
 * Pulls the current list of nearby offers from the server, replaces every locally stored coupon
 * with them, and downloads any images the offers reference that are not yet on disk. The caller
 * sets a context, then calls sync_offers, which starts sync_offersASYNC. That task shows a
 * horizontal progress dialog on the UI thread and then runs actual_offer_sync in the background.
 * The dialog is held in the shared pd field, so actual_offer_sync can size it to the number of
 * offers and advance it once per offer. Each image is saved only when its filename resolves to a
 * path inside the app's data folder, which isInAppFolder checks.
 */
package com.dalvolix.pcrewards;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 *    Offers Sync Class
 *
 */
public class syncOffers {
    /**
     * The task's onPreExecute builds the progress dialog from this context, so setContext has to
     * be called before sync_offers.
     */
    private Context mContext;
    /**
     * The background sync writes to this dialog, and onPostExecute dismisses it. It stays null if
     * actual_offer_sync is called directly without the task, which is why every use checks it
     * first.
     */
    ProgressDialog pd;

    public void setContext(Context context) {
        this.mContext = context;
    }
    /**
     * A fresh instance is created on each successful response and is shared by the delete step and
     * the per-offer inserts.
     */
    private CouponOperations co;
    /**
     * A new task is created on every call. Any exception thrown while starting it is swallowed, so
     * the caller gets no signal that the sync did not start.
     */
    public void sync_offers() {

        try {
            Log.d("[SHT][SYNC-OFFERS]", "Sync Service First Step");
            // Execute the Async Task
            sync_offersASYNC a = new sync_offersASYNC();
            a.execute();
        } catch (Exception e) {
            // Do Absolutely Nothing
        }
    }

    /**
     * Returns a status string: "sync worked", a "Communication Error" text, a failure message, or
     * the exception text. Every failure is turned into one of these strings rather than being
     * thrown.
     */
    public String actual_offer_sync() {
        Log.d("[SHT][SYNC-OFFERS]", "actual_offer_sync START");
        // Sets a shared app-wide flag before any network work starts. This method never clears it.
        App.sync_in_progress = true;
        InputStream inputStream = null;
        String result = "";

        String pin = App.getPrefString("PIN", App.context);
        String user_entered_zip = App.getPrefString("zipcode", App.context);
        // The radius value is read from the preference stored under this key and is sent to the
        // server unchanged.
        String radius = App.getPrefString("App.sync_occurred", App.context);
        String signature = App.getDeviceKey();

        // Setting the Mode for gathering location type
        String mode;
        // A saved zip code selects "zipcode" mode, and an empty one selects "gps". If reading the
        // value throws (for example, calling isEmpty on a null), the catch below also falls back
        // to "gps".
        try {
            // Using ZipCode
            if (user_entered_zip.isEmpty() || user_entered_zip.equals("")) {
                mode = "gps";
            } else {
                mode = "zipcode";
            }
        } catch (Exception e) {
            Log.d("[SHT][SYNC-OFFERS]", "Cant get zipcode value, defaulting to GPS");
            mode = "gps";
        }
        System.out.println("[SYNC-OFFERS] Mode : "+mode);

        try {
            HttpClient httpclient = new DefaultHttpClient();
            // Sets a 90000 ms (90 second) limit for opening the connection.
            httpclient.getParams().setIntParameter("http.connection.timeout", 90000);

            HttpPost httpPost = new HttpPost(App.strAPIURL);
            // Prepare JSON to send by setting the values by key
            JSONObject json = new JSONObject();
            // Every request carries the app's API key, the device key and the user's PIN, followed
            // by the request name and mode.
            json.accumulate("api_key", App.API_KEY);
            json.accumulate("device_key", signature);
            json.accumulate("pin", pin);
            json.accumulate("request", "get_radius_offers");
            json.accumulate("mode", mode);
            // In zipcode mode, only the zip code identifies the location. Otherwise, the latitude
            // and longitude currently held in App are sent.
            if(mode.equals("zipcode")){
                System.out.println("[SYNC-OFFERS] Including ZipCode for RADIUS request");
                json.accumulate("zipcode", user_entered_zip);
            } else {
                System.out.println("[SYNC-OFFERS] LATITUDE: "+App.latitude);
                System.out.println("[SYNC-OFFERS] LONGITUDE: "+App.longitude);
                System.out.println("[SYNC-OFFERS] RADIUS: "+radius);
                json.accumulate("latitude", App.latitude);
                json.accumulate("longitude", App.longitude);
            }
            // The radius is added in both modes.
            json.accumulate("radius", radius);


            String jsonOut = json.toString();
            StringEntity se = new StringEntity(jsonOut);
            httpPost.setEntity(se);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            // Make call to server, create inputstream reply and respond
            HttpResponse httpResponse = httpclient.execute(httpPost);
            // The body of the reply is read from the response entity. A null stream goes to the
            // "Sync failed!" branch below.
            inputStream = httpResponse.getEntity().getContent();


            if (inputStream != null) {

                // The whole body is read into one string, which must be a JSON object. If it is
                // not, the constructor throws, and the outer catch returns "Sync Failed: ..." with
                // the parse message.
                result = App.convertInputStreamToString(inputStream);
                Log.d("[SHT][SYNC-OFFERS]", "JSON DATA STREAM:" + result);
                // Turn the result string into a JSON Object so we can process it
                JSONObject top_level = new JSONObject(result);
                // Grab the result code to make sure we have connected fine
                int result_code = top_level.getInt("result_code");

                // Any code of 200 or below counts as success. For example, a reply of 404 with the
                // message "x" produces the return value "Communication Error: 404 : x" and shows
                // it as a toast. A missing result_code throws inside getInt and ends in the outer
                // catch.
                if (result_code > 200) {
                    String result_message = top_level.getString("result_message");
                    final String error = "Communication Error: " + result_code + " : " + result_message;
                    // a toast needs the main thread, and this runs in the background
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(App.context, error, Toast.LENGTH_LONG).show();
                        }
                    });
                    // Returns before any coupon is deleted, so a rejected request leaves the
                    // stored offers untouched.
                    return error;
                } else {
                    Log.d("[SHT] [SYNC-OFFERS] - PROCESS OFFERS:", " result_code is 200");

                    // Split the Offers into an array
                    String offers = top_level.getString("offers");
                    System.out.println("[SHT][SYNC-OFFERS] OFFERS TO STRING");
                    // The offers array is parsed before the delete step. A missing or malformed
                    // "offers" value therefore throws here, and the existing coupons are kept.
                    JSONArray allOffers = new JSONArray(offers);
                        Log.d("[SHT][SYNC-OFFERS]", "PROCESS OFFERS: Offers have been split to mini objects");
                    // We will need to delete all the current coupons so that we
                    // can add the new ones
                        Log.d("[SHT][SYNC-OFFERS]", "Delete all current coupons");
                    co = new CouponOperations(App.context);
                    // Every stored coupon is removed, so after this point the table holds only
                    // what this reply delivers. If the process stops partway through the loop,
                    // only the offers already inserted remain.
                    co.deleteAllCoupons();

                    // We should update the progress bar to have a max value
                    Log.d("[SHT][SYNC-OFFERS]", "Updated Progress Max Value to: "+allOffers.length());
                    // The dialog's maximum is the offer count. For example, with 12 offers it runs
                    // from 0 to 12, and the loop sets it to 0 through 11.
                    if (pd != null) {
                        pd.setMax(allOffers.length());
                    }
                    // Each offer is inserted first, and then its images are fetched, before the
                    // loop moves on to the next offer.
                    for (int i = 0; i < allOffers.length(); i++) {
                        // JSONException is caught per offer, so one offer with a missing key is
                        // skipped and the loop continues with the rest.
                        try {
                            if (pd != null) {
                                pd.setProgress(i);
                            }
                            System.out.println("[SHT][SYNC-OFFERS] "+allOffers.getString(i).equals("vendorName"));
                            System.out.println("[SHT][SYNC-OFFERS] PRE-OFFER SPLIT");
                            // getJSONObject throws if element i is not an object, which skips this
                            // offer without touching the database.
                            JSONObject s_offer = allOffers.getJSONObject(i);
                            System.out.println("[SHT][SYNC-OFFERS] Processing "+s_offer.getString("vendorName"));

                            /*
                                add the coupon to the sqlLite database
                                The favorite flag is passed as zero
                            */
                            co.open();
                            // Every getString argument is read before the insert runs. A single
                            // missing key therefore throws here, and nothing is stored for this
                            // offer.
                            Coupon coupon = co.addCoupon(s_offer.getString("vendorName"),
                                    s_offer.getString("vendorId"),
                                    s_offer.getString("offer"),
                                    s_offer.getString("listing"),
                                    s_offer.getString("mini_logo_url"),
                                    s_offer.getString("mini_logo_filename"),
                                    s_offer.getString("full_logo_url"),
                                    s_offer.getString("full_logo_filename"),
                                    s_offer.getString("distance"),
                                    s_offer.getString("latitude"),
                                    s_offer.getString("longitude"),
                                    "0",
                                    s_offer.getString("coupon_id"),
                                    s_offer.getString("vendorAddress"),
                                    s_offer.getString("vendorPhone"),
                                    s_offer.getString("vendor_tags"),
                                    s_offer.getString("disclaimer"),
                                    s_offer.getString("category"),
                                    s_offer.getString("redeemed"),
                                    s_offer.getString("redemption_frequency"),
                                    s_offer.getString("redemption_next"),
                                    s_offer.getString("redemption_last"),
                                    s_offer.getString("vendor_hours"),
                                    s_offer.getString("business_description"),
                                    s_offer.getString("business_page_active"),
                                    s_offer.getString("link_1_url"),
                                    s_offer.getString("link_2_url"),
                                    s_offer.getString("link_3_url"),
                                    s_offer.getString("link_4_url"),
                                    s_offer.getString("link_5_url"),
                                    s_offer.getString("link_6_url"),
                                    s_offer.getString("link_1_image_url"),
                                    s_offer.getString("link_2_image_url"),
                                    s_offer.getString("link_3_image_url"),
                                    s_offer.getString("link_4_image_url"),
                                    s_offer.getString("link_5_image_url"),
                                    s_offer.getString("link_6_image_url"),
                                    s_offer.getString("link_1_image_filename"),
                                    s_offer.getString("link_2_image_filename"),
                                    s_offer.getString("link_3_image_filename"),
                                    s_offer.getString("link_4_image_filename"),
                                    s_offer.getString("link_5_image_filename"),
                                    s_offer.getString("link_6_image_filename"),
                                    s_offer.getString("slider_1_filename"),
                                    s_offer.getString("slider_2_filename"),
                                    s_offer.getString("slider_3_filename"),
                                    s_offer.getString("slider_4_filename"),
                                    s_offer.getString("slider_5_filename"),
                                    s_offer.getString("web_link"),
                                    s_offer.getString("vendorWebSite")
                            );
                            // The connection is opened and closed around each insert, so nothing
                            // stays open during the image downloads that follow.
                            co.close();

                            // Save the Files from the JSON

                            if (s_offer.getString("mini_logo_url").length() > 5) {
                                // An image is fetched only when three things hold: its URL is
                                // longer than 5 characters, no file by that name exists yet, and
                                // its filename resolves inside the app folder. Images already
                                // present are not downloaded again on later syncs.
                                if (!App.fileExists(s_offer.getString("mini_logo_filename")) && isInAppFolder(s_offer.getString("mini_logo_filename"))) {
                                    // The file is saved at the app data path joined with the
                                    // filename the server sent, which is the same location
                                    // isInAppFolder just checked.
                                    App.saveImage(s_offer.getString("mini_logo_url"), "/data/data/com.dalvolix.pcrewards/" + s_offer.getString("mini_logo_filename"));
                                    Log.d("[SHT][SYNC-OFFERS] ", "downloading " + s_offer.getString("mini_logo_url") + " as " + s_offer.getString("mini_logo_filename"));
                                }
                            }

                            // The same three conditions apply to the full-size logo.
                            if (s_offer.getString("full_logo_url").length() > 5) {
                                if (!App.fileExists(s_offer.getString("full_logo_filename")) && isInAppFolder(s_offer.getString("full_logo_filename"))) {
                                    App.saveImage(s_offer.getString("full_logo_url"), "/data/data/com.dalvolix.pcrewards/" + s_offer.getString("full_logo_filename"));
                                }
                            }
                            // Link images 1 to 6 each follow the same rule, pairing
                            // link_N_image_url with link_N_image_filename.
                            if (s_offer.getString("link_1_image_url").length() > 5) {
                                if (!App.fileExists(s_offer.getString("link_1_image_filename")) && isInAppFolder(s_offer.getString("link_1_image_filename"))) {
                                    App.saveImage(s_offer.getString("link_1_image_url"), "/data/data/com.dalvolix.pcrewards/" + s_offer.getString("link_1_image_filename"));
                                }
                            }
                            if (s_offer.getString("link_2_image_url").length() > 5) {
                                if (!App.fileExists(s_offer.getString("link_2_image_filename")) && isInAppFolder(s_offer.getString("link_2_image_filename"))) {
                                    App.saveImage(s_offer.getString("link_2_image_url"), "/data/data/com.dalvolix.pcrewards/" + s_offer.getString("link_2_image_filename"));
                                }
                            }
                            if (s_offer.getString("link_3_image_url").length() > 5) {
                                if (!App.fileExists(s_offer.getString("link_3_image_filename")) && isInAppFolder(s_offer.getString("link_3_image_filename"))) {
                                    App.saveImage(s_offer.getString("link_3_image_url"), "/data/data/com.dalvolix.pcrewards/" + s_offer.getString("link_3_image_filename"));
                                }
                            }
                            if (s_offer.getString("link_4_image_url").length() > 5) {
                                if (!App.fileExists(s_offer.getString("link_4_image_filename")) && isInAppFolder(s_offer.getString("link_4_image_filename"))) {
                                    App.saveImage(s_offer.getString("link_4_image_url"), "/data/data/com.dalvolix.pcrewards/" + s_offer.getString("link_4_image_filename"));
                                }
                            }
                            if (s_offer.getString("link_5_image_url").length() > 5) {
                                if (!App.fileExists(s_offer.getString("link_5_image_filename")) && isInAppFolder(s_offer.getString("link_5_image_filename"))) {
                                    App.saveImage(s_offer.getString("link_5_image_url"), "/data/data/com.dalvolix.pcrewards/" + s_offer.getString("link_5_image_filename"));
                                }
                            }
                            if (s_offer.getString("link_6_image_url").length() > 5) {
                                if (!App.fileExists(s_offer.getString("link_6_image_filename")) && isInAppFolder(s_offer.getString("link_6_image_filename"))) {
                                    App.saveImage(s_offer.getString("link_6_image_url"), "/data/data/com.dalvolix.pcrewards/" + s_offer.getString("link_6_image_filename"));
                                }
                            }

                            // Save Slider Images
                            if (s_offer.getString("slider_1_url").length() > 3 && !App.fileExists(s_offer.getString("slider_1_filename")) && isInAppFolder(s_offer.getString("slider_1_filename"))) {
                                // Slider URLs only need to be longer than 3 characters. The else
                                // branch logs "already exists" whenever any of the three
                                // conditions fails, not only when the file is present.
                                Log.d("[SHT][SYNC-OFFERS] ", "downloading " + s_offer.getString("slider_1_url") + " as " + s_offer.getString("slider_1_filename"));
                                App.saveImage(s_offer.getString("slider_1_url"), "/data/data/com.dalvolix.pcrewards/" + s_offer.getString("slider_1_filename"));
                            } else {
                                Log.d("[SHT][SYNC-OFFERS] ", "[SLIDER-1]" + s_offer.getString("slider_1_filename") + " already exists");
                            }
                            if (s_offer.getString("slider_2_url").length() > 3 && !App.fileExists(s_offer.getString("slider_2_filename")) && isInAppFolder(s_offer.getString("slider_2_filename"))) {
                                Log.d("[SHT][SYNC-OFFERS] ", "downloading " + s_offer.getString("slider_2_url") + " as " + s_offer.getString("slider_2_filename"));
                                App.saveImage(s_offer.getString("slider_2_url"), "/data/data/com.dalvolix.pcrewards/" + s_offer.getString("slider_2_filename"));
                            } else {
                                Log.d("[SHT][SYNC-OFFERS] ", "[SLIDER-2]" + s_offer.getString("slider_2_filename") + " already exists");
                            }
                            if (s_offer.getString("slider_3_url").length() > 3 && !App.fileExists(s_offer.getString("slider_3_filename")) && isInAppFolder(s_offer.getString("slider_3_filename"))) {
                                Log.d("[SHT][SYNC-OFFERS] ", "downloading " + s_offer.getString("slider_3_url") + " as " + s_offer.getString("slider_3_filename"));
                                App.saveImage(s_offer.getString("slider_3_url"), "/data/data/com.dalvolix.pcrewards/" + s_offer.getString("slider_3_filename"));
                            } else {
                                Log.d("[SHT][SYNC-OFFERS] ", "[SLIDER-3]" + s_offer.getString("slider_3_filename") + " already exists");
                            }
                            if (s_offer.getString("slider_4_url").length() > 3 && !App.fileExists(s_offer.getString("slider_4_filename")) && isInAppFolder(s_offer.getString("slider_4_filename"))) {
                                Log.d("[SHT][SYNC-OFFERS] ", "downloading " + s_offer.getString("slider_4_url") + " as " + s_offer.getString("slider_4_filename"));
                                App.saveImage(s_offer.getString("slider_4_url"), "/data/data/com.dalvolix.pcrewards/" + s_offer.getString("slider_4_filename"));
                            } else {
                                Log.d("[SHT][SYNC-OFFERS] ", "[SLIDER-4]" + s_offer.getString("slider_4_filename") + " already exists");
                            }
                            if (s_offer.getString("slider_5_url").length() > 3 && !App.fileExists(s_offer.getString("slider_5_filename")) && isInAppFolder(s_offer.getString("slider_5_filename"))) {
                                Log.d("[SHT][SYNC-OFFERS] ", "downloading " + s_offer.getString("slider_5_url") + " as " + s_offer.getString("slider_5_filename"));
                                App.saveImage(s_offer.getString("slider_5_url"), "/data/data/com.dalvolix.pcrewards/" + s_offer.getString("slider_5_filename"));
                            } else {
                                Log.d("[SHT][SYNC-OFFERS] ", "[SLIDER-5]" + s_offer.getString("slider_5_filename") + " already exists");
                            }

                            // This point is reached only if every key read above existed. If an
                            // image key is missing, the coupon row is already stored, but the
                            // images after that key are not fetched.
                            System.out.println("[SHT][SYNC-OFFERS] Added NC" + coupon.getVendor_name());
                            System.out.println("[SHT][SYNC-OFFERS] Adding complete.");
                        } catch (JSONException e) {
                            // An exception can be thrown after co.open(), for example by a missing
                            // key in the addCoupon arguments, so the connection is closed here as
                            // well.
                            co.close();
                            System.out.println("[SHT][SYNC-OFFERS] EXCEPTION " + e.getLocalizedMessage());
                        }
                    }
                    Log.d("[SHT]", "[SYNC-OFFERS] - Get Offers:JSON parsing and stuff complete");
                    // This is returned even when some offers were skipped by the per-offer catch.
                    return "sync worked";
                }
            } else {
                // This is reached only when the response entity gives no content stream. No
                // coupons have been deleted at this point.
                Log.d("[SHT] [SYNC-OFFERS]", "Sync failed!");
                return "[SHT] [SYNC-OFFERS] - Sync Failed!";
            }

        } catch (Exception e) {
            // This catches failures in the request, the connection, the JSON parsing and the
            // delete step. The three log lines record the same exception in different forms.
            Log.d("[SHT]", "[SYNC-OFFERS] General Exception " + e.toString());
            Log.d("[SHT]", "[SYNC-OFFERS] General Exception " + e.getLocalizedMessage());
            Log.d("[SHT]", "[SYNC-OFFERS] General Exception " + e.getMessage());
            // The exception's message follows a line break in the returned text.
            return "Sync Failed: \n" + e.getLocalizedMessage();
        }
    }


    /**
     * Returns true only when the filename, joined to the app data folder, resolves to a path
     * strictly below that folder.
     */
    private static boolean isInAppFolder(String filename) {
        try {
            // The base is made canonical so that both paths are compared in the same resolved
            // form.
            File base = new File("/data/data/com.dalvolix.pcrewards/").getCanonicalFile();
            // Canonical resolution removes "." and ".." segments. For example, "logos/a.png"
            // becomes the base path plus "/logos/a.png" and passes, while "../other/a.png"
            // resolves outside the base and fails.
            File target = new File(base, filename).getCanonicalFile();
            // The separator is appended so that the folder itself, and sibling folders whose names
            // share the same prefix, do not match.
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            // If the path cannot be resolved, the image is treated as outside the folder and is
            // not saved.
            return false;
        }
    }

    // This Section handles the background thread used for syncing - the progress dialog is shown
    // before it starts, so that it exists when the server's reply comes
    private class sync_offersASYNC extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // If building or showing the dialog throws, the error is printed and the sync
                // still runs. In that case pd may be null or may hold a dialog that never
                // appeared.
                pd = new ProgressDialog(mContext);
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // The dialog cannot be dismissed by the user, so it stays up until onPostExecute
                // dismisses it.
                pd.setCancelable(false);
                pd.setTitle("Please Wait");
                pd.setMessage("Syncing in progress, please wait...");
                pd.show();
            }catch(Exception e){
                System.out.println("[SHT][SYNC-OFFERS][ON-PRE-EXECUTE]"+e.toString());
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // If sync is allowed, do the following back in the main class
            if (App.sync_allowed) {
                // This triggers onProgressUpdate, which only calls super. The dialog's bar is
                // moved directly by actual_offer_sync.
                publishProgress();
                // The status string returned by the sync is discarded. The task reports "done"
                // whether the sync succeeded or failed.
                actual_offer_sync();
                return "done";
            } else {
                // When sync is not allowed, no request is made, but the dialog shown in
                // onPreExecute is still dismissed afterwards.
                return "done";
            }

        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            // A dismiss failure is ignored so that the method can still finish.
            if (null != pd) {
                try {
                    pd.dismiss();
                } catch (Exception e) {

                }
                super.onPostExecute(result);
            }

        }
    }
}
