/*
 * Shows the app's settings screen and reacts to certain setting changes by starting system flows.
 * onCreatePreferences inflates the preferences, caches the ones it shows or hides, applies
 * visibility from the current feature flags and registers for shared-preference changes until
 * onDestroy. Toggling some keys starts a text-to-speech data check, the system write-settings
 * screen or a contacts permission request. Each of these reports back through onActivityResult or
 * onRequestPermissionsResult, and a failed outcome unchecks the switch that started it. The
 * request codes below decide which switch is reset.
 */
package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import app.logging.Logger;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.R;

import com.google.android.material.snackbar.Snackbar;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.screen.dialog.AlertDialogFragment;
import com.zalneren.callsautoresponder.screen.status.StatusListener;

public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener, StatusListener {

	private static final String TAG = "SettingsFragment";

	/**
	 * The two TTS codes tell apart which switch asked for the data check: 1111 for "read_out_key"
	 * and 1112 for "tts_only_no_reepond_key".
	 */
	private static final int RESULT_CHECK_TTS_DATA = 1111;
	private static final int RESULT_CHECK_TTS_DATA2 = 1112;
	private static final int RESPOND_TO_CONTACTS_PERMISSIONS_REQUEST = 1113;
	private static final int RESPOND_TO_NONCONTACTS_PERMISSIONS_REQUEST = 1114;
	private static final int GET_WRITE_SETTINGS_ACCESS = 1115;

	private Context context;
    private SharedPreferences prefs;
    /**
     * These fields are null when the key is not in the inflated hierarchy, for example when
     * rootKey selects a sub-screen, so visibility updates go through the null-checking
     * setVisibility.
     */
    PreferenceScreen screen;
    PreferenceCategory messengersCategory;

    private Settings settings;

    Preference readOutPreference;
    Preference ttsOnlyPreference;
    Preference ttsSpeedPreference;

    Preference whatsappGroupPreference;
    Preference whatsappBusinessGroupPreference;
    Preference facebookGroupPreference;
    Preference facebookTitlePreference;
    Preference delayPreference;


	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		Logger.debug(TAG, "onCreatePreferences rootKey="+rootKey);
		// Keeps preference values in the default storage rather than device-protected storage.
		getPreferenceManager().setStorageDefault();
		setPreferencesFromResource(R.xml.preferences, rootKey);


		context = getContext();
		// The host activity must be Settings or this cast throws; it is later used as the Snackbar
		// anchor.
		settings = (Settings) getActivity();
		// Both the change listener and the delay-visibility check read this preferences object.
		prefs = CallsAutoresponderApplication.getAppPreferences(context);


        screen = (PreferenceScreen) findPreference("preferenceScreen");
        messengersCategory = (PreferenceCategory) findPreference("messengersGroupsCategory");

        readOutPreference = findPreference("read_out_key");
        ttsOnlyPreference = findPreference("tts_only_no_reepond_key");
        ttsSpeedPreference = findPreference("tts_spead_key");

        whatsappGroupPreference = findPreference("respond_to_whatsapp_group_key");
        whatsappBusinessGroupPreference = findPreference("respond_to_whatsappbusiness_group_key");
        facebookGroupPreference = findPreference("respond_to_facebook_group_key");
        facebookTitlePreference = findPreference("respond_to_facebook_title_key");
        delayPreference = findPreference("respond_delay_sec_key");



		Resources resources = context.getResources();

		String name = resources
				.getString(R.string.settings_answer_once_time);

        // Must run after every findPreference call above, since it reads those fields.
        updateVisibility();
		
		// register listener for preference changes
		prefs.registerOnSharedPreferenceChangeListener(this);

	}

    /**
     * The three TTS options follow the read-SMS flag, each messenger option follows its responder
     * flag, and the delay field follows "respond_has_delay_key". The messengers category is
     * removed only when the WhatsApp, WhatsApp Business and Facebook responders are all off.
     */
    private void updateVisibility() {
        setVisibility(readOutPreference, UiConst.isReadSms(context));
        setVisibility(ttsOnlyPreference, UiConst.isReadSms(context));
        setVisibility(ttsSpeedPreference, UiConst.isReadSms(context));

        setVisibility(whatsappGroupPreference, UiConst.isWhatsappResponderOn(context) || UiConst.isWhatsappResponderOnly(context));
        setVisibility(whatsappBusinessGroupPreference, UiConst.isWhatsappBusinessResponder(context));

        setVisibility(facebookGroupPreference, UiConst.isFacebookResponder(context));
        setVisibility(facebookTitlePreference, UiConst.isFacebookResponder(context));


        setVisibility(delayPreference, prefs.getBoolean("respond_has_delay_key", false));

        // Removal is not undone later in this fragment's life, so the category stays gone even if
        // a responder is turned on while the screen is open.
        if (!UiConst.isWhatsappResponderOn(context)
                && !UiConst.isWhatsappBusinessResponder(context)
                && !UiConst.isFacebookResponder(context)) {
             if (screen != null)
                 screen.removePreference(messengersCategory);
        }
    }

    /**
     * A null preference is skipped, so keys missing from the current screen are harmless.
     */
    private void setVisibility(Preference preference, boolean visibility) {
        if (preference != null) {
            Logger.debug(TAG, "setVisibility for "+preference.getKey());
            preference.setVisible(visibility);
        }
    }


	

	/**
	 * From API 23 on, opens the system page where the user grants this app permission to modify
	 * system settings, then returns true. On older versions, or when starting the page throws, it
	 * returns false. The user's choice is checked under GET_WRITE_SETTINGS_ACCESS in
	 * onActivityResult.
	 */
	@SuppressLint("NewApi")
	protected boolean addWriteSettingsPermissions() {
		try {
			Logger.debug(TAG, "addWriteSettingsPermissions sdk=" +Build.VERSION.SDK_INT);
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Logger.debug(TAG, "addWriteSettingsPermissions GET_WRITE_SETTINGS_ACCESS");


				Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
				// The "package:" URI limits the system page to this app's own entry.
				intent.setData(Uri.parse("package:" + context.getApplicationContext().getPackageName()));
				startActivityForResult(intent, GET_WRITE_SETTINGS_ACCESS);

				return true;
			}
		} catch (Exception e) {
			Logger.error(TAG, "addWriteSettingsPermissions exception:"+e.getMessage(), e);
		}
	           
        return false;		
	}


	/**
	 * Returns true when contacts access is already granted. Otherwise it asks for it and returns
	 * false, and the answer arrives in onRequestPermissionsResult with the same requestCode.
	 */
	protected boolean requestContactsPermission(int requestCode) {
		if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}, requestCode);
			return false;
		}
		return true;
	}
	
	
	/**
	 * Opens the TTS engine's voice-data installer. When no activity handles the intent, nothing
	 * happens.
	 */
	protected void installTtsData() {
        try {
            Intent installIntent = new Intent();
            installIntent.setAction(
                    TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            startActivity(installIntent);
        } catch (ActivityNotFoundException e) {

        }		
	}

	/**
	 * The result comes back to this fragment's onActivityResult. Returns false when no TTS engine
	 * can handle the check.
	 */
	public boolean checkTtsData(int requestCode) {
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		try {
			startActivityForResult(checkIntent, requestCode);
			return true;
		} catch (ActivityNotFoundException e) {
			// no TTS engine to check the data, offer to install it
			AlertDialogFragment fragment = AlertDialogFragment.factory
					.newNoBtnInstance(
							58,
							R.string.missing_tts_text_dlg,
							R.string.btn_add);
			// A positive click in the dialog calls onStatusChecked with id 58, which starts the
			// installer.
			fragment.setListener(this);
			fragment.show(getFragmentManager(), "alertdialog");
		}
		return false;
	}


    /**
     * Ids 58 and 59 start the TTS data installer. Any other id is ignored.
     */
    @Override
    public void onStatusChecked(int id, boolean flag) {
        Logger.info(TAG, "doPositiveClick id="+id);
        if (id == 58 || id == 59) {
            installTtsData();
        }
    }

    @Override
    public void onStatusUnchecked(int id, boolean flag) {

    }

    @Override
    public void onStatusRemoved(int id) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Calling setChecked(false) stores the new value, so onSharedPreferenceChanged runs again
        // for the same key. The write-settings switch is only checked on API 23 and later; on
        // older versions it is left as it is.
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(TAG, "onActivityResult requestCode="+requestCode+" resultCode="+resultCode);
        // A non-OK result turns off the preference that asked for it.
        if (requestCode == RESULT_CHECK_TTS_DATA && resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
            ((SwitchPreference) readOutPreference).setChecked(false);
        } else if (requestCode == RESULT_CHECK_TTS_DATA2 && resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
            ((SwitchPreference) ttsOnlyPreference).setChecked(false);
        } else if (requestCode == GET_WRITE_SETTINGS_ACCESS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !android.provider.Settings.System.canWrite(context)) {
            ((SwitchPreference) screen.findPreference("turn_off_vibration_key")).setChecked(false);
        }
    }

	/**
	 * Unregistering here pairs with the registration in onCreatePreferences, so the preferences
	 * object stops calling back into a destroyed fragment.
	 */
	@Override
	public void onDestroy() {
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first grant result is checked, since each request asks for a single permission.
		boolean isPermissionGranted = isPermissionGranted(grantResults);
		Logger.debug(TAG, "onRequestPermissionsResult requestCode="+requestCode+" isPermissionGranted="+isPermissionGranted);
		if (isPermissionGranted)
			return;

		// Codes other than the two contacts requests are ignored.
		switch (requestCode) {
		case RESPOND_TO_CONTACTS_PERMISSIONS_REQUEST:
			SwitchPreference responseToContactsOnly = (SwitchPreference)screen.findPreference("respond_to_contacts_only_key");
			responseToContactsOnly.setChecked(false);
			break;
			
		case RESPOND_TO_NONCONTACTS_PERMISSIONS_REQUEST:
			SwitchPreference responseToNoneContactsOnly = (SwitchPreference)screen.findPreference("respond_to_noncontacts_only_key");
			responseToNoneContactsOnly.setChecked(false);
			break;
		}
	}
	
	
	/**
	 * A null or empty array, as when a request is interrupted, counts as denied. For example,
	 * {GRANTED} gives true and {} gives false.
	 */
	private boolean isPermissionGranted(int[] grantResults) {
		return grantResults != null && grantResults.length >= 1
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED;
	}


	/**
	 * The TTS checks and permission requests run on every change of their key, whether the switch
	 * was turned on or off. The write-settings page opens only when vibration-off is turned on,
	 * and the number warnings show only when they are enabled. The delay field's visibility
	 * follows its switch immediately.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Logger.debug(TAG, "onSharedPreferenceChanged key="+key);
		if ("read_out_key".equals(key)) {
			checkTtsData(RESULT_CHECK_TTS_DATA);
		} else if ("tts_only_no_reepond_key".equals(key)) {
			checkTtsData(RESULT_CHECK_TTS_DATA2);
		} else if ("turn_off_vibration_key".equals(key)) {
			if (sharedPreferences.getBoolean(key, false))
				addWriteSettingsPermissions();
		} else if ("respond_to_contacts_only_key".equals(key)) {
			requestContactsPermission(RESPOND_TO_CONTACTS_PERMISSIONS_REQUEST);
		} else if ("respond_to_noncontacts_only_key".equals(key)) {
			requestContactsPermission(RESPOND_TO_NONCONTACTS_PERMISSIONS_REQUEST);
		} else if ("ignore_long_numbers_key".equals(key)) {
			{
				if (sharedPreferences.getBoolean(key, false))
					Snackbar.make(settings.findViewById(android.R.id.content), R.string.ignore_numbers_warning, Snackbar.LENGTH_LONG).show();
			}
		} else if ("ignore_short_numbers_key".equals(key)) {
			{
				if (sharedPreferences.getBoolean(key, false))
					Snackbar.make(settings.findViewById(android.R.id.content), R.string.ignore_numbers_warning, Snackbar.LENGTH_LONG).show();
			}
        } else if ("respond_has_delay_key".equals(key) && delayPreference != null) {
            if (sharedPreferences.getBoolean(key, false)) {
                delayPreference.setVisible(true);
            } else  {
                delayPreference.setVisible(false);
            }
		}

	}


}
