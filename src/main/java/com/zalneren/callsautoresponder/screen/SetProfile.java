/*
 * An Android activity that lists the app's profiles in tabs, one ProfileFragment per enabled
 * status type, and turns profiles on and off. Turning a profile on runs through activateProfiles,
 * a chain of permission, quota and settings gates; each gate that needs the user shows a dialog or
 * starts another screen and stops the chain. The user's answer comes back through doPositiveClick,
 * doNegativeClick or onActivityResult, which re-enter activateProfiles with flags that skip gates
 * already handled. The actual activation is activateProfile, which fixes up stored start and end
 * dates, marks the profile active and broadcasts through StatusHandlerUtils. Listeners registered
 * with addProfileRefreshListener are refreshed after changes, and the static instance lets
 * refreshActiveInstance reach the live screen.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.AppDatabase;
import com.zalneren.callsautoresponder.screen.dialog.AlertDialogFragment;
import com.zalneren.callsautoresponder.utils.MarketOpener;
import com.zalneren.callsautoresponder.utils.ProfileTimeUtils;
import com.zalneren.callsautoresponder.utils.SharedPreferenceData;

import app.logging.Logger;
import app.res.DrawableIds;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.R;
import app.res.ViewIds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Dialog callbacks arrive as integer dialog ids; each dialog created here passes its own id, and
 * the two click handlers below route on those same ids.
 */
public class SetProfile extends BaseActivity implements AdapterView.OnItemSelectedListener,
		StatusHandlerUtils.MessageListener {

	private static final String LOG_TAG = "SetProfile";

	/**
	 * When set, activateProfiles activates every profile of currentType in a background task
	 * instead of selectedProfile, and skips the single-profile quota and contact checks. It stays
	 * set when activateProfiles returns false, so a retry from a dialog callback still covers all
	 * profiles; it is reset only after a successful pass or by turnProfile.
	 */
	protected boolean allProfilesMode;

	/**
	 * Set in initContent and cleared in onDestroy; refreshActiveInstance and openAddProfileScreen
	 * do nothing while it is null.
	 */
	static protected SetProfile instance = null;

	/**
	 * Target of the single-profile actions; turnProfile, openSetScreen and hasContacts dereference
	 * it without a null check.
	 */
	protected Profile selectedProfile;
	
	/**
	 * Mirrors the "use_profiles_list_as_home" setting; it picks the toolbar icon and makes
	 * exitToHome finish with result -10.
	 */
	protected boolean useProfilesListAsHome;

	private ViewPager viewPager;
	private ProfilePagerAdapter pagerAdapter;
	private FloatingActionButton fab;
	private CheckBox useAsHomeCheckBox;
	private View useAsHomeLayout;

	public interface ProfileRefreshListener {
		void onProfileRefresh();
	}

	private SharedPreferenceData prefs;

	/**
	 * Guarded by this activity's monitor in add, remove, notify and onDestroy; add ignores a
	 * listener that is already present.
	 */
	private ArrayList<ProfileRefreshListener> refreshListeners = new ArrayList<ProfileRefreshListener>();

	/**
	 * Read from the "show_activate_dialog" intent extra; it is one of the two conditions in
	 * needShowActivateDescrDialog.
	 */
	private boolean showActivateDialog = false;

	/**
	 * Status type of the visible tab; it starts at -1, is set from the intent in initContent and
	 * then follows page changes. It scopes bulk activation, bulk removal and getSelectedIds.
	 */
	private int currentType = -1;

	/**
	 * Only read in onStart, where a non-empty value is sent as a tracking event.
	 */
	private StringBuilder menuActions = new StringBuilder();

	/**
	 * Makes the startup dialogs run once per activity instance even if the pager is detached and
	 * attached again.
	 */
	private boolean firstAttach = true;

	/**
	 * Static entry point for refreshing the open profile list; it does nothing when no instance is
	 * alive.
	 */
	public static void refreshActiveInstance() {
		if (instance != null) {
			instance.notifyProfileListeners();
		}
	}

	/**
	 * Must run before tabLayout.setupWithViewPager and findPositionForType in initContent, because
	 * both rely on pagerAdapter being set.
	 */
	private void setupViewPager(ViewPager viewPager) {
		Logger.log(LOG_TAG, "setupViewPager");
		pagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Keeps currentType equal to the type of the fragment on the selected page, so
				// bulk actions apply to the visible tab.
				currentType = pagerAdapter.getItem(position).getType();
			}
		});
		viewPager.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				Logger.log(LOG_TAG, "onViewAttachedToWindow");
				// Startup dialogs wait until the pager is attached to the window; clearing the
				// flag afterwards stops a later reattach from showing them again.
				if (firstAttach) {
					showStartupDialogs();
					firstAttach = false;
				}
			}

			@Override
			public void onViewDetachedFromWindow(View v) {

			}
		});
	}

	private void showActivateDescrDialog() {
		if (Logger.DEBUG) Logger.log(LOG_TAG, "showActivateDescrDialog");
		// The checkbox key "dont_show_activate_descr" is the same setting
		// needShowActivateDescrDialog reads, so ticking it suppresses this dialog on later starts.
		AlertDialogFragment dialog = AlertDialogFragment.factory.newCheckboxDialog(
				74,
				R.string.info_title,
				R.string.activate_description,
				R.string.btn_ok,
				null,
				null,
				null,
				"dont_show_activate_descr",
				true,
				true);
		dialog.setListener(this);
		dialog.show(getSupportFragmentManager(), "activate_description");
	}

    private void showKeywordTurnOffDialog() {
        // Dialog 68 shares its positive action with 67: both open BuyKeywords.
        AlertDialogFragment dialog = AlertDialogFragment.factory.newDialog(68, R.string.warning_title, R.string.keyword_turn_off_msg, R.string.btn_buy, R.string.btn_close);
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), "keyword_turn_off");
    }

    private void showKeywordWarningDialog() {
        // Shown on every start while used keywords exceed paid ones; positive opens BuyKeywords.
        AlertDialogFragment dialog = AlertDialogFragment.factory.newDialog(67, R.string.warning_title, R.string.keyword_warning_msg, R.string.btn_buy, R.string.btn_close);
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), "keyword_worning");
    }

	/**
	 * Any failure while opening the store is swallowed; it is only logged in debug builds.
	 */
	private void openMarket() {
		try {
			MarketOpener opener = new MarketOpener(context);
			opener.open();
		} catch (Exception e) {
			if (Logger.DEBUG) {
				Logger.logError(LOG_TAG, "Error open market : " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Dialog 69's positive button opens BuyKeywords with the "showSpecialDialog" extra set, unlike
	 * 67 and 68.
	 */
	private void showNeedMoreSubscriptionsDialog() {
		if (Logger.DEBUG) Logger.log(LOG_TAG, "showNeedMoreSubscriptionsDialog");
		AlertDialogFragment dialog = AlertDialogFragment.factory.newDialog(69,
				R.string.warning_title,
				R.string.keyword_add_subscription,
				R.string.btn_buy,
				R.string.btn_close);
		dialog.setListener(this);
		dialog.show(getSupportFragmentManager(), "keyword_more_subscription");
	}

	/**
	 * A true result stops activateProfiles. The check applies only when the WhatsApp-only
	 * responder is active without its setting; the result is then whatever checkWhatsappExpiration
	 * returns.
	 */
	private boolean needsSettingsPermission() {
		if (UiConst.isWhatsappResponderOnly(this) && !UiConst.isWhatsappResponderSetting(this)) {
			return checkWhatsappExpiration();
		}
		return false;
	}

	/**
	 * Picks dialog 86 or 90 from the permissions mode; both continue with activateProfiles(false,
	 * false, true). In any other mode nothing is shown.
	 */
	private void showBatteryOptimizationDialog() {
        if (CallsAutoresponderApplication.getPermissionsMode() == 12) {
            AlertDialogFragment dialog = AlertDialogFragment.factory.newInfoDialog(86, R.string.info_title, R.string.ignore_buttery_optimization_missing, R.string.btn_ok);
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "alertdialog");
        } else if (CallsAutoresponderApplication.getPermissionsMode() == 11) {
            AlertDialogFragment dialog = AlertDialogFragment.factory.newInfoDialog(90, R.string.info_title, R.string.ignore_buttery_optimization_missing, R.string.btn_ok);
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "alertdialog");
        }
	}

	/**
	 * Returns false only when a responder-style profile (type 1 or 3) with a sender type other
	 * than 2 has its start in the past; every other path returns true, including the type 2 "in
	 * the past" warning, where the profile is left inactive. Default and manual profiles are
	 * marked active at once. Otherwise the stored dates are corrected and the status type decides
	 * whether the profile starts now, is rescheduled, or triggers a warning. Status types other
	 * than 1, 2 and 3 only get their dates saved and are not marked active here. showDialogs gates
	 * the warning dialogs, and checkWhiteList gates the activation broadcasts.
	 */
	private boolean activateProfile(Profile p, boolean showDialogs, boolean checkWhiteList) {
	    Logger.log(LOG_TAG, "activateProfile id=" + p.getId() + " " + p.getName());
		int[] startTimeArr = p.getStartTimeOfDay();
		int[] startDayArr = p.getStartDay();
		int type = p.getStatus().getType();

		if (p.isDefault() || p.isManual()) {
			AppDatabase.getProfileDao().setProfileActive(p.getId(), true);
			if (checkWhiteList) {
				StatusHandlerUtils.sendActivateProfile(false, context, p.getId());
			}
			sendTrackEvent("ui_action", p.isDefault() ? "default_profile" : "manual_profile", "turn_on");
			return true;
		}

		if (Logger.DEBUG) Logger.log(LOG_TAG, "Looking for correct dates.");
		// The next window is computed on a copy with its start and end days cleared, so p's stored
		// dates stay unchanged until they are written back on purpose below.
		Profile copy = new Profile(p);
		copy.setStartDay(null);
		copy.setEndDay(null);
		long[] cortime = ProfileTimeUtils.getCorrectStartAndEndStatusDay(
				copy,
				System.currentTimeMillis());

		// A profile without a start day gets the computed start and is saved before its start day
		// is read again, so the createDate call below always has a day to work with.
		if (startDayArr == null) {
			if (Logger.DEBUG) {
				Logger.log(LOG_TAG, "startDayArr is null. Set correct Start date.");
			}
			ProfileTimeUtils.setStartDate(p, cortime[0]);
			AppDatabase.getProfileDao().saveSendTimeAndActivate(context, p);
			startDayArr = p.getStartDay();
		}
		int[] endTimeArr = p.getEndTimeOfDay();
		// A missing end day falls back to the computed window end, cortime[1].
		int[] endDateArr = p.getEndDay() != null ? p.getEndDay() : ProfileTimeUtils.getDayMonthYear(cortime[1]);

		// This uses startDayArr as read before the sender-type adjustments below, so those
		// adjustments do not change startTimeAndDate.
		Date startTimeAndDate = ProfileTimeUtils.createDate(
				startTimeArr[0],
				startTimeArr[1],
				startDayArr[0],
				startDayArr[1],
				startDayArr[2]);

        // A single "now" value is used for every comparison that follows, so all branches judge
        // against the same instant.
        long now = System.currentTimeMillis();

        if (Logger.DEBUG) Logger.log(LOG_TAG, "startTimeAndDate=" + startTimeAndDate.toString());
        if (Logger.DEBUG) Logger.log(LOG_TAG, "now=" + new Date(now).toString());

        boolean saveIt = false;
        // Sender type 1 only has its end day corrected. Sender type 2 takes the computed start
        // and, when it repeats on no schedule, the computed end as well.
        if (p.getSenderType() == 1) {
            saveIt = ProfileTimeUtils.correctEndDay(p);
        } else if (p.getSenderType() == 2) {
            if (Logger.DEBUG) Logger.log(LOG_TAG, "setStartAndEnd to SENDER_TYPE_REPEAT responder start=" +
                    new Date(cortime[0]).toString() + " end=" +
                    new Date(cortime[1]).toString());
            // A non-positive computed start leaves the stored start day as it is.
            if (cortime[0] > 0) {
                ProfileTimeUtils.setStartDate(p, cortime[0]);
                saveIt = true;
            }
            // Profiles that repeat daily, weekly, monthly or yearly keep their stored end day.
            if (!p.isRepeatDaily() && !p.isRepeatWeekly() && !p.isRepeatMonthly() && !p.isRepeatYearly()) {
                ProfileTimeUtils.setEndDate(p, cortime[1]);
                saveIt = true;
            }
        }
        Logger.log(LOG_TAG, "saveIt=" + saveIt);
        if (saveIt) {
            AppDatabase.getProfileDao().saveSendTimeAndActivate(context, p);
		}

		if (type == 2) {
			// A type 2 profile whose start falls in the current minute is activated immediately.
			boolean isNowStart = ProfileTimeUtils.isSameMinuteAsTimeString(p.getTimeString(), p.getStartTimestamp(), now);
			if (isNowStart) {
				if (Logger.DEBUG) Logger.log(LOG_TAG, "sender now = start -> run now");
				AppDatabase.getProfileDao().setProfileActive(p.getId(), true);
				if (checkWhiteList) {
					StatusHandlerUtils.sendActivateProfile(false, context, p.getId());
				}
			} else if (p.getStartTimestamp() < now) {
                String message = getString(R.string.sender_status_in_past)
                        .replace("%s", p.getStatus().getName());
                if (showDialogs) {
                    AlertDialogFragment dialog = AlertDialogFragment.factory.newMessageDialog(38, R.string.warning, message, R.string.btn_ok, R.string.btn_cancel);
                    dialog.setListener(SetProfile.this);
                    dialog.show(getSupportFragmentManager(), "alertdialog");
                }

            } else {
				AppDatabase.getProfileDao().setProfileActive(p.getId(), true);
				if (checkWhiteList) {
					StatusHandlerUtils.sendActivateProfile(false, context, p.getId());
				}
			}
		} else if (type == 1
				|| type == 3) {
			Date endTimeAndDate = ProfileTimeUtils.createDate(
					endTimeArr[0],
					endTimeArr[1],
					endDateArr[0],
					endDateArr[1],
					endDateArr[2]);
			// Sender type 1 uses the stored start timestamp; any other sender type uses the
			// freshly computed start.
			long start_ts = p.getSenderType() == 1
					? p.getStartTimestamp() : cortime[0];
			boolean isSameMinuteAsStart = ProfileTimeUtils.isNowInRange(
					p.getTimeString(),
					p.getEndTime(),
					start_ts,
					endTimeAndDate.getTime(),
					now);
			// Despite its name, this flag holds isNowInRange's answer, so a responder whose window
			// contains now starts immediately.
			if (isSameMinuteAsStart) {
				if (Logger.DEBUG) Logger.log(LOG_TAG, "responder now = start -> run now");
				AppDatabase.getProfileDao().setProfileActive(p.getId(), true);
				if (checkWhiteList) {
					StatusHandlerUtils.sendActivateProfile(false, context, p.getId());
				}
			} else if (startTimeAndDate.getTime() < now) {
				// A repeating responder (sender type 2) whose start has passed is moved to its
				// next window instead of being rejected.
				if (p.getSenderType() == 2) {
					startProfileInFeature(p, getResponderNextDay(p));
				} else {
					// For any other sender type a past start is rejected; dialog 42's positive
					// button opens the profile editor through openSetScreen.
					if (p != null && p.getStatus() != null && showDialogs) {
						AlertDialogFragment dialog = AlertDialogFragment.factory.newDialog(42,
								R.string.warning,
								R.string.responder_activated_in_past,
								R.string.btn_ok,
								R.string.btn_cancel);
						dialog.setListener(this);
						dialog.show(getSupportFragmentManager(), "alertdialog");
					}
					return false;
				}
			} else {
				AppDatabase.getProfileDao().setProfileActive(p.getId(), true);
				if (checkWhiteList) {
					StatusHandlerUtils.sendActivateProfile(false, context, p.getId());
				}
			}
		}
		return true;
	}

    /**
     * Compares used keywords plus this profile's comma-separated keywords against the paid count.
     * Example: 5 used, keywords "a,b,c" count as 3, with 8 paid gives 8 <= 8, which passes; with 7
     * paid it fails. An empty keyword string adds nothing, and String.split drops trailing empty
     * parts.
     */
    private boolean hasKeywordQuota(Profile p) {
            int currentKeywordsCount = AppDatabase.getInstance(context).getUsedKeywordsCount();
            int currentTurnOnProfileKeywordCount = 0;
            int paidKeywordCount = AppDatabase.getInstance(context).getKeywordBillingTable().getPaidKeywordsCount();
            String profileKeywordsString = p.getStatus().getKeywords();
            if (!TextUtils.isEmpty(profileKeywordsString)) {
                currentTurnOnProfileKeywordCount = profileKeywordsString.split(",").length;
            }
            Logger.log(LOG_TAG, "currentTurnOnProfileKeywordCount=" + currentTurnOnProfileKeywordCount + " usedKeywordsCount=" + currentKeywordsCount + " paidKeywordsCount=" + paidKeywordCount);
            return currentKeywordsCount + currentTurnOnProfileKeywordCount <= paidKeywordCount;
    }

	private boolean hasContacts() {
		// Contact list 1 is checked; a null or empty list means no phones, and that result is
		// passed to requestContactsPermissions.
		ArrayList<ContactData> listPhones = selectedProfile.getStatus().getContactList(1);
		return listPhones != null && !listPhones.isEmpty();
	}

	/**
	 * Shows at most one item per start, in priority order: keyword dialogs, the activate
	 * description, the update prompt (dialog 41, whose positive button opens the store), the
	 * new-in-version dialog, and finally the SupportUs screen on its counted cycle.
	 */
	private void showStartupDialogs() {
		if (!showKeywordDialogsOnStart()) {
			if (needShowActivateDescrDialog()) {
				showActivateDescrDialog();
			} else if (settings.getBoolean("need_update", false)) {
				AlertDialogFragment dialog = AlertDialogFragment.factory.newDialog(41,
						R.string.update_dialog_title,
						R.string.update_dialog_main_message,
						R.string.btn_update,
						R.string.btn_later);
				dialog.setListener(this);
				dialog.show(getSupportFragmentManager(), "alertdialog");
				// The update flag is cleared as soon as the prompt is shown, so it appears once
				// per flag set.
				settings.saveBoolean("need_update",	false, true);
			} else if (!showNewInVersionDialogIfNeeded()) {
				if (UiConst.isShowLinks(context) &&
						shouldShowCountedDialog("count_share_us", "done_share_us", 5)) {
					startActivity(new Intent(context, SupportUs.class));
				}
			}
		}
	}

	/**
	 * After doneSetting becomes true the counter is no longer advanced and nothing is shown.
	 */
	private boolean shouldShowCountedDialog(String countSetting, String doneSetting, int maxCount) {
		if (!settings.getBoolean(doneSetting, false)) {
			return initLinksDialogs(countSetting, maxCount);
		}
		return false;
	}

	private boolean needShowActivateDescrDialog() {
		boolean dontShowActivateDescription = settings.getBoolean("dont_show_activate_descr", false);
		if (Logger.DEBUG)
			Logger.log(LOG_TAG, "needShowActivateDescrDialog showActivateDescrDialog=" + showActivateDialog + " dontShowActivateDescription=" + dontShowActivateDescription);
		// Both the intent flag and the absence of the "don't show" choice are required.
		return showActivateDialog && !dontShowActivateDescription;
	}

	/**
	 * On SDK 27 and above, "show_unrestricted_data_usage" is saved before the dialog is shown, so
	 * isUnrestrictedDataUsageShown is true from then on and the prompt is offered once. Returning
	 * true makes activateProfiles stop; dialog 83 then either opens the data usage settings or, on
	 * cancel, resumes activation. Below SDK 27 it returns false without doing anything.
	 */
	protected boolean openUnrestrictedDataUsage() {
		Logger.log(LOG_TAG, "openAppInUnrestrictedDataUsage");
		if (Build.VERSION.SDK_INT >= 27) {
			Logger.log(LOG_TAG, "openAppInUnrestrictedDataUsage");
			settings.saveBoolean("show_unrestricted_data_usage", true, true);
			try {
				AlertDialogFragment dialog = AlertDialogFragment.factory.newDialog(83,
						R.string.info_title,
						R.string.set_ignore_background_data_restriction,
						R.string.btn_ok, R.string.btn_cancel);
				dialog.setListener(this);
				dialog.show(getSupportFragmentManager(), "ignore_background_data_restriction_dialog");
			} catch (Exception e) {
				Logger.log(LOG_TAG, "openAppInUnrestrictedDataUsage exception " + e.getMessage());
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	protected boolean exitToHome() {
		// When the list acts as home or an app is selected, the activity finishes with result -10
		// instead of going to the home screen; both paths report true.
		if (isAppSelected() || useProfilesListAsHome) {
			setResult(-10);
			finish();
		} else {
			super.exitToHome();
		}
		return true;
	}

	/**
	 * Opens the editor for selectedProfile's status, which must be non-null.
	 */
	protected void openSetScreen() {
		if (Logger.DEBUG) Logger.log(LOG_TAG, "openSetScreen");
		int selectedId = selectedProfile.getId();
		Status selectedStatus = selectedProfile.getStatus();
		openStatusScreen(selectedStatus.getType(), selectedId, selectedStatus.getId());
	}

	protected void openStatusScreen(int statusType, int profileId, int statusId) {
		Class<?> classToOpen = getProfileClass(statusType);
		// Unknown status types are ignored silently.
		if (classToOpen == null) {
			return;
		}
		if (Logger.DEBUG) Logger.log(LOG_TAG, "openSetScreen id=" + profileId);
		Intent intent = new Intent(context, classToOpen);
		intent.putExtra("profile_id", profileId);
		intent.putExtra("status_id", statusId);
		// Request code 3 makes onActivityResult send a refresh for the returned "profile_id".
		startActivityForResult(intent, 3);
	}

	@Override
	protected void onDeleteModeChanged() {
		notifyProfileListeners();
	}

	/**
	 * Callbacks run while the monitor is held, and null entries are skipped.
	 */
	public synchronized void notifyProfileListeners() {
		for (ProfileRefreshListener listener : refreshListeners) {
			if (listener != null)
				listener.onProfileRefresh();
		}
	}

	public synchronized void removeProfileRefreshListener(ProfileRefreshListener listener) {
		if (Logger.DEBUG)
			Logger.log(LOG_TAG, "removeProfileRefreshListener listener=" + listener);
		refreshListeners.remove(listener);
	}

	/**
	 * True means the quota dialog was shown and activation must stop. Without the keywords feature
	 * it never blocks.
	 */
	protected boolean showNeedMoreSubscriptionsIfNeeded() {
		if (UiConst.hasKeywords(context)) {
			if (!hasKeywordQuota(selectedProfile)) {
				showNeedMoreSubscriptionsDialog();
				return true;
			}
		}
		return false;
	}

	/**
	 * A pending turn-off flag shows its dialog once and clears the flag. Otherwise, if used
	 * keywords exceed paid ones, for example 4 used against 3 paid, the warning is shown on every
	 * start, and the first warning time is recorded only when none is stored yet.
	 */
	protected boolean showKeywordDialogsOnStart() {
		if (UiConst.hasKeywords(context)) {
			boolean showKeywordTurnOffDlg = settings.getBoolean("show_keyword_turn_off_dlg", false);
			if (Logger.DEBUG)
				Logger.log(LOG_TAG, "showKeywordDialogsOnStart turnedOff=" + showKeywordTurnOffDlg);
			if (showKeywordTurnOffDlg) {
				showKeywordTurnOffDialog();
				settings.saveBoolean("show_keyword_turn_off_dlg", false, true);
				return true;
			} else {
				int usedKeywordsCount = AppDatabase.getInstance(context).getUsedKeywordsCount();
				int paidKeywordsCount = AppDatabase.getInstance(context).getKeywordBillingTable().getPaidKeywordsCount();
				if (Logger.DEBUG)
					Logger.log(LOG_TAG, "showKeywordDialogsOnStart usedKeywordsCount=" + usedKeywordsCount + " paidKeywordsCount=" + paidKeywordsCount);
				if (usedKeywordsCount > paidKeywordsCount) {
					SettingsHandler settingsHandler = SettingsHandler.getInstance(context);
					long warningTimeInMillis = settingsHandler.getLong("warninng_time_start", 0);
					long now = System.currentTimeMillis();
					if (warningTimeInMillis <= 0) {
						if (Logger.DEBUG) Logger.log(LOG_TAG, "showKeywordDialogsOnStart warningTimeStart=" + warningTimeInMillis);
						settingsHandler.saveLong("warninng_time_start", now, true);
						showKeywordWarningDialog();
						return true;
					} else {
						if (Logger.DEBUG) Logger.log(LOG_TAG, "showKeywordDialogsOnStart warningTimeStart=" + (new Date(warningTimeInMillis)).toString());
						showKeywordWarningDialog();
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void onMessageReady(String message) {
		// Reachable only between onStart and onStop, because the listener is registered and
		// cleared there.
		Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
	}

	@Override
	public void doPositiveClick(int id, boolean newStatus) {
		if (Logger.DEBUG) Logger.log(LOG_TAG, "doPositiveClick id=" + id);
		// Ids 80 and 89 resume with checkWriteSettingsAccess true, so the next pass takes the
		// branch that requests write settings access. Ids 85, 86 and 90 resume past that gate.
		switch (id) {
			case 38:
			case 40:
				notifyProfileListeners();
				break;
			case 41:
				openMarket();
				break;
			case 42:
				openSetScreen();
				break;
			case 67:
			case 68:
				startActivity(new Intent(context, BuyKeywords.class));
				break;
			case 69:
				Intent gotoBuyPageSpecial = new Intent(context, BuyKeywords.class);
				gotoBuyPageSpecial.putExtra("showSpecialDialog", true);
				startActivity(gotoBuyPageSpecial);
				break;
			case 80:
			case 89:
				activateProfiles(false, true, true);
				break;
			case 82:
				requestIgnoreBatteryOptimization();
				break;
			case 83:
				openDataUsageSettings();
				break;
			case 85:
				activateProfiles(false, false, false);
				break;
			case 86:
			case 90:
				activateProfiles(false, false, true);
				break;
			case 91:
				openNotificationListenerSettings();
				break;
			default:
				// Ids not handled here are passed to the base activity.
				super.doPositiveClick(id, newStatus);
				break;
		}
	}

	@Override
	public void doNegativeClick(int id) {
		if (Logger.DEBUG) Logger.log(LOG_TAG, "doNegativeClick id=" + id);
		// Cancelling dialog 82 re-shows the battery optimization dialog. Cancelling dialog 83
		// skips the data usage settings and continues activation.
		switch (id) {
			case 38:
			case 42:
				notifyProfileListeners();
				break;
			case 82:
				showIgnoreBatteryOptimizationDialog();
				break;
			case 83:
				activateProfiles(false, false, false);
				break;
			default:
				super.doNegativeClick(id);
				break;
		}
	}

	/**
	 * Gates run in this order: a target exists, no settings permission is needed, keyword quota is
	 * available (single mode only), contacts permission, notification permission, write settings
	 * access, whitelist, and the unrestricted data usage prompt. A gate that shows UI returns
	 * false, and the chain resumes from a callback with flags that skip gates already handled.
	 * decribeDoNotDisterb and checkWriteSettingsAccess feed only the write settings gate, and
	 * checkWhiteList only the whitelist gate.
	 */
	public boolean activateProfiles(boolean decribeDoNotDisterb, boolean checkWriteSettingsAccess, boolean checkWhiteList) {
		Logger.log(LOG_TAG, "activateProfile decribeDoNotDisterb=" + decribeDoNotDisterb + " checkWriteSettingsAccess=" + checkWriteSettingsAccess + " checkWhiteList=" + checkWhiteList);
		if ((allProfilesMode || selectedProfile != null) && !needsSettingsPermission() && (allProfilesMode || !showNeedMoreSubscriptionsIfNeeded())) {
			// Bulk mode assumes phones exist instead of checking a single profile's contacts.
			boolean hasPhones = allProfilesMode ? true : hasContacts();
			if (requestContactsPermissions(hasPhones, true) && !checkNotificationPermissions()) {
				Logger.log(LOG_TAG, "activateProfile HAS notification permissions");
				if (!checkWriteSettingsAccess(decribeDoNotDisterb, checkWriteSettingsAccess) && !shouldShowAddToWhiteList(checkWhiteList)) {
                    // When only the WhatsApp responder is on, without responder, sender or keyword
                    // features, the data usage prompt is skipped.
                    boolean hasNoWhatsAppResponder = UiConst.isWhatsappResponderOn(context) && !UiConst.isResponder(context) && !UiConst.isSender(context) && !UiConst.hasKeywords(context);
                    if (!hasNoWhatsAppResponder && !isUnrestrictedDataUsageShown() && openUnrestrictedDataUsage()) {
                        return false;
                    }

                    // Bulk activation returns true before the task finishes; keyword quota
                    // failures appear later from its onPostExecute.
                    if (allProfilesMode) {
                        new ActivateAllProfilesTask(context, currentType).execute();
                    } else {
                        boolean result = activateProfile(selectedProfile, true, true);
                        if (!result) {
                            return result;
                        }
                    }
					// Bulk mode is reset only on this successful path.
					allProfilesMode = false;
					sendTrackEvent("ui_action", "profile", "turn_on");
					return true;
				}
			}
		}
		return false;
	}

	public synchronized void addProfileRefreshListener(ProfileRefreshListener listener) {
		Logger.log(LOG_TAG, "addProfileRefreshListener listener=" + listener);
		// Listeners equal to one already registered are not added twice.
		if (!refreshListeners.contains(listener)) {
			refreshListeners.add(listener);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Logger.DEBUG) Logger.log(LOG_TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
		// Request code 3 comes from openStatusScreen and 5 from openEditStatus; a missing
		// "profile_id" sends -1.
		if ((requestCode == 3 || requestCode == 5) && data != null) {
			int id = data.getIntExtra("profile_id", -1);
			StatusHandlerUtils.sendRefreshProfileIntent(false, context, id);
		}
		// Codes 13 and 14 retry activation past the write settings gate, or show the battery
		// dialog if access is still missing. Code 12 repeats the battery request until
		// optimization is ignored. Code 1011 resumes only when the notification listener is
		// enabled for this package.
		if (requestCode == 13 || requestCode == 14) {
			if (!isWriteSettingsAllowed(prefs)) {
				showBatteryOptimizationDialog();
			} else {
				activateProfiles(false, false, true);
			}
		} else if (requestCode == 12) {
			if (!isBatteryOptimizationIgnored()) {
				showIgnoreBatteryOptimizationDialog();
			} else {
				activateProfiles(false, false, false);
			}
		} else if (requestCode == 21) {
			activateProfiles(false, false, false);
		} else if (requestCode == 1011) {
			if (NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName())) {
				activateProfiles(true, true, true);
			}
		} else if (resultCode == RESULT_OK) {
			onDeleteModeChanged();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		if (Logger.DEBUG) Logger.log(LOG_TAG, "onContextMenuClosed");
		// Clears the current tab's selection before the base handling runs.
		getCurrentProfileFragment().clearSelection(menu);
		super.onContextMenuClosed(menu);
	}

	@Override
	protected void onDestroy() {
		if (Logger.DEBUG) Logger.log(LOG_TAG, "onDestroy");
		// Releases the adapter and references and clears instance, so refreshActiveInstance and
		// openAddProfileScreen no longer reach this activity.
		selectedProfile = null;
		synchronized (this) {
			refreshListeners.clear();
		}
		if (pagerAdapter != null) {
			pagerAdapter.release();
			pagerAdapter = null;
		}
		viewPager = null;
		instance = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (Logger.DEBUG) Logger.log(LOG_TAG, "onResume");
		super.onResume();
		// The first resume after creation skips the refresh; created is then cleared, so later
		// resumes refresh unless it is set again.
		if (!created) {
			notifyProfileListeners();
		}
		created = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Pairs with clearMessageListener in onStop, so messages show as snackbars only while the
		// screen is started.
		StatusHandlerUtils.setMessageListener(this);
		if (menuActions != null && !menuActions.toString().isEmpty()) {
			sendTrackEvent("warning_action", "menu_press", menuActions.toString());
		}
	}

	@Override
	protected void onStop() {
		StatusHandlerUtils.clearMessageListener();
		super.onStop();
	}

	@Override
	protected void showNoPermissionsDialog() {
		super.showNoPermissionsDialog();
		// Refreshes the switches after the base class reports missing permissions.
		notifyProfileListeners();
	}

	/**
	 * Depends on viewPager and pagerAdapter, which are null after onDestroy.
	 */
	protected ProfileFragment getCurrentProfileFragment() {
		int currentPosition = viewPager.getCurrentItem();
		return pagerAdapter.getItem(currentPosition);
	}

	@Override
	protected void onPermissionsGranted() {
		// Granted permissions restart the whole chain with every gate enabled.
		activateProfiles(true, true, true);
	}

	protected int getLayoutId() {
		return R.layout.set_profile;
	}

	@Override
	protected void onDeleteModeToggled(boolean enabled) {
		if (enabled) {
			// The use-as-home row is hidden while delete mode is on.
			useAsHomeLayout.setVisibility(View.GONE);
		} else {
			useAsHomeLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns {start, end} in milliseconds for the next window computed from now, ignoring the
	 * profile's stored days because it works on a copy.
	 */
	protected long[] getResponderNextDay(Profile p) {
		Profile copy = new Profile(p);
		copy.setStartDay(null);
		copy.setEndDay(null);
		long[] cortime = ProfileTimeUtils.getCorrectStartAndEndStatusDay(
				copy,
				System.currentTimeMillis());
		if (Logger.DEBUG) {
			Logger.log(LOG_TAG, "getResponderNextDay start="
					+ new Date(cortime[0]).toString()
					+ " end=" + new Date(cortime[1]).toString());
		}
		return cortime;
	}

	/**
	 * Status types 1 to 4 map to their screen classes; any other value gives null.
	 */
	protected Class<?> getProfileClass(int statusType) {
		if (statusType == 1) {
			return CallsAutoresponderApplication.getResponderClass(context);
		} else if (statusType == 2) {
			return CallsAutoresponderApplication.getSenderClass(context);
		} else if (statusType == 3) {
			return CallsAutoresponderApplication.getKeywordResponderClass(context);
		} else if (statusType == 4) {
			return CallsAutoresponderApplication.getSubscriptionClass(context);
		} else {
			return null;
		}
	}

	protected int getTitleRes() {
		return R.string.profiles_title;
	}

	/**
	 * Persists the new start, marks the profile active and always sends the activation broadcast,
	 * whatever checkWhiteList the caller had, then refreshes listeners.
	 */
	protected void startProfileInFeature(Profile profile, long[] cortime) {
		if (profile == null) {
			Logger.log(LOG_TAG, "Can not startProfileInFeature. Selected profile NULL");
			return;
		}
		Logger.log(LOG_TAG, "startProfileInFeature nextTimeStart=" + new Date(cortime[0]).toString() + " nextTimeEnd=" + new Date(cortime[1]).toString());
		ProfileTimeUtils.setStartDate(profile, cortime[0]);
		AppDatabase.getProfileDao().saveSendTimeAndActivate(context, profile);
		AppDatabase.getProfileDao().setProfileActive(profile.getId(), true);
		StatusHandlerUtils.sendActivateProfile(false, context, profile.getId());
		notifyProfileListeners();
	}

	/**
	 * Turning off only sends a remove-all broadcast for currentType and reports success at once.
	 * Turning on enters bulk mode and runs the full gate chain.
	 */
	protected boolean turnAllProfiles(boolean isTurnProfile) {
		Logger.log(LOG_TAG, "turnAllProfiles active=" + isTurnProfile);
		if (!isTurnProfile) {
			StatusHandlerUtils.sendRemoveAllProfiles(false, context, currentType);
			return true;
		} else {
			allProfilesMode = true;
			return activateProfiles(true, true, true);
		}
	}

	@Override
	protected void onNoSettingsActivity() {
		activateProfiles(false, false, false);
	}

	@Override
	protected void onNoBatteryActivity() {
		activateProfiles(false, false, false);
	}

	protected boolean turnProfile(boolean isTurnProfile) {
		Logger.log(LOG_TAG, "turnProfile active=" + isTurnProfile + " selectedProfile.getIsActive=" + selectedProfile.isActive());
		// Asking for the state the profile is already in is a no-op that reports success.
		if (selectedProfile.isActive() == isTurnProfile) {
			return true;
		}
		if (!isTurnProfile) {
			if (Logger.DEBUG)
				Logger.log(LOG_TAG, "turn status OFF id=" + selectedProfile.getId());
			int type = selectedProfile.getStatus().getType();
			// Type 1 profiles and repeating senders lose their start day; every profile loses its
			// end day. The change is made on the in-memory object, followed by the deactivation
			// broadcast.
			if (type == 1 || selectedProfile.getSenderType() == 2) {
				selectedProfile.setStartDay(null);
			}
			selectedProfile.setEndDay(null);
			StatusHandlerUtils.sendDeactivateProfile(false, context, selectedProfile.getId());
			return true;
		}
		if (Logger.DEBUG)
			Logger.log(LOG_TAG, "process turn status ON id=" + selectedProfile.getId());
		allProfilesMode = false;
		return activateProfiles(true, true, true);
	}

	@Override
	protected boolean canDeleteSelected() {
		if (Logger.DEBUG) Logger.log(LOG_TAG, "processDelete");
		// Deletes every id in selectedIds and always reports success.
		AppDatabase.getProfileDao().deleteProfilesByIds(selectedIds);
		return true;
	}

	/**
	 * Counter cycle with maxCount 5: stored counts 0 to 4 become 1 to 5 and return false, then
	 * stored 5 resets to 0 and returns true. From a fresh counter the sixth call is the first to
	 * return true.
	 */
	protected boolean initLinksDialogs(String settingName, int initCount) {
		int count = settings.getInt(settingName, 0);
		if (Logger.DEBUG)
			Logger.log(LOG_TAG, "initLinksDialogs count " + count + " setting " + settingName + " maxCount " + initCount);
		int nextCount = count + 1;
		if (count >= initCount) {
			nextCount = 0;
		}
		settings.saveInt(settingName, nextCount, true);

		return nextCount == 0;
	}

	@Override
	protected boolean initContent(Bundle savedInstanceState) {
		if (Logger.DEBUG)
			Logger.log(LOG_TAG, "initialization");
		// instance is set before any early return, so the help-screen path below still leaves it
		// set until onDestroy.
		instance = this;

		prefs = new SharedPreferenceData(this.getApplicationContext());

		// Defaults follow the order responder or WhatsApp-only (1), keywords (3), sender (2),
		// subscription (4), else -1; this matches the tab order in ProfilePagerAdapter. The
		// "status_type" extra overrides it.
		int defaultCurrentTypePosition = UiConst.isResponder(context) || UiConst.isWhatsappResponderOnly(context)
				? 1
				: UiConst.hasKeywords(context)
				? 3
				: UiConst.isSender(context)
				? 2
				: UiConst.hasSubscription(context)
				? 4
				: -1;

		Intent intent = getIntent();
		currentType = intent.getIntExtra("status_type", defaultCurrentTypePosition);
		showActivateDialog = intent.getBooleanExtra("show_activate_dialog", false);
		if (Logger.DEBUG)
			Logger.log(LOG_TAG, "initialization currentType=" + currentType + " showActivateDescrDialog=" + showActivateDialog);
		int run_status = settings.getInt("run_status", 1);
		// On run status 3 with the help screen enabled, the help screen opens, run status becomes
		// 4 and this activity finishes; returning false skips the rest of the setup.
		if (UiConst.isShowHelpScreenOnStart(context) && run_status == 3) {
			Intent helpIntent = new Intent(context, Help.class);
			helpIntent.putExtra("first_start", true);
			startActivity(helpIntent);
			settings.saveInt("run_status", 4, true);
			finish();
			return false;
		} else {
			setContentView(getLayoutId());
		}
		useProfilesListAsHome = settings.getBoolean("use_profiles_list_as_home", false);
		initToolBarDefault(getTitleRes(), useProfilesListAsHome ? DrawableIds.ic_exit_white : DrawableIds.ic_home_white, true);

		TabLayout tabLayout = (TabLayout) findViewById(ViewIds.tab_layout);

		viewPager = (ViewPager) findViewById(ViewIds.viewpager);
		setupViewPager(viewPager);

		tabLayout.setupWithViewPager(viewPager);

		// Falls back to the first tab when the type has no tab, which includes -1.
		int position = pagerAdapter.findPositionForType(currentType);
		Logger.log(LOG_TAG,"initialization currentType position=" + position);
		viewPager.setCurrentItem(position);

		fab = (FloatingActionButton) findViewById(ViewIds.floatingActionButton);
		useAsHomeCheckBox = (CheckBox) findViewById(ViewIds.use_as_home_cb);
		useAsHomeLayout = findViewById(ViewIds.use_as_home_layout);
		fab.bringToFront();

		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Logger.log(LOG_TAG, "floatingActionButton onClick");
				// The add button always creates a profile of the visible tab's type.
				openAddProfileScreen(getCurrentProfileFragment().getType());
			}
		});

		// The use-as-home checkbox is offered only without the keywords feature, and only when no
		// app is selected or the list is already home. A change is saved at once and swaps the
		// toolbar icon.
		if (!UiConst.hasKeywords(context) && (!isAppSelected() || useProfilesListAsHome)) {
			useAsHomeCheckBox.setChecked(useProfilesListAsHome);
			useAsHomeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					SettingsHandler.getInstance(context).saveBoolean("use_profiles_list_as_home", b, true);
					useProfilesListAsHome = b;
					setToolbarBackground(b ? DrawableIds.ic_exit_white : DrawableIds.ic_home_white);
				}
			});
		} else {
			useAsHomeLayout.setVisibility(View.GONE);
		}

		return true;
	}

	/**
	 * Uses the same type-to-class mapping as getProfileClass and starts the screen through
	 * instance with request code 2. Nothing happens when the type is unknown or no instance is
	 * alive.
	 */
	protected void openAddProfileScreen(int statusType) {
		Class<?> addProfileClass = null;
		if (statusType == 1) {
			addProfileClass = CallsAutoresponderApplication.getResponderClass(context);
		} else if (statusType == 2) {
			addProfileClass = CallsAutoresponderApplication.getSenderClass(context);
		} else if (statusType == 3) {
			addProfileClass = CallsAutoresponderApplication.getKeywordResponderClass(context);
		} else if (statusType == 4) {
			addProfileClass = CallsAutoresponderApplication.getSubscriptionClass(context);
		}
		if (addProfileClass != null && instance != null) {
			Logger.log(LOG_TAG, "openAddProfileScreen addProfileClass=" + addProfileClass.getName());
			Intent add = new Intent(context, addProfileClass);
			instance.startActivityForResult(add, 2);
		}
	}

	@Override
	protected boolean isProfilesScreen() {
		return true;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	protected ArrayList<Long> getSelectedIds() {
		// Ids come from currentType, so selection covers only the visible tab's profiles.
		return AppDatabase.getInstance(context).getProfileDao()
				.getProfileIds(currentType, false);
	}

	@Override
	protected void onItemChecked(int pos, boolean isChecked) {
		ProfileFragment fragment = getCurrentProfileFragment();
		fragment.toggleItemCheck(pos, isChecked);
	}

	protected void openEditStatus(int id, int statusType) {
		Class<?> addStatusClass = CallsAutoresponderApplication.getAddStatusClass(statusType);
		Intent edit = new Intent(context, addStatusClass);
		edit.putExtra("open_add", false);
		edit.putExtra("status_id", id);
		edit.putExtra("status_type", statusType);
		if (Logger.DEBUG) Logger.log(LOG_TAG, "open edit status for status id " + id);
		// Request code 5 makes onActivityResult send a refresh for the returned profile id.
		startActivityForResult(edit, 5);
	}

	/**
	 * Only applies when the responder feature is on and "show_write_settings" is still true. The
	 * description branch shows dialog 80 or 89 depending on permissions mode. The action branch
	 * requests access and saves the setting as false, so this gate never blocks again.
	 */
	protected boolean checkWriteSettingsAccess(boolean decribeDoNotDisterb, boolean action) {
		if (UiConst.isResponder(context)) {
			boolean showWriteSettingsAccess = settings.getBoolean("show_write_settings", true);
			Logger.log(LOG_TAG, "activateProfile showWriteSettingsAccess=" + showWriteSettingsAccess);
			if (showWriteSettingsAccess) {
				if (decribeDoNotDisterb && !isWriteSettingsAllowed(prefs)) {
                    if (CallsAutoresponderApplication.getPermissionsMode() == 12) {
                        AlertDialogFragment dialog = AlertDialogFragment.factory.newInfoDialog(80, R.string.warning_title, R.string.write_settings_access_description, R.string.btn_ok);
                        dialog.setListener(this);
                        dialog.show(getSupportFragmentManager(), "alertdialog");
                    } else if (CallsAutoresponderApplication.getPermissionsMode() == 11) {
                        AlertDialogFragment dialog = AlertDialogFragment.factory.newInfoDialog(89, R.string.warning_title, R.string.write_settings_access_description, R.string.btn_ok);
                        dialog.setListener(this);
                        dialog.show(getSupportFragmentManager(), "alertdialog");
                    }
					return true;
				} else if (action && !isWriteSettingsAllowed(prefs)) {
                    if (CallsAutoresponderApplication.getPermissionsMode() == 12) {
                        addWriteSettingsPermissions();
                    } else if (CallsAutoresponderApplication.getPermissionsMode() == 11) {
                        addNotificationManagerPermissions();
                    }
					settings.saveBoolean("show_write_settings", false, true);
					return true;
				}
			}
		}
		return false;
	}

	protected boolean isUnrestrictedDataUsageShown() {
		if (Build.VERSION.SDK_INT >= 27) {
			return settings.getBoolean("show_unrestricted_data_usage", false);
		}
		// Below SDK 27 the prompt counts as already shown, so it is never offered.
		return true;
	}

	/**
	 * Three parallel lists indexed by page position, filled once in the constructor in a fixed
	 * type order.
	 */
	class ProfilePagerAdapter extends FragmentPagerAdapter {
		private List<ProfileFragment> profiles = new ArrayList<>();
		private List<String> titles = new ArrayList<>();

		private List<Integer> profileTypes = new ArrayList<>();

		@Override
		public int getCount() {
			// After release the lists are null, so the adapter reports no pages.
			return profiles != null ? profiles.size() : 0;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles != null ? titles.get(position) : "";
		}

		/**
		 * getItem returns null after this, so getCurrentProfileFragment must not run after
		 * onDestroy.
		 */
		public void release() {
			profiles.clear();
			titles.clear();
			profiles = null;
			titles = null;
		}

		public ProfilePagerAdapter(FragmentManager fm) {
			super(fm);

			if (UiConst.isResponder(context) || UiConst.isWhatsappResponderOnly(context)) {
				profiles.add(ProfileFragment.newInstance(1, R.string.add_responder_profile));
				titles.add(getString(R.string.responder_profile));
				profileTypes.add(1);
			}

			if (UiConst.hasKeywords(context)) {
				profiles.add(ProfileFragment.newInstance(3, R.string.add_keyword_profile));
				titles.add(getString(R.string.keyword_responder_profile));
				profileTypes.add(3);
			}

			if (UiConst.isSender(context)) {
				profiles.add(ProfileFragment.newInstance(2, R.string.add_sender_profile));
				titles.add(getString(R.string.sender_profile));
				profileTypes.add(2);
			}

			if (UiConst.hasSubscription(context)) {
				profiles.add(ProfileFragment.newInstance(4, R.string.add_responder_profile));
				titles.add(getString(R.string.subscription_message_profile));
				profileTypes.add(4);
			}
		}

		@Override
		public ProfileFragment getItem(int position) {
			return profiles != null ? profiles.get(position) : null;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// FragmentPagerAdapter may return an already-attached fragment instead of the one
			// created in the constructor; caching it keeps getItem pointing at the fragment on
			// screen.
			ProfileFragment fragment = (ProfileFragment) super.instantiateItem(container, position);
			if (profiles != null) {
				profiles.set(position, fragment);
			}
			return fragment;
		}

		/**
		 * Returns 0 when the type has no tab.
		 */
		public int findPositionForType(int currentType) {
			for (int i = 0; profileTypes != null && i < profileTypes.size(); i++) {
				if (profileTypes.get(i) == currentType) {
					return i;
				}
			}
			return 0;
		}
	}

	/**
	 * Inner task that calls the outer activateProfile for each profile of one type, with dialogs
	 * and per-profile broadcasts off, then sends one refresh-all broadcast.
	 */
	class ActivateAllProfilesTask extends AsyncTask<Void, Void, Boolean> {

		private WeakReference<Context> contextRef;
		private int profileType;

		public ActivateAllProfilesTask(Context context, int type) {
			contextRef = new WeakReference<>(context);
			profileType = type;
		}

		@Override
		protected Boolean doInBackground(Void... v) {
			ArrayList<Profile> selectedProfiles = AppDatabase.getInstance(contextRef.get()).getProfileDao()
					.getProfiles(profileType);
			boolean allActivated = true;
			for (Profile p : selectedProfiles) {
				// Only keyword profiles (type 3) are quota-checked; one that fails is skipped and
				// makes the result false, while a profile that activateProfile rejects does not
				// change the result.
				if (profileType == 3) {
					if (!hasKeywordQuota(p)) {
						allActivated = false;
						continue;
					}
				}
				boolean hasActivated = activateProfile(p, false, false);
				Logger.log(LOG_TAG, "ActiveAllProfilesAsyncTask doInBackground profile id=" + p.getId() + " activated=" + hasActivated);
			}
			return allActivated;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			StatusHandlerUtils.sendRefreshAllIntent(false, CallsAutoresponderApplication.getAppContext());
			// A false result, which only quota-skipped keyword profiles can cause, shows the
			// buy-more-subscriptions dialog.
			if (!result) {
				showNeedMoreSubscriptionsDialog();
			}
		}
	}
}
