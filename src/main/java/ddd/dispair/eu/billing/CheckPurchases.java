/*
 * Tracks the app's in-app purchases and subscriptions in static lists shared by all instances, and
 * works out which product ids to offer from them and from a server answer about stored cloud data.
 * The constructor loads product details in rounds: with none cached it asks for the 17 in-app ids,
 * with fewer than 23 cached it asks for the six subscription ids that SubsDetailsListener appends,
 * and once all are cached it hands them to the helper. Purchases enter through queryPurchases or
 * onPurchasesUpdated and pass through handlePurchase, which acknowledges unacknowledged ones.
 * checkCloud fills cloudRows in the background, and getEligibleSkus returns null until that has
 * produced rows.
 */
package ddd.dispair.eu.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.d_2;

import ddd.dispair.eu.R;

import alerts.DeviceRegistrar;
import alerts.StatusDialog;

import app.billing.BillingHelper;
import billinghelper.PurchaseQuery;
import billinghelper.SkuQuery;

import eventlog.EventLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HttpsURLConnection;

import billingapi.AcknowledgeListener;
import billingapi.AcknowledgeParams;
import billingapi.AcknowledgeRequest;
import billingapi.BillingServiceConnection;
import billingapi.Callback;
import billingapi.ConnectionTimeout;
import billingapi.EventFactory;
import billingapi.PurchasesListener;
import billingapi.SkuDetailsListener;


import billinglog.BillingEvent;
import billinglog.Logger;

public class CheckPurchases implements PurchasesListener {
	public BillingHelper billingHelper;
	public a_2 billingClient;
	/**
	 * Null until InAppDetailsListener stores the in-app answer; SubsDetailsListener later appends
	 * the subscription details to the same list.
	 */
	public static List<SkuDetails> skuDetails = null;
	/**
	 * Parsed server answer, six fields per row; row 0 holds the cloud timestamp in field 2, and
	 * with more than two rows the last row holds the total size in field 3 and the storage tier in
	 * field 5.
	 */
	public static final ArrayList<ArrayList<String>> cloudRows = new ArrayList<>();
	/**
	 * Null means not loaded; loadInAppPurchases only reloads while it is null, which is why
	 * queryPurchases resets it first.
	 */
	public static List<Purchase> purchases = null;
	public static List<Purchase> subscriptions = null;
	public final Activity activity;

	static {
		// Runs once, when the class is first used, and provides the native get_memory.
		System.loadLibrary("My3D");
	}

    public CheckPurchases(Activity a) {
		activity = a;

		// Returns before the billing objects are created, so billingClient and billingHelper stay
		// null for this instance.
		if (activity.isDestroyed()) return;

		billingClient = new a_2(a, this);

		billingHelper = new BillingHelper(a, billingClient);

		List<String> skuList;
		SkuDetailsListener mListener;

		if (skuDetails == null) {

			skuList = new ArrayList<>();

			skuList.add("trial");
			skuList.add("no_cloud");
			skuList.add("start_1_device");
			skuList.add("start_2_device");
			skuList.add("start_3_device");
			skuList.add("start_8_device");
			skuList.add("more_12_device");
			skuList.add("more_13_device");
			skuList.add("more_18_device");
			skuList.add("more_23_device");
			skuList.add("more_28_device");
			skuList.add("more_38_device");
			skuList.add("sorglos");
			skuList.add("more_1_mb");
			skuList.add("more_2_mb");
			skuList.add("more_4_mb");
			skuList.add("more_8_mb");

			mListener = new InAppDetailsListener();

			SkuQuery skuDetailsRequest = new SkuQuery(this, skuList, "inapp", mListener);

			// The answer reaches InAppDetailsListener, which keeps it only while skuDetails is
			// still null.
			billingHelper.executeWhenConnected(skuDetailsRequest);

		} else if (skuDetails.size() < 23) {

			// Only the 17 in-app details are cached (23 is 17 plus these six), so this round
			// fetches the subscriptions.
			skuList = new ArrayList<>();
			skuList.add("abo_6_4");
			skuList.add("abo_6_8");
			skuList.add("abo_6_16");
			skuList.add("abo_12_4");
			skuList.add("abo_12_8");
			skuList.add("abo_12_16");
			
			mListener = new SubsDetailsListener();
			
			SkuQuery skuDetailsRequest = new SkuQuery(this, skuList, "subs", mListener);

			billingHelper.executeWhenConnected(skuDetailsRequest);

		} else {
			// Every detail is cached, so no query runs and the helper gets the shared list
			// directly.
			billingHelper.skuDetailsList = skuDetails;
			billingHelper.addFakeInAppPurchases();
			billingHelper.addFakeSubsPurchases();
		}
	}

	// ends the connection of the billing client
	public final void disconnect() {
		// Performs the end-connection steps on the client's own fields; it is skipped for an
		// instance whose constructor returned early.
		if (billingHelper != null) {
			a_2 client = (a_2) billingHelper.billingClient;
			client.f.logApiCall(EventFactory.apiCallEvent(12));
			try {
				client.d.unregister();
				if (client.h != null) {
					BillingServiceConnection connection = client.h;
					// Clearing the listener and setting the flag under the connection's lock keeps
					// a concurrent callback from seeing half the change.
					synchronized (connection.lock) {
						connection.listener = null;
						connection.disconnected = true;
					}
				}
				if (client.h != null && client.g != null) {
					Logger.debug("BillingClient", "Unbinding from service.");
					client.e.unbindService(client.h);
					client.h = null;
				}
				client.g = null;
				ExecutorService executor = client.t;
				if (executor != null) {
					executor.shutdownNow();
					client.t = null;
				}
			} catch (Exception e) {
				Logger.error("BillingClient", "There was an exception while ending connection!", e);
			} finally {
				// Set in finally so the client gets state 3 even when one of the steps above
				// threw.
				client.a = 3;
			}
		}
	}

    /**
     * handlePurchase adds to lists only when they are null, and purchases is already set here, so
     * the loop only acknowledges.
     */
    public final void loadInAppPurchases() {
		if (purchases == null) {
			purchases = billingHelper.inAppPurchases;
			if (purchases != null)
				for (Purchase p : purchases) {
					handlePurchase(p);
				}
		}
	}

	/**
	 * t_diff is the cloud tier minus the purchased tier, as getEligibleSkus passes it; a device
	 * upgrade is offered only while t_diff is below its threshold. When the condition below finds
	 * the tier complete (sorglos, start_8_device or a full upgrade chain), only sorglos is
	 * offered.
	 */
	public final List<String> getAvailableSkus(int t_diff) {
		List<String> a_skus = new ArrayList<>();

		if (!(hasInAppPurchase("sorglos") > 0 ||
			(hasInAppPurchase("start_1_device") > 0 && hasInAppPurchase("more_12_device") > 0 && hasInAppPurchase("more_23_device") > 0 && hasInAppPurchase("more_38_device") > 0) ||
			(hasInAppPurchase("start_1_device") > 0 && hasInAppPurchase("more_13_device") > 0 && hasInAppPurchase("more_38_device") > 0) ||
			(hasInAppPurchase("start_1_device") > 0 && hasInAppPurchase("more_18_device") > 0) ||
			(hasInAppPurchase("start_2_device") > 0 && hasInAppPurchase("more_23_device") > 0 && hasInAppPurchase("more_38_device") > 0) ||
			(hasInAppPurchase("start_2_device") > 0 && hasInAppPurchase("more_28_device") > 0) ||
			(hasInAppPurchase("start_3_device") > 0 && hasInAppPurchase("more_38_device") > 0) || 
			hasInAppPurchase("start_8_device") > 0)) {

			// Example: only start_1_device owned and t_diff 3, so the branch below adds
			// more_13_device (3 < 4) and more_18_device (3 < 8) but not more_12_device (3 is not <
			// 2).
			if (hasInAppPurchase("start_1_device") > 0) {
				if (hasInAppPurchase("more_12_device") > 0) {
					if (hasInAppPurchase("more_23_device") > 0) {
						if (hasInAppPurchase("more_38_device") == 0) {
							if (t_diff < 5) a_skus.add("more_38_device");
						}
					} else {
						if (hasInAppPurchase("more_13_device") == 0) {
							if (hasInAppPurchase("more_18_device") == 0) {
								if (t_diff < 3) a_skus.add("more_23_device");
								if (t_diff < 7) a_skus.add("more_28_device");
							}
						}
					}
				} else {
					if (hasInAppPurchase("more_13_device") == 0) {
						if (hasInAppPurchase("more_18_device") == 0) {
							if (t_diff < 2) a_skus.add("more_12_device");
							if (t_diff < 4) a_skus.add("more_13_device");
							if (t_diff < 8) a_skus.add("more_18_device");
						}
					}
				}
				if (hasInAppPurchase("more_13_device") > 0) {
					if (hasInAppPurchase("more_38_device") == 0) {
						if (t_diff < 5) a_skus.add("more_38_device");
					}
				} else {
					if (hasInAppPurchase("more_12_device") == 0) {
						if (hasInAppPurchase("more_13_device") == 0) {
							if (hasInAppPurchase("more_18_device") == 0) {
								if (t_diff < 2) a_skus.add("more_12_device");
								if (t_diff < 4) a_skus.add("more_13_device");
								if (t_diff < 8) a_skus.add("more_18_device");
							}
						}
					}
				}
			}

			if (hasInAppPurchase("start_2_device") > 0) {
				if (hasInAppPurchase("more_23_device") > 0) {
					if (hasInAppPurchase("more_38_device") == 0) {
						if (t_diff < 5) a_skus.add("more_38_device");
					}
				} else {
					if (hasInAppPurchase("more_28_device") == 0) {
						if (t_diff < 3) a_skus.add("more_23_device");
						if (t_diff < 7) a_skus.add("more_28_device");
					}
				}
				if (hasInAppPurchase("more_28_device") == 0 && t_diff < 7) a_skus.add("more_28_device");
			}

			if (hasInAppPurchase("start_3_device") > 0) {
				if (hasInAppPurchase("more_38_device") == 0 && t_diff < 5) a_skus.add("more_38_device");
			}

			// With no start purchase and no sorglos, getTierValue is 0, so the switch runs on
			// t_diff alone; t_diff 2 offers start_8, start_3 and start_2, and values outside 1 to
			// 8 add nothing.
			if (getStartTier() == 0) {
				switch (getTierValue() + t_diff) {
					case 1:
						a_skus.add("start_8_device");
						a_skus.add("start_3_device");
						a_skus.add("start_2_device");
						a_skus.add("start_1_device");
						break;
					case 2:
						a_skus.add("start_8_device");
						a_skus.add("start_3_device");
						a_skus.add("start_2_device");
						break;
					case 3:
					case 4:
						a_skus.add("start_8_device");
						a_skus.add("start_3_device");
						break;
					case 5:
					case 6:
					case 7:
					case 8:
						a_skus.add("start_8_device");
						break;
				}
			}
		} else {
			if (hasInAppPurchase("sorglos") == 0) {
				if (t_diff < 33) a_skus.add("sorglos");
			}
			return a_skus;
		}
		// sorglos is offered in both branches while the gap stays below 33.
		if (hasInAppPurchase("sorglos") == 0) {
			if (t_diff < 33) a_skus.add("sorglos");
		}
		return a_skus;
	}
	
	public final void checkCloud() {

		if (activity.isDestroyed()) return;

		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing or unconnected active network shows the "online" status instead of starting
		// the request.
		boolean isNetworkAvailable = manager.getActiveNetworkInfo() != null && manager.getActiveNetworkInfo().isConnected();
		
		if (!isNetworkAvailable) {

			new StatusDialog().showStatus(activity, "online", R.style.AlertIssue);

		} else {

			new CloudCheckTask().execute();

		}
	}

	/**
	 * Builds the request on the UI thread, fetches it on a background thread and parses it back on
	 * the UI thread into cloudRows.
	 */
	public final class CloudCheckTask extends AsyncTask<Void, Void, Void> {

		public HttpsURLConnection connection;
		public StringBuffer requestUrl;
		public String response;

		@Override
		public final void onPreExecute() {

			super.onPreExecute();
			// set up what you to do before background task is started

			requestUrl = new StringBuffer("https://www.cloudstore.example/cloud.php?schutz=YOUR_ACCESS_KEY");
			// Device id and GPUID preference are appended unencoded; doInBackground only turns
			// spaces into %20.
			requestUrl.append("&AID=").append(DeviceRegistrar.getDeviceId(activity));
			requestUrl.append("&GPUID=").append(getPref("GPUID"));
		}

		@Override
		public final Void doInBackground(Void ...parameter){

			String urlStr = new String(requestUrl).replaceAll(" ","%20");
			// Nulled after use so each task instance sends its request once.
			requestUrl = null;

			try {
				URL url = new URL(urlStr);
				connection = (HttpsURLConnection) url.openConnection();
				// Only a 200 answer sets response; any other code or an IOException leaves it
				// null, which onPostExecute reports with the "action" status.
				if (connection.getResponseCode() == 200) {

					response = readStream(connection.getInputStream());

				}

			} catch (IOException e) {
			} finally {
				connection.disconnect();
			}

			return null;
		}
		@Override
		public final void onPostExecute(Void unused) {

            super.onPostExecute(unused);

	        // An answer equal to "result" is treated like no answer.
	        if (response != null && !response.equals("result")) {

	        	// the answer holds rows of six fields, each field starts after "@#€"
	        	cloudRows.clear();
	        	// pos counts markers: six markers open the six fields of a row, each field ending
	        	// at the next marker, and a seventh is skipped, so pos / 7 is the row index.
	        	// Example: pos 0 to 5 fill row 0, pos 6 is skipped, pos 7 starts row 1, and the
	        	// loop ends when no marker follows a row.
	        	int sPos = 0;
	        	int pos = 0;
	        	while (sPos != -1) {
	        		cloudRows.add(pos / 7, new ArrayList<String>());
	        		for (int i = 0; i < 6; i++) {
	            		cloudRows.get(pos / 7).add(response
	            			.substring(response.indexOf("@#€", sPos) + 3, response.indexOf("@#€", sPos + 3)));
	            		sPos = response.indexOf("@#€", sPos + 3);
	            		pos++;
	            	}
	            	sPos = response.indexOf("@#€", sPos + 3);
	            	pos++;
	            }

	        	// With more than two rows the message shows the tier from the last row, the rows
	        	// between first and last as a count, and the size.
	        	if (cloudRows.size() > 2) {
	        		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertConfirm);
	        		builder.setTitle(R.string.cloudes);

	        		// Bytes divided by 1e6; 2500000 becomes 2.5 and prints as "2.50" with a '.'
	        		// separator whatever the device locale.
	        		float fsize = Float.parseFloat(cloudRows.get(cloudRows.size() - 1).get(3)) / 1e6f;

	        		NumberFormat nf = NumberFormat.getInstance(Locale.US);
	        		nf.setGroupingUsed(false);
	        		nf.setMaximumFractionDigits(2);
	        		DecimalFormat df = (DecimalFormat) nf;
	        		df.applyPattern("##0.00");
	        		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
	        		dfs.setDecimalSeparator('.');
	        		df.setDecimalFormatSymbols(dfs);
	        		String sfsize = df.format(fsize);

		        	builder.setMessage(activity.getString(R.string.numbers, cloudRows.get(cloudRows.size() - 1).get(5), cloudRows.size() - 2, sfsize));
					// The summary appears only when the storage preference is "cloud".
					if (getPref("storage").equals("cloud"))
						builder.create().show();
	        	}

			} else {

				new StatusDialog().showStatus(activity, "action", R.style.AlertIssue);

			}
		}
	}

	/**
	 * Returns null without cloud rows, otherwise the ids to offer, possibly empty; the checks run
	 * in order and the first that matches returns, from the no_cloud case through device tiers,
	 * memory packs and subscriptions down to "clean".
	 */
	public final List<String> getEligibleSkus(int cloud_state, String file_time, String file_length) {
		getPref("storage").equals("cloud");
		List<String> skus = new ArrayList<>();

		long current = System.currentTimeMillis();

		long local_file_time;
		try {
			// A fixed reference moment that the cloud timestamp is compared against; a parse
			// failure makes it 0.
			local_file_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN).parse("2020-11-01 12:00:00").getTime();
		} catch (ParseException | NullPointerException e) {
			local_file_time = 0;
		}
		
		long cloud_file_time;

		if (cloudRows.size() > 0) {
			try {
				// Row 0 field 2 in the same pattern; an unparseable value counts as 0, which later
				// reads as data older than eight days.
				cloud_file_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN).parse(cloudRows.get(0).get(2)).getTime();
			} catch (ParseException | NullPointerException e) {
				cloud_file_time = 0;
			}
			
			if (cloud_file_time > local_file_time) {
				if (getStartTier() == 0) {
					boolean hasTrial = false;
					if (purchases != null)
						for (Purchase p : purchases) {
							if (p.b().get(0).contains("trial")) {
								hasTrial = true;
								break;
							}
						}
					if (!hasTrial)
						hasSorglos();
				}
			}
		} else {
			return null; // got no or bad answer from cloud
		}

		long cloud_files_size = 0;

		// cloud_state 2 passes file_time so rows matching the local file are discounted; otherwise
		// the raw total is used.
		if (cloudRows.size() > 2) {
			if (cloud_state == 2) {
				cloud_files_size = computeCloudUsage(file_time, file_length);
			} else {
				cloud_files_size = computeCloudUsage(null, file_length);
			}
		}
		
		// fetching storage tier
		short s_tier = 0;
		// Three or more rows give the tier from the last row, exactly two from row 1 unless it is
		// the switched-off marker, else 0; a non-numeric field throws NumberFormatException.
		if (cloudRows.size() > 2) {
			s_tier = Short.parseShort(cloudRows.get(cloudRows.size() - 1).get(5));
		} else if (cloudRows.size() == 2 && !cloudRows.get(1).get(0).equals("GPUID_switched_off")) {
			s_tier = Short.parseShort(cloudRows.get(1).get(5));
		}

		// cloud data older than eight days while the cloud is not usable
		if (hasNoCloud() == 0 && hasSorglos() == 0 && cloud_file_time < current - 86400000L * 8
				&& (activity.checkSelfPermission("android.permission.READ_CONTACTS") != 0
				|| (cloudRows.size() == 2 && cloudRows.get(1).get(0).equals("GPUID_switched_off"))
				|| getPref("accept").equals("0") || getPref("consent").equals("0") || cloudRows.size() == 1
				|| getPref("accept").equals("") || getPref("consent").equals("") || getPref("storage").equals("local"))) {
			// Example: data ten days old with READ_CONTACTS not granted (checkSelfPermission
			// returns 0 only when granted) offers only no_cloud.
			skus.add("no_cloud");
			return skus;
		}

		if (getPref("storage").equals("local")) {
			return skus;
		}

		// recent data below 1 MB needs no purchase
		if (cloud_file_time > current - 8 * 86400000L && cloud_files_size < 1000000) {
			return skus;
		}

		// Exactly two usable rows and no start, sorglos or no_cloud purchase: s_tier 3 offers
		// start_3_device, start_8_device and sorglos.
		if (cloudRows.size() == 2 && !cloudRows.get(1).get(0).equals("GPUID_switched_off") && getStartTier() == 0 && hasSorglos() == 0 && hasNoCloud() == 0) {
			if (s_tier < 2) skus.add("start_1_device");
			if (s_tier < 3) skus.add("start_2_device");
			if (s_tier < 5) skus.add("start_3_device");
			if (s_tier < 9) skus.add("start_8_device");
			skus.add("sorglos");
			return skus;
		}

		// Example: cloud tier 4 with only start_1_device owned (tier 1) asks getAvailableSkus for
		// a gap of 3; the list is built twice, once for the size test and once to return.
		if (s_tier > getTierValue() && getAvailableSkus(s_tier - getTierValue()).size() > 0) {
			return getAvailableSkus(s_tier - getTierValue());
		}
		
		if (cloudRows.size() > 2 && (cloud_file_time < current - 8 * 86400000L || cloud_files_size > 1000000)) {
			// memory that is used in the cloud but not purchased
			long missing_size = cloud_files_size - getPurchasedMemory();

			// Example: 1500000 bytes missing offers more_2_mb, more_4_mb and more_8_mb (those not
			// yet owned) and sorglos.
			if (missing_size > 0 && s_tier <= getTierValue()) {
				if (missing_size < 1000001 && hasPurchaseOf("more_1_mb") == 0) skus.add("more_1_mb");
				if (missing_size < 2000001 && hasPurchaseOf("more_2_mb") == 0) skus.add("more_2_mb");
				if (missing_size < 4000001 && hasPurchaseOf("more_4_mb") == 0) skus.add("more_4_mb");
				if (missing_size < 8000001 && hasPurchaseOf("more_8_mb") == 0) skus.add("more_8_mb");

				if (hasInAppPurchase("sorglos") == 0) skus.add("sorglos");
			}
		}

		if (skus.size() == 0) {
			// Takes the largest p.a() over all purchases and compares it with the clock in
			// milliseconds; no purchases leaves 0.
			long last_purchase = 0;
			if (purchases != null && purchases.size() > 0) {
				for (Purchase p : purchases) {
					if (last_purchase == 0 || p.a() > last_purchase) {
						last_purchase = p.a();
					}
				}
			}
			// subscriptions only 186 days after the last purchase
			if (current > last_purchase + 86400000L * 186 && cloud_files_size > getSubscriptionMemory()) {
				// Example: 5000000 bytes missing offers abo_6_8, abo_6_16, abo_12_8 and abo_12_16
				// unless already subscribed.
				long missing_subs_size = cloud_files_size - getSubscriptionMemory();
				if (missing_subs_size < 4000001 && hasSubscription("abo_6_4") == 0) skus.add("abo_6_4");
				if (missing_subs_size < 8000001 && hasSubscription("abo_6_8") == 0) skus.add("abo_6_8");
				if (missing_subs_size < 16000001 && hasSubscription("abo_6_16") == 0) skus.add("abo_6_16");
				if (missing_subs_size < 4000001 && hasSubscription("abo_12_4") == 0) skus.add("abo_12_4");
				if (missing_subs_size < 8000001 && hasSubscription("abo_12_8") == 0) skus.add("abo_12_8");
				if (missing_subs_size < 16000001 && hasSubscription("abo_12_16") == 0) skus.add("abo_12_16");
			}
			
		}

		// "clean" is offered only when nothing else is, the data is older than eight days and
		// usage or tier exceeds what is purchased.
		if (cloud_state == 2 && skus.size() == 0 && cloud_file_time < current - 8 * 86400000L && (cloud_files_size > getPurchasedMemory() || s_tier - getTierValue() > 0)) {
			
			skus.add("clean");
			
		}
		
		return skus;

	}

	/**
	 * Lines are joined without separators, so line breaks in the answer are dropped; a read error
	 * returns what was read so far.
	 */
	public static String readStream(InputStream in) {
		StringBuilder response = new StringBuilder();
		BufferedReader bufferedReader = null;
		try {
			String line;
			bufferedReader = new BufferedReader(new InputStreamReader(in));
			while ((line = bufferedReader.readLine()) != null) {
				response.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return response.toString();
	}

	/**
	 * Implemented in the My3D library; computeCloudUsage subtracts its result from each matching
	 * row's field 5.
	 */
	private native long get_memory();
	
	/**
	 * Adds a weight for each owned id along the upgrade chains; start_1 with more_12 and more_23
	 * gives 1 + 1 + 2 = 4, start_2 with more_28 gives 8, and sorglos adds 32.
	 */
	public final short getTierValue() {
		short s_tier = 0;

		if (hasInAppPurchase("start_1_device") > 0) {
			
			s_tier = 1;
			
			if (hasInAppPurchase("more_12_device") > 0) {
				
				s_tier += 1;

				if (hasInAppPurchase("more_23_device") > 0) {

					s_tier += 2;

					if (hasInAppPurchase("more_38_device") > 0) {

						s_tier += 4;

					}
				}
			}

			if (hasInAppPurchase("more_13_device") > 0) {

				s_tier += 3;

				if (hasInAppPurchase("more_38_device") > 0) {

					s_tier += 4;

				}
			}

			if (hasInAppPurchase("more_18_device") > 0) {

				s_tier += 7;

			}
		}

		if (hasInAppPurchase("start_2_device") > 0) {

			s_tier += 2;

			if (hasInAppPurchase("more_23_device") > 0) {

				s_tier += 2;

				if (hasInAppPurchase("more_38_device") > 0) {

					s_tier += 4;

				}
			}

			if (hasInAppPurchase("more_28_device") > 0) {

				s_tier += 6;

			}
		}

		if (hasInAppPurchase("start_3_device") > 0) {

			s_tier += 4;

			if (hasInAppPurchase("more_38_device") > 0) {

				s_tier += 4;

			}
		}

		if (hasInAppPurchase("start_8_device") > 0) {

			s_tier += 8;

		}

		if (hasInAppPurchase("sorglos") > 0) {

			s_tier += 32;

		}
		
		return s_tier;
	}

	/**
	 * Returns 1 when the first product id of any in-app purchase contains p as a substring, else
	 * 0, also for a null list.
	 */
	public final int hasPurchaseOf(String p) {
		int l = 0;
		if (purchases != null) {
			for (Purchase purchase : purchases) {
				if (purchase.b().get(0).contains(p)) {
					l = 1;
					break;
				}
			}
		}
		return l;
	}

	public final int hasSorglos() {
		int l = 0;

		if (purchases != null) {
			for (Purchase purchase : purchases) {
				if (purchase.b().get(0).contains("sorglos")) {
					l = 1;
					break;
				}
			}
		}

		return l;
	}

	public final int hasNoCloud() {
		int l = 0;

		if (purchases != null) {
			for (Purchase purchase : purchases) {
				if (purchase.b().get(0).contains("no_cloud")) {
					l = 1;
					break;
				}
			}
		}

		return l;
	}

	public final int hasInAppPurchase(String s) {
		int l = 0;

		if (purchases != null) {
			for (Purchase purchase : purchases) {
				if (purchase.b().get(0).contains(s)) {
					l = 1;
					break;
				}
			}
		}
		return l;
	}

	/**
	 * Returns 1 to 4 for the first exact start id in list order; ids that merely contain "start"
	 * are passed over and the search goes on.
	 */
	public final int getStartTier() {
		int count = 0;

		if (purchases != null) {
			for (Purchase purchase: purchases) {
				String sku = purchase.b().get(0);
				if (sku.contains("start")) {
					count++;

					if (count > 0) {

						if (sku.equals("start_1_device")) {
							return 1;
						} else if (sku.equals("start_2_device")) {
							return 2;
						} else if (sku.equals("start_3_device")) {
							return 3;
						} else if (sku.equals("start_8_device")) {
							return 4;
						}
					}
				}
			}
		}

		return 0;
	}

	public final int hasSubscription(String s) { // s is part from full sku string
		int l = 0;
		if (subscriptions != null) {
			for (Purchase purchase : subscriptions) {
				if (purchase.b().get(0).contains(s)) {
					l = 1;
					break;
				}
			}
		}
		return l;
	}
	
	/**
	 * Starts from the total size in the last row; with file_time set, each row between the first
	 * and the last whose fields 2 and 3 match the file lowers it by field 5 minus get_memory.
	 * Example: total 5000000, one match with field 5 3000000 and get_memory 1000000 gives 3000000.
	 */
	public final long computeCloudUsage(String file_time, String file_length) {
		long length = 0;
		if (cloudRows.size() > 2) length = Long.parseLong(cloudRows.get(cloudRows.size() - 1).get(3));
    	if (file_time != null) {
    		int row = 0;
    		for (ArrayList<String> rrow : cloudRows) {
    			if (row++ > 0) {
    				if (row < cloudRows.size() && file_time.equals(rrow.get(2)) && file_length.equals(rrow.get(3))) {
    					length -= Long.parseLong(cloudRows.get(row - 1).get(5)) - get_memory();
    				}
    			}
    		}
    	}
		
		return length;
	}

	/**
	 * Exact id matches only; start_1_device plus more_12_device plus more_2_mb gives 4000000.
	 */
	public final int getPurchasedMemory() {
		int l = 0;

		if (purchases != null) {
			for (Purchase purchase : purchases) {
				if (purchase.b().get(0).equals("start_1_device")) l += 1000000;
				if (purchase.b().get(0).equals("start_2_device")) l += 2000000;
				if (purchase.b().get(0).equals("start_3_device")) l += 4000000;
				if (purchase.b().get(0).equals("start_8_device")) l += 8000000;
				if (purchase.b().get(0).equals("more_12_device")) l += 1000000;
				if (purchase.b().get(0).equals("more_13_device")) l += 3000000;
				if (purchase.b().get(0).equals("more_18_device")) l += 7000000;
				if (purchase.b().get(0).equals("more_23_device")) l += 2000000;
				if (purchase.b().get(0).equals("more_28_device")) l += 6000000;
				if (purchase.b().get(0).equals("more_38_device")) l += 4000000;
				if (purchase.b().get(0).equals("more_1_mb")) l += 1000000;
				if (purchase.b().get(0).equals("more_2_mb")) l += 2000000;
				if (purchase.b().get(0).equals("more_4_mb")) l += 4000000;
				if (purchase.b().get(0).equals("more_8_mb")) l += 8000000;
				if (purchase.b().get(0).equals("sorglos")) l += 32000000;
			}
    	}
		return l;
	}

	/**
	 * Subscription amounts plus 32000000 for each sorglos in-app purchase.
	 */
	public final int getSubscriptionMemory() {
		int l = 0;

		if (subscriptions != null && subscriptions.size() > 0) {
			for (Purchase purchase : subscriptions) {
				if (purchase.b().get(0).equals("abo_6_4")) l += 4000000;
				if (purchase.b().get(0).equals("abo_6_8")) l += 8000000;
				if (purchase.b().get(0).equals("abo_6_16")) l += 16000000;
				if (purchase.b().get(0).equals("abo_12_4")) l += 4000000;
				if (purchase.b().get(0).equals("abo_12_8")) l += 8000000;
				if (purchase.b().get(0).equals("abo_12_16")) l += 16000000;
			}
		}

		if (purchases != null && purchases.size() > 0) {
			for (Purchase purchase : purchases) {
				if (purchase.b().get(0).equals("sorglos")) l += 32000000;
			}
		}

		return l;
	}

	public final void connect(Callback mListener) {
		// mListener is handed to the query with this instance; queryPurchases relies on its
		// onComplete to reload the lists.
		PurchaseQuery purchaseQuery = new PurchaseQuery(this, mListener);

		billingHelper.executeWhenConnected(purchaseQuery);
	}

	// loads the purchase lists again through the purchase query
	public final void queryPurchases() {
		connect(new Callback() {
			@Override
			public void onComplete() {
				// Resetting both lists makes the load methods copy the helper's lists again
				// instead of keeping the old ones.
				purchases = null;
				subscriptions = null;
				loadInAppPurchases();
				loadSubscriptions();
			}
		});
	}

	/**
	 * Like loadInAppPurchases: copies only while null, so handlePurchase then only acknowledges.
	 */
	public final void loadSubscriptions() {
		if (subscriptions == null) {
			subscriptions = billingHelper.subsPurchases;
			if (subscriptions != null)
				for (Purchase p : subscriptions) {
					handlePurchase(p);
			}
		}
	}

	public final void handlePurchase(Purchase p) {
		// A purchase whose purchaseState field is 4 is ignored; a missing field counts as 1 and is
		// handled.
		boolean isAckwd = p.c.optInt("purchaseState", 1) != 4;

		if (isAckwd) {
			if (p.b().get(0).contains("abo")) {
				// Adds only when the list is null, starting it with this purchase;
				// onPurchasesUpdated adds first, so a purchase is not listed twice.
				if (subscriptions == null) {
					subscriptions = new ArrayList<>();
					subscriptions.add(p);
				}
			} else {
				if (purchases == null) {
					purchases = new ArrayList<>();
					purchases.add(p);
				}
			}

			// A missing acknowledged field counts as true, so no acknowledgement is sent.
			if (!p.c.optBoolean("acknowledged", true)) {

				// Falls back to purchaseToken; a missing purchaseToken yields an empty string,
				// which the empty-token branch below reports.
				String token = p.c.optString("token", p.c.optString("purchaseToken"));

				if (token == null) throw new IllegalArgumentException("Purchase token must be set");

				AcknowledgeParams params = new AcknowledgeParams();
				params.purchaseToken = token;
				// The thanks status is shown before the acknowledgement is sent, whatever its
				// outcome.
				new StatusDialog().showStatus(activity, "thanks", R.style.AlertConfirm);

				// listener => retry check
				AcknowledgeListener listener = () -> {
					if (getPref("retry").equals("1")) {
						new StatusDialog().showStatus(activity, "retry", R.style.AlertConfirm);
					}
				};

				// acknowledges the purchase, failures are logged and reported to the listener
				EventLogger eventLogger;
				BillingEvent event;
				if (billingClient.a()) {
					if (TextUtils.isEmpty(params.purchaseToken)) {
						Logger.warn("BillingClient", "Please provide a valid purchase token.");
						eventLogger = billingClient.f;
						event = EventFactory.failureEvent(26, 3, d_2.h);
					} else if (billingClient.l) {
						// A non-null result means the request was scheduled with 30000 ms and a
						// ConnectionTimeout holding the listener, so the method returns without
						// logging a failure.
						if (billingClient.g(new AcknowledgeRequest(billingClient, params, listener, 0), 30000L,
								new ConnectionTimeout(billingClient, listener, 1), billingClient.c()) != null) {
							return;
						}
						BillingResult result = billingClient.e();
						eventLogger = billingClient.f;
						event = EventFactory.failureEvent(25, 3, result);
					} else {
						eventLogger = billingClient.f;
						event = EventFactory.failureEvent(27, 3, d_2.b);
					}
				} else {
					eventLogger = billingClient.f;
					event = EventFactory.failureEvent(2, 3, d_2.k);
				}
				// Each failure branch reaches here, logs its event and calls the listener, which
				// shows "retry" when that preference is "1".
				eventLogger.logFailure(event);
				listener.onAcknowledgeResponse();

			}
    	}
	}	
	
	public final String getPref(String key) {
		// A missing key gives "", which callers compare against to treat an unset preference like
		// a refusal.
		return PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString(key, "");
	}

	@Override
	public final void onPurchasesUpdated(BillingResult billingResult, List<Purchase> updates) {

		// Code 0 is the billing library's OK result; a null list or any other code changes
		// nothing.
		if (billingResult.a == 0 && updates != null) {

			for (Purchase purchase : updates) {

				if (purchase.b().get(0).contains("abo")) {
					if (subscriptions == null) {
						subscriptions = new ArrayList<>();
					}
					subscriptions.add(purchase);
				} else {
					if (purchases == null) {
						purchases = new ArrayList<>();
					}
					purchases.add(purchase);
				}

				// The purchase is already in a non-null list, so handlePurchase only acknowledges
				// it.
				handlePurchase(purchase); // acknowledges the purchase if needed
			}
		}
	}
}
