/*
 * Shows the user's current keyword subscriptions as a table loaded from the app database by a
 * background task, and offers a special subscription with a price and a countdown when it applies.
 * initContent finds the views, starts a load and wires the buttons. onPurchaseUpdated reloads, so
 * the table is rebuilt after each purchase change. LoadDashboardTask reads the subscriptions in
 * doInBackground; on the UI thread it clears old rows, adds one row per subscription and decides
 * whether the offer panel, its price and the ScoreBoard countdown are shown. The share button
 * sends a plain-text message built from two string resources.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalneren.callsautoresponder.R;
import app.logging.Logger;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.google.android.material.snackbar.Snackbar;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.KeywordBillingData;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiUtils;
import com.zalneren.callsautoresponder.db.AppDatabase;
import com.zalneren.callsautoresponder.ui.ScoreBoard;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class KeywordDashboard extends KeywordBillingActivity {

  private TableLayout subscriptionsTable;
  private Button unblockMonthButton;
  private Button buyAdditionalKeywordsButton;
  private View familiarSubscriptionLayout;
  private TextView emptyView;
  private ScoreBoard scoreBoard;
  private ImageButton shareBtn;

  private void setupClickListeners() {
    unblockMonthButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (Logger.enabled) Logger.log("KeywordDashboard", "unblockFamiliarMonthButton.onClick");

        // Billing data for the offer SKU is read from the database at click time, then passed to
        // runInAppBilling as a subscription (SkuType.SUBS).
        KeywordBillingData sb = AppDatabase.getDatabase(context).billingDao().getBillingDataBySku("keywordmarketingautoresponder.12month.unlimited.intro.v2");
        runInAppBilling(sb, BillingClient.SkuType.SUBS);
      }
    });

    buyAdditionalKeywordsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (Logger.enabled) Logger.log("KeywordDashboard", "buyAdditionalKeywordsButton.onClick");

        Intent myIntent = new Intent(context, BuyKeywords.class);
        startActivity(myIntent);
      }
    });

    shareBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Logger.log("KeywordDashboard", "shareBtn.onClick");

        String content = getText(R.string.share_string).toString();
        String content2 = getText(R.string.share_string2).toString();

        String url = CallsAutoresponderApplication.getShareUrl(context);
        String replacer = "%s";
        // Every "%s" in both share strings is replaced with the share URL, and the two results are
        // joined with no separator into one EXTRA_TEXT.
        content = content.replace(replacer, url);
        content2 = content2.replace(replacer, url);

        // ACTION_SEND with text/plain lets any app that accepts shared text handle it;
        // startActivity is called directly, with no chooser.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, content + content2);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
      }
    });
  }

  private void loadDashboard() {
    // A new task is created on each call because an AsyncTask can be executed only once; the views
    // it updates are passed in and held as weak references.
    new LoadDashboardTask(this, subscriptionsTable, emptyView, familiarSubscriptionLayout).execute();
  }

  @Override
  protected boolean initContent(Bundle savedInstanceState) {
    if (Logger.enabled) Logger.log("KeywordDashboard", "initialization");

    super.initContent(savedInstanceState);
    setContentView(R.layout.keyword_dashboard);

    initToolBarDefault(R.string.menu_keyword_dashboard, R.drawable.ic_home_white, false);

    // The views are looked up after setContentView and before loadDashboard and
    // setupClickListeners, because both of those read these fields.
    subscriptionsTable = findViewById(R.id.subscriptions_table);
    unblockMonthButton = findViewById(R.id.btn_unlock_month_familiar);
    buyAdditionalKeywordsButton = findViewById(R.id.btn_buy_additional_keywords);
    familiarSubscriptionLayout = findViewById(R.id.familiar_subscription_layout);
    emptyView = findViewById(R.id.empty_list);
    scoreBoard = findViewById(R.id.startView);
    shareBtn = findViewById(R.id.share_btn);

    loadDashboard();
    setupClickListeners();

    return true;
  }

  @Override
  protected void onPurchaseUpdated() {
    if (Logger.enabled) Logger.log("KeywordDashboard", "refresh");

    // Reloading after a purchase change rebuilds the table, because showData clears the old rows
    // first.
    loadDashboard();
  }

  @Override
  protected void onFbClientPhoneLogoutDone() {
    super.onFbClientPhoneLogoutDone();

    // The string id goes back under the same "snackbarStr" key that onCreate reads, with result
    // code -11, and then the screen closes.
    Intent resultIntent = new Intent();
    resultIntent.putExtra("snackbarStr", R.string.fb_phone_logout_success);

    setResult(-11, resultIntent);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    if (intent != null) {
      // Only a positive id shows a Snackbar; the default -1 means no message was passed.
      int strId = intent.getIntExtra("snackbarStr", -1);
      if (Logger.enabled) Logger.log("KeywordDashboard", "onCreate snackbarStrId=" + strId);
      if (strId > 0) {
        Snackbar.make(findViewById(android.R.id.content), strId, Snackbar.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Loads the current subscriptions off the UI thread and renders them into the table. The context
   * and views are held weakly, so the pending task keeps no strong reference to them.
   */
  class LoadDashboardTask extends AsyncTask<Void, Void, ArrayList<KeywordBillingData>> {
    WeakReference<Context> contextRef;
    WeakReference<TableLayout> layoutRef;
    WeakReference<TextView> textViewRef;
    WeakReference<View> viewRef;
    int lightBgColor;
    int bgColor;

    LoadDashboardTask(Context context, TableLayout layout, TextView textView, View view) {
      contextRef = new WeakReference<>(context);
      layoutRef = new WeakReference<>(layout);
      textViewRef = new WeakReference<>(textView);
      viewRef = new WeakReference<>(view);
      // Both row colours are resolved once here, from the application context, on the thread that
      // creates the task.
      lightBgColor = CallsAutoresponderApplication.getAppContext().getResources().getColor(R.color.selected_light_bg);
      bgColor = CallsAutoresponderApplication.getAppContext().getResources().getColor(R.color.selected_bg);
    }

    @Override
    protected void onPreExecute() {
      // The dialog shown here is dismissed in onPostExecute only when the task is not cancelled
      // and the activity is not finishing.
      showProgressDialog(0, R.string.please_wait_title);
    }

    /**
     * Each row has two cells, count text then period text, and is inserted at the given index.
     * Index 0 is the header, so data rows start at 1.
     */
    private synchronized void addDataRow(TableLayout tl, int position, KeywordBillingData data, int bg) {
      Logger.log("KeywordDashboard", "#### addNextDataRaw " + data.toString());

      TableRow row = new TableRow(context);
      TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
      row.setLayoutParams(lp);
      addCell(row, bg, UiUtils.getCountText(context, data.getCount()));
      addCell(row, bg, UiUtils.getPeriodDisplayText(context, data.getPeriod(), data.getPeriodDesc()));

      tl.addView(row, position);
    }

    private synchronized void clearRows(TableLayout tl) {
      int count = tl.getChildCount();
      Logger.log("KeywordDashboard", "cleanTable childCount=" + count);
      // the first row is the header and stays
      if (count > 1) {
        // removeViews(1, count - 1) drops every row after the header; a table holding only the
        // header, or nothing, is left unchanged.
        tl.removeViews(1, count - 1);
      }
    }

    protected synchronized void addCell(TableRow row, int bgColor, String text) {
      TableRow.LayoutParams tlp = new TableRow.LayoutParams(
          TableRow.LayoutParams.MATCH_PARENT,
          TableRow.LayoutParams.WRAP_CONTENT);
      tlp.setMargins(3, 3, 3, 3);
      TextView tv = new TextView(context);

      tv.setBackgroundColor(bgColor);
      tv.setPadding(20, 10, 10, 10);
      tv.setLayoutParams(tlp);
      tv.setText(text);
      row.addView(tv);
    }

    @Override
    protected ArrayList<KeywordBillingData> doInBackground(Void... params) {
      if (Logger.enabled) Logger.log("KeywordDashboard", "LoadDashboardDataAsyncTask.initDashboardData");

      // Runs on a worker thread, so the database query does not block the UI.
      return AppDatabase.getDatabase(context).dashboardDao().getCurrentSubscriptions();
    }

    @Override
    protected void onPostExecute(ArrayList<KeywordBillingData> list) {
      // No view is touched once the task is cancelled or the activity is finishing.
      if (isCancelled() || isFinishing()) {
        if (Logger.enabled) {
          Logger.log("KeywordDashboard", "LoadDashboardDataAsyncTask cancelled or finishing -> return");
        }
        return;
      }

      dismissProgressDialog();

      if (Logger.enabled) Logger.log("KeywordDashboard", "LoadDashboardDataAsyncTask.onPostExecute ");

      TableLayout tableLayout = layoutRef.get();
      TextView textView = textViewRef.get();
      View familiarSubscriptionLayout = viewRef.get();
      Context context = contextRef.get();

      // If the table or the empty-text view has been collected, nothing is drawn.
      if (tableLayout == null || textView == null) {
        if (Logger.enabled) {
          Logger.log("KeywordDashboard", "LoadDashboardDataAsyncTask.onPostExecute on NULL objects");
        }
        return;
      }

      showData(context, list, tableLayout, textView, familiarSubscriptionLayout);
    }

    protected synchronized void showData(final Context context, ArrayList<KeywordBillingData> list, TableLayout tableLayout, TextView textView, View familiarSubscriptionLayout) {
      // Clearing first keeps repeated loads from stacking duplicate rows.
      clearRows(tableLayout);
      int color;
      boolean hasLifetime = false;
      if (list == null || list.isEmpty()) {
        Logger.log("KeywordDashboard", "initDashboardData : empty list");

        textView.setVisibility(View.VISIBLE);
      } else {
        Logger.log("KeywordDashboard", "initDashboardData : list size=" + list.size());

        textView.setVisibility(View.GONE);
        int i = 1;
        for (KeywordBillingData data : list) {
          // i is read before it is incremented. The first item uses i=1 (odd), so it gets bgColor
          // and goes to index 1. The second uses i=2, so it gets lightBgColor at index 2, and the
          // shades keep alternating under the header.
          color = i++ % 2 == 0 ? lightBgColor : bgColor;
          addDataRow(tableLayout, (i - 1), data, color);

          Logger.log("KeywordDashboard", " -- next " + data.toString());

          // Any row with the lifetime SKU sets hasLifetime, which hides the offer panel below.
          if ("keywordmarketingautoresponder_lifetime".equals(data.getGoogleSku())) {
            hasLifetime = true;
          }
        }
      }

      Logger.log("KeywordDashboard", "hasLifeTime=" + hasLifetime);

      // The offer is shown only when there is no lifetime row and billingDao reports the offer SKU
      // as active; when hasLifetime is true the database is not queried.
      boolean familiarBillingActive = !hasLifetime && AppDatabase.getDatabase(KeywordDashboard.this.context).billingDao().isBillingActive("keywordmarketingautoresponder.12month.unlimited.intro.v2");

      Logger.log("KeywordDashboard", "familiarBillingActive=" + familiarBillingActive);

      familiarSubscriptionLayout.setVisibility(familiarBillingActive ? View.VISIBLE : View.GONE);

      if (familiarBillingActive) {
        TextView priceView = familiarSubscriptionLayout.findViewById(R.id.special_offer_price);

        SkuDetails skuDetails = billingManager.getSkuDetails("keywordmarketingautoresponder.12month.unlimited.intro.v2");
        if (skuDetails != null) {
          String introductoryPrice = skuDetails.getIntroductoryPrice();

          // Shows the introductory price when it is non-empty and the regular price otherwise;
          // with no SkuDetails the price text is left as it was.
          priceView.setText(TextUtils.isEmpty(introductoryPrice) ? skuDetails.getPrice() : introductoryPrice);
        }

        SettingsHandler settingsHandler = SettingsHandler.getInstance(context);
        // The stored end time in milliseconds, which defaults to 0 when it was never saved.
        final long endOfSaleTrialTime = settingsHandler.getLong("end_of_sale_trial_time", 0L);

        Logger.log("KeywordDashboard", "endOfSaleTrialTime=" + endOfSaleTrialTime);

        // The countdown starts 50 ms later through a Handler on this thread, and delta is computed
        // when the Runnable runs. For an end time 60000 ms after the post, delta is about 59950;
        // with the default 0 it is negative.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            long currentTime = System.currentTimeMillis();
            long delta = endOfSaleTrialTime - currentTime;

            scoreBoard.startCountDown(delta);

          }
        }, 50);
      }
    }
  }
}
