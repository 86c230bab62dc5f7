/*
 * Sends one request to a remote consent service and reports the outcome in dialogs on the given
 * activity. The constructor stores its arguments and checks for an active network. It then either
 * shows an "online" status dialog or starts a ConsentTask. The task builds the URL on the UI
 * thread, performs the HTTPS GET in the background, and parses the reply back on the UI thread.
 * The static helpers read and write the app's default SharedPreferences. A valid mode 1 reply
 * offers an OK button that starts a mode 2 request. A valid mode 2 reply clears the "remove"
 * preference and sets "consent" to "0".
 */
package alerts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import ddd.dispair.eu.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public final class ConsentManager {
    public final Activity activity;
    public final short mode;
    public final String gpuId;
    public final String aid;
    
    /**
     * Raw AsyncTask that runs once per ConsentManager; the response field carries the body from
     * doInBackground to onPostExecute, and null there means no usable reply.
     */
    public final class ConsentTask extends AsyncTask {
        // Outer instance, used by the dialog's click listener
        final ConsentManager manager = ConsentManager.this;
        public String response = null;
        public StringBuffer urlBuilder;
        public HttpsURLConnection connection;
        
        @Override
        public final void onPreExecute() {
            super.onPreExecute();
            // The "schutz" preference is read on the UI thread before any background work; an
            // unset key yields "", so the parameter is sent empty, and none of the appended values
            // are URL-encoded here.
            urlBuilder = new StringBuffer("https://www.consent-service.example/3D4UIDcancel.php?schutz=" + ConsentManager.getPreference(ConsentManager.this, "schutz") + "&mode=");
            urlBuilder.append(String.valueOf(mode));
            urlBuilder.append("&gpuID=");
            urlBuilder.append(gpuId);
            urlBuilder.append("&AID=");
            urlBuilder.append(aid);
        }
        
        @Override
        public final Object doInBackground(final Object[] params) {
            // Only spaces are escaped, so "a b" becomes "a%20b" while any other special character
            // passes through unchanged; the builder is dropped once the string is taken.
            String url = new String(urlBuilder).replaceAll(" ", "%20");
            urlBuilder = null;
            try {
                URL requestUrl = new URL(url);
                connection = (HttpsURLConnection)requestUrl.openConnection();
                // Getting the response code sends the request; only code 200 reads a body, and any
                // other code leaves response null, which onPostExecute handles as a failure.
                int responseCode = connection.getResponseCode();
                switch (responseCode) {
                    case 200: {
                        InputStream in = connection.getInputStream();
                        response = ConsentManager.readStream(ConsentManager.this, in);
                        break;
                    }
                }
            }
            catch (IOException e) {} finally {
                // Runs on success, on a non-200 code and after a swallowed IOException, so the
                // connection is released in every case where it was opened.
                if (connection != null) connection.disconnect();
            }
            return null;
        }
    
        @Override
        public final void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Covers a failed request, a null from readStream, and the literal reply "result", all
            // showing the "action" issue dialog.
            if (this.response == null || this.response.equals("result")) {
                StatusDialog statusDialog = new StatusDialog();
                statusDialog.showStatus(ConsentManager.this.activity, "action", R.style.AlertIssue);
            }
            else if (!this.response.contains("@#\u20AC")) {
                if (this.response.equals("Access denied")) {
                    StatusDialog statusDialog = new StatusDialog();
                    statusDialog.showStatus(ConsentManager.this.activity, "newkey", R.style.AlertConfirm);
                }
                else {
                    StatusDialog statusDialog = new StatusDialog();
                    statusDialog.showStatus(ConsentManager.this.activity, "aiderr", R.style.AlertConfirm);
                }
            }
            else {
                // Fields: 1 = AID echo, 2..4 = non-negative counters
                final String[] parts = this.response.split("@#\u20AC");
                boolean valid = true;
                short dCount = 0, pCount = 0, m = 0;
                
                // Index 0 and fields past 4 are ignored. Missing fields keep their counter at 0
                // without making the reply invalid; a counter that is no short makes it invalid.
                for (int index = 0; index < parts.length; ++index) {
                    String part = parts[index];
                    try {
                        switch (index) {
                            case 1: {
                                // The echoed AID must equal the aid sent, character for character,
                                // or the reply is rejected.
                                if (!part.equals(ConsentManager.this.aid)) {
                                    valid = false;
                                }
                                break;
                            }
                            case 2: {
                                // The length test rejects an empty field before parsing; "0"
                                // passes, "-3" fails because -1 >= -3, and "40000" exceeds the
                                // short range, throws NumberFormatException, and is caught below
                                // as invalid.
                                if (part.length() < 1 || -1 >= (dCount = Short.parseShort(part))) {
                                    valid = false;
                                }
                                break;
                            }
                            case 3: {
                                if (part.length() < 1 || -1 >= (pCount = Short.parseShort(part))) {
                                    valid = false;
                                }
                                break;
                            }
                            case 4: {
                                if (part.length() < 1 || -1 >= (m = Short.parseShort(part))) {
                                    valid = false;
                                }
                                break;
                            }
                        }
                    } catch (NumberFormatException e) {
                        valid = false;
                    }
                }
                
                // Only a reply that passed every present field check reaches the success dialogs;
                // which dialog is shown depends on the mode given to the constructor.
                if (valid) {
                    if (ConsentManager.this.mode == 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ConsentManager.this.activity, R.style.AlertIssue);
                        builder.setTitle(ConsentManager.getPreference(ConsentManager.this, "remove"));
                        // dCount - 1 is floored at 0 here, so 0 and 1 both show 0 and 3 shows 2;
                        // the three text placeholders are empty strings and erfolgo is appended
                        // after them.
                        builder.setMessage(ConsentManager.this.activity.getString(R.string.erfolga, dCount > 0 ? dCount - 1 : 0, "", pCount, "", m, "") + ConsentManager.this.activity.getString(R.string.erfolgo));
                        builder.setCancelable(true);
                        // OK dismisses this dialog and starts a fresh mode 2 ConsentManager
                        // through RemoveClickListener.
                        builder.setPositiveButton(R.string.okay, new RemoveClickListener(this));
                        // as StatusDialog does, a destroyed activity gets no dialog
                        if (!ConsentManager.this.activity.isDestroyed()) builder.create().show();
                    }
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ConsentManager.this.activity, R.style.AlertConfirm);
                        builder.setTitle(ConsentManager.getPreference(ConsentManager.this, "remove"));
                        // Outside mode 1 the count is shown as dCount - 1 with no floor, and the
                        // placeholders are filled with erfolgd (given dCount), erfolgp and
                        // erfolgc.
                        builder.setMessage(ConsentManager.this.activity.getString(R.string.erfolga, dCount - 1, ConsentManager.this.activity.getString(R.string.erfolgd, dCount), pCount, ConsentManager.this.activity.getString(R.string.erfolgp), m, ConsentManager.this.activity.getString(R.string.erfolgc)));
                        if (!ConsentManager.this.activity.isDestroyed()) builder.create().show();
                        // The preferences are cleared even when the activity was destroyed and no
                        // dialog was shown.
                        if (ConsentManager.this.mode == 2) {
                            ConsentManager.putPreference(ConsentManager.this, "remove", "");
                            ConsentManager.putPreference(ConsentManager.this, "consent", "0");
                        }
                    }
                }
                else {
                    StatusDialog statusDialog = new StatusDialog();
                    statusDialog.showStatus(ConsentManager.this.activity, "action", R.style.AlertIssue);
                }
            }
            
            // Cleared after every outcome.
            response = null;
        }
    }
    
    /**
     * Fields are assigned before the destroyed check, so they are set even when construction stops
     * early with no dialog and no request.
     */
    public ConsentManager(Activity act, short requestMode, String gpu, String deviceId) {
        super();
        activity = act;
        mode = requestMode;
        gpuId = gpu;
        aid = deviceId;
        if (act.isDestroyed()) return;
        ConnectivityManager connectivity = (ConnectivityManager)act.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = connectivity.getActiveNetworkInfo() != null && connectivity.getActiveNetworkInfo().isConnected();
        if (!connected) {
            StatusDialog statusDialog = new StatusDialog();
            statusDialog.showStatus(act, "online", R.style.AlertIssue);
        }
        else new ConsentTask().execute();
    }
    
    /**
     * commit() writes synchronously and is called from onPostExecute on the UI thread.
     */
    public static void putPreference(ConsentManager manager, String key, String value) {
        SharedPreferences.Editor zugang = PreferenceManager.getDefaultSharedPreferences(manager.activity.getApplicationContext()).edit();
        zugang.putString(key, value);
        zugang.commit();
    }
    
    /**
     * A missing key returns "", never null.
     */
    public static String getPreference(ConsentManager manager, String key) {
        SharedPreferences zugang = PreferenceManager.getDefaultSharedPreferences(manager.activity.getApplicationContext());
        return zugang.getString(key, "");
    }
    
    /**
     * Lines are joined with no separators. On an IOException null is returned, as for no reply, and
     * the reader is always closed.
     */
    public static String readStream(ConsentManager manager, InputStream in) {
        StringBuilder aufnehmen = new StringBuilder();
        String zeile;
        BufferedReader buffer = null;
        
        try {
            // InputStreamReader here decodes with the platform default charset.
            buffer = new BufferedReader(new InputStreamReader(in));
            while ((zeile = buffer.readLine()) != null) aufnehmen.append(zeile);
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            if (buffer != null) {
                try {
                    buffer.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return aufnehmen.toString();
    }
}
