/*
 * Contacts an HTTPS backend with identifiers passed to the constructor and acts on the reply by
 * showing status dialogs and storing preferences. The constructor starts the work itself: with no
 * connected active network it shows the "online" status, otherwise it runs ConsentFetchTask. The
 * task's onPreExecute builds the query from the fields and stored preferences, doInBackground
 * fetches the body off the UI thread, and onPostExecute splits it on "@#€" back on the UI thread.
 * State is shared through the final fields and the default SharedPreferences, which both read and
 * write.
 */
package alerts;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import ddd.dispair.eu.DDD4U_Popup;
import ddd.dispair.eu.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public final class ConsentLoader {
	public final Activity activity;

	/**
	 * mode decides which echoed reply fields must match: even modes check fields 6 to 8, mode 0
	 * also checks field 5, and only mode 3 stores the results.
	 */
	public final short mode, policy, geraet, playId;
	public final String aid, country;
	public ConsentLoader(final Activity activity, final short mode, final String aid, final String country, final short policy, final short geraet, final short playId) {
		this.activity = activity;
		this.mode = mode;
		this.aid = aid;
		this.country = country;
		this.policy = policy;
		this.geraet = geraet;
		this.playId = playId;
		// A destroyed activity gets no dialog and no request, though the fields are already set.
		if(activity.isDestroyed()) return;

		final ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnected())
			new StatusDialog().showStatus(activity, "online", R.style.AlertIssue);
		else
			new ConsentFetchTask().execute();
	}

	/**
	 * A missing key reads as "", so callers can use equals without a null check.
	 */
	private String readPreference(final String name) {
		return PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString(name, "");
	}

	private void writePreference(final String name, final String value) {
		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit();
		editor.putString(name, value);
		// commit writes synchronously and returns only after the value is stored.
		editor.commit();
	}

	/**
	 * Lines are joined without separators, so "a\nb" reads as "ab". On a read error null is
	 * returned, as for no reply.
	 */
	private String readStream(final InputStream is) {
		final StringBuilder sb = new StringBuilder();
		BufferedReader br = null;
		String s;
		try {
			br = new BufferedReader(new InputStreamReader(is));
			while((s = br.readLine()) != null)
				sb.append(s);
		} catch (final IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if(br != null)
				try {
					br.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
		}
		return sb.toString();
	}

	/**
	 * Created and executed only by the constructor, so each ConsentLoader sends one request.
	 */
	public final class ConsentFetchTask extends AsyncTask<Void, Void, Void> {
		public HttpsURLConnection connection;
		public StringBuffer url;
		/**
		 * Set only by a 200 reply that was read without error; any other status or an IOException
		 * leaves it null, which onPostExecute treats as failure.
		 */
		public String response = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			String device = null;
			// Each Build part is added only if the text lacks it, and contains is case-sensitive,
			// so MODEL "Pixel 7" with MANUFACTURER "Google" becomes "Google Pixel 7", and a BRAND
			// "google" is still appended.
			if(readPreference("device").equals("1")) {
				device = Build.MODEL;
				if(!device.contains(Build.MANUFACTURER))
					device = Build.MANUFACTURER + " " + device;
				if(!device.contains(Build.BRAND))
					device += " " + Build.BRAND;
				if(!device.contains(Build.PRODUCT))
					device += " " + Build.PRODUCT;
				if(!device.contains(Build.DEVICE))
					device += " " + Build.DEVICE;
			}
			url = new StringBuffer("https://www.app-backend.example/3D4UIDneu.php?schutz=");
			url.append(readPreference("schutz")).append("&mode=").append(mode);
			url.append("&AID=").append(aid);
			// When the "device" preference isn't "1", device is null and StringBuffer appends the
			// text "null".
			url.append("&device=").append(device);
			url.append("&country=").append(country);
			url.append("&policy=").append(policy);
			url.append("&geraet=").append(geraet);
			url.append("&playID=").append(playId);
			url.append("&gpuID=");
			// gpuID carries a value only for playId 1; otherwise it is sent empty.
			if(playId == 1) url.append(readPreference("GPUID"));
		}

		@Override
		protected Void doInBackground(final Void... params) {
			// Only spaces are percent-encoded; every other character goes into the URL as built.
			final String encodedUrl = new String(url).replaceAll(" ", "%20");
			url = null;
			try {
				connection = (HttpsURLConnection) new URL(encodedUrl).openConnection();
				if(connection.getResponseCode()==200)
				response = readStream(connection.getInputStream());
			} catch (final IOException e) {
			} finally {
				if(connection != null) connection.disconnect();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void r) {
			super.onPostExecute(r);
			// Three outcomes: no reply or the literal "result" gives the "action" issue; a reply
			// without the separator shows "newkey" only when a non-empty "instid" preference
			// exists; anything else is parsed field by field.
			if(response == null || response.equals("result"))
				new StatusDialog().showStatus(activity, "action", R.style.AlertIssue);
			else if(!response.contains("@#€")) {
				if(!readPreference("instid").equals(""))
					new StatusDialog().showStatus(activity, "newkey", R.style.AlertConfirm);
			}
			else {
				String accept = null, consent = null, device = null;
				short count = 0;
				boolean pro = true;
				// Fields by position: 1 echoes the AID, 3 carries a rating, 5-8 echo the request values, 9 a removal entry
				for(final String value : response.split("@#€")) {
					final short index = count++;
					if(index == 1) {
						// Any mismatch clears pro, and a cleared pro ends in the "action" issue
						// dialog instead of storing.
						if(!value.equals(aid)) pro = false;
						continue;
					}
					if(index == 3) {
						// Only 32, 48 or 64 pass: two digits strictly between 30 and 80 and a multiple
						// of 16. Each new value is shown once, then stored.
						if(value.matches("\\d\\d") && Integer.parseInt(value) < 80 && Integer.parseInt(value) > 30 && Integer.parseInt(value) % 16 == 0 && !readPreference("rating").equals(value)) {
							new StatusDialog().showStatus(activity, "rating", R.style.AlertConfirm);
							writePreference("rating", value);
						}
						continue;
					}
					switch(index) {
						case 6:
							// accept, consent and device take fields 6, 7 and 8 even when the
							// match check fails; they are used only if pro stays true.
							if(mode % 2 == 0 && !value.equals(String.valueOf(policy))) pro = false;
							accept = value;
							break;
						case 7:
							if(mode % 2 == 0 && !value.equals(String.valueOf(playId))) pro = false;
							consent = value;
							break;
						case 8:
							if(mode % 2 == 0 && !value.equals(String.valueOf(geraet))) pro = false;
							device = value;
							break;
						case 9:
							// Both branches store the field, so an empty field clears a previously
							// stored "remove" value.
							if(!value.equals("")) {
								writePreference("remove", value);
							}
							else {
								writePreference("remove", "");
							}
							break;
						// The country echo is checked only in mode 0, the mode used on first
						// launch.
						case 5:
							if(mode == 0 && !value.equals(country)) pro = false;
					}
				}
				if(pro) {
					// Only mode 3 stores the three fields and starts the popup fetch; with any
					// other mode a fully matching reply ends here with nothing shown.
					if(mode == 3) {
						writePreference("accept", accept);
						writePreference("consent", consent);
						writePreference("device", device);
						new DDD4U_Popup().startFetch(activity, "3D4U");
					}
				}
				else
					new StatusDialog().showStatus(activity, "action", R.style.AlertIssue);
			}
			// Cleared so the finished task keeps no reply.
			response = null;
		}
	}
}
