/*
 * Runs the app's main menu screen and first decides at launch whether to show it or move to
 * another screen. initContent sends the path of any incoming Firebase dynamic link to analytics,
 * then checks four things in order: the messenger-check redirect, the stored "run_status" value,
 * the first-start help and the app-selected flag. It returns false as soon as one of them leaves
 * the screen. Only after that does initMainScreen inflate the layout, wire the click rows and hide
 * keyword or subscription sections that UiConst turns off. A WhatsApp purchase asked for by the
 * launch intent starts at once, or waits in runFlow until billing setup finishes.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.UiConst;

import com.zalneren.callsautoresponder.R;
import app.logging.Logger;

/**
 * Main app activity.
 *
 */
public class MainActivity extends KeywordBillingActivity {

    //UI elements
    private View createLayout;
    /**
     * Only initMainScreen fills these view fields, so every listener setup method must run after
     * findViewById has been called inside it.
     */
    private View setTimeLayout;
    private View activateLayout;
    private View groupsManagementLayout;
    private View subscriptionManagementLayout;
    private View buyCreditsLayout;
    private View reportsLayout;
    private View helpLayout;

    private View subscriptionLayout;
    private View keywordLayout;
    private View keywordsBuyCreditsLayout;

    /**
     * Set to true when the launch intent asks for a WhatsApp purchase while
     * billingListener.billingReady is still false. onBillingSetupFinished clears it before
     * starting the purchase, so one request starts at most one purchase.
     */
    private boolean runFlow = false;

    /**
     * Called only when UiConst.hasKeywords is true. A view keeps a single click listener, so when
     * a subscription also exists, initSubscriptionListeners later replaces the
     * subscription-management handler set here.
     */
    private void initKeywordListeners() {
        keywordsBuyCreditsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BuyKeywords.class);
                intent.putExtra("showSpecialDialog", true);
                startActivity(intent);
            }
        });
        subscriptionManagementLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeywordDashboardOrLogin();
            }
        });
    }

    /**
     * createBillingListener hands this listener to the base class, which connects billing setup
     * callbacks to the runFlow flag on this screen.
     */
    protected class BillingStateListener extends BaseActivity.BillingListener {

        protected BillingStateListener() {
            super();
        }

        @Override
        public void onBillingSetupFinished() {
            super.onBillingSetupFinished();
            Logger.debug("MainActivity", "onBillingClientSetupFinished runFlow=" + runFlow);
            // Resume the WhatsApp purchase that was requested before billing was ready
            if (runFlow) {
                runFlow = false;
                startWhatsappInappPurchased();
            }
        }

        @Override
        public void onBillingDisconnected() {
            super.onBillingDisconnected();
            Logger.debug("MainActivity", "onBillingSkuDetailsReceived");
        }
    }

    /**
     * Nothing on this screen reacts to a purchase update.
     */
    @Override
    protected void onPurchaseUpdated() {

    }

    @Override
    protected BaseActivity.BillingListener createBillingListener() {
        return new BillingStateListener();
    }

    @Override
    protected boolean initContent(Bundle savedInstanceState) {
        // The base setup runs before every early return below, so it happens even when this screen
        // is left at once.
        super.initContent(savedInstanceState);
        // The link lookup runs asynchronously and its listener is tied to this activity. Its
        // result only goes to analytics and never affects the start-up branches that follow.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        Logger.debug("MainActivity", "FirebaseDynamicLinks onSuccess");
                        // The data is null when the launch intent carries no dynamic link, and
                        // then nothing is logged.
                        if (pendingDynamicLinkData != null) {
                            Uri deepLink = pendingDynamicLinkData.getLink();
                            Logger.debug("MainActivity", "deepLink=" + deepLink);
                            String path = deepLink.getPath();
                            Logger.debug("MainActivity", "deepLink path=" + path);
                            Bundle logBundle = new Bundle();
                            logBundle.putString("path", path);
                            analytics.logEvent("deepLink_path", logBundle);
                        }
                    }
                });
        // run_status is 1 when it was never saved, so a first launch goes to BackupRestore.
        // initMainScreen and showFirstStartHelp store 4, so later launches skip that branch.
        int initStatus = settings.getInt("run_status", 1);
        Logger.debug("MainActivity", "initialization initStatus=" + initStatus);
        // Each check that returns false has already started another screen or finished this one,
        // so the main layout is never built in that case.
        if (redirectToCheckMessengers()) {
            return false;
        }
        if (initStatus == 1) {
            // Request code 65511 is matched in onActivityResult, which continues the start-up flow
            // when BackupRestore returns.
            startActivityForResult(new Intent(context, BackupRestore.class),
                    65511);
            return false;
        }

        if (showFirstStartHelp()) {
            finish();
            return false;
        }

        // When an app is already selected, the app is disabled through setAppEnabled(context,
        // false) and this screen closes without being shown.
        if (isAppSelected()) {
            CallsAutoresponderApplication.setAppEnabled(context, false);
            finish();
            return false;
        }
        initMainScreen();

        // When the first-time help dialog is shown, the WhatsApp purchase and expiration checks
        // are skipped for this launch.
        if (showFirstTimeHelp(this)) {
            Logger.debug("MainActivity", "Show first time help dialog");
        } else {
            // The purchase and expiration steps apply only when the WhatsApp-responder-only flag
            // is on and the WhatsApp responder setting is off.
            if (UiConst.isWhatsappResponderOnly(this)) {
                if (!UiConst.isWhatsappResponderSetting(this)) {
                    boolean buyWhatsappProcess = false;
                    Intent intent = getIntent();
                    if (intent != null) {
                        buyWhatsappProcess = intent.getBooleanExtra("bye_whatsapp_process", false);
                        Logger.debug("MainActivity", "IsWhatsAppResponder buyWhatsappProcess=" + buyWhatsappProcess
                                + " billing setupFinished=" + billingListener.billingReady);
                        if (buyWhatsappProcess) {
                            // If billing is not ready yet, the purchase is deferred through
                            // runFlow, and onBillingSetupFinished starts it later.
                            if (billingListener.billingReady) {
                                startWhatsappInappPurchased();
                            } else {
                                runFlow = true;
                            }
                        }
                    }
                    // install_time is 0 when it was never saved, so diff is the whole current
                    // epoch time and is always over three days.
                    long installTime = settings.getLong("install_time", 0L);
                    long nowTime = System.currentTimeMillis();
                    long diff = nowTime - installTime;
                    Logger.debug("MainActivity", "IsWhatsAppResponder time diff=" + diff);
                    // 259200000 ms = 3 × 24 × 3600 × 1000. For an install two days old, diff is
                    // about 172800000 and the check is skipped. The check is also skipped when a
                    // purchase was just requested.
                    if (!buyWhatsappProcess && diff > 259200000L) { // three days
                        checkWhatsappExpiration();
                    }
                }
            }
        }
        return true;
    }

    protected int getLayoutId() {
        return R.layout.main;
    }

    @Override
    protected boolean exitToHome() {
        finish();
        return true;
    }

    /**
     * This can run twice in one session: from initContent, and again from onActivityResult after
     * BackupRestore returns. Each run inflates the layout again and rewires the listeners.
     */
    private void initMainScreen() {
        if (Logger.DEBUG) Logger.debug("MainActivity", "initMainScreen");
        settings.saveInt("run_status", 4, true);
        setContentView(getLayoutId());
        initToolBarDefault(-1, R.drawable.ic_exit_white, false);
        createLayout = findViewById(R.id.create_layout);
        setTimeLayout = findViewById(R.id.set_time_layout);
        activateLayout = findViewById(R.id.activate_layout);

        groupsManagementLayout = findViewById(R.id.groups_management);
        subscriptionManagementLayout = findViewById(R.id.subscr_management);
        buyCreditsLayout = findViewById(R.id.buy_credits);
        reportsLayout = findViewById(R.id.reports);
        helpLayout = findViewById(R.id.help);
        subscriptionLayout = findViewById(R.id.subscription_layout);

        keywordLayout = findViewById(R.id.keyword_layout);
        keywordsBuyCreditsLayout = findViewById(R.id.keywords_buy_credits);

        initMainListeners();
        // Without keywords, the subscription-management row is hidden here whatever the
        // subscription check below finds.
        if (UiConst.hasKeywords(context)) {
            keywordLayout.setVisibility(View.VISIBLE);
            keywordsBuyCreditsLayout.setVisibility(View.VISIBLE);
            initKeywordListeners();
        } else {
            keywordLayout.setVisibility(View.GONE);
            keywordsBuyCreditsLayout.setVisibility(View.GONE);
            subscriptionManagementLayout.setVisibility(View.GONE);
        }
        // This must come after the keyword branch, because the listeners set here replace the
        // keyword handler on subscriptionManagementLayout.
        if (UiConst.hasSubscription(context)) {
            initSubscriptionListeners();
        } else {
            subscriptionLayout.setVisibility(View.GONE);
            groupsManagementLayout.setVisibility(View.GONE);
            buyCreditsLayout.setVisibility(View.GONE);
        }
        // This is a one-shot notice: the flag is cleared after the dialog is shown. While another
        // dialog is showing, the flag stays set and the notice waits for a later call.
        if (!isDialogShowing() && settings.getBoolean("show_ver_51_upd_news_dialog", false)) {
            showInfoDialog(50, R.string.info_title, R.string.new_main_screen_msg);
            settings.saveBoolean("show_ver_51_upd_news_dialog", false, true);
        }
    }

    private void initSubscriptionListeners() {
        groupsManagementLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, GroupChooser.class));
            }
        });
        subscriptionManagementLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, EditSubscriptionMessage.class));
            }
        });
        buyCreditsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BuyKeywords.class);
                intent.putExtra("showSpecialDialog", true);
                startActivity(intent);
            }
        });
    }

    /**
     * The create, set-time and activate rows read the responder type through getResponderType at
     * click time, so a type change applies without rebuilding the screen.
     */
    private void initMainListeners() {
        createLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Logger.DEBUG) Logger.debug("MainActivity", "onClick on create");
                openCreateView(CallsAutoresponderApplication.getResponderType(context));
            }
        });
        setTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Logger.DEBUG) Logger.debug("MainActivity", "onClick on set time");
                openSetTimeView(CallsAutoresponderApplication.getResponderType(context));
            }
        });
        activateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Logger.DEBUG) Logger.debug("MainActivity", "onClick on activate");
                openActivateView(CallsAutoresponderApplication.getResponderType(context));
            }
        });
        reportsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The reports screen is loaded by class name at click time. If the class
                    // cannot be found, the stack trace is printed and nothing opens.
                    String reportClassName = CallsAutoresponderApplication.getReportsClassName(context);
                    Class<?> certainActivity = Class.forName(reportClassName);
                    startActivity(new Intent(context, certainActivity));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        helpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showHelperSubmenu reports whether it showed its own dialog; the Help screen
                // opens only when it did not.
                boolean showHelpDialog = showHelperSubmenu(getResources().getString(R.string.menu_help));
                if (!showHelpDialog) {
                    startActivity(new Intent(context, Help.class));
                }
            }
        });
    }

    /**
     * Opens Help with first_start set only when the UiConst flag is on and run_status is exactly
     * 3. It then stores 4, so this happens once. The callers finish this screen when it returns
     * true.
     */
    private boolean showFirstStartHelp() {
        if (UiConst.isShowHelpScreenOnStart(context)) {
            int initStatus = settings.getInt("run_status", 1);
            if (initStatus == 3) {
                Intent helpIntent = new Intent(context, Help.class);
                helpIntent.putExtra("first_start", true);
                startActivity(helpIntent);
                settings.saveInt("run_status", 4, true);
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces this screen with CheckInstalledMessangersActivity when the setting is on and the
     * app is a responder or has keywords. The setting is not cleared here, so the redirect repeats
     * on every launch while it stays true.
     */
    private boolean redirectToCheckMessengers() {
        if (settings.getBoolean("check_existing_implemented_sms_messanger", false)) {
            if (UiConst.isResponder(context) || UiConst.hasKeywords(context)) {
                startActivity(new Intent(context, CheckInstalledMessangersActivity.class));
                finish();
                return true;
            }
        }
        return false;
    }

    /**
     * The parameter hides the field of the same name. Help is shown only for keyword setups, once,
     * and "shown_help_menu" stays true afterwards.
     */
    private boolean showFirstTimeHelp(Context context) {
        if (UiConst.hasKeywords(context)) {
            boolean showedHelpDialog = settings.getBoolean("shown_help_menu", false);
            if (!showedHelpDialog) {
                showHelpDialog();
                settings.saveBoolean("shown_help_menu", true, true);
                return true;
            }
        }
        return false;
    }

    /**
     * statusId is sent as the "status_type" extra. Request code 65510 lets onActivityResult close
     * this screen when the activate screen returns -10.
     */
    protected void openActivateView(int statusId) {
        if (Logger.DEBUG) Logger.debug("MainActivity", "openActivateView type=" + statusId);
        Class<?> certainActivity = CallsAutoresponderApplication.getActivateActivity(context);
        Intent intent = new Intent(context, certainActivity);
        intent.putExtra("status_type", statusId);
        intent.putExtra("show_activate_dialog", true);
        startActivityForResult(intent, 65510);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Logger.DEBUG) Logger.debug("MainActivity", "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        // A result of -10 from the activate screen also closes the main screen.
        if ((requestCode == 65510) && (resultCode == -10)) {
            finish();
            return;
        }
        // After BackupRestore, a cancelled result may still lead to the first-start help. Every
        // other outcome builds the main screen.
        if (requestCode == 65511) {
            if (resultCode == RESULT_CANCELED) {
                if (showFirstStartHelp()) {
                    finish();
                    return;
                }
            }
            initMainScreen();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * When no create activity exists for the given responder type, the click does nothing.
     */
    protected void openCreateView(int typeResponder) {
        if (Logger.DEBUG) Logger.debug("MainActivity", "openCreateView type=" + typeResponder);
        Class<?> certainActivity = CallsAutoresponderApplication.getCreateActivity(typeResponder);
        if (certainActivity != null) {
            startActivity(new Intent(context, certainActivity));
        }
    }

    /**
     * When getSetTimeActivity returns null for this responder type, the click does nothing.
     */
    protected void openSetTimeView(int typeResponder) {
        if (Logger.DEBUG) Logger.debug("MainActivity", "openSetTimeView type=" + typeResponder);
        Class<?> certainActivity = CallsAutoresponderApplication.getSetTimeActivity(context, typeResponder);
        if (certainActivity != null) {
            startActivity(new Intent(context, certainActivity));
        }
    }
}
