/*
 * Builds and shows a price list of in-app products from the billing data that CheckPurchases
 * collects. The constructor does all the work. It creates CheckPurchases, waits four seconds, and
 * then reads the static skuDetails, purchases and subscriptions lists. If fewer than 23 products
 * are present, it shows a retry status instead. Products are placed by matching each sku id to one
 * of 23 fixed positions, and gridIndex, which grows by 4 per matched position, picks group
 * headlines and background shades. Without a filter, the storage mode in the default preferences
 * decides which products appear; with a filter, only the listed ids appear, each with a button
 * whose click sends a PurchaseRequest and closes the dialog.
 */
package app.billing;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import ddd.dispair.eu.R;
import ddd.dispair.eu.billing.CheckPurchases;
import alerts.StatusDialog;

import java.util.List;

/**
 * Holds the activity, the billing lists taken from CheckPurchases' static fields, and the views of
 * one dialog. All fields are public and set during construction; the click listeners read
 * checkPurchases and dialog again at click time.
 */
public final class PurchaseDialog {
    public final Activity activity;
    /**
     * Created only when the activity is not destroyed. The buy click sends its request through
     * this object's billingHelper, and a null value makes the click do nothing.
     */
    public CheckPurchases checkPurchases = null;
    /**
     * Snapshot of CheckPurchases.skuDetails taken after the wait. It must hold at least 23
     * entries, one per fixed position, or the retry status is shown.
     */
    public List<SkuDetails> skuDetails = null;
    /**
     * Purchases from CheckPurchases. An entry whose first sku equals a product's id marks that
     * product as bought.
     */
    public List<Purchase> ownedPurchases;
    /**
     * Subscriptions from CheckPurchases, checked with the same first-sku rule only when
     * ownedPurchases gave no match.
     */
    public List<Purchase> restoredPurchases;
    /**
     * Stays null when too few products were loaded. The click listener checks for null before
     * closing it.
     */
    public Dialog dialog = null;
    /**
     * Container from the purchase_dialog layout that receives the legend row and one item grid per
     * shown product.
     */
    public GridLayout pricesGrid = null;
    /**
     * Grows by 4 for every matched position, whether shown or skipped. If each earlier position
     * matched exactly once, it equals 4 * i while position i picks its color and headline; for
     * example, position 7 uses 28. A duplicate id would shift every later value.
     */
    public int gridIndex = 0;

    /**
     * A null skusFilter gives the full list driven by storage mode. A non-null list limits the
     * dialog to the named ids and gives each shown item a button.
     */
    public PurchaseDialog(Activity activity, List<String> skusFilter) {
        this.activity = activity;
        // For a destroyed activity nothing is built, and neither the dialog nor the retry status
        // appears.
        if (!activity.isDestroyed()) {
            // This instance is kept in a field because the buy buttons later send purchase
            // requests through its billingHelper.
            checkPurchases = new CheckPurchases(activity);
            // An interrupt ends the wait early and is ignored, so the static lists are read in
            // whatever state they are in at that moment.
            try {
                //make sure that query of skuDetails has ended before next step
                Thread.sleep(4000);
            } catch (InterruptedException ignored) {
            }
            // Read once. A null list, or one with fewer than 23 entries, sends control to the
            // retry status at the end instead of building the dialog.
            skuDetails = CheckPurchases.skuDetails;
            // 23 is the count of fixed positions, 0 to 22, that the matching condition below
            // knows.
            if (skuDetails != null && skuDetails.size() >= 23) {
                ownedPurchases = CheckPurchases.purchases;
                restoredPurchases = CheckPurchases.subscriptions;
                dialog = new Dialog(activity);
                // The layout must provide views with the ids products and prices_grid, which are
                // looked up next.
                dialog.setContentView(R.layout.purchase_dialog);
                RelativeLayout products = dialog.findViewById(R.id.products);
                products.setBackgroundColor(Color.parseColor("#FFFFFF"));
                pricesGrid = dialog.findViewById(R.id.prices_grid);

                // Only the exact value cloud counts as cloud storage; any other or missing value
                // is treated as local storage by the rule that skips products.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                boolean cloud = sharedPreferences.getString("storage", "").equals("cloud");

                boolean done = false;
                // Becomes true once any item grid is added, so the dialog is shown only when it
                // has content.
                boolean display = false;
                // Add SkuDetails to Dialog in correct sequence
                for (int i = 0; i < skuDetails.size(); i++) {
                    if (!done) {
                        // For each position i, the whole list is scanned for the one id tied to i.
                        // Products therefore appear in position order whatever order the billing
                        // results come in. An id absent from the list leaves its position empty
                        // and does not advance gridIndex.
                        for (SkuDetails sku : skuDetails) {
                            if (!done) {
                                // Positions: 0 trial, 1 no_cloud, 2 to 5 the start_ ids, 6 to 11
                                // the more_*_device ids, 12 to 15 the more_*_mb ids, 16 to 18
                                // abo_6_*, 19 to 21 abo_12_*, and 22 sorglos. Although sorglos is
                                // listed first, it matches only when i is 22. The first position
                                // of each group is the one that gets a headline below.
                                if ((i == 0 && sku.getSku().equals("trial"))
                                        || (i == 1 && sku.getSku().equals("no_cloud"))
                                        || (i == 22 && sku.getSku().equals("sorglos"))
                                        || (i == 2 && sku.getSku().equals("start_1_device"))
                                        || (i == 3 && sku.getSku().equals("start_2_device"))
                                        || (i == 4 && sku.getSku().equals("start_3_device"))
                                        || (i == 5 && sku.getSku().equals("start_8_device"))
                                        || (i == 6 && sku.getSku().equals("more_12_device"))
                                        || (i == 7 && sku.getSku().equals("more_13_device"))
                                        || (i == 8 && sku.getSku().equals("more_18_device"))
                                        || (i == 9 && sku.getSku().equals("more_23_device"))
                                        || (i == 10 && sku.getSku().equals("more_28_device"))
                                        || (i == 11 && sku.getSku().equals("more_38_device"))
                                        || (i == 12 && sku.getSku().equals("more_1_mb"))
                                        || (i == 13 && sku.getSku().equals("more_2_mb"))
                                        || (i == 14 && sku.getSku().equals("more_4_mb"))
                                        || (i == 15 && sku.getSku().equals("more_8_mb"))
                                        || (i == 16 && sku.getSku().equals("abo_6_4"))
                                        || (i == 17 && sku.getSku().equals("abo_6_8"))
                                        || (i == 18 && sku.getSku().equals("abo_6_16"))
                                        || (i == 19 && sku.getSku().equals("abo_12_4"))
                                        || (i == 20 && sku.getSku().equals("abo_12_8"))
                                        || (i == 21 && sku.getSku().equals("abo_12_16"))) {

                                    // Created for each match but filled in only when the product
                                    // is actually shown.
                                    GridLayout.LayoutParams gridParams = new GridLayout.LayoutParams();

                                    // The first element in dialog is a legend
                                    if (skusFilter == null && i == 0) {
                                        // Built when the trial id matches at position 0 without a
                                        // filter. The legend is therefore added before every item,
                                        // even though the trial product itself is skipped further
                                        // down.
                                        GridLayout legendGrid = new GridLayout(activity);
                                        legendGrid.setColumnCount(2);

                                        TextView legend = new TextView(activity);
                                        legend.setText(R.string.legend);
                                        legend.setTypeface(Typeface.DEFAULT_BOLD);
                                        legend.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                        legend.setBackgroundColor(Color.parseColor("#9999FF"));
                                        legend.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                        legend.setPadding(28, 4, 24, 4);
                                        legend.setTextColor(Color.parseColor("#000000"));
                                        GridLayout.LayoutParams legendParams = new GridLayout.LayoutParams();
                                        legendParams.height = GridLayout.LayoutParams.WRAP_CONTENT;
                                        legendParams.width = GridLayout.LayoutParams.MATCH_PARENT;
                                        legendParams.setMargins(0, 0, 0, 0);
                                        legendParams.columnSpec = GridLayout.spec(0, 1, 1F);
                                        legendParams.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                                        legend.setLayoutParams(legendParams);
                                        legendGrid.addView(legend);

                                        Button buy = new Button(activity);
                                        buy.setBackgroundColor(Color.parseColor("#0F589D"));
                                        buy.setTextColor(Color.parseColor("#FFFFFF"));
                                        buy.setText(R.string.kaufen);
                                        buy.setAllCaps(false);
                                        GridLayout.LayoutParams buyParams = new GridLayout.LayoutParams();
                                        buyParams.height = GridLayout.LayoutParams.WRAP_CONTENT;
                                        buyParams.width = GridLayout.LayoutParams.WRAP_CONTENT;
                                        buyParams.setMargins(8, 8, 12, 8);
                                        buyParams.columnSpec = GridLayout.spec(1, 1, 1F);
                                        buyParams.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                                        buy.setLayoutParams(buyParams);

                                        // The legend's right column shows a sample button in the
                                        // same green and bought text used for owned products.
                                        Button bought = new Button(activity);
                                        bought.setBackgroundColor(Color.parseColor("#0F9D58"));
                                        bought.setTextColor(Color.parseColor("#FFFFFF"));
                                        bought.setText(R.string.bought);
                                        bought.setAllCaps(false);
                                        GridLayout.LayoutParams boughtParams = new GridLayout.LayoutParams();
                                        boughtParams.height = GridLayout.LayoutParams.WRAP_CONTENT;
                                        boughtParams.width = GridLayout.LayoutParams.WRAP_CONTENT;
                                        boughtParams.setMargins(12, 8, 8, 8);
                                        boughtParams.columnSpec = GridLayout.spec(1, 1, 1F);
                                        boughtParams.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                                        bought.setLayoutParams(boughtParams);

                                        legendGrid.addView(bought);
                                        // Added to pricesGrid ahead of any item grid, so it is the
                                        // first child added by this code when no filter is set.
                                        pricesGrid.addView(legendGrid);
                                    }

                                    // find out if current sku purchase was made for account
                                    boolean purchased = false;
                                    // A product counts as purchased when any owned purchase's
                                    // first sku equals its id. The loop does not stop at the first
                                    // match; further matches only set the same value again.
                                    if (ownedPurchases != null && ownedPurchases.size() > 0) {
                                        for (Purchase purchase : ownedPurchases) {
                                            // Only the first sku of each purchase is compared, so
                                            // a purchase listing several skus marks just its first
                                            // one.
                                            if (purchase.getSkus().get(0).equals(sku.getSku())) {
                                                purchased = true;
                                            }
                                        }
                                    }
                                    // Subscriptions are consulted only when no owned purchase
                                    // matched.
                                    if (!purchased) {
                                        if (restoredPurchases != null && restoredPurchases.size() > 0) {
                                            for (Purchase purchase : restoredPurchases) {
                                                if (purchase.getSkus().get(0).equals(sku.getSku())) {
                                                    purchased = true;
                                                }
                                            }
                                        }
                                    }
                                    String hex = null;
                                    // set background color
                                    if (purchased) {
                                        // Owned products get greens whose shade is chosen by
                                        // gridIndex. For example, position 3 gives gridIndex 12
                                        // and #99FF99, while position 6 gives 24 and #BBFFBB.
                                        switch (gridIndex) {
                                            case 0:
                                            case 8:
                                            case 28:
                                            case 48:
                                            case 64:
                                                hex = "#AAFFAA";
                                                break;
                                            case 4:
                                            case 12:
                                            case 32:
                                            case 52:
                                            case 68:
                                            case 76:
                                                hex = "#99FF99";
                                                break;
                                            case 16:
                                            case 36:
                                            case 56:
                                            case 72:
                                            case 80:
                                            case 88:
                                                hex = "#88FF88";
                                                break;
                                            case 20:
                                            case 40:
                                            case 60:
                                            case 84:
                                                hex = "#77FF77";
                                                break;
                                            case 24:
                                                hex = "#BBFFBB";
                                                break;
                                            case 44:
                                                hex = "#66FF66";
                                        }
                                    } else {
                                        // Unowned products get the blue with the same shade for a
                                        // given gridIndex. For example, position 7 gives 28 and
                                        // #AAAAFF. gridIndex 88, reached by sorglos at position
                                        // 22, gets yellow #FFFF44 instead of a blue.
                                        switch (gridIndex) {
                                            case 0:
                                            case 8:
                                            case 28:
                                            case 48:
                                            case 64:
                                                hex = "#AAAAFF";
                                                break;
                                            case 4:
                                            case 12:
                                            case 32:
                                            case 52:
                                            case 68:
                                            case 76:
                                                hex = "#9999FF";
                                                break;
                                            case 16:
                                            case 36:
                                            case 56:
                                            case 72:
                                            case 80:
                                            case 92:
                                                hex = "#8888FF";
                                                break;
                                            case 20:
                                            case 40:
                                            case 60:
                                            case 84:
                                                hex = "#7777FF";
                                                break;
                                            case 24:
                                                hex = "#BBBBFF";
                                                break;
                                            case 44:
                                                hex = "#6666FF";
                                                break;
                                            case 88:
                                                hex = "#FFFF44";
                                                break;
                                        }

                                    }
                                    // if a filter in is list, check if it contains current sku
                                    boolean containsSku = true;
                                    // With a filter, a product passes only if some entry equals
                                    // its id; without a filter, containsSku stays true and the
                                    // storage rule decides.
                                    if (skusFilter != null) {
                                        containsSku = false;
                                        for (String filterSku : skusFilter) {
                                            if (filterSku.equals(sku.getSku())) {
                                                containsSku = true;
                                            }
                                        }
                                    }
                                    // never show the trial entry; without a filter show only no_cloud for local storage,
                                    // everything but no_cloud for cloud storage
                                    if (!containsSku || i == 0 || (!cloud || i == 1) && (cloud || i >= 2) && skusFilter == null) {
                                        // Next position on grid
                                        gridIndex += 4;
                                        // Reached for a skipped product after gridIndex has still
                                        // advanced, so later positions keep their colors and
                                        // headlines. Because && binds before ||, with no filter
                                        // the rule skips position 1 when cloud is true and every
                                        // position from 2 up when cloud is false; trial at 0 is
                                        // always skipped. When the size check holds, the continue
                                        // moves on to the next sku of the inner loop.
                                        if (skuDetails != null && skuDetails.size() >= 23) {
                                            continue;
                                        }
                                        done = true;
                                        break;
                                    }
                                    // Each shown product gets its own two-column grid tinted with
                                    // hex. Headline, hint, title and description span both
                                    // columns, while price sits on the left and the button on the
                                    // right.
                                    GridLayout itemGrid = new GridLayout(activity);
                                    itemGrid.setColumnCount(2);
                                    itemGrid.setBackgroundColor(Color.parseColor(hex));
                                    gridParams.height = GridLayout.LayoutParams.WRAP_CONTENT;
                                    gridParams.width = GridLayout.LayoutParams.MATCH_PARENT;
                                    gridParams.columnSpec = GridLayout.spec(0, 1);
                                    gridParams.setGravity(Gravity.CENTER);
                                    itemGrid.setLayoutParams(gridParams);

                                    TextView headline = new TextView(activity);
                                    headline.setTypeface(Typeface.DEFAULT_BOLD);
                                    headline.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                    headline.setBackgroundColor(Color.parseColor("#DDDDFF"));
                                    headline.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                                    headline.setPadding(8, 4, 8, 4);
                                    headline.setTextColor(Color.parseColor("#000000"));
                                    GridLayout.LayoutParams headlineParams = new GridLayout.LayoutParams();
                                    headlineParams.height = GridLayout.LayoutParams.WRAP_CONTENT;
                                    headlineParams.width = GridLayout.LayoutParams.MATCH_PARENT;
                                    headlineParams.setMargins(0, 0, 0, 0);
                                    headlineParams.columnSpec = GridLayout.spec(0, 2);
                                    headline.setLayoutParams(headlineParams);

                                    TextView hint = new TextView(activity);
                                    hint.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                    hint.setBackgroundColor(Color.parseColor("#DDDDFF"));
                                    hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                    hint.setPadding(8, 4, 8, 4);
                                    hint.setTextColor(Color.parseColor("#000000"));
                                    GridLayout.LayoutParams hintParams = new GridLayout.LayoutParams();
                                    hintParams.height = GridLayout.LayoutParams.WRAP_CONTENT;
                                    hintParams.width = GridLayout.LayoutParams.MATCH_PARENT;
                                    hintParams.setMargins(0, 0, 0, 4);
                                    hintParams.columnSpec = GridLayout.spec(0, 2);
                                    hint.setLayoutParams(hintParams);

                                    // Add headline and hint in front of the first item of each group
                                    if (skusFilter == null) {
                                        // Only the first product of a group gets a headline and
                                        // hint, chosen by gridIndex. For example, position 12
                                        // reaches 48 and gets the addon headline with the trial
                                        // hint, and position 16 reaches 64 and gets subsix with
                                        // subse. With a filter, no headlines are added.
                                        switch (gridIndex) {
                                            case 0:
                                                headline.setText(R.string.reduced);
                                                itemGrid.addView(headline);
                                                hint.setText(R.string.november);
                                                itemGrid.addView(hint);
                                                break;
                                            case 4:
                                                headline.setText(R.string.nocloud);
                                                itemGrid.addView(headline);
                                                hint.setText(R.string.tribuno);
                                                itemGrid.addView(hint);
                                                break;
                                            case 8:
                                                headline.setText(R.string.initial);
                                                itemGrid.addView(headline);
                                                hint.setText(R.string.trial);
                                                itemGrid.addView(hint);
                                                break;
                                            case 24:
                                                headline.setText(R.string.expand);
                                                itemGrid.addView(headline);
                                                hint.setText(R.string.trial);
                                                itemGrid.addView(hint);
                                                break;
                                            case 48:
                                                headline.setText(R.string.addon);
                                                itemGrid.addView(headline);
                                                hint.setText(R.string.trial);
                                                itemGrid.addView(hint);
                                                break;
                                            case 64:
                                                headline.setText(R.string.subsix);
                                                itemGrid.addView(headline);
                                                hint.setText(R.string.subse);
                                                itemGrid.addView(hint);
                                                break;
                                            case 76:
                                                headline.setText(R.string.subsex);
                                                itemGrid.addView(headline);
                                                hint.setText(R.string.subse);
                                                itemGrid.addView(hint);
                                                break;
                                            case 88:
                                                headline.setText(R.string.sorglos);
                                                itemGrid.addView(headline);
                                                hint.setText(R.string.trial);
                                                itemGrid.addView(hint);
                                        }
                                    }
                                    TextView title = new TextView(activity);
                                    title.setTypeface(Typeface.DEFAULT_BOLD);
                                    title.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                    title.setBackgroundColor(Color.parseColor(hex));
                                    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                                    title.setPadding(8, 0, 8, 0);
                                    title.setTextColor(Color.parseColor("#000000"));
                                    // check if title contains a brackets
                                    if (!sku.getTitle().contains("(")) {
                                        // A title without a bracket is shown whole.
                                        title.setText(sku.getTitle());
                                    } else {
                                        // Otherwise everything from the first '(' onward is cut.
                                        // For example, "Start 1 (App)" becomes "Start 1 " with its
                                        // trailing space kept.
                                        title.setText(sku.getTitle().substring(0, sku.getTitle().indexOf("(")));
                                    }
                                    GridLayout.LayoutParams titleParams = new GridLayout.LayoutParams();
                                    titleParams.height = GridLayout.LayoutParams.WRAP_CONTENT;
                                    titleParams.width = GridLayout.LayoutParams.MATCH_PARENT;
                                    titleParams.setMargins(8, 4, 8, 4);
                                    titleParams.columnSpec = GridLayout.spec(0, 2);
                                    title.setLayoutParams(titleParams);
                                    itemGrid.addView(title);

                                    TextView description = new TextView(activity);
                                    description.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                    description.setBackgroundColor(Color.parseColor(hex));
                                    description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                    description.setPadding(8, 0, 8, 0);
                                    description.setTextColor(Color.parseColor("#000000"));
                                    description.setText(sku.b.optString("description"));
                                    GridLayout.LayoutParams descriptionParams = new GridLayout.LayoutParams();
                                    descriptionParams.height = GridLayout.LayoutParams.WRAP_CONTENT;
                                    descriptionParams.width = GridLayout.LayoutParams.MATCH_PARENT;
                                    descriptionParams.setMargins(8, 4, 8, 4);
                                    descriptionParams.columnSpec = GridLayout.spec(0, 2);
                                    description.setLayoutParams(descriptionParams);
                                    itemGrid.addView(description);

                                    // add price, then color buy button and add listener
                                    TextView price = new TextView(activity);
                                    price.setTypeface(Typeface.DEFAULT_BOLD);
                                    price.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                    price.setBackgroundColor(Color.parseColor(hex));
                                    price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                                    price.setPadding(32, 8, 32, 8);
                                    price.setTextColor(Color.parseColor("#000000"));
                                    price.setText(sku.b.optString("price"));
                                    GridLayout.LayoutParams priceParams = new GridLayout.LayoutParams();
                                    priceParams.height = GridLayout.LayoutParams.WRAP_CONTENT;
                                    priceParams.width = GridLayout.LayoutParams.WRAP_CONTENT;
                                    priceParams.setMargins(8, 4, 8, 4);
                                    // The price takes column 0 only, leaving column 1 for the
                                    // button when one is added.
                                    priceParams.columnSpec = GridLayout.spec(0, 1);
                                    priceParams.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                                    price.setLayoutParams(priceParams);

                                    itemGrid.addView(price);

                                    // Owned products get a green button with the bought text, and
                                    // others a blue one with the kaufen text. That text is what
                                    // the click listener tests.
                                    Button button = new Button(activity);
                                    if (purchased) {
                                        button.setBackgroundColor(Color.parseColor("#0F9D58"));
                                    } else {
                                        button.setBackgroundColor(Color.parseColor("#0F589D"));
                                    }
                                    button.setTextColor(Color.parseColor("#FFFFFF"));
                                    if (purchased) {
                                        button.setText(R.string.bought);
                                    } else {
                                        button.setText(R.string.kaufen);
                                    }
                                    button.setAllCaps(false);
                                    // The listener captures this product's sku and reads the
                                    // checkPurchases and dialog fields only when clicked.
                                    button.setOnClickListener(new Button.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Button clicked = (Button) view;
                                            // Compared against the current localized kaufen
                                            // string, so only a button showing that text starts a
                                            // purchase; a bought button does nothing.
                                            if (clicked.getText().toString().equals(activity.getString(R.string.kaufen))) {
                                                if (checkPurchases != null) {
                                                    BillingHelper billingHelper = checkPurchases.billingHelper;
                                                    // The request is built for the clicked sku and
                                                    // handed to the helper held by checkPurchases. The
                                                    // dialog then closes without waiting for the
                                                    // purchase result.
                                                    billingHelper.executeRequest(new PurchaseRequest(billingHelper, sku));
                                                    if (dialog != null) {
                                                        // hide, dismiss and cancel run in turn; cancel also
                                                        // notifies any cancel listener set on the dialog.
                                                        dialog.hide();
                                                        dialog.dismiss();
                                                        dialog.cancel();
                                                    }
                                                }
                                            }
                                        }
                                    });
                                    GridLayout.LayoutParams buttonParams = new GridLayout.LayoutParams();
                                    buttonParams.height = GridLayout.LayoutParams.WRAP_CONTENT;
                                    buttonParams.width = GridLayout.LayoutParams.WRAP_CONTENT;
                                    buttonParams.setMargins(16, 8, 8, 8);
                                    buttonParams.columnSpec = GridLayout.spec(1, 1);
                                    buttonParams.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                                    button.setLayoutParams(buttonParams);

                                    // finaly add grid that contains headline, title, button and description
                                    // skip button if it is no price querry, the licence is not bought and it's not marked as filter
                                    if (skusFilter != null || purchased) {
                                        // The button is added only when a filter is set or the
                                        // product is owned. An unfiltered list therefore shows
                                        // unowned products without a buy button.
                                        itemGrid.addView(button);
                                    }
                                    // Appended after the legend and any earlier items, keeping
                                    // position order.
                                    pricesGrid.addView(itemGrid);
                                    // One added item is enough for the dialog to be shown later.
                                    display = true;

                                    // Next position on grid
                                    gridIndex += 4;
                                    // When the size check holds, as it did before the loops,
                                    // control moves to the next sku of the inner loop with
                                    // gridIndex already advanced.
                                    if (skuDetails != null && skuDetails.size() >= 23) {
                                        continue;
                                    }
                                    done = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                // Cleanup
                pricesGrid.removeViewAt(0);
                // By this point the grid's first child has been removed; when the trial id matched
                // without a filter, that child is the legend added first. The activity is checked
                // again because it can be destroyed during the wait and the build, and then the
                // dialog is not shown.
                if (activity.isDestroyed()) {
                    return;
                }
                // If no item grid was added, the dialog stays hidden, as when a filter matches
                // nothing or a local-storage list lacks no_cloud.
                if (display) {
                    dialog.show();
                }
            } else {
                // Reached when, after the wait, the product list is null or holds fewer than 23
                // entries. The retry key and the AlertConfirm style are passed to StatusDialog.
                new StatusDialog().showStatus(activity, "retry", R.style.AlertConfirm);
            }
        }
    }
}
