/*
 * Abstract base activity whose subclasses turn on optional features by returning flags from
 * setupFeatures, which onCreate ORs into the FEATURES bitmask before any feature check. With
 * FEATURE_ANALYTICS, each onStart sends a screen hit through ISulAnalyticsTracker and sendEvent
 * and sendException forward to it; without it those two throw ISulMissingFeatureException. With
 * FEATURE_PUSH_SETUP and Google Play services available, onCreate reads the GCM token saved in the
 * ISulApp preferences. When none is saved for the current version code, it fetches one in the
 * background with the sender ID from the GCM_SENDERID string resource and saves it.
 */
package br.com.cyrorel.lib.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import br.com.cyrorel.lib.util.exceptions.ISulMissingFeatureException;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

@SuppressLint("Registered")
public abstract class ISulActivity extends Activity {
	private GoogleCloudMessaging gcm;
	private String regid;
    public static final String EXTRA_MESSAGE = "message";
	/**
	 * Preference key of the saved token in ISulApp.
	 */
	public static final String PROPERTY_REG_ID = "gcmToken";
	public static final String PROPERTY_REG_SENDER_ID = "gcmSenderId";
    /**
     * Key of the version code saved with the token.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code passed to the Play services error dialog.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private final static String TAG = "ISulActivity";

    /**
     * Each feature is a separate bit so several combine with |; another one needs the next free
     * bit, 4.
     */
    protected final static int FEATURE_ANALYTICS = 1;
	protected final static int FEATURE_PUSH_SETUP = 2;
	/**
	 * Bitmask of enabled features, 0 until innerSetupFeatures runs in onCreate.
	 */
	protected int FEATURES = 0;

    @Override
    protected void onStart() {
        super.onStart();
        // false: with analytics off the screen hit is skipped quietly.
        if (hasFeature(FEATURE_ANALYTICS, false))
            ISulAnalyticsTracker.sendScreen(this);
    }

    protected void sendEvent(HitBuilders.EventBuilder eventBuilder) {
        // true: calling this without FEATURE_ANALYTICS throws ISulMissingFeatureException.
        if (hasFeature(FEATURE_ANALYTICS, true))
            ISulAnalyticsTracker.sendEvent(this, eventBuilder);
    }

    protected void sendException(Throwable e, boolean fatal) {
        // Also throws without FEATURE_ANALYTICS.
        if (hasFeature(FEATURE_ANALYTICS, true))
            ISulAnalyticsTracker.sendException(this, e, fatal);
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Must precede every hasFeature call, including the one in onStart, which runs after
        // onCreate.
        innerSetupFeatures();

        if (hasFeature(FEATURE_PUSH_SETUP, false)) {
            if (checkPlayServices()) {
                gcm = GoogleCloudMessaging.getInstance(this);
                regid = getRegistrationId(this);

                // Empty means nothing saved, or saved under another version code, so a new token
                // is requested.
                if (regid.isEmpty()) {
                    registerInBackground();
                }
            }
        }
	}

    /**
     * True only when Play services report SUCCESS. A recoverable error shows the system dialog;
     * otherwise the activity finishes. Both cases return false, so push setup is skipped for this
     * onCreate.
     */
    protected boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        boolean ret = true;
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            ret = false;
        }
        return ret;
    }

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			// Version code of this package, saved with the token and compared on each read.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		// Private preferences file ISulApp, used by both storeRegistrationId and
		// getRegistrationId.
		return getSharedPreferences("ISulApp", Context.MODE_PRIVATE);
	}
    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        // Requests the token off the UI thread; on IOException nothing is saved, so the next
        // onCreate with push setup tries again. The returned message is only the task's result.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    InstanceID instanceID = InstanceID.getInstance(ISulActivity.this);
                    // A missing GCM_SENDERID resource raises a RuntimeException here, which the
                    // IOException handler does not catch.
                    String senderID = getGcmSenderID();
                    String token = instanceID.getToken(senderID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                    Log.i("GCM", "GCM Registration Token received");
                    msg = "Device registered, registration ID=" + token;

                    // Persist the regID - no need to register again.
                    storeRegistrationId(ISulActivity.this, token);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    Log.e(TAG, "GCM registration failed", ex);
                }
                return msg;
            }
        }.execute(null, null, null);
    }
    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit() writes synchronously, on the background thread of registerInBackground.
        editor.commit();
    }

    public String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // The saved version defaults to Integer.MIN_VALUE, which no positive version code matches,
        // so a token saved without a version also returns empty.
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * ORs each returned flag into FEATURES; a null array adds nothing and repeats change nothing.
     * Example: {FEATURE_ANALYTICS, FEATURE_PUSH_SETUP} gives 1 | 2 = 3.
     */
    private void innerSetupFeatures(){
        int[] feats = setupFeatures();
        if(feats!=null){
            for(int feature : feats) {
                FEATURES|=feature;
            }
        }
    }

    /**
     * @return lista de features adicional
     */
	protected abstract int[] setupFeatures();


    /**
     * Tests the bit with &; with crash true a missing feature throws instead of returning false.
     * Example: FEATURES 2 and feature 1 give 0, so analytics counts as off.
     */
    private boolean hasFeature(int feature, boolean crash){
        boolean ret = false;
        if((FEATURES & feature) > 0) {
            ret = true;
        }
        else if(crash) {
            throw new ISulMissingFeatureException("Essa feature n\u00e3o foi adicionada a configura\u00e7\u00e3o! Use o metodo setupFeatures(int[] feature) para resolver o problema.");
        }

        return ret;
    }

	/**
	 * Retorna o ID do sender do GOOGLE, para serviço de PUSH
	 *
	 * Adicione - strings.xml - <string name="GCM_SENDERID">123456789</string>
	 *
	 * @return google gcm sender id
	 */
	public String getGcmSenderID(){
		try{
			// Found by name at runtime in the app's own package; getIdentifier returns 0 when
			// absent, and getString(0) then throws Resources.NotFoundException, rethrown as a
			// RuntimeException.
			int resID = getResources().getIdentifier("GCM_SENDERID", "string", getPackageName()); 
			return getResources().getString(resID);
		}
		catch(Resources.NotFoundException e){
			throw new RuntimeException("Não foi configurado o PUSH SERVICE deste projeto. Verifique strings.xml e cadastre GCM_SENDERID.");
		}
	}

    /**
     * @return String contendo o nome atual da activity para efeitos de estatísticas
     */
    public abstract String getScreenName();

}
