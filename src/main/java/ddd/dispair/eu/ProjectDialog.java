/*
 * Shows a project form in a dialog, with a name, an address, read and write passwords, a size
 * label and an open flag. It checks the form for one of five modes (0 to 4), sends it as an HTTPS
 * request and acts on the reply. The constructor fills the fields from the default shared
 * preferences, wires the text watchers, and routes all five buttons through submitMode; it ends by
 * connecting CheckPurchases. submitMode applies, in order, a purchase gate, preference gates,
 * field checks and a press-twice confirmation, and only then starts ProjectLoadTask. That task
 * splits the separator-delimited reply into 13-field rows kept in the shared rows list. It then
 * lists, loads, saves or frees projects; saving pulls bodies from native code in blocks of 32 and
 * posts each block with BlockCheckTask. Preferences such as lock, free, open and the stored
 * credentials carry state past the life of one dialog.
 */
package ddd.dispair.eu;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import alerts.ConsentLoader;
import alerts.DeviceRegistrar;
import alerts.StatusDialog;


import app.billing.PurchaseDialog;

import ddd.dispair.eu.billing.CheckPurchases;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;


/**
 * Holds per-dialog state that the UI listeners and the async tasks share. Everything runs on the
 * main thread except the background steps of the two tasks.
 */
class ProjectDialog
{	
	private static final int defaultMode = 0;
	private final Activity activity;
	/**
	 * Set by submitMode before each request, then read by ProjectLoadTask both to pick the URL
	 * parameters and to choose how the reply is handled.
	 */
	private int mode;
	/**
	 * The parsed reply, with one inner list of 13 string fields per project row.
	 * ProjectLoadTask.onPostExecute fills it and clearRows empties it; a row click reads fields
	 * from it after the reply handler has returned.
	 */
	private final ArrayList<ArrayList<String>> rows = new ArrayList<>();
	/**
	 * Set at the end of the constructor and reset to null by dismissDialog. submitMode calls
	 * getEligibleSkus on it without a null check, so it relies on a fully built dialog.
	 */
	private CheckPurchases purchases = null;
	// guards the form against repeated submits while one is being checked
	private short pendingSteps = 0;
	// presses per mode button: the first press only asks the user to repeat it
	private short saveTries = 0;
	/**
	 * writeTries belongs to mode 3, readTries to mode 1, freeTries to mode 4 and saveTries to mode
	 * 2. Each counts presses of its button since the last reset, and any edit in the form resets
	 * all four.
	 */
	private short writeTries = 0;
	private short readTries = 0;
	private short freeTries = 0;
	private Dialog dialog; // container of the project dialog layout
	private GridLayout grid; // grid layout of the project dialog
	/**
	 * True when the open flag is already stored for this project, from the open preference or from
	 * row field 12. While it is true, the checkbox listener re-checks the box; editing the name or
	 * the address sets it back to false.
	 */
	private boolean openChecked = false;
	/**
	 * Limits the noblock warning to one per save run. The mode 2 handler clears it before the
	 * block loop, and the first failing BlockCheckTask sets it.
	 */
	private boolean blockWarned = false;
	/**
	 * True only while the constructor runs. The watchers fired by the initial setText calls
	 * rewrite the same free value they read, so the stored flag is kept; after construction every
	 * edit hides the free button and stores 0.
	 */
	private boolean freeEnabled = true;
	/**
	 * Native accessors from the My3D library loaded below. getBodies is only reached through
	 * fetchBodies, always with a count of 32.
	 */
	private native String[] getBodies(short start, short count);
	/**
	 * Shown in the size label when the dialog opens and sent as the size parameter in mode 2
	 * requests.
	 */
	private native long get_memory();
	/**
	 * Receives the project key (row field 2) through setNumber before a load or a save uses that
	 * key.
	 */
	private native void set_nummer(int num);
	static {System.loadLibrary("My3D");}
	
	// constructor: get number format, get layout, set watchers and buttons, fill the fields, connect the purchase check
	public ProjectDialog(Activity context)	
	{
		// Stored before the destroyed check so the helpers can use it. If the activity is already
		// destroyed, the constructor returns with dialog, purchases and every listener left unset.
		activity = context;

		if(activity.isDestroyed())
		{
			return;
		}
		
		dialog = new Dialog(activity);
		dialog.setContentView(R.layout.project_dialog);   // project dialog layout
		// with the contacts permission the first Google account is stored, without it the consent is withdrawn
		int permissionCheck = activity.checkSelfPermission(android.Manifest.permission.READ_CONTACTS);
		// The GPUID stored here prefills the address field when no mail preference is set, and
		// mode 2 requests send it. Writing consent 0 makes the later visibility checks hide the
		// write field and the save and away buttons.
		if(permissionCheck == PackageManager.PERMISSION_GRANTED)
		{
			Account[] accounts = AccountManager.get(activity).getAccountsByType("com.google");
			if(accounts.length > 0)
			{
				writePrefFrom(this, "GPUID", accounts[0].name);
			}
		}
		else
		{
			writePrefFrom(this, "consent", "0");
			writePrefFrom(this, "remove", "");
		}	
		// The accept, device and consent preferences must hold numbers at this point. readPref
		// returns the empty string for an unset key, and Short.parseShort throws
		// NumberFormatException on it.
		new ConsentLoader(activity,(short)2,DeviceRegistrar.getDeviceId(activity),Locale.getDefault().getDisplayLanguage(),
			Short.parseShort(readPrefFrom(this, "accept")),Short.parseShort(readPrefFrom(this, "device")),Short.parseShort(readPrefFrom(this, "consent")));
		// number format for the byte size label
		NumberFormat defaultFormat = NumberFormat.getInstance();
		defaultFormat.setMaximumFractionDigits(0);
		DecimalFormat decimalFormat = (DecimalFormat)defaultFormat;
		// The pattern #,### with no fraction digits groups the thousands, so a value of 1234567 is
		// shown as 1,234,567, using the grouping separator of the default DecimalFormatSymbols.
		decimalFormat.applyPattern("#,###");
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		decimalFormat.setDecimalFormatSymbols(symbols);
		// text watchers: every edit resets the repeat counters, refreshes the free button and sets an input filter and the text size
		final EditText edit1 = (EditText)dialog.findViewById(R.id.name);
		// Each change rebuilds the name filter and scales the font. A length of 22 is not above 26
		// but is above 20, giving size 21; empty text or more than 32 characters gets size 13.
		edit1.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Resetting all four counters voids any pending press-twice confirmation, so the
				// next button press asks for a repeat again.
				freeTries = 0; readTries = 0; writeTries = 0; saveTries = 0;
				// During construction this keeps the stored free flag, because both branches write
				// back the value they read. After construction freeEnabled is false, so the else
				// branch hides the button and stores 0.
				if(freeEnabled)
				{
					if(readPrefFrom(ProjectDialog.this,"free").equals("1"))
					{
						dialog.findViewById(R.id.free).setVisibility(View.VISIBLE);
						writePrefFrom(ProjectDialog.this,"free","1");
					}
					else
					{
						dialog.findViewById(R.id.free).setVisibility(View.GONE);
						writePrefFrom(ProjectDialog.this,"free","0");
					}
				}
				else
				{
					dialog.findViewById(R.id.free).setVisibility(View.GONE);
					writePrefFrom(ProjectDialog.this,"free","0");
				}
				EditText edit = (EditText)dialog.findViewById(R.id.name);
				String m_Text = edit.getText().toString();
				// A fresh filter built from the current text replaces the earlier one, because
				// setFilters takes the whole filter array at once.
				InputFilter filter = new SpaceRejectFilter(m_Text);
				edit.setFilters(new InputFilter[] {filter});
				if(edit.getText().length() != 0 && edit.getText().length() <= 32)
				{edit.setTextSize(edit.getText().length() > 26 ? 17 : edit.getText().length() > 20 ? 21 : edit.getText().length() > 14 ? 25 : 29);}
				else
				{edit.setTextSize(13);}
				CheckBox checkBox = (CheckBox)dialog.findViewById(R.id.open);
				openChecked = false; checkBox.setChecked(false); // name changed = open forever unchecked
			}

			@Override
			public void afterTextChanged(Editable s){}
		});
		final CheckBox check = (CheckBox)dialog.findViewById(R.id.open);
		// Resets the counters and handles the free button the same way as the text watchers. The
		// box changes only through this click or through the code that restores the open flag.
		check.setOnClickListener(new View.OnClickListener()
                                   {
                                       public void onClick(View v)
                                       {
											freeTries = 0; readTries = 0; writeTries = 0; saveTries = 0;
											if(freeEnabled)
											{
												if(readPrefFrom(ProjectDialog.this,"free").equals("1"))
												{
													dialog.findViewById(R.id.free).setVisibility(View.VISIBLE);
													writePrefFrom(ProjectDialog.this,"free","1");
												}
												else
												{
													dialog.findViewById(R.id.free).setVisibility(View.GONE);
													writePrefFrom(ProjectDialog.this,"free","0");
												}
											}
											else
											{
												dialog.findViewById(R.id.free).setVisibility(View.GONE);
												writePrefFrom(ProjectDialog.this,"free","0");
											}
                                           CheckBox checkBox = (CheckBox)dialog.findViewById(R.id.open);
                                           // When no open flag is stored, checking the box shows
                                           // the forever confirmation. When a project is already
                                           // stored as open, the box is forced back to checked, so
                                           // the form cannot clear the flag.
                                           if(!openChecked)
                                           {
											   if(checkBox.isChecked())
												   {
													   StatusDialog status = new StatusDialog();
													   status.showStatus(activity,"forever",R.style.AlertConfirm);
												   }
                                           }
                                           else
                                           {
                                               checkBox.setChecked(true);
                                           }
                                       }

                                   });
		// size label: text size follows the length, default text is the current memory size
		TextView myTextView = (TextView)dialog.findViewById(R.id.size);
		// The font size steps by text length: above 14 characters gets 18, 13 or 14 get 22, and 11
		// or 12 get 26. Every other length, empty included, falls through to 30; a length of 9 or
		// 10 enters the empty branch for above 8 and also ends at 30.
		myTextView.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				freeTries = 0; readTries = 0; writeTries = 0; saveTries = 0;
				if(freeEnabled)
				{
					if(readPrefFrom(ProjectDialog.this,"free").equals("1"))
					{
						dialog.findViewById(R.id.free).setVisibility(View.VISIBLE);
						writePrefFrom(ProjectDialog.this,"free","1");
					}
					else
					{
						dialog.findViewById(R.id.free).setVisibility(View.GONE);
						writePrefFrom(ProjectDialog.this,"free","0");
					}
				}
				else
				{
					dialog.findViewById(R.id.free).setVisibility(View.GONE);
					writePrefFrom(ProjectDialog.this,"free","0");
				}
				TextView myTextView = (TextView)dialog.findViewById(R.id.size);
				if(myTextView.getText().length() != 0)
				{
					if(myTextView.getText().length() > 14)
					{myTextView.setTextSize(18);
					return;}
					if(myTextView.getText().length() > 12)
					{myTextView.setTextSize(22);
						return;}
					if(myTextView.getText().length() > 10)
					{myTextView.setTextSize(26);
						return;}
					if(myTextView.getText().length() > 8)
					{}
				}
				myTextView.setTextSize(30);
			}
			@Override
			public void afterTextChanged(Editable s){}
		});
		// Setting the label fires the size watcher registered above, so this line has to come
		// after addTextChangedListener for the font to follow the text.
		myTextView.setText(activity.getString(R.string.bytes,decimalFormat.format(get_memory())));
		// email address field:
		final EditText edit2 = (EditText)dialog.findViewById(R.id.mail);
		// Works like the name watcher but with smaller fonts. A length of 22 gives 19, 30 gives 16
		// and 10 gives 25; empty text or more than 32 characters gives 13.
		edit2.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				freeTries = 0; readTries = 0; writeTries = 0; saveTries = 0;
				if(freeEnabled)
				{
					if(readPrefFrom(ProjectDialog.this,"free").equals("1"))
					{
						dialog.findViewById(R.id.free).setVisibility(View.VISIBLE);
						writePrefFrom(ProjectDialog.this,"free","1");
					}
					else
					{
						dialog.findViewById(R.id.free).setVisibility(View.GONE);
						writePrefFrom(ProjectDialog.this,"free","0");
					}
				}
				else
				{
					dialog.findViewById(R.id.free).setVisibility(View.GONE);
					writePrefFrom(ProjectDialog.this,"free","0");
				}
				EditText edit = (EditText)dialog.findViewById(R.id.mail);
				String m_Text = edit.getText().toString();
				InputFilter filter = new SpaceRejectFilterTwo(m_Text);
				edit.setFilters(new InputFilter[] {filter});
				if(edit.getText().length() != 0 && edit.getText().length() <= 32)
				{edit.setTextSize(edit.getText().length() > 26 ? 16 : edit.getText().length() > 20 ? 19 : edit.getText().length() > 14 ? 22 : 25);}
				else
				{edit.setTextSize(13);}
				CheckBox checkBox = (CheckBox)dialog.findViewById(R.id.open);
				openChecked = false; checkBox.setChecked(false); // email address changed = open forever unchecked
			}

			@Override
			public void afterTextChanged(Editable s){}
		});
		// read & write password fields:
		final EditText edit3 = (EditText)dialog.findViewById(R.id.read);
		// Unlike the name and address watchers, this one leaves the open flag alone. The font
		// drops to 13 beyond 8 characters and is 19 otherwise, empty included.
		edit3.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				freeTries = 0; readTries = 0; writeTries = 0; saveTries = 0;
				if(freeEnabled)
				{
					if(readPrefFrom(ProjectDialog.this,"free").equals("1"))
					{
						dialog.findViewById(R.id.free).setVisibility(View.VISIBLE);
						writePrefFrom(ProjectDialog.this,"free","1");
					}
					else
					{
						dialog.findViewById(R.id.free).setVisibility(View.GONE);
						writePrefFrom(ProjectDialog.this,"free","0");
					}
				}
				else
				{
					dialog.findViewById(R.id.free).setVisibility(View.GONE);
					writePrefFrom(ProjectDialog.this,"free","0");
				}
				EditText edit = (EditText)dialog.findViewById(R.id.read);
				String m_Text = edit.getText().toString();
				InputFilter filter = new SpaceRejectFilterThree(m_Text);
				edit.setFilters(new InputFilter[] {filter});
				if(edit.getText().length() > 8)
				{edit.setTextSize(13);}
				else
				{edit.setTextSize(19);}
			}

			@Override
			public void afterTextChanged(Editable s){}
		});
		// Identical to the read password watcher, but with its own filter class on the write
		// field.
		final EditText edit4 = (EditText)dialog.findViewById(R.id.writ);
		edit4.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				freeTries = 0; readTries = 0; writeTries = 0; saveTries = 0;
				if(freeEnabled)
				{
					if(readPrefFrom(ProjectDialog.this,"free").equals("1"))
					{
						dialog.findViewById(R.id.free).setVisibility(View.VISIBLE);
						writePrefFrom(ProjectDialog.this,"free","1");
					}
					else
					{
						dialog.findViewById(R.id.free).setVisibility(View.GONE);
						writePrefFrom(ProjectDialog.this,"free","0");
					}
				}
				else
				{
					dialog.findViewById(R.id.free).setVisibility(View.GONE);
					writePrefFrom(ProjectDialog.this,"free","0");
				}
				EditText edit = (EditText)dialog.findViewById(R.id.writ);
				String m_Text = edit.getText().toString();
				InputFilter filter = new SpaceRejectFilterFour(m_Text);
				edit.setFilters(new InputFilter[] {filter});
				if(edit.getText().length() > 8)
				{edit.setTextSize(13);}
				else
				{edit.setTextSize(19);}
			}

			@Override
			public void afterTextChanged(Editable s){}
		});
		// set buttons
		View zero = dialog.findViewById(R.id.more);
		zero.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				submitMode(ProjectDialog.this,0);
			}

		});
		View one = dialog.findViewById(R.id.lese);
		one.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				submitMode(ProjectDialog.this,1);
			}

		});
		View two = dialog.findViewById(R.id.save);
		two.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				submitMode(ProjectDialog.this,2);
			}

		});
		View three = dialog.findViewById(R.id.away);
		three.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				submitMode(ProjectDialog.this,3);
			}

		});
		View four = dialog.findViewById(R.id.free);
		four.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				submitMode(ProjectDialog.this,4);
			}

		});
		// show dialog & fill the fields from the preferences
		if(activity.isDestroyed())
		{
			return;
		}
		// Shown only while the activity is alive. The field fills that follow fire every watcher,
		// and the name and address watchers uncheck the open box before the open preference
		// restores it.
		dialog.show();
		edit1.setText(readPrefFrom(this,"name"));
		// A stored address wins; otherwise the GPUID account name is used, which stays empty if it
		// was never stored.
		if(!readPrefFrom(this,"mail").equals(""))
		{
			edit2.setText(readPrefFrom(this,"mail"));
		}
		else
		{
			edit2.setText(readPrefFrom(this,"GPUID"));
		}
		edit3.setText(readPrefFrom(this,"read"));
		edit4.setText(readPrefFrom(this,"writ"));
		// open holds 0 or 1. Any other number leaves the box unchecked, as the watchers left it,
		// and a non-numeric value makes parseInt throw.
		if(!readPrefFrom(this,"open").equals(""))
		{
			int nu = Integer.parseInt(readPrefFrom(this,"open"));
			switch(nu)
			{
				case 0:
					openChecked = false;
					check.setChecked(false);
					break;
				case 1:
					openChecked = true;
					check.setChecked(true);
					break;
				default:
					break;
			}
		}
		// The write controls need all three: the contacts permission, accept not equal to 0 and
		// consent not equal to 0. An unset, empty accept or consent counts as given here.
		if(activity.checkSelfPermission(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED || readPrefFrom(this,"accept").equals("0")
		  || readPrefFrom(this,"consent").equals("0"))
		{
            dialog.findViewById(R.id.writ).setVisibility(View.INVISIBLE);
			dialog.findViewById(R.id.save).setVisibility(View.INVISIBLE);
			dialog.findViewById(R.id.away).setVisibility(View.INVISIBLE);
		}
		else
		{
			dialog.findViewById(R.id.writ).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.save).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.away).setVisibility(View.VISIBLE);
			Account[] accounts = AccountManager.get(activity).getAccountsByType("com.google");
			if(accounts.length > 0)
			{
				writePrefFrom(this, "GPUID", accounts[0].name);
			}
		}
		if(activity.isDestroyed())
		{
			return;
		}
		// The connection is opened with a callback that does nothing, then in-app purchases and
		// subscriptions are requested. getEligibleSkus in submitMode later decides on them.
		purchases = new CheckPurchases(activity);
		purchases.connect(new NoOpCallback());
		purchases.loadInAppPurchases();
		purchases.loadSubscriptions();
		// After this line, no code here makes the free button visible again. A free flag stored as
		// 1 only shows up when a new dialog is built.
		freeEnabled = false;
	}

	// validates the form for the given mode, hands pending purchases to the purchase dialog and otherwise sends the form
	private static void submitMode(ProjectDialog pd, int newMode)
	{
		// The gates run in this order: purchases, the cloud lock for modes 2 to 4, the
		// pendingSteps guard, the owner address, the presence and format of the address for modes
		// 1 to 4, the name and read password for modes 1 to 4, the write password for modes 2 to
		// 4, the repeat confirmation and the network. Only then does the request start.
		pd.mode = newMode;
		// Clearing first drops the previous listing, both the rows and the grid entries, so a new
		// reply never mixes with old rows.
		pd.clearRows();
		// A null result shows failed and closes the form. A single clean entry shows the clean
		// status and closes it. Any other non-empty list opens the purchase dialog and closes the
		// form. An empty list lets the checks below run.
		List<String> list = pd.purchases.getEligibleSkus(newMode,((EditText)pd.dialog.findViewById(R.id.name)).getText().toString(),
			((EditText)pd.dialog.findViewById(R.id.mail)).getText().toString());
		if(list != null)
		{
			if(list.size() > 0)
			{
				if(list.size() == 1 && list.get(0).equals("clean"))
				{
					StatusDialog status = new StatusDialog();
					status.showStatus(pd.activity,"clean",R.style.AlertIssue);
					pd.dismissDialog();
					return;
				}
				pd.writePrefFrom(pd,"retry","1"); // set persistent flag
				PurchaseDialog purDialog = new PurchaseDialog(pd.activity,list);
				pd.dismissDialog();
				return;
			}
		}
		else
		{
			StatusDialog status = new StatusDialog();
			status.showStatus(pd.activity,"failed",R.style.AlertIssue);
			pd.dismissDialog();
			return;
		}
		// A stored cloud value of locked stops modes 2 to 4 before any field check. It clears the
		// free flag and opens the popup instead, and the buttons are never hidden on this path.
		if(pd.mode > 1)
		{
			if(pd.readPrefFrom(pd,"cloud").equals("locked"))
			{
				pd.writePrefFrom(pd,"free","0");
				pd.dialog.findViewById(R.id.free).setVisibility(View.GONE);
				DDD4U_Popup popup = new DDD4U_Popup();
				popup.startFetch(pd.activity,"3D4U schutz");
				return;
			}
		}
		// The guard is 0 when idle. A press while it is nonzero only decrements it, so with a
		// value of 1 the next press brings it to 0 and the press after that goes through.
		if(pd.pendingSteps == 0)
		{
		pd.pendingSteps = 1;
		// The buttons stay hidden until a check below fails or the reply handler shows them again.
		pd.setButtonsVisibility(View.INVISIBLE); // hide buttons
		// For modes 2 to 4, if the FieldText.is test on the address field holds for the fixed
		// owner address string and the owner preference lacks this device id, the nouse message is
		// shown and nothing is sent.
		if((pd.mode > 1) && FieldText.is((EditText)pd.dialog.findViewById(R.id.mail),"owner@projects.example") &&
		  !pd.readPrefFrom(pd,"owner").contains(DeviceRegistrar.getDeviceId(pd.activity)))
		{
			pd.dialog.findViewById(R.id.free).setVisibility(View.GONE);
			pd.writePrefFrom(pd,"free","0");	// set persistent flag
			StatusDialog status = new StatusDialog();
			status.showStatus(pd.activity,"nouse",R.style.AlertIssue);
			pd.setButtonsVisibility(View.VISIBLE); // show buttons
			pd.pendingSteps = 0;
			return;
		}
		if(pd.mode != 0)
		{
		// This check and the format check below apply to modes 1 to 4. Neither resets the repeat
		// counters, unlike the name and password checks further down.
		if(FieldText.is((EditText)pd.dialog.findViewById(R.id.mail),""))
		{
			pd.dialog.findViewById(R.id.free).setVisibility(View.GONE);
			pd.writePrefFrom(pd,"free","0");
		StatusDialog status = new StatusDialog();
		status.showStatus(pd.activity,"nomail",R.style.AlertIssue);
		pd.setButtonsVisibility(View.VISIBLE); // show buttons
		pd.pendingSteps = 0;
		return;
		}
			String m_Text = ((EditText)pd.dialog.findViewById(R.id.mail)).getText().toString();
			// The pattern needs a local part of letters, digits or the characters _+&*-
			// (dot-separated groups allowed), then an @, then at least one domain label ending in
			// a dot, then 2 to 7 final letters. An address with no dot after the @ fails.
			String EMAIL_REGEX = "^[a-zA-Z0-9_+&*-]+(?:\\."+"[a-zA-Z0-9_+&*-]+)*@"+"(?:[a-zA-Z0-9-]+\\.)+[a-z"+"A-Z]{2,7}$";
			Pattern pattern = Pattern.compile(EMAIL_REGEX);
			if(m_Text == null ? true : !pattern.matcher(m_Text).matches())
			{
				pd.dialog.findViewById(R.id.free).setVisibility(View.GONE);
				pd.writePrefFrom(pd,"free","0");
			StatusDialog status = new StatusDialog();
			status.showStatus(pd.activity,"wrmail",R.style.AlertIssue);
			pd.setButtonsVisibility(View.VISIBLE); // show buttons
			pd.pendingSteps = 0;
			return;
			}
		}
		if(pd.mode > 0)
		{
		if(FieldText.is((EditText)pd.dialog.findViewById(R.id.name),""))
		{
			// A missing name or read password also resets all four counters. The confirmation then
			// starts over even if one press was already counted.
			pd.freeTries = 0; pd.readTries = 0; pd.writeTries = 0; pd.saveTries = 0;
			pd.dialog.findViewById(R.id.free).setVisibility(View.GONE);
			pd.writePrefFrom(pd,"free","0");
		StatusDialog status = new StatusDialog();
		status.showStatus(pd.activity,"noname",R.style.AlertIssue);
		pd.setButtonsVisibility(View.VISIBLE); // show buttons
		pd.pendingSteps = 0;
		return;
		}
		if(FieldText.is((EditText)pd.dialog.findViewById(R.id.read),""))
		{
			pd.freeTries = 0; pd.readTries = 0; pd.writeTries = 0; pd.saveTries = 0;
			pd.dialog.findViewById(R.id.free).setVisibility(View.GONE);
			pd.writePrefFrom(pd,"free","0");
		StatusDialog status = new StatusDialog();
		status.showStatus(pd.activity,"noread",R.style.AlertIssue);
		pd.setButtonsVisibility(View.VISIBLE); // show buttons
		pd.pendingSteps = 0;
		return;
		}
			// Only modes 2 to 4 need the write password; mode 1 sends the read password alone.
			if(pd.mode > 1)
			{
				if(FieldText.is((EditText)pd.dialog.findViewById(R.id.writ),""))
				{
					pd.freeTries = 0; pd.readTries = 0; pd.writeTries = 0; pd.saveTries = 0;
					pd.dialog.findViewById(R.id.free).setVisibility(View.GONE);
					pd.writePrefFrom(pd,"free","0");
					StatusDialog status = new StatusDialog();
					status.showStatus(pd.activity,"nosave",R.style.AlertIssue);
					pd.setButtonsVisibility(View.VISIBLE); // show buttons
					pd.pendingSteps = 0;
					return;
				}
			}
		}
		// The counter is post-incremented. On the first press of a mode button it reads 0, so the
		// repeat message is shown and the method returns with the counter at 1. The second press
		// finds 1 and goes on. Clearing the other counters means a switch to another button starts
		// over. Mode 0 needs no repeat.
		if(pd.mode == 1)
		{
			if(pd.readTries++ == 0)
			{
				pd.freeTries = 0; pd.writeTries = 0; pd.saveTries = 0; // do not allow different modes
				StatusDialog status = new StatusDialog();
				status.showStatus(pd.activity,"repeat",R.style.AlertConfirm);
				// keep dialog open & do not send form but abort here, let user verify name/credentials
				pd.setButtonsVisibility(View.VISIBLE); // show buttons
				pd.pendingSteps = 0;
				return;
			}
		}
			else
		if(pd.mode == 2)
		{
			if(pd.saveTries++ == 0)
			{
				pd.freeTries = 0; pd.readTries = 0; pd.writeTries = 0; // do not allow different modes
				StatusDialog status = new StatusDialog();
				status.showStatus(pd.activity,"repeat",R.style.AlertConfirm);
				pd.setButtonsVisibility(View.VISIBLE); // show buttons
				pd.pendingSteps = 0;
				return;
			}
		}
		else
		if(pd.mode == 3)
		{
			if(pd.writeTries++ == 0)
			{
				pd.freeTries = 0; pd.readTries = 0; pd.saveTries = 0; // do not allow different modes
				StatusDialog status = new StatusDialog();
				status.showStatus(pd.activity,"repeat",R.style.AlertConfirm);
				pd.setButtonsVisibility(View.VISIBLE); // show buttons
				pd.pendingSteps = 0;
				return;
			}
		}
		else
		if(pd.mode == 4)
		{
				if(pd.freeTries++ == 0)
				{
					pd.readTries = 0; pd.writeTries = 0; pd.saveTries = 0; // do not allow different modes
					StatusDialog status = new StatusDialog();
					status.showStatus(pd.activity,"repeat",R.style.AlertConfirm);
					pd.setButtonsVisibility(View.VISIBLE); // show buttons
					pd.pendingSteps = 0;
					return;
				}
		}
		// When there is no network, the counters are reset, so once the device is connected both
		// confirmation presses are needed again.
		if(!pd.isNetworkConnected(pd.activity))
		{
			StatusDialog status = new StatusDialog();
			status.showStatus(pd.activity,"online",R.style.AlertIssue);
			pd.setButtonsVisibility(View.VISIBLE); // show buttons
			pd.pendingSteps = 0;
			pd.dialog.findViewById(R.id.free).setVisibility(View.GONE);
			pd.freeTries = 0; pd.readTries = 0; pd.writeTries = 0; pd.saveTries = 0;
			return;
		}
		// From here the request is sent. Modes 1 and 2 also store lock as locked, which the reply
		// handler sets back to unlocked.
		pd.writePrefFrom(pd,"free","0");
		if(pd.mode == 1 || pd.mode == 2)
		{
			pd.writePrefFrom(pd,"lock","locked"); // set persistent flag
		}
		pd.dialog.findViewById(R.id.free).setVisibility(View.GONE); // display no longer free project
		pd.writePrefFrom(pd,"free","0"); // set persistent flag
		// The pd.new syntax is needed because ProjectLoadTask is an inner class that reads this
		// dialog's fields and views.
		pd.new ProjectLoadTask().execute();
		}
		else
		{
			pd.pendingSteps--;
		}
	}
	
	/**
	 * Runs one request for the current mode. onPreExecute builds the URL from the form on the UI
	 * thread, doInBackground runs the GET and keeps the body in response, and onPostExecute parses
	 * the body and acts on it.
	 */
	private class ProjectLoadTask extends AsyncTask<Void, Void, Void>
	{	
		/**
		 * Start index of the next block of 32 bodies in the mode 2 save loop. The handler resets
		 * it before each run.
		 */
		private short offset = 0;
		private HttpsURLConnection con;
		private StringBuffer url;
		private String response;
		
		// build the request url from the form fields:
		@Override protected void onPreExecute()
		{
			super.onPreExecute();
			// the typed fields are percent-encoded, so & = # % and the like stay inside their value
			url = new StringBuffer("https://www.projects.example/project.php?schutz="+
			readPrefFrom(ProjectDialog.this,"schutz")+"&mode="+mode+"&email="+Uri.encode(((EditText)dialog.findViewById(R.id.mail)).getText().toString()));
			// Parameters build up by mode. Mode 0 sends only schutz, mode and email; mode 1 adds
			// project and read; modes 2 to 4 add save; only mode 2 adds size, the device id, GPUID
			// and open.
			if(mode > 0)
			{
				url.append("&project="+Uri.encode(((EditText)dialog.findViewById(R.id.name)).getText().toString())+ // project name
				"&read="+Uri.encode(((EditText)dialog.findViewById(R.id.read)).getText().toString())); // read password
			}
			if(mode > 1)
			{
				url.append("&save="+Uri.encode(((EditText)dialog.findViewById(R.id.writ)).getText().toString())); // write password
			}
			if(mode == 2)
			{
			 url.append("&size="+get_memory());
			}
			if(mode == 2)
			{
			 url.append("&AID="+DeviceRegistrar.getDeviceId(activity));
			}
			if(mode == 2)
			{
			 url.append("&GPUID="+readPrefFrom(ProjectDialog.this,"GPUID"));
			}
			if(mode == 2)
			{
			 // open is sent as 0 or 1, and openChecked takes the same value before the reply
			 // arrives.
			 int open = 0; if(((CheckBox)dialog.findViewById(R.id.open)).isChecked()){open = 1;}
			 url.append("&open="+open);
			 if(open == 1)
			 {
				 openChecked = true;
			 }
			 else{openChecked = false;}
			}
			// The progress bar sits in the activity's layout, not in the dialog's.
			activity.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		}
				
		@Override protected Void doInBackground(Void... voids)
		{
			// The URL is copied and the buffer dropped. Any space still in it, such as from the
			// schutz preference value, which is not encoded, becomes %20.
			String altered = new String(url);
			altered = altered.replaceAll(" ","%20");
			url = null;
			try
            {
                URL urlObj = new URL(altered);
                con = (HttpsURLConnection)urlObj.openConnection();

                // Only a 200 reply is read. Any other status code, or an IOException anywhere in
                // the request, leaves response null, and onPostExecute reports that as the action
                // message.
                if(con.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
					response = readStream(con.getInputStream());
                }
			}
            catch(IOException ignored){}
            finally
            {
				if(con != null){con.disconnect();}
            }
			return null;
		}
		
		@Override protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// Releases the lock and shows the buttons, but pendingSteps keeps its value of 1. The
			// next press therefore only resets the guard, and the press after it sends.
			if(response == null)
			{
				StatusDialog status = new StatusDialog();
				status.showStatus(activity,"action",R.style.AlertIssue);
				activity.findViewById(R.id.progressBar).setVisibility(View.GONE);
				writePrefFrom(ProjectDialog.this,"lock","unlocked");
				showButtons(ProjectDialog.this);
				return;
			}
			// A reply without the separator is a single message key, passed straight to
			// StatusDialog. A reply with the separator is project data.
			if(!response.contains("@#\u20AC"))
			{
				// no separator in the response: it is a message key, show it:
				StatusDialog status = new StatusDialog();
				status.showStatus(activity,response,R.style.AlertIssue);
				// on a wrong password message keep the entered values:
				if(response.equals("wrread"))
				{
					// Address and name are overwritten with what was typed. The passwords are
					// stored only where no value is stored yet, so an earlier stored password is
					// kept.
					writePrefFrom(ProjectDialog.this,"mail",((EditText)dialog.findViewById(R.id.mail)).getText().toString());
					writePrefFrom(ProjectDialog.this,"name",((EditText)dialog.findViewById(R.id.name)).getText().toString());
					if(readPrefFrom(ProjectDialog.this,"read").equals(""))
					{
						writePrefFrom(ProjectDialog.this,"read",((EditText)dialog.findViewById(R.id.read)).getText().toString());
					}
					if(readPrefFrom(ProjectDialog.this,"writ").equals(""))
					{
						writePrefFrom(ProjectDialog.this,"writ",((EditText)dialog.findViewById(R.id.writ)).getText().toString());
					}
				}
				// wrsave differs from wrread in that the read password is overwritten too; only
				// the write password keeps an earlier stored value.
				if(response.equals("wrsave"))
				{
					writePrefFrom(ProjectDialog.this,"mail",((EditText)dialog.findViewById(R.id.mail)).getText().toString());
					writePrefFrom(ProjectDialog.this,"name",((EditText)dialog.findViewById(R.id.name)).getText().toString());
					writePrefFrom(ProjectDialog.this,"read",((EditText)dialog.findViewById(R.id.read)).getText().toString());
					if(readPrefFrom(ProjectDialog.this,"writ").equals(""))
					{
						writePrefFrom(ProjectDialog.this,"writ",((EditText)dialog.findViewById(R.id.writ)).getText().toString());
					}
				}
				// hide progress & show action buttons again:
				activity.findViewById(R.id.progressBar).setVisibility(View.GONE);
				writePrefFrom(ProjectDialog.this,"lock","unlocked");
				showButtons(ProjectDialog.this);
				pendingSteps = 0;
				return;
			}
			// Declared final so the row click listeners created below can still format sizes after
			// this method returns.
			NumberFormat defaultFormat = NumberFormat.getInstance();
			defaultFormat.setMaximumFractionDigits(0);
			final DecimalFormat decimalFormat = (DecimalFormat)defaultFormat;
			decimalFormat.applyPattern("#,###");

			DecimalFormatSymbols symbols = new DecimalFormatSymbols();
			decimalFormat.setDecimalFormatSymbols(symbols);
			// Also removes the grid entries of an earlier listing, keeping the grid's fixed
			// children.
			clearRows(); // empty grid and delete rows
			// split the response into rows of 13 fields, each field preceded by the separator
			int integ = 0;		
			// rowof counts pieces at 14 per row, 13 fields plus one skipped piece, so rowof/14 is
			// the index of the row being filled: 0 for pieces 0 to 13 and 1 from piece 14 on.
			int rowof = 0;
			while(true)
			{
				if(integ == -1){break;}
				rows.add((rowof/14),new ArrayList<String>());
				int prop = 0;
				while(prop != 13)
				{
					// Each field is the text between the separator found at or after integ and the
					// next separator. The +3 skips the three separator characters, and any text
					// before the first separator is ignored.
					rows.get((rowof/14)).add(response.substring((response.indexOf("@#\u20AC",integ)+3),response.indexOf("@#\u20AC",integ+3)));
					integ = response.indexOf("@#\u20AC",integ+3);
					prop++; rowof++;
				}
				// After 13 fields, one more piece is stepped over without being read. When no
				// separator follows it, indexOf returns -1 and the outer loop ends; a reply with
				// the separator therefore always yields at least one row.
				integ = response.indexOf("@#\u20AC",integ+3);
				rowof++;
			}
			// post load actions according to mode
			switch(mode)
			{
				case 0: // list the projects of the address in the grid
				{
					freeTries = 0; readTries = 0; writeTries = 0; saveTries = 0;
					boolean ownerDevice = readPrefFrom(ProjectDialog.this,"owner").contains(DeviceRegistrar.getDeviceId(activity));
					int removed = 0;
					int shown = 0;
					for(int row = 0; row < rows.size(); row++)
					{
						// A row whose field 7 is below 1 is listable. Other rows only count toward
						// removed, which leads to the delete message when nothing is shown.
						if(Integer.parseInt(rows.get(row).get(7)) < 1)
						{
							// For the fixed owner address, a row is listed only on an owner
							// device, or when its name contains the first marker string or starts
							// with the second. For every other address, all listable rows are
							// shown.
							if(!FieldText.is((EditText)dialog.findViewById(R.id.mail),"owner@projects.example") || ownerDevice
							  || rows.get(row).get(0).contains("3D4U") || rows.get(row).get(0).indexOf("Shirizu") == 0)
							{
								final TextView entry = new TextView(activity);
								entry.setText(rows.get(row).get(0));
								boolean ownerProject = rows.get(row).get(1).equals("owner@projects.example")
								  && (rows.get(row).get(0).contains("3D4U") || rows.get(row).get(0).indexOf("Shirizu") == 0);
								int color;
								// Colors alternate on the count of rows shown, not on the row
								// index, so skipped rows keep the stripes even. Owner marker
								// projects use the green pair.
								if(shown % 2 == 0)
								{
									color = ownerProject ? R.color.zebraGreen : R.color.zebraColor;
								}
								else
								{
									color = ownerProject ? R.color.greenZebra : R.color.colorZebra;
								}
								entry.setBackgroundColor(activity.getResources().getColor(color));
								entry.setTextColor(activity.getResources().getColor(R.color.colorProject));
								// A name of 20 characters is not above 32 or 24 but is above 16,
								// so it gets size 19; names of 8 characters or fewer get 25.
								entry.setTextSize(entry.getText().length() > 32 ? 13 : entry.getText().length() > 24 ? 16
								  : entry.getText().length() > 16 ? 19 : entry.getText().length() > 8 ? 22 : 25);
								entry.setPadding(8,8,8,8);
								entry.setTypeface(Typeface.DEFAULT_BOLD);
								entry.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
								grid = (GridLayout)dialog.findViewById(R.id.project_grid);
								grid.setBackgroundColor(Color.parseColor("#BBBBBB"));
								GridLayout.LayoutParams params = new GridLayout.LayoutParams();
								params.height = GridLayout.LayoutParams.WRAP_CONTENT;
								params.width = GridLayout.LayoutParams.MATCH_PARENT;
								// Spanning 4 columns from column 0 makes each entry fill a whole
								// grid row.
								params.columnSpec = GridLayout.spec(0,4);
								entry.setLayoutParams(params);
								grid.addView(entry);
								shown++;
								// The row index is captured so the click reads this row's fields
								// when it happens. The clearRows call at the end of the click
								// removes every entry, so each listing serves one pick.
								final int index = row;
								// a tapped project fills the form with its values
								entry.setOnClickListener(new View.OnClickListener()
								{
									public void onClick(View v)
									{
										freeTries = 0; readTries = 0; writeTries = 0; saveTries = 0;
										((EditText)dialog.findViewById(R.id.name)).setText(entry.getText().toString());
										writePref("name",entry.getText().toString());
										TextView sizeView = (TextView)dialog.findViewById(R.id.size);
										// Field 5 goes into the size label. Setting it fires the
										// size watcher, which resets the counters again.
										sizeView.setText(activity.getString(R.string.bytes,decimalFormat.format(Integer.parseInt(rows.get(index).get(5)))));
										// Owner marker projects also fill the address and the read
										// password from fields 1 and 3 of the row.
										if(rows.get(index).get(1).equals("owner@projects.example")
										  && (rows.get(index).get(0).contains("3D4U") || rows.get(index).get(0).indexOf("Shirizu") == 0))
										{
											((EditText)dialog.findViewById(R.id.mail)).setText(rows.get(index).get(1));
											((EditText)dialog.findViewById(R.id.read)).setText(rows.get(index).get(3));
										}
										if(rows.get(index).get(12).equals("1"))
										{
											CheckBox checkBox = (CheckBox)dialog.findViewById(R.id.open);
											openChecked = true; checkBox.setChecked(true);
										}
										else
										{
											CheckBox checkBox = (CheckBox)dialog.findViewById(R.id.open);
											openChecked = false; checkBox.setChecked(false);
										}
										writePref("open",rows.get(index).get(12));
										// A password is stored only when no value is stored yet,
										// taken from whatever the field holds after the pick.
										if(readPref("read").equals(""))
										{
											writePref("read",((EditText)dialog.findViewById(R.id.read)).getText().toString());
										}
										if(readPref("writ").equals(""))
										{
											writePref("writ",((EditText)dialog.findViewById(R.id.writ)).getText().toString());
										}
										clearRows();
									}
								});
							}
						}
						else
						{
							removed++;
						}
					}
					// When any row was shown, field 6 of the first row is checked, and a value
					// other than 1 shows verify once for the whole listing.
					if(shown != 0)
					{
						if(!(Integer.parseInt(rows.get(0).get(6))== 1))
						{
							StatusDialog status = new StatusDialog();
							status.showStatus(activity,"verify",R.style.AlertIssue);
						}
					}
					else if(removed > 0)
					{
						StatusDialog status = new StatusDialog();
						status.showStatus(activity,"delete",R.style.AlertIssue);
					}
					// The first row exists here because the parse loop always adds one, and its
					// field 1 becomes the stored address.
					writePrefFrom(ProjectDialog.this,"mail",rows.get(0).get(1));
					if(readPrefFrom(ProjectDialog.this,"name").equals(""))
					{
						writePrefFrom(ProjectDialog.this,"name",((EditText)dialog.findViewById(R.id.name)).getText().toString());
					}
					if(readPrefFrom(ProjectDialog.this,"read").equals(""))
					{
						writePrefFrom(ProjectDialog.this,"read",((EditText)dialog.findViewById(R.id.read)).getText().toString());
					}
					if(readPrefFrom(ProjectDialog.this,"writ").equals(""))
					{
						writePrefFrom(ProjectDialog.this,"writ",((EditText)dialog.findViewById(R.id.writ)).getText().toString());
					}
					// Mode 0 keeps the dialog open so a project can be picked, and it returns
					// before the shared ending that would dismiss the dialog.
					activity.findViewById(R.id.progressBar).setVisibility(View.GONE);
					writePrefFrom(ProjectDialog.this,"lock","unlocked");
					showButtons(ProjectDialog.this);
					pendingSteps = 0;
					return;
				}
				case 1: // read project: load its data
				{
					freeTries = 0; readTries = 0; writeTries = 0; saveTries = 0;
					// A row with field 7 above 0, or with a size field 5 of 0, counts as deleted.
					// integ is reused below as a success flag, where 1 means go on.
					if((Integer.parseInt(rows.get(0).get(7)) > 0) || (Integer.parseInt(rows.get(0).get(5))== 0))
					{
						StatusDialog status = new StatusDialog();
						status.showStatus(activity,"delete",R.style.AlertIssue);
						integ = 0;
					}
					else
					{
						// authentication flag rows[0][6]:
						if(!(Integer.parseInt(rows.get(0).get(6))== 1))
						{
							StatusDialog status = new StatusDialog();
							status.showStatus(activity,"verify",R.style.AlertIssue);
						}
						integ = 1;
					}
					if(integ == 1)
					{
						writePrefFrom(ProjectDialog.this,"name",rows.get(0).get(0));
						writePrefFrom(ProjectDialog.this,"mail",rows.get(0).get(1));
						// The typed read password must equal field 3. Only then is it stored;
						// otherwise wrread is shown and integ becomes 0.
						if(((EditText)dialog.findViewById(R.id.read)).getText().toString().equals(rows.get(0).get(3)))
						{
							writePrefFrom(ProjectDialog.this,"read",rows.get(0).get(3));
						}
						else
						{
							StatusDialog status = new StatusDialog();
							status.showStatus(activity,"wrread",R.style.AlertIssue);
							integ = 0;
						}
					}
					// Any preference still empty is filled from the form, so a failed load still
					// remembers what was typed.
					if(readPrefFrom(ProjectDialog.this,"name").equals(""))
					{
						writePrefFrom(ProjectDialog.this,"name",((EditText)dialog.findViewById(R.id.name)).getText().toString());
					}
					if(readPrefFrom(ProjectDialog.this,"mail").equals(""))
					{
						writePrefFrom(ProjectDialog.this,"mail",((EditText)dialog.findViewById(R.id.mail)).getText().toString());
					}
					if(readPrefFrom(ProjectDialog.this,"read").equals(""))
					{
						writePrefFrom(ProjectDialog.this,"read",((EditText)dialog.findViewById(R.id.read)).getText().toString());
					}
					if(readPrefFrom(ProjectDialog.this,"writ").equals(""))
					{
						writePrefFrom(ProjectDialog.this,"writ",((EditText)dialog.findViewById(R.id.writ)).getText().toString());
					}
					if(integ == 1)  	
					{
						// A field 10 of 1 means locked. The project data is not fetched, the lock
						// is released and loaded is set to new; with the permission granted and
						// accept and consent at 1, free is stored as 1 for the next dialog.
						if(Integer.parseInt(rows.get(0).get(10)) == 1)
						{
							StatusDialog status = new StatusDialog();
							status.showStatus(activity,"locked",R.style.AlertIssue);
							writePrefFrom(ProjectDialog.this,"lock","unlocked");
							writePrefFrom(ProjectDialog.this,"loaded","new");
							int permissionCheck = activity.checkSelfPermission(android.Manifest.permission.READ_CONTACTS);
							if((permissionCheck == 0) && readPrefFrom(ProjectDialog.this,"accept").equals("1")
							  && readPrefFrom(ProjectDialog.this,"consent").equals("1"))
							{
								writePrefFrom(ProjectDialog.this,"free","1"); // set persistent flag allowing user free project to show up
							}
						}
						else
						{
							if(rows.get(0).get(12).equals("1")) // open flag rows[0][12]
							{
								CheckBox checkBox = (CheckBox)dialog.findViewById(R.id.open);
								openChecked = true; checkBox.setChecked(true);
							}
							else
							{
								CheckBox checkBox = (CheckBox)dialog.findViewById(R.id.open);
								openChecked = false; checkBox.setChecked(false);
							}
							writePrefFrom(ProjectDialog.this,"open",rows.get(0).get(12));
							// show project size rows[0][5]
							TextView myTextView = (TextView)dialog.findViewById(R.id.size);
							myTextView.setText(activity.getString(R.string.bytes,decimalFormat.format(Integer.parseInt(rows.get(0).get(5)))));			
							writePrefFrom(ProjectDialog.this,"select","3");
							// The key from field 2 goes to native code before the fetches below
							// use the same key.
							setNumber(ProjectDialog.this,Integer.parseInt(rows.get(0).get(2)));
							// fetch the project data with key rows[0][2]
							new BodiesSave(activity, "https://www.projects.example/bodiesray.php?schutz=ACCESS_KEY&num="+rows.get(0).get(2),(short) 1);
							new BodiesSave(activity, "https://www.projects.example/points.php?schutz=ACCESS_KEY&num="+rows.get(0).get(2),(short) 2);
							new BodiesSave(activity, "https://www.projects.example/fazes.php?schutz=ACCESS_KEY&num="+rows.get(0).get(2),(short) 3);
							new BodiesSave(activity, "https://www.projects.example/corners.php?schutz=ACCESS_KEY&num="+rows.get(0).get(2),(short) 4);
							new BodiesSave(activity, "https://www.projects.example/unlock.php?schutz=ACCESS_KEY&sleep=4&key="+rows.get(0).get(2),(short) 8);
						}
					}
					break;
				}
				case 2: // save project
				{
					freeTries = 0; readTries = 0; writeTries = 0; saveTries = 0;
					// A field 7 above 0 shows delete and skips everything except the preference
					// fill at the end of this case.
					if(Integer.parseInt(rows.get(0).get(7)) > 0)
					{
						StatusDialog status = new StatusDialog();
						status.showStatus(activity,"delete",R.style.AlertIssue);
					}
					else
					{
						writePrefFrom(ProjectDialog.this,"name",rows.get(0).get(0));
						writePrefFrom(ProjectDialog.this,"mail",rows.get(0).get(1));
						// authentication flag rows[0][6]:
						if(!(Integer.parseInt(rows.get(0).get(6))== 1))
						{
							StatusDialog status = new StatusDialog();
							status.showStatus(activity,"verify",R.style.AlertIssue);
						}
						// read password rows[0][3]:
						if(!(((EditText)dialog.findViewById(R.id.read)).getText().toString().equals(rows.get(0).get(3))))
						{
							// A read mismatch sets integ to 0, yet the write password below is
							// still compared and stored if it matches. Each password that matches
							// is stored on its own.
							StatusDialog status = new StatusDialog();
							status.showStatus(activity,"wrread",R.style.AlertIssue);
							integ = 0;
						}
						else
						{
							writePrefFrom(ProjectDialog.this,"read",rows.get(0).get(3));
							integ = 1;
						}
						// write password rows[0][4]:
						if(!(((EditText)dialog.findViewById(R.id.writ)).getText().toString().equals(rows.get(0).get(4))))
						{
							StatusDialog status = new StatusDialog();
							status.showStatus(activity,"wrsave",R.style.AlertIssue);
							integ = 0;
						}
						else
						{
							writePrefFrom(ProjectDialog.this,"writ",rows.get(0).get(4));
						}
						if(integ == 1)
						{
							// Equal fields 9 and 8 show created. Otherwise a field 10 above 0
							// shows locked, stores free as 1 and stops the upload; any other row
							// shows changed. Both created and changed re-query purchases first.
							if(rows.get(0).get(9).equals(rows.get(0).get(8)))
							{
								if(purchases != null)
								{
								 purchases.queryPurchases();
								}
								StatusDialog status = new StatusDialog();
								status.showStatus(activity,"created",R.style.AlertConfirm);
							}
							else if(Integer.parseInt(rows.get(0).get(10)) > 0)
							{
								new StatusDialog().showStatus(activity,"locked",R.style.AlertIssue);
								writePrefFrom(ProjectDialog.this,"free","1"); // set persistent flag
								integ = 0;
							}
							else
							{
								if(purchases != null)
								{
								 purchases.queryPurchases();
								}
								StatusDialog status = new StatusDialog();
								status.showStatus(activity,"changed",R.style.AlertConfirm);
							}
						}
						// The key is handed to native code even when a password check failed.
						setNumber(ProjectDialog.this,Integer.parseInt(rows.get(0).get(2)));
						offset = 0;
						blockWarned = false; // allows one warning per save
						if(integ == 1)
						{
						 String[] bods;
						 // Blocks are taken 32 at a time from offsets 0, 32, 64 and so on. The
						 // loop goes on while the last slot of a block is filled, so with 70
						 // bodies it stops after the block at 64. Each block whose first slot is
						 // filled is posted by a new BlockCheckTask.
						 do
						 {
						  bods = fetchBodies(ProjectDialog.this,offset);  // next 32 bodies as strings
						  offset += 32;
						  // When offline, a block is skipped with an online warning for that
						  // block, and the loop still moves on to the next one.
						  if(!isOnline(ProjectDialog.this,activity))
						  {
							  StatusDialog status = new StatusDialog();
							  status.showStatus(activity,"online",R.style.AlertIssue);
						  }
						  else
						  {
							if(bods[0] != null)
							{
   							  BlockCheckTask task = new BlockCheckTask();
							  task.execute(bods);
							}
						  }
						 }
						 while(bods[31] != null);
						}
						if(integ == 1)
						{
							// After a successful save, sends an unlock with sleep 8, shows the
							// size from field 5 and takes the open flag from field 12.
							new BodiesSave(activity, "https://www.projects.example/unlock.php?schutz=ACCESS_KEY&sleep=8&key="+rows.get(0).get(2),(short) 8);
							TextView myTextView = (TextView)dialog.findViewById(R.id.size);
							myTextView.setText(activity.getString(R.string.bytes,decimalFormat.format(Integer.parseInt(rows.get(0).get(5)))));
							if(rows.get(0).get(12).equals("1")) // open flag rows[0][12]
							{
								CheckBox checkBox = (CheckBox)dialog.findViewById(R.id.open);
								openChecked = true; checkBox.setChecked(true);
							}
							else
							{
								CheckBox checkBox = (CheckBox)dialog.findViewById(R.id.open);
								openChecked = false; checkBox.setChecked(false);
							}
							writePrefFrom(ProjectDialog.this,"open",rows.get(0).get(12));
						}
					}
					// Empty preferences are filled from the form, whether or not the save went
					// through.
					if(readPrefFrom(ProjectDialog.this,"name").equals(""))
					{
						writePrefFrom(ProjectDialog.this,"name",((EditText)dialog.findViewById(R.id.name)).getText().toString());
					}
					if(readPrefFrom(ProjectDialog.this,"mail").equals(""))
					{
						writePrefFrom(ProjectDialog.this,"mail",((EditText)dialog.findViewById(R.id.mail)).getText().toString());
					}
					if(readPrefFrom(ProjectDialog.this,"read").equals(""))
					{
						writePrefFrom(ProjectDialog.this,"read",((EditText)dialog.findViewById(R.id.read)).getText().toString());
					}
					if(readPrefFrom(ProjectDialog.this,"writ").equals(""))
					{
						writePrefFrom(ProjectDialog.this,"writ",((EditText)dialog.findViewById(R.id.writ)).getText().toString());
					}
					break;
				}
				case 3:
				{
					freeTries = 0; readTries = 0; writeTries = 0; saveTries = 0;
					// A field 7 above 0 shows delete, here in the confirm style rather than the
					// issue style.
					if(Integer.parseInt(rows.get(0).get(7)) > 0)
					{
						StatusDialog status = new StatusDialog();
						status.showStatus(activity,"delete",R.style.AlertConfirm);
					}
					else
					{	// authentication flag rows[0][6]:
						if(!(Integer.parseInt(rows.get(0).get(6))== 1))
						{
							StatusDialog status = new StatusDialog();
							status.showStatus(activity,"verify",R.style.AlertIssue);
						}
						// Only the address is stored from the row. The passwords are compared with
						// fields 3 and 4 but are stored only through the empty-preference fill at
						// the end of this case.
						writePrefFrom(ProjectDialog.this,"mail",rows.get(0).get(1));
						// read password rows[0][3]:
						if(!(((EditText)dialog.findViewById(R.id.read)).getText().toString().equals(rows.get(0).get(3))))
						{
							StatusDialog status = new StatusDialog();
							status.showStatus(activity,"wrread",R.style.AlertIssue);
							integ = 0;
						}
						else
						{
							integ = 1;
						}
						// write password rows[0][4]:
						if(!(((EditText)dialog.findViewById(R.id.writ)).getText().toString().equals(rows.get(0).get(4))))
						{
							StatusDialog status = new StatusDialog();
							status.showStatus(activity,"wrsave",R.style.AlertIssue);
							integ = 0;
						}
						if(integ == 1)
						{
							// A field 10 above 0 shows locked and stores free as 1 for the next
							// dialog. Otherwise only the size label is refreshed from field 5.
							if(Integer.parseInt(rows.get(0).get(10)) > 0)
							{
								new StatusDialog().showStatus(activity,"locked",R.style.AlertIssue);
								writePrefFrom(ProjectDialog.this,"free","1"); // set persistent flag
							}
							else
							{
								TextView myTextView = (TextView)dialog.findViewById(R.id.size);
								myTextView.setText(activity.getString(R.string.bytes,decimalFormat.format(Integer.parseInt(rows.get(0).get(5)))));
							}
						}
					}
					if(readPrefFrom(ProjectDialog.this,"name").equals(""))
					{
						writePrefFrom(ProjectDialog.this,"name",((EditText)dialog.findViewById(R.id.name)).getText().toString());
					}
					if(readPrefFrom(ProjectDialog.this,"mail").equals(""))
					{
						writePrefFrom(ProjectDialog.this,"mail",((EditText)dialog.findViewById(R.id.mail)).getText().toString());
					}
					if(readPrefFrom(ProjectDialog.this,"read").equals(""))
					{
						writePrefFrom(ProjectDialog.this,"read",((EditText)dialog.findViewById(R.id.read)).getText().toString());
					}
					if(readPrefFrom(ProjectDialog.this,"writ").equals(""))
					{
						writePrefFrom(ProjectDialog.this,"writ",((EditText)dialog.findViewById(R.id.writ)).getText().toString());
					}
					break;
				}
				case 4: // free project
				{
					// The free button is hidden and cleared at once. There is no delete check
					// here; with both passwords matching and field 10 above 0, an unlock with
					// sleep 0 is requested.
					freeTries = 0; readTries = 0; writeTries = 0; saveTries = 0;
					dialog.findViewById(R.id.free).setVisibility(View.GONE);
					writePrefFrom(ProjectDialog.this,"free","0");
					// authentication flag rows[0][6]:
					if(!(Integer.parseInt(rows.get(0).get(6))== 1))
					{
						StatusDialog status = new StatusDialog();
						status.showStatus(activity,"verify",R.style.AlertIssue);
					}
					writePrefFrom(ProjectDialog.this,"mail",rows.get(0).get(1));
					if(!(((EditText)dialog.findViewById(R.id.read)).getText().toString().equals(rows.get(0).get(3))))
					{
						StatusDialog status = new StatusDialog();
						status.showStatus(activity,"wrread",R.style.AlertIssue);
						integ = 0;
					}
					else
					{
						integ = 1;
					}
					if(!(((EditText)dialog.findViewById(R.id.writ)).getText().toString().equals(rows.get(0).get(4))))
					{
						StatusDialog status = new StatusDialog();
						status.showStatus(activity,"wrsave",R.style.AlertIssue);
						integ = 0;
					}
					if(integ == 1)
					{
						if(Integer.parseInt(rows.get(0).get(10)) > 0)
						{
							new BodiesSave(activity, "https://www.projects.example/unlock.php?schutz=ACCESS_KEY&sleep=0&key="+rows.get(0).get(2),(short) 8);
						}
					}
					if(readPrefFrom(ProjectDialog.this,"name").equals(""))
					{
						writePrefFrom(ProjectDialog.this,"name",((EditText)dialog.findViewById(R.id.name)).getText().toString());
					}
					if(readPrefFrom(ProjectDialog.this,"mail").equals(""))
					{
						writePrefFrom(ProjectDialog.this,"mail",((EditText)dialog.findViewById(R.id.mail)).getText().toString());
					}
					if(readPrefFrom(ProjectDialog.this,"read").equals(""))
					{
						writePrefFrom(ProjectDialog.this,"read",((EditText)dialog.findViewById(R.id.read)).getText().toString());
					}
					if(readPrefFrom(ProjectDialog.this,"writ").equals(""))
					{
						writePrefFrom(ProjectDialog.this,"writ",((EditText)dialog.findViewById(R.id.writ)).getText().toString());
					}
					break;
				}
				
				// A mode outside 0 to 4 leaves the lock, the buttons and pendingSteps as they
				// were.
				default:
					return;				
			}
			// The shared ending for modes 1 to 4 releases the lock, shows the buttons, clears the
			// guard and then closes the dialog, which also disconnects purchases.
			writePrefFrom(ProjectDialog.this,"lock","unlocked");
			showButtons(ProjectDialog.this);
			pendingSteps = 0;
			dismissDialog();
		}
	}
	
	// posts a block of bodies to the server; a reply other than "1" counts as failure
	private class BlockCheckTask extends AsyncTask<String[], Void, Void>
	{
	private HttpsURLConnection con;
	/**
	 * Starts true. It turns false on a first reply line other than 1 or on any exception; an empty
	 * reply keeps it true.
	 */
	private boolean blocked = true;

	@Override protected void onPreExecute(){super.onPreExecute();}
	
	/**
	 * pairs[0] is the block. Null slots are skipped, and the remaining bodies are written one
	 * after another with no separator added, as the form-encoded POST body.
	 */
	@Override protected Void doInBackground(String[]... pairs)
	{
		try
        {
			blocked = true;
            URL urlObj = new URL("https://www.projects.example/blockraz.php");
            con = (HttpsURLConnection)urlObj.openConnection();
			con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            con.setUseCaches(false);
           	try(DataOutputStream wr = new DataOutputStream(con.getOutputStream()))
           	{
       			boolean postExists = false;
       			for(String body : pairs[0])
       			{
       				if(body != null)
       				{
       					postExists = true;
       					wr.writeBytes(body);
       				}
       			}
       			if(postExists)
       			{
       				wr.flush();
       			}
       		}
       		try(BufferedReader is = new BufferedReader(new InputStreamReader(con.getInputStream())))
       		{
       			// Only the first line of the reply is checked.
       			String resLine = is.readLine();
   				if(resLine != null)
						{
							if(!resLine.equals("1"))
							{
								blocked = false;
							}
						}
       		}
        }
		catch(Exception ignored){blocked = false;}
			return null;
       }
 
      @Override protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            if(con != null){con.disconnect();}
            // The warning appears once per save run, because all tasks of that run share
            // blockWarned and their onPostExecute calls run on the UI thread.
            if(!blocked && !blockWarned)
            {
            StatusDialog status = new StatusDialog();
            status.showStatus(activity,"noblock",R.style.AlertIssue);
            blockWarned = true;
            }
        }
}
	
	// clears the loaded rows and removes the project entries added to the grid (the first 12 children stay)
	private void clearRows()
	{
		// Inner lists are cleared before the outer list. The grid's children at indexes 0 to 11
		// stay, so listing entries must come after them.
		for(int i = rows.size() - 1; i > -1; i--)
		{
			rows.get(i).clear();
		}
		rows.clear();
		// grid stays null until a listing has added an entry, and clearing before that touches
		// only rows.
		if(grid != null)
		{
			for(int j = grid.getChildCount() - 1; j > 11; j--)
			{
				grid.removeViewAt(j);
			}
		}
	}
	
	// helper method for shared preference persistence:
	private void writePref(String pref, String value)
	{
		// Every key used by this class goes to the default shared preferences of the application
		// context. commit writes before it returns.
		SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		SharedPreferences.Editor ed;
       	ed = pre.edit();
       	ed.putString(pref,value);
	    ed.commit(); // if this returns false, saving has failed immediately
	}
	
	// helper method for shared preference retrieval, "" if not set:
	private String readPref(String pref)
	{
		SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		// The empty default is why several checks compare with the empty string, and why the
		// number parsing in the constructor needs the keys to be set.
		return pre.getString(pref,"");
	}
	
	// shows the action buttons again:
	private static void showButtons(ProjectDialog pd)
	{
		pd.setButtonsVisibility(View.VISIBLE);
	}
	
	// helper method for hiding and showing the action buttons; write buttons stay invisible without permission and consent:
	private void setButtonsVisibility(int visible)
	{
		// more and lese follow the argument. The write field and the save and away buttons follow
		// it only with the permission and consent, so showing the buttons never reveals them
		// otherwise. The free button is not handled here.
		dialog.findViewById(R.id.more).setVisibility(visible);
		dialog.findViewById(R.id.lese).setVisibility(visible);
		int permissionCheck = activity.checkSelfPermission(android.Manifest.permission.READ_CONTACTS);
		if(permissionCheck != PackageManager.PERMISSION_GRANTED || readPrefFrom(this,"accept").equals("0") || readPrefFrom(this,"consent").equals("0"))
		{
            dialog.findViewById(R.id.writ).setVisibility(View.INVISIBLE);
			dialog.findViewById(R.id.save).setVisibility(View.INVISIBLE);
			dialog.findViewById(R.id.away).setVisibility(View.INVISIBLE);
		}
		else
		{
			dialog.findViewById(R.id.writ).setVisibility(visible);
			dialog.findViewById(R.id.save).setVisibility(visible);
			dialog.findViewById(R.id.away).setVisibility(visible);
		}
	}

	 // reads the whole stream into one string, line breaks dropped; null when the read breaks off:
	 private String readStream(InputStream is)
	 {
	  // Lines are joined without any line break, so a two-line reply of a and b becomes ab.
	  StringBuilder sB = new StringBuilder();
	  BufferedReader r = null;
	  		try
	 		{
	  			r = new BufferedReader(new InputStreamReader(is));
	 			for(String line; (line = r.readLine()) != null;)
	 			{sB.append(line);}
	 		}
	 		catch(IOException e)
	 		{
	 			e.printStackTrace();
	 			return null; // a broken read is no reply
		    }
	        finally
	        {
	            // The reader is closed in every case, and closing a BufferedReader also closes the
	            // wrapped stream.
	            if(r != null)
				{
	 				try
	 				{
	 					r.close();
					}
		            catch(IOException e)
	                {
			            e.printStackTrace();
		            }
			    }
	        }
	        return sB.toString();
	 }
	
	// true if a network connection is active:
	private boolean isNetworkConnected(Activity pActivity)
	{
		// No active network info, null, is treated as offline.
		ConnectivityManager conMan = (ConnectivityManager)pActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMan.getActiveNetworkInfo();
		if(netInfo != null && netInfo.isConnected())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	// clears the rows, disconnects the purchase check and closes the dialog:
	protected void dismissDialog()
	{
		// Leaves purchases null. submitMode expects it to be set, so after this only a new
		// ProjectDialog can submit.
		clearRows();
		pendingSteps = 0;
		if(purchases !=null)
		{
			purchases.disconnect();
		}
		purchases = null; // discard CheckPurchases
		if(dialog != null)
		{
			dialog.hide(); dialog.dismiss(); dialog.cancel();
		}
	}

	/**
	 * Static wrappers let the static submitMode reach the instance helpers through an explicit
	 * instance.
	 */
	private static void writePrefFrom(ProjectDialog pd, String pref, String value)
	{
		pd.writePref(pref,value);
	}

	private static String readPrefFrom(ProjectDialog pd, String pref)
	{
		return pd.readPref(pref);
	}

	private static String[] fetchBodies(ProjectDialog pd, short skip)
	{
		// Always asks for 32, matching the step of 32 and the test of the last slot in the save
		// loop.
		return pd.getBodies(skip,(short)32);
	}

	private static boolean isOnline(ProjectDialog pd, Activity activity)
	{
		return pd.isNetworkConnected(activity);
	}

	private static void setNumber(ProjectDialog pd, int nummer)
	{
		pd.set_nummer(nummer);
	}
}
