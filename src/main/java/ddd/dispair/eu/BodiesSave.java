/*
 * Downloads a reply over HTTPS and, depending on a save mode, either drops it, records a
 * preference and shows the reply, or hands it to native code. The constructor checks that the
 * activity is alive and that a network is connected, then starts a DownloadTask. The task reads
 * the shared url and mode fields of the outer object. It fetches the body on a worker thread, and
 * onPostExecute acts on it on the UI thread. Any failure is reported through a StatusDialog.
 */
package ddd.dispair.eu;

import alerts.StatusDialog;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

public class BodiesSave {

    static {
        System.loadLibrary("My3D");
    }

    /**
     * Implemented in the My3D library loaded by the static block. It receives the downloaded reply
     * with the save mode, and a false result makes onPostExecute show "memory".
     */
    private native boolean setElements(String body, short mode);

    public Activity activity;
    public String url;
    public short mode;

    public BodiesSave(Activity act, String link, short saveMode) {
        activity = act;
        url = link;
        mode = saveMode;
        // With a destroyed activity, nothing is shown and nothing is downloaded.
        if (activity.isDestroyed()) {
            return;
        }
        boolean connected = false;
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, so both checks must
        // pass before a download starts.
        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
            connected = true;
        }
        if (!connected) {
            StatusDialog statusDialog = new StatusDialog();
            statusDialog.showStatus(activity, "online", R.style.AlertIssue);
            return;
        }
        // Each constructor call starts its own task, because an AsyncTask instance can be executed
        // only once.
        new DownloadTask().execute();
    }

    public final class DownloadTask extends AsyncTask<Void, Void, Void> {

        /**
         * connection and body carry state from doInBackground, on a worker thread, to
         * onPostExecute, on the UI thread.
         */
        public HttpsURLConnection connection;
        public String body;

        @Override
        public final void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public final Void doInBackground(Void... voids) {
            // Only spaces are encoded: "a b" becomes "a%20b". The encoded form is written back to
            // the outer url field.
            url = url.replaceAll(" ","%20");
            try {
                URL url2 = new URL(url);
                // The cast means the link must use https. openConnection does not send the
                // request; getResponseCode below does.
                connection = (HttpsURLConnection) url2.openConnection();
                // body is set only on a 200 response. Any other code or an IOException leaves it
                // null, and onPostExecute then shows "action".
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    body = readStream(BodiesSave.this, connection.getInputStream());
                }
            } catch (IOException e) {

            }
            finally {
                // Runs after a read and after a failure alike, so the connection is released on
                // both paths.
                if (connection != null) connection.disconnect();
            }
            return null;
        }

        @Override
        public final void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Without a reply nothing is stored or handed on: "action" tells the user.
            if (body == null && mode != 0) {
                new StatusDialog().showStatus(activity, "action", R.style.AlertIssue);
                return;
            }
            // Mode 0 ignores the reply. Mode 8 records a preference and shows the reply text.
            // Every other mode passes the reply to native code.
            switch (mode) {
                case 0 :
                    break;
                case 8 :
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // commit writes synchronously before the reply is shown as a confirmation.
                    editor.putString("lock", "unlocked");
                    editor.commit();
                    StatusDialog statusDialog = new StatusDialog();
                    statusDialog.showStatus(activity, body, R.style.AlertConfirm);
                    break;
                default :
                    if (!applyElements(BodiesSave.this, body, mode)) {
                        StatusDialog statusDialog2 = new StatusDialog();
                        statusDialog2.showStatus(activity, "memory", R.style.AlertIssue);
                    }
                    break;
            }
            // The reply is dropped once it has been handled.
            body = null;
        }
    }

    /**
     * The stream is decoded with the platform default charset. Closing the reader also closes the
     * stream.
     */
    public static String readStream(BodiesSave bodiesSave, InputStream iS) {
        Objects.requireNonNull(bodiesSave);
        StringBuilder response = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(iS));
            String line = null;
            // Lines are joined without separators, so "a\nb" becomes "ab". A read error is
            // printed, and null is returned: the text read so far is not the whole reply.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return response.toString();
    }

    /**
     * A static entry point so the inner task can reach the private native method.
     */
    public static boolean applyElements(BodiesSave bodiesSave, String body, short mode) {
        return bodiesSave.setElements(body, mode);
    }
}
