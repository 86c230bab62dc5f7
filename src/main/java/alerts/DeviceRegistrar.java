/*
 * Returns an installation id kept in the file "DisPair" in the app's files directory and caches it
 * in the static instid after the first read. The call that creates the file also starts a mode-0
 * ConsentLoader with the id and display language, seeds four preferences and shows a dialog built
 * from four string resources. act holds the last activity passed in, and savePreference uses it,
 * so getDeviceId must run before any savePreference call.
 */
package alerts;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;

import android.app.AlertDialog;

import ddd.dispair.eu.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.UUID;

public final class DeviceRegistrar {
	public static String instid = null;
	public static Activity act;

	/**
	 * synchronized on the class, so two concurrent callers can't both see instid null and create
	 * the file twice.
	 */
	public static synchronized String getDeviceId(final Activity a) {
		act = a;
		// Returns null without caching anything when the activity is already destroyed.
		if(a.isDestroyed()) return null;
		boolean firstlaunch = false;
		if(instid == null) {
			final File installation = new File(a.getFilesDir(), "DisPair");
			try {
				// The random UUID is written only when the file is missing; later launches read
				// the same id back.
				if(!installation.exists()) {
					try(final FileOutputStream out = new FileOutputStream(installation)) {
						out.write(UUID.randomUUID().toString().getBytes());
					}
					firstlaunch = true;
				}
				instid = readFileText(installation);
			} catch(final Exception e) {
				// Any failure to create or read the file surfaces as an unchecked exception.
				throw new RuntimeException(e);
			}
		}

		if(firstlaunch) {
			// The constructor sends the request itself, so the object isn't kept. Mode 0 only
			// checks the echoed country and never stores accept, consent or device.
			new ConsentLoader(a, (short) 0, instid, Locale.getDefault().getDisplayLanguage(), (short) 0, (short) 0, (short) 0);
			savePreference("accept", "0");
			savePreference("consent", "0");
			savePreference("device", "0");
			savePreference("remove", "");
			final AlertDialog.Builder builder = new AlertDialog.Builder(a, R.style.AlertConfirm);
			// The two-argument fromHtml exists from API 24 (N); older versions use the
			// one-argument form.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				builder.setMessage(Html.fromHtml("<p><b>" + a.getResources().getString(R.string.remember) + "<p>" + a.getResources().getString(R.string.uninstall) + "<p>" + a.getResources().getString(R.string.upgrade) + "<p>" + a.getResources().getString(R.string.gradeup) + "</b>", 0));
			else
				builder.setMessage(Html.fromHtml("<p><b>" + a.getResources().getString(R.string.remember) + "<p>" + a.getResources().getString(R.string.uninstall) + "<p>" + a.getResources().getString(R.string.upgrade) + "<p>" + a.getResources().getString(R.string.gradeup) + "</b>"));
			// Here instid is already cached, yet this call returns null and shows no dialog.
			if(a.isDestroyed()) return null;
			builder.create().show();
		}
		return instid;
	}

	public static String readFileText(final File file) throws IOException {
		final RandomAccessFile f = new RandomAccessFile(file, "r");
		// Reads the whole file in one go; the length is cast to int.
		final byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		// Decodes with the platform default charset.
		return new String(bytes);
	}

	public static void savePreference(final String name, final String value) {
		// Uses act, which is null until getDeviceId has run once.
		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(act.getApplicationContext()).edit();
		editor.putString(name, value);
		editor.commit();
	}
}
