/*
 * Provides a shared Google Drive sign-in flow for backup screens: subclasses supply the OAuth
 * scopes and receive a ready credential in useCredential. initContent builds the credential from
 * getScopes. onPlayServicesResolved then checks, in order, for Play Services, a selected account
 * and a network; each missing piece starts its own step, which calls onPlayServicesResolved again
 * when it succeeds. An account comes from a name saved in this activity's preferences or from the
 * account picker, both behind the GET_ACCOUNTS permission, and a picked name is saved for later
 * runs.
 */
package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import app.logging.Logger;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import java.util.Arrays;
import java.util.List;

public abstract class BackupBaseActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks  {

    /**
     * The two arrays hold the same three Drive scopes in a different order; a subclass can return
     * either one from getScopes.
     */
    protected static final String[] driveScopesPrimary = {
            "https://www.googleapis.com/auth/drive.metadata",
            "https://www.googleapis.com/auth/drive.appdata",
            "https://www.googleapis.com/auth/drive.file"};

    protected static final String[] driveScopesAppdata = {
            "https://www.googleapis.com/auth/drive.appdata",
            "https://www.googleapis.com/auth/drive.metadata",
            "https://www.googleapis.com/auth/drive.file"};

	/**
	 * Set to this activity in initContent.
	 */
	protected BaseActivity activity2;
	protected GoogleAccountCredential credential;

	/**
	 * EasyPermissions calls this method again once permission request 1003 is granted, so the flow
	 * resumes without a separate callback.
	 */
	@AfterPermissionGranted(1003)
	private void chooseAccount() {
		Logger.info("BackupBaseActivity", "chooseAccount");
		if (EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) {
			// getPreferences is private to this activity class, so each concrete subclass keeps
			// its own saved account name.
			String accountName = getPreferences(Context.MODE_PRIVATE).getString("accountName", null);
			Logger.info("BackupBaseActivity", "hasPermissions for accountName=" + accountName);
			if (accountName != null) {
				credential.setSelectedAccountName(accountName);
				onPlayServicesResolved();
			} else {
				// Start a dialog from which the user can choose an account
				Logger.info("BackupBaseActivity", "Start a dialog from which the user can choose an account");
				// Request code 1000; onActivityResult saves the picked name and runs
				// onPlayServicesResolved again.
				startActivityForResult(credential.newChooseAccountIntent(),
						1000);
			}
		} else {
			// Request the GET_ACCOUNTS permission via a user dialog
			Logger.info("BackupBaseActivity", "no GET_ACCOUNTS permission");
			EasyPermissions.requestPermissions(
					this,
					"This app needs to access your Google account (via Contacts).",
					1003, Manifest.permission.GET_ACCOUNTS);
		}
	}

	/**
	 * Checks whether the device currently has a network connection.
	 *
	 * @return true if the device has a network connection, false otherwise.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connMgr = (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}
	
	@Override
	protected void onPlayServicesResolved() {
		Logger.info("BackupBaseActivity", "getResultsFromApi v2");
		if (!isGooglePlayServicesAvailable()) {
			acquireGooglePlayServices();
			return;
		}
		// Without an account the chain pauses here; chooseAccount or the picker result calls back
		// into this method.
		if (credential.getSelectedAccountName() == null) {
			chooseAccount();
			return;
		}
		// With no network the chain simply stops: useCredential is not called and nothing retries.
		if (!isNetworkAvailable()) {
			Logger.info("BackupBaseActivity", "No network connection available.");
			return;
		}
		useCredential(credential);
	}

	protected abstract void useCredential(GoogleAccountCredential credential);

	protected abstract String[] getScopes();

	@Override
	protected boolean initContent(Bundle data) {
		// Initialize credentials.
		activity2 = this;
		// getScopes is called here, so a subclass's scopes must not depend on state that is set
		// after initContent.
		credential = GoogleAccountCredential.usingOAuth2(
						getApplicationContext(),
						Arrays.asList(getScopes()));
		// The back-off governs retries when the credential fetches a token.
		credential.setBackOff(new ExponentialBackOff());
		return true;
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		Logger.info("BackupBaseActivity", "onPermissionsDenied requestCode=" + requestCode);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		Logger.info("BackupBaseActivity", "onPermissionsGranted requestCode=" + requestCode);
	}

	/**
	 * Called when an activity launched here (specifically, AccountPicker
	 * and authorization) exits, giving you the requestCode you started it with,
	 * the resultCode it returned, and any additional data from it.
	 *
	 * @param requestCode code indicating which activity result is incoming.
	 * @param resultCode  code indicating the result of the incoming
	 *                    activity result.
	 * @param data        Intent (containing result data) returned by incoming
	 *                    activity result.
	 */
	@Override
	protected void onActivityResult(
			int requestCode, int resultCode, Intent data) {
		Logger.info("BackupBaseActivity", "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
		switch (requestCode) {
			case 1001:
				// Any result other than OK leaves the chain stopped.
				if (resultCode == RESULT_OK) {
					onPlayServicesResolved();
				}
				break;
			case 1000:
				Logger.info("BackupBaseActivity", "REQUEST_ACCOUNT_PICKER data=" + data + " getExtras=" + (data == null ? "null" : ("" + data.getExtras())));
				// All three checks are needed because a canceled picker can return no intent, or
				// an intent without extras.
				if (resultCode == RESULT_OK && data != null &&
						data.getExtras() != null) {
					String accountName =
							data.getStringExtra(
									AccountManager.KEY_ACCOUNT_NAME);
					Logger.info("BackupBaseActivity", "accountName=" + accountName);
					if (accountName != null) {
						SharedPreferences settings =
								getPreferences(Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("accountName", accountName);
						// apply writes to disk asynchronously, but the in-memory value is visible
						// at once, so chooseAccount finds the name on later runs.
						editor.apply();
						credential.setSelectedAccountName(accountName);
						onPlayServicesResolved();
					}
				}
				break;
			default:
				// Request codes other than 1000 and 1001 go to the base class.
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.info("BackupBaseActivity", "onRequestPermissionsResult requestCode=" + requestCode);
		// Only request 1003 goes to EasyPermissions, which then calls onPermissionsGranted or
		// onPermissionsDenied and, once the permission is granted, runs the annotated
		// chooseAccount again.
		if(requestCode == 1003) {
			EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
    } 
}
