/*
 * Uploads locally recorded taps to the server one at a time and deletes each one from local
 * storage only after its upload gets a response body. sync_taps starts sync_tapsASYNC, which calls
 * actual_tap_sync in the background when the app-wide sync flag allows it. actual_tap_sync walks
 * every stored row, loads the full Tap by its id and passes it to sendTapToServer. Taps whose
 * upload fails stay stored and are tried again on the next run.
 */
package com.dalvolix.pcrewards;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/*
 *    Sync Taps Class
 *
 */
public class syncTaps {
    private Context mContext;

    ProgressDialog pd;

    public void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * A new instance is created at the start of each actual_tap_sync call.
     */
    private TapOperations to;

    /**
     * Unlike the offer sync, no exception handling surrounds the start of the task.
     */
    public void sync_taps() {
        // Execute the Async Task
        sync_tapsASYNC a = new sync_tapsASYNC();
        a.execute();
    }

    /**
     * Always returns "Done". Success or failure is tracked per tap by whether the tap gets
     * deleted.
     */
    public String actual_tap_sync() {
        App.sync_in_progress = true;

        to = new TapOperations(App.context);

        // grabbing taps from Local Storage
        Cursor c = to.getAllData();
        // An empty or null cursor skips the loop, so no requests are sent.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            while (c.isAfterLast() == false) {
                int id = c.getInt(c.getColumnIndex("_id"));
                // Each row's _id is used to load the full Tap record, which supplies the fields
                // for the upload.
                Tap t = to.getTapByID(id);
                // let's not forget to delete each tap once we've sent it to the server
                if (sendTapToServer(t)) {
                    to.deleteTap(id);
                }
                c.moveToNext();
            }
        }
        // The cursor is closed whether or not it had rows.
        if (c != null) {
            c.close();
        }
        return "Done";
    }


    /**
     * Returns true whenever the server reply has a content stream. The reply text is only logged
     * and its contents are never checked. Any exception, such as a network failure, returns false.
     */
    private boolean sendTapToServer(Tap t) {
        InputStream inputStream = null;
        String pin = App.getPrefString("PIN", App.context);
        String key = App.getDeviceKey();
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(App.strAPIURL);
            // Prepare JSON to send by setting the values by key
            JSONObject tap = new JSONObject();
            tap.accumulate("api_key", App.API_KEY);
            tap.accumulate("device_key", key);
            tap.accumulate("pin", pin);

            tap.accumulate("request", "send_tap");
            // Besides the credentials, the request carries the tap's type, view date, vendor id,
            // coupon id and category name.
            tap.accumulate("tap_type", t.getTap_type());
            tap.accumulate("view_date", t.getView_date());
            tap.accumulate("vendor_id", t.getVendor_id());
            tap.accumulate("coupon_id", t.getCoupon_id());
            tap.accumulate("cat_name", t.getCat_name());
            String json = tap.toString();
            StringEntity se = new StringEntity(json);
            httpPost.setEntity(se);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            // Make call to server, create inputstream reply and respond
            HttpResponse httpResponse = httpclient.execute(httpPost);
            inputStream = httpResponse.getEntity().getContent();


            // The whole reply body is read into the log before the method returns true.
            if (inputStream != null) {
                Log.d("[SHT] [SYNC-TAPS] - JSON DATA STREAM: ", App.convertInputStreamToString(inputStream));
                System.out.println("[SHT] [SYNC-TAPS] Tap sent OK");
                return true;
            } else {
                Log.d("[SHT] [SYNC-TAPS]", "Sync failed!");
            }

        } catch (Exception e) {
            // Logging the exception and falling through to return false keeps the tap stored for a
            // later retry.
            Log.d("[SHT] [SYNC-TAPS] General Exception", e.toString());
        }
        return false;
    }

    // This Section handles the background thread used for syncing
    private class sync_tapsASYNC extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {
            // If sync is allowed, do the following back in the main class
            if (App.sync_allowed) {
                // Triggers onProgressUpdate, which only calls super.
                publishProgress();
                actual_tap_sync();
                return "done";
            } else {
                return "done";
            }

        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Nothing is done when the task finishes. No dialog is shown during a tap sync.
         */
        @Override
        protected void onPostExecute(String result) {

        }
    }
}
