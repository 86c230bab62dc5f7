/*
 * Fetches records for a chosen theme from a web endpoint and acts on each one: it shows HTML
 * dialogs, stores values in the default shared preferences, or passes a value to a native method.
 * startFetch checks connectivity and starts ContentLoadTask. The task's onPreExecute builds the
 * URL, doInBackground reads the reply into response through readStream, and onPostExecute splits
 * that reply into four-cell records. The static fields theme, action, message and value are shared
 * between the outer class and the task. theme serves both as the request parameter and, during
 * parsing, as the first cell of each record.
 */
package ddd.dispair.eu;

import alerts.DeviceRegistrar;
import alerts.StatusDialog;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;

import android.app.AlertDialog;


import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class DDD4U_Popup {
    /**
     * Static, so every instance and task shares them. startFetch clears the last three before each
     * fetch, and parsing overwrites all four, record by record.
     */
    public static String value, message, action, theme;
    public Activity activity;

    /**
     * The caller and theme are stored first because the task reads both later. When no network is
     * connected, only a status dialog is shown and nothing is requested.
     */
    public void startFetch(Activity caller, String selection) {
        theme = selection;
        activity = caller;
        if(activity.isDestroyed()) return;
        value = "";
        message = "";
        action = "";
        ConnectivityManager nwCheck = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean dddOnline = false;
        // getActiveNetworkInfo returns null when no network is active, and that case counts as
        // offline.
        if (nwCheck.getActiveNetworkInfo() != null) dddOnline = nwCheck.getActiveNetworkInfo().isConnected();
        if (!dddOnline) {
            StatusDialog nwDialog = new StatusDialog();
            nwDialog.showStatus(activity, "online", R.style.AlertIssue);
        } else {
            if(activity.isDestroyed()) return;
            ContentLoadTask rLoadTask = new ContentLoadTask();
            //noinspection deprecation
            rLoadTask.execute();
        }
    }

    /**
     * An inner, non-static class, so it reads the outer activity and theme directly. AsyncTask
     * runs onPreExecute and onPostExecute on the main thread and doInBackground on a worker
     * thread, so dialogs and preference writes happen only in onPostExecute.
     */
    public final class ContentLoadTask extends AsyncTask<Void, Void, Void> {
        public String url, response;
        public HttpsURLConnection urlConnection;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //getting language
            String sprachE=Locale.getDefault().getDisplayLanguage();
            // getDisplayLanguage names the language in the default locale's own language, so a
            // German default gives "Deutsch". Any language not listed falls back to "e".
            if (sprachE.equals("Deutsch")) sprachE="d";
            else if (sprachE.equals("español")) sprachE="s";
            else if (sprachE.equals("français")) sprachE="f";
            else if (sprachE.equals("italiano")) sprachE="i";
            else if (sprachE.equals("português")) sprachE="p";
            else if (sprachE.equals("русский")) sprachE="r";
            else if (sprachE.equals("ไทย")) sprachE="t";
            else if (sprachE.equals("日本語")) sprachE="j";
            else sprachE="e";
            // only German, Portuguese and Spanish are requested as such, everything else as English
            if (!sprachE.equals("d") && !sprachE.equals("p") && !sprachE.equals("s")) sprachE="e";
            //getting specific info
            url = "https://www.app.example/basics.php?" + "theme=" + theme + "&" + "langu=" + sprachE + "&" + "sprache=DE" + "&" + "schutz=YOUR_ACCESS_KEY";
        }
        @Override
        protected Void doInBackground(Void... params) {
            // Only spaces are escaped, so a theme such as "note 8" becomes "note%208" in the
            // query.
            url = url.replaceAll(" ", "%20");
            try {
                urlConnection = (HttpsURLConnection) new URL(url).openConnection();
                // getResponseCode sends the request. Any code other than 200 skips reading the
                // body.
                int rCode = urlConnection.getResponseCode();
                InputStream in;
                if (rCode == HttpURLConnection.HTTP_OK) {
                    in = urlConnection.getInputStream();
                    response = readStream(in);
                }
            } catch (IOException e) {
                // a failed request leaves the response null
            } finally {
                // Runs on success and on failure alike, so the connection is released even after
                // an IOException.
                if (urlConnection != null) urlConnection.disconnect();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            // Null means the request failed, broke off or returned a code other than 200. An empty
            // body still goes on to parsing.
            if(response == null) {
                StatusDialog nwStatus = new StatusDialog();
                nwStatus.showStatus(activity, "action", R.style.AlertIssue);
            } else {
                // This local shadows the static field of the same name, so the static field is
                // always written as DDD4U_Popup.message below.
                Spanned message;
                String rows[] = response.split("<br>");
                String cells[];
                // j is not reset per row, so cells are counted across the whole reply. For
                // "a@#€b@#€c@#€d<br>e@#€f@#€g@#€h", j runs from 0 to 7 and yields two records. A
                // row whose cell count is not a multiple of four moves every later cell to a
                // different slot.
                int i=0,j=0;
                for(i=0; i<rows.length; i++) {
                    cells = rows[i].split("@#€");
                    for(String content : cells) {
                        switch(j++ % 4) { // four cells per record: theme, title, message, value
                            case 0: theme = content; break;
                            case 1: action = content; break;
                            case 2: DDD4U_Popup.message = content; break;
                            // Each action runs on the fourth cell, once the record's theme, action
                            // and message are set. Branch order matters: "note 8" also contains
                            // "note", so it must be tested before the plain "note" case. Each
                            // break leaves only the switch, and the loop goes on with the next
                            // cell.
                            case 3: value = content; if(theme.contains("note 8") || theme.contains("poli")) {
                                // The dialog appears only when "accept" is not "1", "storage" is
                                // "cloud", and either "consent" is "1" or READ_CONTACTS is
                                // granted. Otherwise the empty branch does nothing.
                                if(getPref ("accept").equals("1") || !getPref("storage").equals("cloud") || (!getPref("consent").equals("1") && activity.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)){} else {
                                    AlertDialog.Builder account = new AlertDialog.Builder(activity,R.style.AlertIssue);
                                    account.setTitle(action);
                                    account.setMessage(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(DDD4U_Popup.message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(DDD4U_Popup.message));
                                    // Checked just before show so that no dialog is attached to a
                                    // destroyed activity. The break skips the rest of this record.
                                    if(activity.isDestroyed()) break;
                                    account.create().show();
                                }
                            } else if(theme.contains("note")) {
                                // A note with an empty message shows nothing. A "note 2" record is
                                // also skipped when the system font scale is below 0.9.
                                if(DDD4U_Popup.message.equals("")) break;
                                if(theme.contains("note 2") && activity.getResources().getConfiguration().fontScale < 0.9f) break;
                                AlertDialog.Builder greeting = new AlertDialog.Builder(activity,R.style.AlertConfirm);
                                greeting.setTitle(action);
                                message = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(DDD4U_Popup.message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(DDD4U_Popup.message);
                                greeting.setMessage(message);
                                if(activity.isDestroyed()) break;
                                greeting.create().show();
                            } else if(theme.contains("promo")) {
                                // Stores the message under a key equal to the record's title.
                                putPref(action, DDD4U_Popup.message);
                            } else if(action.equals("Version")) {
                                // A dialog appears only when value is a later version than
                                // "3.9.2", its parts compared as numbers, e.g. "3.9.10" or "4.0".
                                String[] ours = "3.9.2".split("\\."), theirs = value.split("\\.");
                                int later = 0;
                                for(int k = 0; later == 0 && k < theirs.length; k++)
                                    later = Integer.compare(Integer.parseInt(theirs[k]), k < ours.length ? Integer.parseInt(ours[k]) : 0);
                                if(later <= 0) break;
                                message = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(DDD4U_Popup.message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(DDD4U_Popup.message);
                                AlertDialog.Builder supdate = new AlertDialog.Builder(activity,R.style.AlertConfirm);
                                supdate.setTitle(action);
                                supdate.setMessage(message);
                                if(activity.isDestroyed()) break;
                                supdate.create().show();
                            } else if(action.equals("locked") || action.equals("open")) {
                                // Both "locked" and "open" save the title under "cloud" and the
                                // value under "schutz", then hand the value to the native
                                // set_schutz. Only "locked" goes on to show a dialog, which has no
                                // title.
                                putPref("cloud", action);
                                putPref("schutz", value);
                                set_schutz(value);
                                if(action.equals("open")) break;
                                AlertDialog.Builder sperre = new AlertDialog.Builder(activity,R.style.AlertConfirm);
                                message = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(DDD4U_Popup.message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(DDD4U_Popup.message);
                                sperre.setMessage(message);
                                if(activity.isDestroyed()) break;
                                sperre.create().show();
                            } else if(action.equals("AIDs")) {
                                // Saves the message under "siegfried".
                                putPref("siegfried", DDD4U_Popup.message);
                            }
                        }
                    }
                }
                // Runs after every non-null reply, even one that holds no records.
                putPref("instid", DeviceRegistrar.getDeviceId(activity));
            }
        }
        /**
         * Missing keys read as "", so the equals checks in this class never see null.
         */
        public String getPref(String key) {
            return PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString(key,"");
        }
        public void putPref(String key, String value) {
            // save value in preferences
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            SharedPreferences.Editor putSp = sp.edit();
            putSp.putString(key, value);
            // commit writes synchronously, so a stored value is in place before the next record is
            // handled.
            putSp.commit();
        }
    }

    static {
        // Loads the native library when the class is initialised, before set_schutz can be called.
        System.loadLibrary("My3D");
    }
    private native void set_schutz(String value);
    /**
     * InputStreamReader is built without a charset, so the body is decoded with the platform
     * default.
     */
    private String readStream(InputStream is) {
        StringBuilder result = new StringBuilder();
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(is));
            // Lines are joined without separators; rows are split on "<br>", not on line breaks. A
            // read that breaks off gives null, as no reply does.
            for (String line; (line = r.readLine()) != null; ) result.append(line);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closing the reader also closes the connection's input stream. A failed close is only
            // logged and does not change the result.
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result.toString();
    }
}
