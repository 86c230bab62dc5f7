/*
 * Builds and shows a settings dialog where the user picks local or cloud storage, toggles an
 * option backed by native code, and ticks up to three consent checkboxes, all stored as strings in
 * the app's default SharedPreferences. The constructor does all the work: it seeds missing
 * preference keys with "0", restores the radio and checkbox states from those keys, attaches a
 * click listener to each view, and finally shows the dialog. Consent changes are only submitted
 * through the OK button, and the checkbox listeners together with updateOkayVisibility decide
 * whether that button is visible by comparing each ticked box with its stored value. The link
 * entries open language-specific web pages in the browser, and close() tears down both the dialog
 * and the billing connection held in purchases.
 */
package ddd.dispair.eu;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import android.app.AlertDialog;

import com.android.billingclient.api.SkuDetails;

import alerts.ConsentLoader;
import alerts.ConsentManager;
import alerts.DeviceRegistrar;
import alerts.ScrollToBottomTask;
import alerts.StatusDialog;


import ddd.dispair.eu.billing.CheckPurchases;

import app.billing.PurchaseDialog;


import java.util.List;
import java.util.Locale;

public class BasicsDialog {
  //Variablen deklarieren.
  public Dialog dialog;
  /**
   * Every preference read and write goes through this activity's application context, so it must
   * stay set for the object's whole lifetime, including after close().
   */
  public final Activity activity;
  /**
   * Built only while it is still null, so one PurchaseDialog is kept for the life of this object.
   */
  public PurchaseDialog skuDialog = null;      // Dialog mit den Preisen, wird bei Bedarf erzeugt
  /**
   * Set by the remove entry and cleared by the storage, lipos and consent-checkbox listeners.
   * While it is true, the OK handler also passes the stored "remove" value to ConsentManager.
   */
  public boolean removeRequested = false;
  /**
   * Disconnected and nulled by close(), so a second close() skips the disconnect.
   */
  public CheckPurchases purchases = null;
  /**
   * Tracks whether local storage is selected. The cloud listener reads the previous value so that
   * checkCloud runs only on a switch from local to cloud.
   */
  public boolean localStorage = false;
  public final static int DEFAULT_CODE = 0;

  static {
    // Runs once when the class is first loaded, before any constructor, so that setlipos is bound
    // before the constructor calls it. If the library cannot be loaded, class initialisation
    // fails.
    System.loadLibrary("My3D");                   //Native Bibliothek laden
  }

  /**
   * Handles a dialog that was never created, which happens when the constructor returned early on
   * a destroyed activity.
   */
  public final void close()                            //Dialog schließen.
  {
    if (dialog !=null) {
      dialog.hide();
      dialog.dismiss();
      dialog.cancel();
    }
    if(purchases != null)
      purchases.disconnect();
    purchases = null;
  }


  /**
   * All setup runs synchronously and ends with show(), so creating an instance is what opens the
   * dialog. On an already destroyed activity it returns at once, leaving dialog and purchases
   * null.
   */
  public BasicsDialog(final Activity activityAkt)     //Beim Aufruf des Dialogs
  {
    this.activity = activityAkt;
    if(activity.isDestroyed())
      return;
    // This instance is only kept so that close() can disconnect it. The separate checkPurchases
    // below loads the purchases and is captured by the cloud listener.
    purchases = new CheckPurchases(activity);
    dialog = new Dialog(activity);
    dialog.setContentView(R.layout.basics_dialog);
    final CheckPurchases checkPurchases = new CheckPurchases(activity);
    checkPurchases.loadInAppPurchases();             // Verbindung mit Billing und Abgleich der per Geräte-Id bereits gekaufte Inhalte (Abos und einmalige Käufe)
    checkPurchases.loadSubscriptions();
    // Seeding "0" here means the Integer.parseInt and Short.parseShort calls further down never
    // receive an empty string for accept, device or consent.
    if(getPref("accept").equals(""))                  //Wenn Preference accept (für ja/nein) leer ist, dann
      putPref("accept", "0");		                    //Preference auf 0 setzen
    if(getPref("device").equals(""))
      putPref("device", "0");
    // On the first run of the consent key, "remove" is also cleared. The remove flow later hands
    // this value to ConsentManager.
    if(getPref("consent").equals("")){
      putPref("consent", "0");
      putPref("remove", "");
    }
    // OK stays hidden until a checkbox listener or the remove entry reveals it, so an unchanged
    // dialog offers nothing to submit.
    dialog.findViewById(R.id.okay).setVisibility(View.GONE);
    // Any stored value other than "local", including the empty value on first run, selects cloud,
    // which shows the playid checkbox and the consent view.
    if(getPref("storage").equals("local")){
      RadioButton local = dialog.findViewById(R.id.local);
      local.setChecked(true);
      dialog.findViewById(R.id.playid).setVisibility(View.GONE);
      dialog.findViewById(R.id.consent).setVisibility(View.GONE);
      localStorage = true;
    }
    else {
      RadioButton cloud = dialog.findViewById(R.id.cloud);
      cloud.setChecked(true);
      dialog.findViewById(R.id.playid).setVisibility(View.VISIBLE);
      dialog.findViewById(R.id.consent).setVisibility(View.VISIBLE);
      localStorage = false;
    }

    TextView manual = dialog.findViewById(R.id.manual);         //Element "Handbuch" finden und Click-Listener für die Aktions-Taste hinzufügen
    manual.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View view) {
        // The status dialog appears when either "trshow" or "trayce" is "1". The page opens in
        // either case.
        if(getPref("trshow").equals("1") || getPref("trayce").equals("1")) {                   //Wenn der Tracker aktiviert ist,
          new StatusDialog().showStatus(activity, "stopped", R.style.AlertConfirm);  //Zwischendialog im Vordergrund ansteuern
        }
        StringBuffer datenref = new StringBuffer ("https://www.manual-host.example/3D/handbuch.php?");
        // getLanguage gives the ISO code, so a Spanish device appends local=S& before the schutz
        // parameter, and any language other than de, es or pt falls back to U.
        String translang = Locale.getDefault().getLanguage();
        if(translang.equals("de"))
          datenref.append("local=D&");
        else if(translang.equals("es"))
          datenref.append("local=S&");
        else if(translang.equals("pt"))
          datenref.append("local=P&");
        else
          datenref.append("local=U&");
        datenref.append("schutz=ACCESS_KEY_PLACEHOLDER");
        String urlext = new String(datenref);
        // The action string equals Intent.ACTION_VIEW. startActivity throws
        // ActivityNotFoundException if no app on the device can handle the link.
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(urlext));
        activity.startActivity(intent);                 //Seite im mit Android verbundenen Standardbrowser anspringen
        // Closing here also disconnects billing, so the dialog must be reopened to use it again.
        close();
      }
    });
                    //Element "Tutorial" finden und Click-Listener für die Aktions-Taste hinzufügen
    TextView tutor = dialog.findViewById(R.id.tutor);
    // Same flow as the manual entry, but it opens the tutorial page with the same language
    // letters.
    tutor.setOnClickListener(new View.OnClickListener(){
              @Override
              public void onClick(View view) {
                if(getPref("trshow").equals("1") || getPref("trayce").equals("1")) {                   //Wenn der Tracker aktiviert ist,
                  new StatusDialog().showStatus(activity, "stopped", R.style.AlertConfirm);  //Zwischendialog im Vordergrund ansteuern
                }
                StringBuffer datenref = new StringBuffer ("https://www.manual-host.example/3D/tutorium.php?");
                String translang = Locale.getDefault().getLanguage();
                if(translang.equals("de"))
                  datenref.append("local=D&");
                else if(translang.equals("es"))
                  datenref.append("local=S&");
                else if(translang.equals("pt"))
                  datenref.append("local=P&");
                else
                  datenref.append("local=U&");
                datenref.append("schutz=ACCESS_KEY_PLACEHOLDER");
                String urlext = new String(datenref);
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(urlext));
                activity.startActivity(intent);                 //Seite im mit Android verbundenen Standardbrowser anspringen
                close();
              }
            });

    TextView prices = dialog.findViewById(R.id.prices);         //Element "Preise" finden: Preisliste zeigen, sobald alle Produktdetails geladen sind, sonst Hinweis
    prices.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View view){
        // The basics dialog is closed first, then either the price list or a "later" notice takes
        // its place.
        close();
        putPref("retry", "0");
        // Reads the static list that CheckPurchases fills. A null list, or one with fewer than 23
        // entries, shows the notice instead of the price dialog.
        List<SkuDetails> details = CheckPurchases.skuDetails;
        if(details != null && details.size() >= 23){
          if(skuDialog == null)
            skuDialog = new PurchaseDialog(activity, null);
        }
        else{
          AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertConfirm);
          builder.setTitle(R.string.prices);
          // The two-argument Html.fromHtml exists from API 24 (N). Older devices use the
          // single-argument form, and both render the HTML markup of the string resource.
          Spanned spanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                  ? Html.fromHtml(activity.getString(R.string.spater), Html.FROM_HTML_MODE_LEGACY)
                  : Html.fromHtml(activity.getString(R.string.spater));
          builder.setMessage(spanned);
          builder.create().show();
        }
      }
    });

    TextView next = dialog.findViewById(R.id.einkauf);         //Element "Abos" finden und Click-Listener für die Aktions-Taste hinzufügen
    next.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertConfirm);
        builder.setTitle(R.string.abos);
        Spanned spanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(activity.getString(R.string.preise), Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(activity.getString(R.string.preise));
        builder.setMessage(spanned);
        // The alert is built on the activity rather than on this dialog, so the close() that
        // follows leaves it on screen.
        builder.create().show();                                         //Ansteuern des weiterführenden Inhalts-Dialogs mit genaueren Informationen dazu
        close();
      }
    });

    TextView disclos = dialog.findViewById(R.id.disclos);         //Element "Privatsphäre" finden und Click-Listener für die Aktions-Taste hinzufügen
    disclos.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View view){
      AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertConfirm);
      builder.setTitle(R.string.privacy);
      Spanned spanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
              ? Html.fromHtml(activity.getString(R.string.policy), Html.FROM_HTML_MODE_LEGACY)
              : Html.fromHtml(activity.getString(R.string.policy));
      builder.setMessage(spanned);
      // As with the subscription alert, the policy text stays visible after this dialog closes
      // because it belongs to the activity.
      builder.create().show();                                         //Ansteuern des weiterführenden Inhalts-Dialogs mit genaueren Informationen dazu
      close();
      }
    });

    TextView webvers = dialog.findViewById(R.id.webvers);         //Element "Online" finden und Click-Listener für die Aktions-Taste hinzufügen
    webvers.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View view){
        if(getPref("trshow").equals("1") || getPref("trayce").equals("1")) {                   //Wenn der Tracker aktiviert ist,
          new StatusDialog().showStatus(activity, "stopped", R.style.AlertConfirm);  //Zwischendialog im Vordergrund ansteuern
        }
        // Unlike the manual and tutorial pages, this page uses lowercase letters and falls back to
        // e instead of U.
        StringBuffer datenref = new StringBuffer ("https://www.manual-host.example/3D/Privacy%20Policy.php?");
        String translang = Locale.getDefault().getLanguage();
        if(translang.equals("de"))
          datenref.append("local=d&");
        else if(translang.equals("es"))
          datenref.append("local=s&");
        else if(translang.equals("pt"))
          datenref.append("local=p&");
        else
          datenref.append("local=e&");
        datenref.append("schutz=ACCESS_KEY_PLACEHOLDER");
        String urlext = new String(datenref);
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(urlext));
        activity.startActivity(intent);                 //Seite im mit Android verbundenen Standardbrowser anspringen
        close();
      }
    });


    dialog.findViewById(R.id.local).setOnClickListener(new View.OnClickListener() {
      @Override

      public void onClick(View view) {
        // Cancelling a pending remove request first recomputes OK visibility from the checkboxes.
        // The OK that remove revealed is hidden again unless some box still differs from its
        // stored value.
        if(removeRequested)
          updateOkayVisibility(BasicsDialog.this);
        removeRequested = false;
        RadioButton local = dialog.findViewById(R.id.local);
        if(local.isChecked()){ //wenn lokale Speicherung gewählt wurde, wird die Preference "storage" auf "local" gesetzt
          dialog.findViewById(R.id.playid).setVisibility(View.GONE);
          dialog.findViewById(R.id.consent).setVisibility(View.GONE);
          putPref("storage", "local");
          // Posting delays the scroll until after the layout pass caused by the visibility change,
          // so the scroll works on the resized area.
          dialog.findViewById(R.id.basics_area).post(new Runnable() {
            public void run() {
              dialog.findViewById(R.id.basics_area).scrollTo(0, dialog.findViewById(R.id.basics_area).getTop());
            }
          });
          localStorage = true;
        }
      }
    });

    dialog.findViewById(R.id.cloud).setOnClickListener(new View.OnClickListener() {
      @Override

      public void onClick(View view) {
        if(removeRequested)
          updateOkayVisibility(BasicsDialog.this);
        removeRequested = false;
        RadioButton cloud = dialog.findViewById(R.id.cloud);
        if(cloud.isChecked()){ //wenn Cloud-Speicherung gewählt wurde, wird die Preference "storage" auf "cloud" gesetzt
          dialog.findViewById(R.id.playid).setVisibility(View.VISIBLE);
          dialog.findViewById(R.id.consent).setVisibility(View.VISIBLE);
          putPref("storage", "cloud");
          dialog.findViewById(R.id.basics_area).post(new Runnable() {
            public void run() {
              dialog.findViewById(R.id.basics_area).scrollTo(0, dialog.findViewById(R.id.basics_area).getBottom());
            }
          });
          // checkCloud runs only on a real switch from local. Clicking cloud while it is already
          // selected only rewrites the preference.
          if(localStorage)                              //Verbindung mit Billing und Abgleich der per Geräte-Id bereits gekaufte Inhalte (Abos und einmalige Käufe)
            checkPurchases.checkCloud();
          localStorage = false;
        }
      }
    });

    // At every creation, the stored lipos state is restored to the checkbox and pushed into native
    // code, so the native side matches the preference. The native result is ignored.
    if(getPref("lipos").equals("1")){
      ((CheckBox) dialog.findViewById(R.id.lipos)).setChecked(true);
      setlipos(true);
    }
    else{
      ((CheckBox) dialog.findViewById(R.id.lipos)).setChecked(false);
      setlipos(false);
    }

    // Unlike the consent boxes, lipos is stored and applied at once, without going through OK.
    dialog.findViewById(R.id.lipos).setOnClickListener(new View.OnClickListener() {
      @Override

      public void onClick(View view) {
        if(removeRequested)
          updateOkayVisibility(BasicsDialog.this);
        removeRequested = false;
        boolean isChecked = ((CheckBox) dialog.findViewById(R.id.lipos)).isChecked();
        if(isChecked){ //wenn Checkbox "ja" gewählt wurde, dann wird die Preference des Dialogs auf 1 gesetzt
          putPref("lipos", "1");
          setlipos(true);
        }
        else{ //wenn Checkbox "nein" gewählt wurde, dann wird die Preference des Dialogs auf 0 gesetzt
          putPref("lipos", "0");
          setlipos(false);
        }
      }
    });

    // Ticking always reveals OK. Unticking while accept is already "1" re-ticks the box, so a
    // stored agreement cannot be withdrawn here. Otherwise visibility is recomputed: with accept
    // "0", tick then untick makes OK appear and then hide again.
    dialog.findViewById(R.id.check).setOnClickListener(new View.OnClickListener() {
      @Override

      public void onClick(View view) {
        if (((CheckBox) dialog.findViewById(R.id.check)).isChecked()) { //wenn Checkbox "ja" gewählt wurde, wird die OK-Taste angezeigt
          new StatusDialog().showStatus(activity, "agreed", R.style.AlertConfirm);
          dialog.findViewById(R.id.okay).setVisibility(View.VISIBLE);
          dialog.findViewById(R.id.basics_area).post(new Runnable() {
            public void run() {
              dialog.findViewById(R.id.basics_area).scrollTo(0, dialog.findViewById(R.id.basics_area).getBottom());
            }
          });
        }
        else if(getPref("accept").equals("1")){//bereits zugestimmt: Haken wiederherstellen
          ((CheckBox) dialog.findViewById(R.id.check)).setChecked(true);
        }
        else{
          updateOkayVisibility(BasicsDialog.this);
        }
        // If a removal was pending, cancelling it needs one more visibility check, because the
        // remove entry had forced OK visible.
        if(removeRequested)
          updateOkayVisibility(BasicsDialog.this);
        removeRequested = false;
      }
    });

    // Same rules as the check box, keyed on the "device" preference.
    dialog.findViewById(R.id.claro).setOnClickListener(new View.OnClickListener() {
      @Override

      public void onClick(View view) {
        if (((CheckBox) dialog.findViewById(R.id.claro)).isChecked()) { //wenn Checkbox "ja" gewählt wurde, wird die OK-Taste angezeigt
          new StatusDialog().showStatus(activity, "agreed", R.style.AlertConfirm);
          dialog.findViewById(R.id.okay).setVisibility(View.VISIBLE);
          dialog.findViewById(R.id.basics_area).post(new Runnable() {
            public void run() {
              dialog.findViewById(R.id.basics_area).scrollTo(0, dialog.findViewById(R.id.basics_area).getBottom());
            }
          });
        }
        else if(getPref("device").equals("1")){//bereits zugestimmt: Haken wiederherstellen
          ((CheckBox) dialog.findViewById(R.id.claro)).setChecked(true);
        }
        else{
          updateOkayVisibility(BasicsDialog.this);
        }
        if(removeRequested)
          updateOkayVisibility(BasicsDialog.this);
        removeRequested = false;
      }
    });

    // Same rules again, keyed on "consent". This box only exists visibly while cloud storage is
    // selected.
    dialog.findViewById(R.id.playid).setOnClickListener(new View.OnClickListener() {
      @Override

      public void onClick(View view) {
        if (((CheckBox) dialog.findViewById(R.id.playid)).isChecked()) { //wenn Checkbox "ja" gewählt wurde, wird die OK-Taste angezeigt
          new StatusDialog().showStatus(activity, "agreed", R.style.AlertConfirm);
          dialog.findViewById(R.id.okay).setVisibility(View.VISIBLE);
          dialog.findViewById(R.id.basics_area).post(new Runnable() {
            public void run() {
              dialog.findViewById(R.id.basics_area).scrollTo(0, dialog.findViewById(R.id.basics_area).getBottom());
            }
          });
        }
        else if(getPref("consent").equals("1")){//bereits zugestimmt: Haken wiederherstellen
          ((CheckBox) dialog.findViewById(R.id.playid)).setChecked(true);
        }
        else{
          updateOkayVisibility(BasicsDialog.this);
        }
        if(removeRequested)
          updateOkayVisibility(BasicsDialog.this);
        removeRequested = false;
      }
    });

    dialog.findViewById(R.id.okay).setOnClickListener(new View.OnClickListener() {
      @Override

      public void onClick(View view) {
        // Each ticked box is stored as "1" and reported as 1. Unticked boxes are never written
        // back, so a stored "1" does not return to "0" here. For example, check and playid ticked
        // with claro unticked reports accept=1, device=0, cosent=1.
        boolean isChecked = ((CheckBox) dialog.findViewById(R.id.check)).isChecked();
        short accept = 0;
        short device = 0;
        short cosent = 0;
        boolean updated = false;
        if(isChecked){ //wenn Checkbox "ja" gewählt wurde, dann wird die Preference des Dialogs auf 1 gesetzt
          putPref("accept", "1");
          accept = 1;
          updated = true;
        }
        if (((CheckBox) dialog.findViewById(R.id.claro)).isChecked()) { //wenn Checkbox "ja" gewählt wurde, dann wird die Preference des Dialogs auf 1 gesetzt
          putPref("device", "1");
          device = 1;
          updated = true;
        }
        if (((CheckBox) dialog.findViewById(R.id.playid)).isChecked()) { //wenn Checkbox "ja" gewählt wurde, dann wird die Preference des Dialogs auf 1 gesetzt
          putPref("consent", "1");
          cosent = 1;
          updated = true;
        }
        // A pending removal passes the stored "remove" value and the device id to ConsentManager,
        // and also forces the ConsentLoader report below.
        if(removeRequested){
          new ConsentManager(activity, (short) 1, getPref("remove"), DeviceRegistrar.getDeviceId(activity));
          updated = true;
        }
        // updated is true if any box is ticked, even one already stored as "1", or if a removal is
        // pending. With every box clear and no removal, nothing is sent.
        if (updated)
          new ConsentLoader(activity, (short) 2, DeviceRegistrar.getDeviceId(activity), Locale.getDefault().getDisplayLanguage(), accept, device, cosent);
        // The dialog is closed before the permission prompt, so the prompt does not appear over
        // it.
        close();
        if(cosent == 1) {
          // Only a ticked playid box triggers the request, and only when READ_CONTACTS is not yet
          // granted. The outcome arrives in the activity's permission callback with request code
          // 6.
          int permissionCheckAkt = activity.checkSelfPermission(Manifest.permission.READ_CONTACTS);
          if (permissionCheckAkt != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS}, 6);  //Zugriff auf Konten und Kontakte anfordern
          }
        }
      }
    });

    // The remove entry only marks the removal. It is carried out by OK, and any other listener
    // cancels it first.
    dialog.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
      @Override

      public void onClick(View view) {
        removeRequested = true;
        dialog.findViewById(R.id.okay).setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.basics_area).post(new Runnable() {
          public void run() {
            dialog.findViewById(R.id.basics_area).scrollTo(0, dialog.findViewById(R.id.basics_area).getBottom());
          }
        });
        new StatusDialog().showStatus(activity, "entfernt", R.style.AlertIssue);
      }
    });

    // Restores the box from the stored number. Values other than 0 or 1 leave the layout default,
    // and a non-numeric value makes parseInt throw.
    if (!getPref("accept").equals("")) {                                                          //Abhängig von der Preference im letzten Aufruf diese als Status setzen
      int accepted = Integer.parseInt(getPref("accept"));
      switch (accepted) {
        case 0: {
          ( (CheckBox) dialog.findViewById(R.id.check) ).setChecked(false);
          break;
        }
        case 1: {
          ( (CheckBox) dialog.findViewById(R.id.check) ).setChecked(true);
          break;
        }
      }
    }

    if (!getPref("device").equals("")) {                                                          //Abhängig von der Preference im letzten Aufruf diese als Status setzen
      int accepted = Integer.parseInt(getPref("device"));
      switch (accepted) {
        case 0: {
          ( (CheckBox) dialog.findViewById(R.id.claro) ).setChecked(false);
          break;
        }
        case 1: {
          ( (CheckBox) dialog.findViewById(R.id.claro) ).setChecked(true);
          break;
        }
      }
    }

    // Consent "1" is rechecked at every opening. If the contacts permission has been revoked,
    // consent and "remove" are reset and 0 is reported. If it is granted, the first "com.google"
    // account name is stored as GPUID and the current values are reported again.
    if (!getPref("consent").equals("")) {
      int accepted = Integer.parseInt(getPref("consent"));
      switch (accepted) {
        case 0: {
          ( (CheckBox) dialog.findViewById(R.id.playid) ).setChecked(false);
          break;
        }
        case 1: {
          int permissionCheckAkt = activity.checkSelfPermission(Manifest.permission.READ_CONTACTS);
          if (permissionCheckAkt != PackageManager.PERMISSION_GRANTED) {
            ( (CheckBox) dialog.findViewById(R.id.playid) ).setChecked(false);
            // Short.parseShort on accept and device relies on the "0" seeding at the top of the
            // constructor.
            new ConsentLoader(activity, (short) 2, DeviceRegistrar.getDeviceId(activity), Locale.getDefault().getDisplayLanguage(), Short.parseShort(getPref("accept")), Short.parseShort(getPref("device")), (short) 0);
            putPref("consent", "0");
            putPref("remove", "");
          }
          else {
            ( (CheckBox) dialog.findViewById(R.id.playid) ).setChecked(true);
            AccountManager manager = AccountManager.get(activity);
            Account[] accounts = manager.getAccountsByType("com.google");
            // With no matching account, the array is empty and GPUID keeps whatever it held
            // before.
            if (accounts.length > 0)
              putPref("GPUID", accounts[0].name);
            new ConsentLoader(activity, (short) 2, DeviceRegistrar.getDeviceId(activity), Locale.getDefault().getDisplayLanguage(), Short.parseShort(getPref("accept")), Short.parseShort(getPref("device")), Short.parseShort(getPref("consent")));
          }
          break;
        }
      }
    }

    // The remove entry appears only when consent is not "0" and "remove" is non-empty. Consent "0"
    // clears "remove" first, so that combination always stays hidden.
    dialog.findViewById(R.id.remove).setVisibility(View.GONE);
    if(getPref("consent").equals("0")){
      putPref("remove", "");
    }
    if(!getPref("remove").equals("")){
      dialog.findViewById(R.id.remove).setVisibility(View.VISIBLE);
    }
    // Rechecked just before show(), since a dialog cannot be shown on the window of a destroyed
    // activity. Returning leaves the dialog built but hidden.
    if(activity.isDestroyed())
      return;
    // The inst text takes the device id as its format argument, and the bonus text is appended
    // directly after it.
    String translated = activity.getString(R.string.inst, DeviceRegistrar.getDeviceId(activity));
    translated += activity.getString(R.string.bonus);
    TextView zlCount = dialog.findViewById(R.id.inst);
    zlCount.setText(translated);
    dialog.show();                                              //Dialog anzeigen
  }

  /**
   * OK is visible exactly when some box is ticked while its preference is still "0", because &&
   * binds tighter than ||. For example, accept "1" with check ticked and consent "0" with playid
   * ticked makes the third clause true, so OK shows and the area scrolls down.
   */
  public static void updateOkayVisibility(final BasicsDialog basicsDialog) {
    if (basicsDialog.getPref("accept").equals("0") && ((CheckBox) basicsDialog.dialog.findViewById(R.id.check)).isChecked() ||
            basicsDialog.getPref("device").equals("0") && ((CheckBox) basicsDialog.dialog.findViewById(R.id.claro)).isChecked() ||
            basicsDialog.getPref("consent").equals("0") && ((CheckBox) basicsDialog.dialog.findViewById(R.id.playid)).isChecked()) {
      basicsDialog.dialog.findViewById( R.id.okay ).setVisibility( View.VISIBLE );
      basicsDialog.dialog.findViewById( R.id.basics_area ).post( new ScrollToBottomTask( basicsDialog ) );
    }
    else
      basicsDialog.dialog.findViewById( R.id.okay ).setVisibility( View.GONE );
  }

  /**
   * Returns "" for a missing key. SharedPreferences throws ClassCastException if the key holds a
   * non-String value.
   */
  public final String getPref(String sKey)                             //Preference auslesen.
  {                                                           //Anwendungskontext für internen Speicher anfordern
    Context context = activity.getApplicationContext();         //Standard-Einstellungen aufrufen
    SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(context);   //Wert für Key in Variable hinterlegen
    return preferences.getString(sKey, "");                   //Ergebnis zurückgeben
  }

  /**
   * commit() writes synchronously on the calling thread, which is the UI thread for every caller
   * here, so the next getPref sees the value. Its boolean result is ignored.
   */
  public final void putPref(String sKey, String sWert)                 //Preference setzen.
  {                                                           //Anwendungskontext für internen Speicher anfordern
    Context context = activity.getApplicationContext();         //Standard-Einstellungen aufrufen
    SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(context);   //Instanz des Objekts erzeugen, um Änderungen daran vornehmen zu können
    SharedPreferences.Editor editor = preferences.edit();       //Wert für Key setzen basierend auf dem übergebenen String
    editor.putString(sKey, sWert);                            //Neue Werte im Objekt persistieren
    editor.commit();
  }

  /**
   * Implemented in the library loaded by the static block. The constructor and the lipos listener
   * discard its result.
   */
  private native boolean setlipos(boolean sWert); //Einstiegspunkt in den nativen Code

  /**
   * Static access to the private native method for code that holds a BasicsDialog. It returns
   * whatever the native side returns.
   */
  public static boolean applyLipos(BasicsDialog basicsDialog, boolean checked) {
    return basicsDialog.setlipos(checked);
  }
}
