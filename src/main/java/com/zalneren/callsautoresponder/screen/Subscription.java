/*
 * Edits seven subscription entries, each a SubscriptionData with a numeric type from 1 to 7:
 * opt-out, opt-out-replay, opt-in, legal, signature, help-replay and privacy. initContent looks up
 * every view, wires the collapsible sections and the buttons in initListeners, and fills the
 * fields from the subscription table in loadSubscriptions. It then expands the section named by
 * the open_type extra if one was given. Save writes all seven entries back in one call and closes
 * the screen, while restore rewrites only the legal entry with its default text. For type 7 the
 * keywords slot holds the privacy link, which validateLink can open in a browser after a prefix
 * check.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.zalneren.callsautoresponder.R;
import app.res.DrawableIds;
import com.zalneren.callsautoresponder.R;
import app.res.ViewIds;
import com.zalneren.callsautoresponder.data.SubscriptionData;
import com.zalneren.callsautoresponder.ui.Expander;
import app.logging.Logger;

public class Subscription extends BaseActivity {

    /**
     * One message field per section, except privacyLink, which holds the text stored in type 7's
     * keywords slot.
     */
    private EditText optOutMsg, optOutReplayMsg, optInMsg, legalMsg, signatureMsg, helpReplayMsg, privacyMsg, privacyLink;
    /**
     * In each section, the expand icon and the title both toggle the matching body view declared
     * in the *Settings group below.
     */
    private ImageView expandOptOutSettings, expandOptOutReplaySettings, expandOptInSettings, expandLegalSettings, expandSignatureSettings, expandHelpReplaySettings, expandPrivacySettings;
    private ImageView optOutTooltip, optOutReplayTooltip, optInTooltip, legalTooltip, signatureTooltip, helpReplayTooltip, privacyTooltip;
    private TextView optOutTitle, optOutReplayTitle, optInTitle, legalTitle, signatureTitle, helpReplayTitle, privacyTitle;
    /**
     * Only types 2, 3 and 6 have keyword fields; types 1, 4 and 5 store a message alone.
     */
    private EditText optOutReplayKeywords, optInKeywords, helpReplayKeywords;
    private View optOutSettings, optOutReplaySettings, optInSettings, legalSettings, signatureSettings, helpReplaySettings, privacySettings;
    private Button saveButton, cancelButton10, restoreButton, validateButton;
    /**
     * These are created in initListeners and stay null until then, so openSection works only after
     * that call.
     */
    Expander optOutToggle, optOutReplayToggle, optInToggle, legalToggle, signatureToggle, helpReplayToggle, privacyToggle;

    private void initListeners() {
        if (Logger.DEBUG) {
            Logger.debug("Subscription", "initListeners");
        }
        // All seven Expanders get the same false third argument; openSection later checks
        // isExpanded before calling toggle.
        optOutToggle = new Expander(expandOptOutSettings, optOutSettings, false);
        optOutReplayToggle = new Expander(expandOptOutReplaySettings, optOutReplaySettings, false);
        optInToggle = new Expander(expandOptInSettings, optInSettings, false);
        legalToggle = new Expander(expandLegalSettings, legalSettings, false);
        signatureToggle = new Expander(expandSignatureSettings, signatureSettings, false);
        helpReplayToggle = new Expander(expandHelpReplaySettings, helpReplaySettings, false);
        privacyToggle = new Expander(expandPrivacySettings, privacySettings, false);
        // One Expander instance listens on both the icon and the title, so tapping either one
        // flips the same shared state.
        expandOptOutSettings.setOnClickListener(optOutToggle);
        optOutTitle.setOnClickListener(optOutToggle);
        expandOptOutReplaySettings.setOnClickListener(optOutReplayToggle);
        optOutReplayTitle.setOnClickListener(optOutReplayToggle);
        expandOptInSettings.setOnClickListener(optInToggle);
        optInTitle.setOnClickListener(optInToggle);
        expandLegalSettings.setOnClickListener(legalToggle);
        legalTitle.setOnClickListener(legalToggle);
        expandSignatureSettings.setOnClickListener(signatureToggle);
        signatureTitle.setOnClickListener(signatureToggle);
        expandHelpReplaySettings.setOnClickListener(helpReplayToggle);
        helpReplayTitle.setOnClickListener(helpReplayToggle);
        expandPrivacySettings.setOnClickListener(privacyToggle);
        privacyTitle.setOnClickListener(privacyToggle);

        // The seven tooltip listeners differ only in the anchor view and the description string
        // passed to showTooltip.
        optOutTooltip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTooltip(optOutTooltip, R.string.opt_out_tooltip_desc);
            }
        });

        optOutReplayTooltip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTooltip(optOutReplayTooltip, R.string.opt_out_replay_tooltip_desc);
            }
        });

        optInTooltip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTooltip(optInTooltip, R.string.opt_in_tooltip_desc);
            }
        });
        legalTooltip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTooltip(legalTooltip, R.string.legal_tooltip_desc);
            }
        });
        signatureTooltip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTooltip(signatureTooltip, R.string.signature_tooltip_desc);
            }
        });
        helpReplayTooltip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTooltip(helpReplayTooltip, R.string.help_replay_tooltip_desc);
            }
        });
        privacyTooltip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTooltip(privacyTooltip, R.string.privacy_tooltip_desc);
            }
        });

        // Save and cancel both close the screen, but only save writes to the database first.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        cancelButton10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreDefaultLegal();
            }
        });

        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateLink();
            }
        });
    }

    private void loadSubscriptions() {
        if (Logger.DEBUG) {
            Logger.debug("Subscription", "initSubscription");
        }
        // The -1 passed here matches the second argument that every SubscriptionData built in this
        // class is given when saving or restoring.
        List<SubscriptionData> data = database.getSubscriptionTable().getSubscriptions(-1);
        // Rows are matched to fields by type: a type outside 1 to 7 is ignored, and if two rows
        // share a type the later row's text wins.
        for (SubscriptionData subscription : data) {
            if (subscription.getType() == 1) {
                optOutMsg.setText(subscription.getMessage());
            } else if (subscription.getType() == 2) {
                optOutReplayKeywords.setText(subscription.getKeywords());
                optOutReplayMsg.setText(subscription.getMessage());
            } else if (subscription.getType() == 3) {
                optInKeywords.setText(subscription.getKeywords());
                optInMsg.setText(subscription.getMessage());
            } else if (subscription.getType() == 4) {
                legalMsg.setText(subscription.getMessage());
            } else if (subscription.getType() == 5) {
                signatureMsg.setText(subscription.getMessage());
            } else if (subscription.getType() == 6) {
                helpReplayKeywords.setText(subscription.getKeywords());
                helpReplayMsg.setText(subscription.getMessage());
            } else if (subscription.getType() == 7) {
                // For type 7 the keywords column carries the privacy link, not keywords.
                privacyLink.setText(subscription.getKeywords());
                privacyMsg.setText(subscription.getMessage());
            }
        }
    }

    /**
     * Maps a type to its section's Expander, and an unknown type leaves it null so nothing opens.
     * toggle runs only on a collapsed section, so a section that is already open stays open; for
     * example type 4 expands the legal section.
     */
    private void openSection(int type) {
        Expander expander = null;
        switch (type) {
            case 1:
                expander = optOutToggle;
                break;
            case 2:
                expander = optOutReplayToggle;
                break;
            case 3:
                expander = optInToggle;
                break;
            case 4:
                expander = legalToggle;
                break;
            case 5:
                expander = signatureToggle;
                break;
            case 6:
                expander = helpReplayToggle;
                break;
            case 7:
                expander = privacyToggle;
                break;
        }
        if (expander != null && !expander.isExpanded()) {
            expander.toggle();
        }
    }

    @Override
    protected boolean initContent(Bundle savedInstanceState) {
        if (Logger.DEBUG) {
            Logger.debug("Subscription", "initialization Subscription");
        }
        // This is read before the views are built and is -1 when absent, which skips openSection;
        // open_type 7, for example, ends with the privacy section expanded.
        final int type = getIntent().getIntExtra("open_type", -1);
        setContentView(R.layout.general_subscription);
        initToolBarDefault(R.string.menu_subscription, DrawableIds.ic_home_white, false);
        optOutMsg = (EditText) findViewById(ViewIds.opt_out_msg);
        optOutReplayMsg = (EditText) findViewById(ViewIds.opt_out_replay_msg);
        optOutReplayKeywords = (EditText) findViewById(ViewIds.opt_out_replay_keywords);
        optInMsg = (EditText) findViewById(ViewIds.opt_in_msg);
        optInKeywords = (EditText) findViewById(ViewIds.opt_in_keywords);
        optOutTooltip = (ImageView) findViewById(ViewIds.opt_out_tooltip);
        optOutReplayTooltip = (ImageView) findViewById(ViewIds.opt_out_replay_tooltip);
        optInTooltip = (ImageView) findViewById(ViewIds.opt_in_tooltip);
        legalTooltip = (ImageView) findViewById(ViewIds.legal_tooltip);
        signatureTooltip = (ImageView) findViewById(ViewIds.signature_tooltip);
        helpReplayTooltip = (ImageView) findViewById(ViewIds.help_replay_tooltip);
        privacyTooltip = (ImageView) findViewById(ViewIds.privacy_tooltip);
        legalMsg = (EditText) findViewById(ViewIds.legal_msg);
        signatureMsg = (EditText) findViewById(ViewIds.signature_msg);
        helpReplayMsg = (EditText) findViewById(ViewIds.help_replay_msg);
        helpReplayKeywords = (EditText) findViewById(ViewIds.help_replay_keywords);
        privacyMsg = (EditText) findViewById(ViewIds.privacy_msg);
        privacyLink = (EditText) findViewById(ViewIds.privacy_link);
        optOutTitle = (TextView) findViewById(ViewIds.opt_out_title);
        optOutReplayTitle = (TextView) findViewById(ViewIds.opt_out_replay_title);
        optInTitle = (TextView) findViewById(ViewIds.opt_in_title);
        legalTitle = (TextView) findViewById(ViewIds.legal_title);
        signatureTitle = (TextView) findViewById(ViewIds.signature_title);
        helpReplayTitle = (TextView) findViewById(ViewIds.help_replay_title);
        privacyTitle = (TextView) findViewById(ViewIds.privacy_title);
        expandOptOutSettings = (ImageView) findViewById(ViewIds.expand_opt_out_settings);
        expandOptOutReplaySettings = (ImageView) findViewById(ViewIds.expand_opt_out_replay_settings);
        expandOptInSettings = (ImageView) findViewById(ViewIds.expand_opt_in_settings);
        expandLegalSettings = (ImageView) findViewById(ViewIds.expand_legal_settings);
        expandSignatureSettings = (ImageView) findViewById(ViewIds.expand_signature_settings);
        expandHelpReplaySettings = (ImageView) findViewById(ViewIds.expand_help_replay_settings);
        expandPrivacySettings = (ImageView) findViewById(ViewIds.expand_privacy_settings);
        optOutSettings = findViewById(ViewIds.opt_out_settings);
        optOutReplaySettings = findViewById(ViewIds.opt_out_replay_settings);
        optInSettings = findViewById(ViewIds.opt_in_settings);
        legalSettings = findViewById(ViewIds.legal_settings);
        signatureSettings = findViewById(ViewIds.signature_settings);
        helpReplaySettings = findViewById(ViewIds.help_replay_settings);
        privacySettings = findViewById(ViewIds.privacy_settings);
        saveButton = (Button) findViewById(ViewIds.btn_save);
        cancelButton10 = (Button) findViewById(ViewIds.btn_cancel);
        restoreButton = (Button) findViewById(ViewIds.btn_restore);
        validateButton = (Button) findViewById(ViewIds.btn_validate);
        // initListeners has to run before openSection because it creates the Expanders that
        // openSection toggles; loadSubscriptions needs only the fields looked up above.
        initListeners();
        loadSubscriptions();
        if (type > -1) {
            openSection(type);
        }
        return true;
    }

    /**
     * Both lifecycle overrides only defer to BaseActivity.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes the default legal text to the table at once, without waiting for save, and shows it
     * in the field; every other section, unsaved edits included, is left as it is.
     */
    protected void restoreDefaultLegal() {
        if (Logger.DEBUG) {
            Logger.debug("Subscription", "restoreDefaultLegal");
        }
        String msg = getResources().getString(R.string.legal_msg_default);
        // This uses the three-argument form with no keywords, the same form save uses for types 1,
        // 4 and 5.
        final SubscriptionData data = new SubscriptionData(4, -1,
                msg);
        database.getSubscriptionTable().updateSubscription(data);
        legalMsg.setText(R.string.legal_msg_default);
    }

    /**
     * Builds all seven entries from the current field text, empty strings included, and saves them
     * together; the privacy link is stored as typed, whether or not validateLink has accepted it.
     */
    protected void save() {
        if (Logger.DEBUG) {
            Logger.debug("Subscription", "save");
        }
        final ArrayList<SubscriptionData> messages = new ArrayList<SubscriptionData>();
        // Types 1, 4 and 5 pass only a message, while 2, 3, 6 and 7 pass the keyword text before
        // the message.
        messages.add(new SubscriptionData(1, -1, optOutMsg.getText().toString()));
        messages.add(new SubscriptionData(2, -1,
                optOutReplayKeywords.getText().toString(), optOutReplayMsg.getText().toString()));
        messages.add(new SubscriptionData(3, -1,
                optInKeywords.getText().toString(), optInMsg.getText().toString()));
        messages.add(new SubscriptionData(4, -1, legalMsg.getText().toString()));
        messages.add(new SubscriptionData(5, -1, signatureMsg.getText().toString()));
        messages.add(new SubscriptionData(6, -1,
                helpReplayKeywords.getText().toString(), helpReplayMsg.getText().toString()));
        messages.add(new SubscriptionData(7, -1, privacyLink.getText().toString(), privacyMsg.getText().toString()));
        // finish follows the save directly, so the screen closes even when nothing was changed.
        database.getSubscriptionTable().saveSubscriptions(messages);
        finish();
    }

    protected void validateLink() {
        if (Logger.DEBUG) {
            Logger.debug("Subscription", "validateLink");
        }
        String link = privacyLink.getText().toString();
        if (TextUtils.isEmpty(link)) {
            showInfoDialog(52, R.string.error, R.string.empty_pp_link);
        } else if (!link.startsWith("http://") && !link.startsWith("https://")) {
            showInfoDialog(53, R.string.error, R.string.wrong_pp_link);
            privacyLink.setText(R.string.link_start);
        } else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(browserIntent);
        }
    }

}
