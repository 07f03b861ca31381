/*
 * Shows the app version and an optional web link, and hides two tap sequences behind the version
 * text and the header image. Both sequences share one countdown that starts at 7. Reaching zero on
 * the version text opens a dialog that collects a name, email and bug description and then turns
 * on server debug logging. Reaching zero on the image opens a promo code dialog. A static
 * reference to the live screen lets postSnackbar and the alert-dialog fragments reach it, and
 * those fragments report back through onStatusChecked and onStatusRemoved with ids 43 and 81.
 */
package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.logging.Logger;
import app.res.DrawableIds;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.R;
import app.res.ViewIds;

import com.google.android.material.snackbar.Snackbar;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.callreceiver.NotificationHandler;
import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.data.UiUtils;
import com.zalneren.callsautoresponder.screen.dialog.AlertDialogFragment;
import com.zalneren.callsautoresponder.service.FlushLogToFileService;
import com.zalneren.callsautoresponder.service.ServerRequestService;
import com.zalneren.callsautoresponder.utils.KeywordUtils;

public class About extends BaseActivity {

	/**
	 * Set in initContent and cleared in onDestroy. It is passed as the listener to every alert
	 * fragment and used by postSnackbar, which does nothing while it is null.
	 */
	private static About instance;

	/**
	 * Created in initContent, so it posts to the thread that runs initContent. It runs the delayed
	 * checks that reset the tap countdown.
	 */
	private Handler handler2;

	private Button cancelButton2;

	private Button visitWebButton;

	/**
	 * Loaded from resources; the visit button does nothing while this is empty.
	 */
	private String aboutUrl = null;
	private View debugLayout;

	/**
	 * These hold the debug dialog input until startDebugMode runs, which may happen later, after
	 * the warning dialog (id 81) closes. startDebugMode clears them.
	 */
	private String debugUserName;
	private String debugUserEmail;
	private String bugDescription;

	private ImageView aboutImage;
	private TextView versionText;

	/**
	 * Shared by the version-text and image tap handlers: reset to 7, lowered by one per counted
	 * tap, and a dialog opens when it reaches 0.
	 */
	private int devHitCountdown;

	/**
	 * The one snackbar currently shown; most paths dismiss it before replacing it.
	 */
	private Snackbar snackbar;

	/**
	 * Time of the latest counted tap. Each delayed check compares against it, so checks posted by
	 * earlier taps see a newer time and do nothing.
	 */
	private long lastHitTime;

	protected void resetDevHitCountdown() {
		// With 7, taps one and two bring it to 6 and 5 silently and start no reset timer. Taps
		// three to six show 4, 3, 2 and 1 and each start a 4-second check. Tap seven reaches 0 and
		// opens the dialog.
		devHitCountdown = 7;
	}

	@Override
	protected boolean initContent(Bundle savedInstanceState) {
		About.instance = this;
		// Created here, on the thread that runs initContent, so the delayed checks run on that
		// thread and can touch the countdown and snackbar.
		handler2 = new Handler();

		resetDevHitCountdown();
		setContentView(R.layout.about);

		Logger.debug("About", "initialization About");

		initToolBarDefault(R.string.app_label, DrawableIds.ic_home_white, false);

		versionText = (TextView) findViewById(ViewIds.about_version_number);
		versionText.setText(CallsAutoresponderApplication.getVersionName(About.this));

		aboutUrl = getResources().getString(R.string.about_url);

		cancelButton2 = (Button) findViewById(ViewIds.btn_cancel);
		visitWebButton = (Button) findViewById(ViewIds.btn_visit_web);

		debugLayout = findViewById(ViewIds.debug_layout);

		if (UiConst.isShowLinks(context) == false) {
			visitWebButton.setVisibility(View.GONE);
		}

		// The image tap sequence is wired only when keywords are present; otherwise the image gets
		// no listener.
		if (UiConst.hasKeywords(context)) {
			setupAboutImageClick();
		}
		setupVersionClick();
		setupButtonListeners();

		// Shows the debug panel and wires its buttons only while server log sending is enabled.
		updateDebugLayout();

		return true;
	}

	private void setupButtonListeners() {
		cancelButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				About.this.finish();
			}
		});

		visitWebButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// If no app can open the URL, the ActivityNotFoundException is only logged.
				if (!TextUtils.isEmpty(aboutUrl)) {
					try {
						Intent i = new Intent("android.intent.action.VIEW", Uri
								.parse(aboutUrl));
						About.this.startActivity(i);
					} catch (ActivityNotFoundException e) {
						if (Logger.enabled) {
							String msg = "btn_visit_web.onClick ActivityNotFoundException=" + e.getMessage();
							Logger.error("About", msg, e);
						}
					}
				}
			}
		});

	}

	/**
	 * Called again after debug mode is started or stopped, so the panel follows the current
	 * setting; each call replaces the button listeners.
	 */
	private void updateDebugLayout() {
		if (UiConst.isSendServerLog(context)) {
			debugLayout.setVisibility(View.VISIBLE);
			Button turnOffButton = (Button) findViewById(ViewIds.btn_debug_turn_off);

			turnOffButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					stopDebugMode();
				}
			});

			Button flushLogToFileButton = (Button) findViewById(ViewIds.btn_flash_log_to_file);
			flushLogToFileButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Request code 111 links this request to onRequestPermissionsResult, which
					// flushes the log once permission is granted.
					if (ContextCompat.checkSelfPermission(context,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED) { // request
																	// permission
						ActivityCompat
								.requestPermissions(
                                                                activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE },
										111);
					} else { // permission already granted
						flushLogToFile();
					}

				}
			});
		} else {
			debugLayout.setVisibility(View.GONE);
		}
	}

	private void setupAboutImageClick() {
		if (Logger.enabled) {
			Logger.debug("About", "initInsertPromocodeProcess");
		}
		aboutImage = findViewById(ViewIds.about_image);
		aboutImage.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Logger.enabled) {
					Logger.debug("About", "click on about image mDevHitCountdown=" + devHitCountdown);
				}
				// Taps count only while the countdown is above zero; resetting it to 7 restarts
				// the sequence.
				if (devHitCountdown > 0) {
					devHitCountdown--;
					if (devHitCountdown == 0) {
						if (snackbar != null) {
							snackbar.dismiss();
						}

						showPromocodeDialog();						

					} else if (devHitCountdown > 0 && devHitCountdown < 5) {
						lastHitTime = System.currentTimeMillis();
						// the countdown is reset when no further click comes within 4 seconds
						handler2.postDelayed(new Runnable() {
							@Override
							public void run() {
								// A check posted by an earlier tap finds that lastHitTime has
								// moved on and does nothing. Only a check that runs more than 4000
								// ms after the last tap resets the countdown to 7 and hides the
								// count message.
								if (System.currentTimeMillis() > lastHitTime + 4000L) {
									resetDevHitCountdown();
									if (snackbar != null) {
										snackbar.dismiss();
									}
									if (Logger.enabled) {
										Logger.debug("About", "Break turn debug On process.");
									}
								}
							}
						}, 4000L);
						if (snackbar != null) {
							snackbar.dismiss();
						}
						// The remaining tap count is placed into the message by plain text
						// replacement of "%s".
						String msg = context.getResources().getString(R.string.show_promocode_countdown).
								replace("%s", String.valueOf(devHitCountdown));
						snackbar = Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
						snackbar.show();
					}
				} else if (devHitCountdown < 0) {
				}
			}

		});
	}

	private void setupVersionClick() {		
		versionText.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While debug logging is already on, taps on the version are not counted and only
				// the already-on message appears.
				if (UiConst.isSendServerLog(context)) {
					// show message that debug is already turn on
					showDebugAlreadyOn();
				} else {
					if (Logger.enabled) {
						Logger.debug("About", "click on version number mDevHitCountdown=" + devHitCountdown);
					}
					if (devHitCountdown > 0) {					
						devHitCountdown--;
						if (devHitCountdown == 0) {
							if (snackbar != null) {
								snackbar.dismiss();
							}
							showStartDebugDialog();

						} else if (devHitCountdown > 0 && devHitCountdown < 5) {
							lastHitTime = System.currentTimeMillis();
							// the countdown is reset when no further click comes within 4 seconds
							handler2.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (System.currentTimeMillis() > lastHitTime + 4000L) {
										resetDevHitCountdown();
										if (snackbar != null) {
											snackbar.dismiss();
										}
										if (Logger.enabled) {
											Logger.debug("About", "Break turn debug On process.");
										}
									}
								}
							}, 4000L);
							if (snackbar != null) {
								snackbar.dismiss();
							}
							String msg = context.getResources().getString(R.string.show_debug_countdown).
									replace("%s", String.valueOf(devHitCountdown));
							snackbar = Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
							snackbar.show();
						}
					} else if (devHitCountdown < 0) {
						// show message that debug is already turn on						
						showDebugAlreadyOn();
					}

				}
			}

		});
	}

	/**
	 * Replaces any visible snackbar with the already-on notice.
	 */
	private void showDebugAlreadyOn() {
		if (snackbar != null) {
			snackbar.dismiss();
		}
		snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.show_debug_already, Snackbar.LENGTH_LONG);
		snackbar.show();	
	}

	// ----Promocode dialog----

	private void showPromocodeDialog() {
		// The promo code dialog cannot be dismissed by back or outside taps, and both of its
		// buttons reset the countdown, so the image sequence starts over after it closes.
		LayoutInflater inflater = getLayoutInflater();
		final View promocodeView = inflater.inflate(R.layout.insert_promocode, null);
		
		final EditText promoCodeField = (EditText) promocodeView.findViewById(ViewIds.promo_code);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder.setTitle(R.string.insert_promocode_title);
		dialogBuilder.setView(promocodeView);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton (R.string.btn_assign, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//positive button		
				resetDevHitCountdown();

				String promoCode = promoCodeField.getText().toString();

				if (Logger.enabled) {
					Logger.debug("About", "PromocodeDialog click on positive button");
				}

				String msg = null;
				AlertDialogFragment alertDialog;
				// The duplicate check runs first. insertPromoCode returns null on failure; on
				// success element 0 is a count and element 1 is a period, and both go into the
				// success text.
				if (KeywordUtils.isPromoCodeUsed(context, promoCode)) {
					alertDialog = AlertDialogFragment.factory.createErrorDialog(71,
							R.string.error, R.string.promocode_duplication_error, R.string.btn_close);
					alertDialog.setListener(About.instance);
					alertDialog.show(About.this.getSupportFragmentManager(), "alertdialog");
				} else {
					Integer[] valuesType = KeywordUtils.insertPromoCode(context, promoCode);
					if (valuesType == null) {
						alertDialog = AlertDialogFragment
								.factory.createErrorDialog(71, R.string.error,
										R.string.promocode_insert_error, R.string.btn_close);
						alertDialog.setListener(About.instance);
						alertDialog.show(About.this.getSupportFragmentManager(), "alertdialog");
					} else {
						// The count label replaces the first "%s", then the period title and a
						// full stop are appended.
						String numbers = UiUtils.getCountLabel(About.this.context, valuesType[0], true);
						CharSequence promocodeInserted = context.getResources().getString(R.string.promocode_inserted_sucessfull)
								.replaceFirst("%s", numbers);					
						CharSequence periodText = UiUtils.getPeriodTitle(context, valuesType[1], R.string.unlimited_promocode);
						msg = promocodeInserted + " " + periodText + ".";
						alertDialog = AlertDialogFragment
								.factory.createInfoDialog(70, R.string.info_title, msg,
										R.string.btn_ok, 0);
						alertDialog.setListener(About.instance);
						alertDialog.show(About.this.getSupportFragmentManager(), "alertdialog");						
						
						// A tracking event is sent only after a successful insert.
						sendTrackEvent("rewards_action", "add_promo_code"
								, "sucess");						
					}					
				}
			}
		});


		dialogBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//negative button
				if (Logger.enabled) {
					Logger.debug("About", "PromocodeDialog on Button cancel push");
				}
				resetDevHitCountdown();
			}
		});

		dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				// cancel event

				if (Logger.enabled) {
					Logger.debug("About", "PromocodeDialog cancel dialog");
				}
			}
		});

		AlertDialog promocodeDialog = dialogBuilder.create();
		promocodeDialog.show();
	}
	
	/**
	 * Static entry point that does nothing when no About screen exists. The snackbar itself is
	 * posted to the UI thread through runOnUiThread.
	 */
	public static void postSnackbar (int msg) {
		About instance = About.instance;
		if (instance != null) {
			instance.showSnackbar(msg);
		}
	}
	
	private void showSnackbar(final int msg) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * A new layout is inflated on each call, so reopening after the missing-data error (id 43)
	 * starts with empty fields.
	 */
	private void showStartDebugDialog() {
		LayoutInflater inflater = getLayoutInflater();
		final View debugView = inflater.inflate(R.layout.start_debug_mode, null);

		final EditText userNameField = (EditText) debugView.findViewById(ViewIds.debug_user_name);
		final EditText userEmailField = (EditText) debugView.findViewById(ViewIds.debug_user_email);
		final EditText bugDescriptField = (EditText) debugView.findViewById(ViewIds.bug_description);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder.setTitle(R.string.debug_on_title);
		dialogBuilder.setView(debugView);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton (R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//positive button
				resetDevHitCountdown();

				debugUserName = userNameField.getText().toString();
				debugUserEmail = userEmailField.getText().toString();
				bugDescription = bugDescriptField.getText().toString();

				// Spaces in the user name become underscores before the empty-field check and
				// before the name is used as the debug user name.
				debugUserName = debugUserName.replaceAll(" ", "_");

				if (Logger.enabled) {
					String message = "start Debug Mode" + " userName=" + debugUserName
							+ " userEmail=" + debugUserEmail + " bugDescription=" + bugDescription;
					Logger.debug("About", message);				
				}

				// Any empty field shows error dialog 43; closing it reopens this dialog through
				// onStatusRemoved.
				if (TextUtils.isEmpty(debugUserName)
						|| TextUtils.isEmpty(debugUserEmail)
						|| TextUtils.isEmpty(bugDescription)) {
					// show error
					AlertDialogFragment alertDialog = AlertDialogFragment.factory
							.createDialog(43, R.string.error
									, R.string.missing_debug_data, null, R.string.btn_close);
					alertDialog.setListener(About.instance);
					alertDialog.show(About.this.getSupportFragmentManager(), "alertdialog");
				} else {
					// From API 25, a warning dialog (id 81) appears first: its positive action
					// opens the debug notification channel settings, and closing it starts debug
					// mode. Older versions start debug mode directly.
					if (Build.VERSION.SDK_INT >= 25) {
						// warn about debug notifications before starting
						AlertDialogFragment alertDialog = AlertDialogFragment.factory
								.createDialog(81, R.string.warning
										, R.string.turn_off_debug_low_level_notifications_text
										, R.string.btn_turn_off, R.string.btn_cancel);
						alertDialog.setListener(About.instance);
						alertDialog.show(About.this.getSupportFragmentManager(), "alertdialog");
					} else {
						startDebugMode();
					}
				}
			}
		});


		dialogBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//negative button
				if (Logger.enabled) {
					Logger.debug("About", "on Button cancel push");
				}
				resetDevHitCountdown();
			}
		});

		dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				// cancel event

				if (Logger.enabled) {
					Logger.debug("About", "cancel dialog");
				}
			}
		});

		AlertDialog turnDebugDialog = dialogBuilder.create();
		turnDebugDialog.show();
	}

	/**
	 * The last five digits of the current millisecond time are appended to the user name; for
	 * example a time of 1234567890123 turns "ann_lee" into "ann_lee90123".
	 */
	private void startDebugMode() {
		// append the last digits of the current time to the user name
		String time = String.valueOf(System.currentTimeMillis());
		String part = time.substring(time.length() - 5, time.length());
		debugUserName = debugUserName + part;

		// turn on debug mode
		DebugPrefs.saveBoolean("send_server_log", true, false);
		// These preferences turn on server and database logging and store the user name; the
		// logger is initialised only after they are written.
		DebugPrefs.saveBoolean("db_server_log", true, false);
		DebugPrefs.saveString("debug_user_name", debugUserName, false);
		DebugPrefs.saveBoolean("send_log_by_wifi", false, true);
		DebugPrefs.saveLong("debug_mode_start_time", System.currentTimeMillis(), true);

		Logger.init(About.this);

		// send debug info to server
		StringBuilder builder = new StringBuilder();
		builder.append("appVersion=").append(CallsAutoresponderApplication.getVersionName(context));
		builder.append(" ").append("userName=").append(debugUserName);
		builder.append(" ").append("userEmail=").append(debugUserEmail);
		builder.append(" ").append("bugDescription=").append(bugDescription);
		builder.append(" ");

		String msg = builder.toString();
		String title = "Start Debug Mode";

		Logger.debug(title, msg);

		// The version, user and bug details go to the server queue as a "bug" message.
		ServerRequestService.enqueueMessage(context, "bug", msg);

		// Re-run here so the debug panel appears now that server logging is on.
		updateDebugLayout();

		if (snackbar != null) {
			snackbar.dismiss();
		}
		snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.debug_turned_on, Snackbar.LENGTH_LONG);
		snackbar.show();	

		// reset variables
		debugUserName = null;
		debugUserEmail = null;
		bugDescription = null;
	}

	/**
	 * Debug settings are reset from the settings handler and a turn-off notice is sent, then the
	 * panel is refreshed, which hides it once server logging is off.
	 */
	private void stopDebugMode() {
		CallsAutoresponderApplication.setDebugSettings(context, SettingsHandler.getInstance(context));
		StatusHandlerUtils.sendTurnOffDebug(false, About.this);			

		snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.debug_turned_off, Snackbar.LENGTH_LONG);
		snackbar.show();		


		updateDebugLayout();
	}

	/**
	 * The flush is queued before debug mode is stopped.
	 */
	private void flushLogToFile() {
		FlushLogToFileService.enqueueFlush(context);
		stopDebugMode();	
	}

	@Override
	protected void onDestroy() {
		// Cleared so that postSnackbar no longer reaches this screen after it is destroyed.
		About.instance = null;

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Logger.enabled) {
			Logger.debug("About", "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
		}
		// Request code 16 also starts debug mode; every other result is passed to the base class.
		if (requestCode == 16) {
			startDebugMode();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onStatusChecked(int callbackId, boolean checked) {
		String msg = "doPositiveClick id=" + callbackId;
		Logger.debug("About", msg);

		// Id 81 is the API 25+ warning: its positive action creates the debug notification channel
		// and opens that channel's settings.
		switch (callbackId) {
		case 81:
			NotificationHandler.getInstance(context).createDebugNotificationChannel();
			showChannelNotificationSettings("debug_channel");
			break;

		default:
			super.onStatusChecked(callbackId, checked);
		}
	}

	@Override
	public void onStatusRemoved(int callbackId) {
		// Closing dialog 81 starts debug mode, and closing error dialog 43 reopens the debug
		// dialog so the missing fields can be filled in.
		switch (callbackId) {
		case 81:
			startDebugMode();
			break;
		case 43:
			showStartDebugDialog();
			break;

		default:
			super.onStatusRemoved(callbackId);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {
		if (Logger.enabled) {
			String msg = "onRequestPermissionsResult requestCode=" + requestCode;
			Logger.debug("About", msg);
		}

		switch (requestCode) {
		// Only the first result is checked; a denied or cancelled request (empty arrays) does
		// nothing, and the panel stays as it is.
		case 111: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				flushLogToFile();

			}
			return;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

}
