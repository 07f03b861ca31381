/*
 * Imports statuses from a CSV file into the app database, working in the background as an
 * IntentService. startDbImport packs the conflict flags, profile options, start row and file URI
 * into an intent. onHandleIntent copies the four conflict flags into instance fields and calls
 * importFromCsvFile, which runs the whole import in one SQLite transaction and passes each data
 * row at or after the start index to importNextLine. For each row it creates or updates a status
 * and its message, sets its option flags, and may create or reactivate a profile, checking keyword
 * use against paid keywords. Progress, errors, conflicts and completion go to a static
 * ServiceCallback set by setUiProcessListener.
 */
package com.zalneren.callsautoresponder.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.callreceiver.NotificationHandler;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.AppDatabase;
import com.zalneren.callsautoresponder.db.MessageTable;
import com.zalneren.callsautoresponder.db.ProfilesTable;
import com.zalneren.callsautoresponder.db.StatusTable;
import com.zalneren.callsautoresponder.utils.CsvReader;
import com.zalneren.callsautoresponder.utils.ProfileTimeUtils;

import app.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ImportDbService extends IntentService {

	private static final String TAG = "ImportDbService";

	private static final String ACTION_IMPORT_DB = "import_db";

	private MessageTable groupDao;
	private ProfilesTable profileDao;
	private StatusTable statusDao;

	private Context context;
	private AppDatabase database;

	/**
	 * These set what happens to rows whose status name already exists, and are read again from
	 * each intent; skipping is checked before overwriting, and each First flag is cleared after
	 * its first use, so it affects only one conflicting row.
	 */
	private boolean skipAll;
	private boolean overwriteAll;
	private boolean skipFirst;
	private boolean overwriteFirst;

	/**
	 * Static so the UI can register before the service exists; onDestroy clears it, so it must be
	 * set again for a later import.
	 */
	private static ServiceCallback uiProcessListener;

	public ImportDbService() {
		super(TAG);
	}

	public static void setUiProcessListener(ServiceCallback listener) {
		if (Logger.isDebug) {
			Logger.info(TAG, "addUiProcessListener listener=" + listener);
		}
		uiProcessListener = listener;
	}

	/**
	 * Counts the comma-separated parts, so "a,b,c" gives 3, while an empty string still gives 1
	 * because split returns one element.
	 */
	private int countKeywords(String contactName) {

		String[] nameParts = contactName.split(",");
		return nameParts.length;
	}

	/**
	 * Checks the feature flags in this order: responder modes give 1, keyword mode gives 3, sender
	 * mode gives 2, and anything else gives -1 after an error is logged.
	 */
	private int getImportStatusType() {
		int importStatusType;
		if (UiConst.isResponder(context) || UiConst.isWhatsappResponderOnly(context)) {
			importStatusType = 1;
		} else if (UiConst.hasKeywords(context)) {
			importStatusType = 3;
		} else if (UiConst.isSender(context)) {
			importStatusType = 2;
		} else {
			Logger.error(TAG, "Not implemented import status type.");
			importStatusType = -1;
		}
		return importStatusType;
	}

	/**
	 * Returns true when keywords are off, or when used plus this row's keywords fit the paid
	 * count; for example, 4 used + 3 new = 7 passes against 8 paid, but fails against 6 and
	 * reports onError for the line. On success it only sets the flags on the Profile object, and
	 * the caller writes them to the database.
	 */
	private boolean checkKeywordLimit(int index, String keywords, Profile newProfile) {
		boolean isOkay = false;
		if (UiConst.hasKeywords(context)) {
			int usedKeywordsCount = database.getUsedKeywordsCount();
			int paidKeywordsCount = database.getKeywordBillingTable().getPaidKeywordsCount();
			int tempKeywordsCount = countKeywords(keywords);

			isOkay = usedKeywordsCount + tempKeywordsCount <= paidKeywordsCount;
			Logger.debug(TAG, "runProfiles " + (usedKeywordsCount + tempKeywordsCount > paidKeywordsCount)
					+ " usedKeywordsCount=" + usedKeywordsCount + " profileKeywordsCount=" + tempKeywordsCount
					+ " paidKeywordsCount=" + paidKeywordsCount);
			if (!isOkay) {
				if (uiProcessListener != null) {
					uiProcessListener.onError(index);
				}
			}
		} else {
			isOkay = true;
		}
		if (isOkay) {
			newProfile.setActive(true);
			newProfile.setRunning(true);
		}
		return isOkay;
	}

	/**
	 * Only starts the service, and fileUri must be non-null because toString is called on it; the
	 * extra keys must match the keys read in onHandleIntent.
	 */
	public static void startDbImport(Context context, boolean skipAll, boolean overriteAll, boolean skipFirst, boolean overwriteFirst,
	                                 boolean makeProfiles, boolean runProfiles,  int startLineIndex, Uri fileUri) {
		if (Logger.isDebug) {
			Logger.info(TAG, "importDbFromCsvFormatFile createManualProfiles=" + makeProfiles + " runProfiles=" + runProfiles
                + " skipAll=" + skipAll + " overriteAll=" + overriteAll + " skipFirst=" + skipFirst + " overriteFirst=" + overwriteFirst);

		}
		Intent importIntent = new Intent(context, ImportDbService.class);
		importIntent.setAction(ACTION_IMPORT_DB);
		importIntent.putExtra("skipAll", skipAll);
		importIntent.putExtra("overriteAll", overriteAll);
		importIntent.putExtra("skipFirst", skipFirst);
		importIntent.putExtra("overriteFirst", overwriteFirst);
		importIntent.putExtra("createManualProfiles", makeProfiles);
		importIntent.putExtra("runProfiles", runProfiles);
		importIntent.putExtra("startIndex", startLineIndex);
		importIntent.putExtra("fileUri", fileUri.toString());
		context.startService(importIntent);
	}


	/**
	 * Returns false only when the status name already exists and no skip or overwrite flag
	 * applies, which stops the whole import. Every other outcome returns true, including failures
	 * reported through onCount or onCode, so the loop moves on.
	 */
	private boolean importNextLine(boolean makeProfiles, boolean runProfiles, int lineIndex,
                                   String[] columns) {

		Logger.info(TAG, "importNextStatus lineNumber=" + lineIndex);

		// These defaults are used when a row is short and no listener is set; each flag string
		// here parses as false.
		String name = "", message = "", isManual = "false", scanWhatsapp = "false", readWhatsapp = "false";
		String keywords = "", checkSystemMailBox = "false", isNeedContactInfo = "false", onlyForV2 = "false";
		String saveLog = "false", addNotificationMessage = "false", useAccounts = "false";
		String resendEnabled = "false", lockEnabled = "false", mustRespRingers = "false";
		try {
			// Columns are read in a fixed order, so a row with fewer than 15 fields throws at the
			// first missing index.
			name = columns[0];
			message = columns[1];
			isManual = columns[2];
			keywords = columns[3];
			scanWhatsapp = columns[4];
			readWhatsapp = columns[5];
			checkSystemMailBox = columns[6];
			onlyForV2 = columns[7];
			isNeedContactInfo = columns[8];
			saveLog = columns[9];
			addNotificationMessage = columns[10];
			useAccounts = columns[11];
			resendEnabled = columns[12];
			lockEnabled = columns[13];
			mustRespRingers = columns[14];
		} catch (Exception ex) {
			// without a listener, missing columns keep their defaults
			if (uiProcessListener != null) {
			  uiProcessListener.onProgress(lineIndex);
			  return true;
			}
		}
		// Semicolons in the file become commas, for example "a;b" becomes "a,b", which matches the
		// comma split used for keyword counting.
		keywords = keywords.replaceAll(";", ",");

		// A negative id means no status with this name exists yet.
		int statusId = (int) statusDao.getStatusIdByName(name);
		Logger.info(TAG, "importNextStatus statusId=" + statusId + " for name " + name + " message=" + message + " keywords=" + keywords);
		boolean isReOverride = false;
		// For an existing name the flags are tried in the order skipAll, skipFirst, overwriteAll,
		// overwriteFirst; if none is set, onMessage reports the conflicting name and the import
		// stops.
		if (statusId >= 0) {
			if (skipAll) {
				return true;
			} else if (skipFirst) {
				skipFirst = false;
				return true;
			} else if (overwriteAll) {
				isReOverride = true;
			} else if (overwriteFirst) {
				isReOverride = true;
				overwriteFirst = false;
			} else {
				if (uiProcessListener != null) {
					uiProcessListener.onMessage(lineIndex, name);
				}
				return false;
			}
		}

		int importStatusType = getImportStatusType();

		int statusMessageId;
		// A new status gets a newly inserted message, while an existing status keeps its message
		// id and has its text replaced.
		if (statusId < 0) {
			statusId = (int) statusDao.createStatus(name, importStatusType);
			statusMessageId = (int) groupDao.insertMessage(1, message, -1);
		} else {
			statusMessageId = statusDao.getStatus(statusId).getMsgId();
			groupDao.updateMessage(statusMessageId, 1, message);
		}

		// If the insert failed, the link is not attempted; a failed insert or a failed link is
		// reported through onCount, and the row is skipped.
		if (statusMessageId < 0 || !groupDao.updateMessageStatusId(statusMessageId, statusId)) {
			if (uiProcessListener != null) {
				uiProcessListener.onCount(lineIndex);
			}
			return true;
		} else {
			boolean cbIsManual = isManual.equalsIgnoreCase("true");
			boolean cbScanWhatsapp = scanWhatsapp.equalsIgnoreCase("true");
			boolean cbReadWhatsapp = readWhatsapp.equalsIgnoreCase("true");
			boolean cbCheckSystemMailBox = checkSystemMailBox.equalsIgnoreCase("true");
			boolean cbOnlyForV2 = onlyForV2.equalsIgnoreCase("true");
			boolean cbIsNeedContactInfo = isNeedContactInfo.equalsIgnoreCase("true");
			boolean cbSaveLog = saveLog.equalsIgnoreCase("true");
			boolean cbAddNotificationMessage = addNotificationMessage.equalsIgnoreCase("true");
			boolean cbUseAccounts = useAccounts.equalsIgnoreCase("true");

			boolean cbResendEnabled = resendEnabled.equalsIgnoreCase("true");
			boolean cbLockEnabled = lockEnabled.equalsIgnoreCase("true");
			boolean cbMustRespRingers = mustRespRingers.equalsIgnoreCase("true");

            // Options are saved only when at least one of these flags is true, and isManual alone
            // does not count. A row with all of them false is reported through onCode and gets no
            // profile, although its status and message are already saved.
            if (cbScanWhatsapp || cbReadWhatsapp || cbCheckSystemMailBox || cbOnlyForV2 || cbIsNeedContactInfo
                    || cbSaveLog || cbAddNotificationMessage || cbUseAccounts || cbResendEnabled || cbLockEnabled
                    || cbMustRespRingers) {
                if (!statusDao.updateStatus(statusId, name, statusMessageId, keywords, cbIsManual, cbScanWhatsapp, cbReadWhatsapp,
                        cbCheckSystemMailBox, cbOnlyForV2, cbIsNeedContactInfo, cbSaveLog,
                        cbAddNotificationMessage, cbUseAccounts, cbResendEnabled, cbLockEnabled,
                        cbMustRespRingers)) {
                    if (uiProcessListener != null) {
                        uiProcessListener.onCount(lineIndex);
                    }
                    return true;
                }
            } else {
                if (uiProcessListener != null) {
                    uiProcessListener.onCode(lineIndex);
                }
                return true;
            }

			// When an overwritten status already has profiles, no new one is made; if there is
			// exactly one and runProfiles is set, it is switched on in the database, provided the
			// keyword limit allows it.
			if (makeProfiles) {
				ArrayList<Profile> profilesList = profileDao.getProfilesByStatusId(statusId);
				if (isReOverride && !profilesList.isEmpty()) {
					Logger.info(TAG, "importNextStatus isOverrideProcess with existing profiles. Don't create. Go to next.");
					if (profilesList.size() == 1 && runProfiles) {
						Profile profile = profilesList.get(0);
						boolean isOkay = checkKeywordLimit(lineIndex, keywords, profile);
						if (isOkay) {
							profileDao.setProfileActive(profile.getId(), true);
							profileDao.setWorkingNow(profile.getId(), true);
						}
					}
					return true;
				}
				// Each imported profile gets profile type 3; without runProfiles, or when the
				// keyword limit fails, it is created without the active and running flags being
				// set.
				final Profile newProfile = new Profile();
				newProfile.setStatusId(statusId);
				newProfile.setStatusType(importStatusType);
				newProfile.setProfileType(3);
				if (runProfiles) {
					checkKeywordLimit(lineIndex, keywords, newProfile);
				}
				final long profileId = profileDao.createProfile(newProfile);
				if (profileId < 0) {
					if (uiProcessListener != null) {
						uiProcessListener.onCount(lineIndex);
					}
					return true;
				}
			}
		}
		Logger.info(TAG, "importNextStatus successfully");
		return true;
	}

	/**
	 * The header row is read and dropped, and lineIndex counts data rows from 0, so a startIndex
	 * of 2 begins at the third data row. A stop from importNextLine commits the rows already
	 * written and returns without onFinished. A row that throws is reported through onCount and
	 * the loop goes on, but an exception before setTransactionSuccessful rolls everything back.
	 */
	public void importFromCsvFile(boolean makeProfiles, boolean runProfiles, int startIndex, String fileUri) {

		CsvReader reader = null;
		InputStreamReader dataReader = null;
		InputStream dataStream = null;
		SQLiteDatabase db = database.getDatabase();

		db.beginTransaction();
        try {
			dataStream = ProfileTimeUtils.openInputStream(context, fileUri);
			dataReader = new InputStreamReader(dataStream);
			reader = new CsvReader(dataReader);

			int lineIndex = 0;
			//skip the header line
			reader.readRecord();
			//read other lines
			String[] nextLine;
			while ((nextLine = reader.readRecord()) != null) {
					if (lineIndex >= startIndex) {
						Logger.info(TAG, "import line " + lineIndex);
						try {
							boolean isOkay = importNextLine(makeProfiles, runProfiles, lineIndex, nextLine);
								if (!isOkay) {
									db.setTransactionSuccessful();
									return;
								}
						} catch (Exception ex) {
							if (uiProcessListener != null) {
								uiProcessListener.onCount(lineIndex);
							}
						}
					}
				lineIndex++;
			}
			db.setTransactionSuccessful();

			// After the commit, in keyword mode only, a notification is shown if the profiles
			// table reports a working keyword responder for argument 3.
			if (UiConst.hasKeywords(context)) {
				if (database.getProfilesTable().hasWorkingNowKeywordResponder(3)) {
					NotificationHandler.getInstance(context).showKeywordNotification();
				}
			}

			if (uiProcessListener != null) {
				uiProcessListener.onFinished();
			}
		} catch (Exception ex) {
			Logger.exception(TAG, "importContactsFromFileToGroup exception:" + ex.getMessage(), ex);
		} finally {
			// endTransaction runs on every path and commits only if setTransactionSuccessful was
			// reached; the reader and streams are then closed, and close errors are ignored.
			db.endTransaction();
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
				}
			}
			if (dataReader != null) {
				try {
					dataReader.close();
				} catch (IOException ex) {
				}
			}
			if (dataStream != null) {
				try {
					dataStream.close();
				} catch (IOException ex) {
				}
			}
		}
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// The table objects are fetched once here and shared by every intent that this instance
		// handles.
		context = getApplicationContext();
		database = AppDatabase.getInstance(context);
		groupDao = database.getMessageTable();
		statusDao = database.getStatusTable();
		profileDao = database.getProfilesTable();
	}

	@Override
	public void onDestroy() {
		// Because the static listener is cleared here, the UI must register again before the next
		// import if it wants callbacks.
		context = null;
		uiProcessListener = null;
		super.onDestroy();
	}


	/**
	 * IntentService calls this on its worker thread one intent at a time, so the instance flags
	 * are not shared between concurrent imports.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (Logger.isDebug) {
			Logger.info(TAG, "onHandleIntent action=" + action);
		}

		if (ACTION_IMPORT_DB.equals(action)) {
			skipAll = intent.getBooleanExtra("skipAll", false);
			overwriteAll = intent.getBooleanExtra("overriteAll", false);
			skipFirst = intent.getBooleanExtra("skipFirst", false);
			overwriteFirst = intent.getBooleanExtra("overriteFirst", false);
			boolean makeProfiles = intent.getBooleanExtra("createManualProfiles", false);
			boolean runProfiles = intent.getBooleanExtra("runProfiles", false);
			int startIndex = intent.getIntExtra("startIndex", 0);
			String fileUri = intent.getStringExtra("fileUri");
			// An empty or missing URI ends the intent without any callback.
			if (!TextUtils.isEmpty(fileUri)) {
				Logger.info(TAG, "ACTION_IMPORT_DB importFromFile=" + fileUri);
				importFromCsvFile(makeProfiles, runProfiles, startIndex, fileUri);
			}
		}
	}
}
