/*
 * Runs as a periodic background service that, while enabled in shared preferences, loads its saved
 * settings, optionally reads the device's last known location, and starts a timed Bluetooth LE
 * scan for iBeacons. The service registers itself as the IBeaconProtocol listener, so the end of
 * each scan arrives in searchState. searchState picks the nearest beacon that matches the
 * configured UUID and sends its major, its minor and the last coordinates to a statistics endpoint
 * with an HTTP GET. Settings arrive through setConfig and are written to preferences under keys
 * prefixed with the class name. The same settings are mirrored in fields that doWork and the
 * callbacks share, and lastLat and lastLon stay "0.0" until a location is read.
 */
package com.gardarex.phonegap.plugin.backgroundservice.sample;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.gardarex.phonegap.plugin.backgroundservice.BackgroundService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the beacon listener and both location-client callback interfaces, so one instance
 * receives scan, connection and failure events.
 */
public class EasyContextService extends BackgroundService
        implements IBeaconListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Debug Param
     */
    private final static String TAG = EasyContextService.class.getSimpleName();

    /**
     * Location Param
     */
    private String lastLat = "0.0", lastLon = "0.0";
    /**
     * Built lazily in doWork, and only when useGeoLocation is set; kept as a field, so later runs
     * reuse the same client.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * iBeacon Param
     */
    private IBeaconProtocol ibp;
    /**
     * Used only in the greeting placed in doWork's result and in getConfig's output;
     * saveConfigToPreferences never changes it.
     */
    private String mHelloTo = "Sam";
    /**
     * Boxed Boolean; loadConfigsFromPreferences replaces it with the stored USE_GEO value, which
     * defaults to false.
     */
    private Boolean useGeoLocation = false;
    /**
     * Scan length in milliseconds passed to scanIBeacons; the timeout that ends the scan fires
     * after this delay.
     */
    private int scanBeaconDuration = 5000;
    /**
     * Empty until loaded. beaconUUID is compared with each beacon's dashed hex UUID string, and
     * the other three are substituted into the request URL in sendNearBeacon.
     */
    private String beaconUUID = "", appID = "", apiKey = "", token = "";

    /**
     * Global Config  Param
     */
    private int timerConfig = 10000;
    /**
     * Set once preferences have been read or a config has been saved, so doWork and
     * saveConfigToPreferences read preferences only once per service instance.
     */
    private Boolean configLoaded = false;

    /*
    * (non-Javadoc)
    * @see com.gardarex.phonegap.plugin.backgroundservice.BackgroundService#doWork()
    */
    @Override
    protected JSONObject doWork() {
        // Stays empty when the service is disabled or when a JSONException occurs before the
        // message is put.
        JSONObject result = new JSONObject();

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Only saveConfigToPreferences writes the Enabled flag, taking it from the ENABLED config
        // key; a missing key reads as false, which stops the service.
        if (sharedPrefs.getBoolean(getClass().getName() + ".Enabled", false)) {
            try {
                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                String now = df.format(new Date(System.currentTimeMillis()));

                String msg = "Hello " + mHelloTo + " - its currently " + now;
                result.put("Message", msg);

                /**
                 * Debug
                 */
                Log.d(TAG, msg);
                // identityHashCode tells service instances apart in the log, and beaconFound logs
                // the same value.
                Log.d(TAG, "ID: " + System.identityHashCode(this));

                /**
                 * Debug
                 */
                // Get in and log all configuration values, hiding credentials
                Map<String, ?> allEntries = sharedPrefs.getAll();
                for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                    String key = entry.getKey();
                    // Keys ending in .API_KEY or .REG_TOKEN are the ones saveConfigToPreferences
                    // writes for the credentials, so their values are masked as "***".
                    boolean secret = key.endsWith(".API_KEY") || key.endsWith(".REG_TOKEN");
                    Log.d("map values", key + ": " + (secret ? "***" : entry.getValue().toString()));
                }

                /**
                 * Load Configuration
                 */
                if (!configLoaded) {
                    // Runs before the permission check, so the geolocation flag and scan duration
                    // used below come from preferences.
                    loadConfigsFromPreferences();
                }

                /**
                 * Skip scanning if the App doesn't have location permission
                 */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // On Android 6.0 and later, a missing coarse-location grant skips both the
                    // location read and the scan for this run; earlier releases skip this runtime
                    // check.
                    Log.d(TAG, "App don't have ACCESS_COARSE_LOCATION permissions to lunch BLE scan");
                } else {
                    // The client is created once, and only with geolocation enabled; once it
                    // exists, the block below keeps using it even if USE_GEO is later turned off.
                    if (useGeoLocation && mGoogleApiClient == null) {
                        mGoogleApiClient = new GoogleApiClient.Builder(this)
                                .addConnectionCallbacks(this)
                                .addOnConnectionFailedListener(this)
                                .addApi(LocationServices.API)
                                .build();
                    }
                    // connect() returns before the connection completes, so the location is read
                    // only on a connected client; onConnected reads it once the connection completes.
                    if (mGoogleApiClient != null) {
                        if (!mGoogleApiClient.isConnected()) {
                            mGoogleApiClient.connect();
                        } else {
                            initLatestLocation();
                        }
                    }

                    /**
                     * Scan iBeacons with UUID
                     */
                    scanBeacons();
                }

            } catch (JSONException e) {
                Log.d(TAG, e.getMessage());
            }
        } else {
            Log.d(TAG, "Enabled false, stopping the service");
            // Disabled, so stop the service
            try {
                // Releases the location client before the service stops itself.
                if (mGoogleApiClient != null) {
                    mGoogleApiClient.disconnect();
                }
                super.onDestroy();
                stopSelf();

            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
        }

        return result;
    }


    /**
     * Scan beacons
     */
    private void scanBeacons() {

        Log.i(TAG, "Starting beacon scanning");

        // A process-wide singleton; configureBluetoothAdapter below stores the adapter on this
        // same instance, so getInstance must run first.
        ibp = IBeaconProtocol.getInstance();
        /**
         * Try to configure Bluetooth Adapter
         */
        if (IBeaconProtocol.configureBluetoothAdapter(this)) {

            // Registering this service as the listener routes beaconFound and searchState back
            // here.
            ibp.setListener(this);

            // Stopping first fires SEARCH_END_SUCCESS, which reports the nearest beacon that the
            // earlier scan found so far.
            if (ibp.isScanning()) {
                ibp.scanIBeacons(false, 0);
            }

            // Clearing the remembered nearest beacon makes the first region notification after
            // this scan an enterRegion again.
            ibp.reset();
            // Starts a fresh list and arms a timeout of scanBeaconDuration ms; when the timeout
            // fires, searchState receives the end of the search.
            ibp.scanIBeacons(true, scanBeaconDuration);

        } else {

            // With Bluetooth off no scan runs, but the empty major and minor still send the
            // location if one has been read; sendNearBeacon sends nothing when neither exists.
            Log.i(TAG, "Bluetooth off");

            /**
             * Send statistic to the server when Bluetooth on the Smartphone is off
             */
            sendNearBeacon("","");
        }

    }

    /**
     * Region changes from notifyListener are ignored here; only the end of a search triggers a
     * report.
     */
    @Override
    public void enterRegion(IBeacon ibeacon) {

    }

    @Override
    public void exitRegion(IBeacon ibeacon) {

    }

    @Override
    public void beaconFound(IBeacon ibeacon) {

        // A beacon with no UUID is skipped before the dashed-string comparison. This method only
        // logs, and reporting waits for searchState.
        if (ibeacon.getUuid() != null) {
            if (ibeacon.getUuidHexStringDashed().equals(beaconUUID)) {
                Log.d(TAG, "Beacon Found: " + System.identityHashCode(this) + " -> " + ibeacon.toString());
            }
        }

    }

    @Override
    public void searchState(int state) {

        // SEARCH_END_EMPTY, sent when the timeout finds an empty list, is ignored, so that case
        // reports nothing. A successful end with no beacon of beaconUUID sends an empty major and
        // minor.
        if (state == IBeaconProtocol.SEARCH_END_SUCCESS) {

            IBeacon nearestBeacon = null;

            // The list is kept in ascending proximity, so the first match has the smallest
            // proximity. The >= test lets a later match with equal proximity win, e.g. proximities
            // 1 and 1 select the second beacon.
            for (IBeacon ibeacon : ibp.getIBeaconsByProximity()) {
                if (ibeacon.getUuidHexStringDashed().equals(beaconUUID)) {
                    if (nearestBeacon == null) {
                        nearestBeacon = ibeacon;
                    } else {
                        if (nearestBeacon.getProximity() >= ibeacon.getProximity()) {
                            nearestBeacon = ibeacon;
                        }
                    }
                }
            }

            if (nearestBeacon != null) {

                // Major and minor are sent as decimal strings, e.g. major 258 becomes "258".
                Log.d(TAG, "Selected beacon: " + nearestBeacon.toString());
                /**
                 * Send statistic to the server the important place
                 */
                sendNearBeacon(Integer.toString(nearestBeacon.getMajor()), Integer.toString(nearestBeacon.getMinor()));

            } else {
                Log.d(TAG, "Interested beacon not found");

                /**
                 * Send statistic to the server when no interested place have been found
                 */
                sendNearBeacon("","");
            }
        }

    }

    /**
     * Send Near Beacon Statistic
     */
    private synchronized boolean sendNearBeacon(String major, String minor) {
        // Stays true when there is nothing to send; only an IOException while requesting or
        // reading makes it false.
        boolean result = true;
        // Nothing is sent only when both beacon numbers are empty and both coordinates still hold
        // the "0.0" no-location value. A beacon without a location, or a location without a
        // beacon, is still sent.
        if(major.equals("") && minor.equals("") && lastLat.equals("0.0") && lastLon.equals("0.0")){

            /**
             * quareDex hasn't been found and has no Location
             * Means nothing to send to the server
             */
            Log.d(TAG, "Nothing to send to server");

        } else {
            BufferedReader in = null;
            try {

                // Calls driven by the timeout reach here on the main looper's thread, where
                // StrictMode may reject network access; permitAll lifts that for the current
                // thread only.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                // Each <name> placeholder is swapped by plain string replace. For example, with no
                // location read, latitude=0.0 and longitude=0.0 are sent along with the beacon
                // numbers.
                String url = "https://api.beacon-stats.example/api/pushlist/ibeaconlocation?key=<api_key>&appid=<appid>&uuid=<uuid>&major=<major>&minor=<minor>&platform=gcm&token=<token>&latitude=<latitude>&longitude=<longitude>";
                url = url.replace("<api_key>", apiKey);
                url = url.replace("<appid>", appID);
                url = url.replace("<uuid>", beaconUUID).replace("<major>", major).replace("<minor>", minor);
                url = url.replace("<token>", token);
                url = url.replace("<latitude>", lastLat);
                url = url.replace("<longitude>", lastLon);

                Log.d(TAG, "Sending 'GET' request for major " + major + ", minor " + minor);

                URL obj = new URL(url);
                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                con.setRequestMethod("GET");

                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuilder response = new StringBuilder();

                // Reads the whole body line by line; line breaks are dropped, so the logged
                // response is one joined string.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                Log.d(TAG, "Server Response: " + response);

            } catch (IOException e) {
                Log.e(TAG, "ERROR: " + e.toString());

                result = false;

                // in is still null when the failure happens before getInputStream returns, so the
                // close is guarded.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e1) {
                        // Nothing to do
                    }
                }
            }
        }

        return result;
    }

    @Override
    public void operationError(int error) {

    }

    /*
     * (non-Javadoc)
     * @see com.gardarex.phonegap.plugin.backgroundservice.BackgroundService#getConfig()
     */
    @Override
    protected JSONObject getConfig() {
        // Keys mirror setConfig except the timer, which is read back as TIMER_CONFIG but set
        // through TIMER_MILLISECONDS; HelloTo can be read here but not set. A JSONException leaves
        // only the fields put so far.
        JSONObject result = new JSONObject();

        try {
            result.put("HelloTo", mHelloTo);

            result.put("BeaconUUID", beaconUUID);
            result.put("APP_ID", appID);
            result.put("API_KEY", apiKey);
            result.put("REG_TOKEN", token);
            result.put("SEARCH_DURATION", scanBeaconDuration);
            result.put("TIMER_CONFIG", timerConfig);
            result.put("USE_GEO", useGeoLocation);
        } catch (JSONException e) {
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.gardarex.phonegap.plugin.backgroundservice.BackgroundService#setConfig(org.json.JSONObject)
     */
    @Override
    protected void setConfig(JSONObject config) {
        /**
         * Save to the SharedPreferences
         */
        saveConfigToPreferences(config);
    }

    /**
     * Only keys present in config change. Stored keys carry the class name as a prefix, e.g.
     * com.gardarex.phonegap.plugin.backgroundservice.sample.EasyContextService.APP_ID.
     */
    private void saveConfigToPreferences(JSONObject config) {

        /**
         * Get Shared Preference
         */
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Edits are collected and written by the single commit at the end, after the try, so keys
        // put before a JSONException are still saved and their fields keep the new values.
        SharedPreferences.Editor editor = sharedPrefs.edit();

        // Keys missing from config keep their saved values.
        if (!configLoaded) {
            loadConfigsFromPreferences();
        }

        try {
            if (config.has("BeaconUUID")) {
                this.beaconUUID = config.getString("BeaconUUID");
                editor.putString(this.getClass().getName() + ".BeaconUUID", this.beaconUUID);
            }

            if (config.has("APP_ID")) {
                this.appID = config.getString("APP_ID");
                editor.putString(this.getClass().getName() + ".APP_ID", this.appID);
            }

            if (config.has("API_KEY")) {
                this.apiKey = config.getString("API_KEY");
                editor.putString(this.getClass().getName() + ".API_KEY", this.apiKey);
            }

            if (config.has("REG_TOKEN")) {
                this.token = config.getString("REG_TOKEN");
                editor.putString(this.getClass().getName() + ".REG_TOKEN", this.token);
            }

            if (config.has("SEARCH_DURATION")) {
                this.scanBeaconDuration = config.getInt("SEARCH_DURATION");
                editor.putInt(this.getClass().getName() + ".SEARCH_DURATION", this.scanBeaconDuration);
            }

            // The timer arrives as TIMER_MILLISECONDS but is stored under the .Milliseconds
            // suffix, which is the key loadConfigsFromPreferences reads back.
            if (config.has("TIMER_MILLISECONDS")) {
                this.timerConfig = config.getInt("TIMER_MILLISECONDS");
                editor.putInt(this.getClass().getName() + ".Milliseconds", this.timerConfig);
            }

            if (config.has("USE_GEO")) {
                useGeoLocation =  config.getBoolean("USE_GEO");
                editor.putBoolean(this.getClass().getName() + ".USE_GEO", useGeoLocation);
            }

            // ENABLED goes only to preferences, not to a field; doWork reads it at every run, so a
            // false value stops the service at its next run.
            if (config.has("ENABLED")) {
                editor.putBoolean(this.getClass().getName() + ".Enabled", config.getBoolean("ENABLED"));
            }

            configLoaded = true;
        } catch (JSONException e) {
            System.err.println(TAG + " Error: " + e.getMessage());
        }

        editor.commit();

    }

    /**
     * Overwrites every config field. When a key has never been saved, the defaults are empty
     * strings, 5000 ms of scanning, a 10000 ms timer and no geolocation. It reads neither Enabled
     * nor HelloTo.
     */
    private void loadConfigsFromPreferences() {

        /**
         * Get Shared Preference
         */
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        this.beaconUUID = sharedPrefs.getString(this.getClass().getName() + ".BeaconUUID", "");
        this.appID = sharedPrefs.getString(this.getClass().getName() + ".APP_ID", "");
        this.apiKey = sharedPrefs.getString(this.getClass().getName() + ".API_KEY", "");
        this.token = sharedPrefs.getString(this.getClass().getName() + ".REG_TOKEN", "");
        this.scanBeaconDuration = sharedPrefs.getInt(this.getClass().getName() + ".SEARCH_DURATION", 5000);

        this.timerConfig = sharedPrefs.getInt(this.getClass().getName() + ".Milliseconds", 10000);
        useGeoLocation = sharedPrefs.getBoolean(this.getClass().getName() + ".USE_GEO", false);

        configLoaded = true;
    }

    /*
     * (non-Javadoc)
     * @see com.gardarex.phonegap.plugin.backgroundservice.BackgroundService#initialiseLatestResult()
     */
    @Override
    protected JSONObject initialiseLatestResult() {
        // Not used
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.gardarex.phonegap.plugin.backgroundservice.BackgroundService#onTimerEnabled()
     */
    @Override
    protected void onTimerEnabled() {
        // Nothing todo for this sample
    }

    /*
     * (non-Javadoc)
     * @see com.gardarex.phonegap.plugin.backgroundservice.BackgroundService#onTimerDisabled()
     */
    @Override
    protected void onTimerDisabled() {
        // Nothing todo for this sample
    }

    /**
     * Location Method
     */

    @Override
    public void onConnected(@Nullable final Bundle hint) {
        Log.d("STEP", "onConnected");

        initLatestLocation();
    }

    /**
     * Both callers reach here only with a connected client. Each call overwrites the coordinates:
     * a null last location resets them to "0.0", which sendNearBeacon treats as no location, and a
     * latitude of 52.5 is stored as "52.5".
     */
    private void initLatestLocation() {
        final Location loc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        if (loc == null) {
            Log.d(TAG, "Location is NULL");
            lastLat = "0.0";
            lastLon = "0.0";
        } else {
            lastLat = String.valueOf(loc.getLatitude());
            lastLon = String.valueOf(loc.getLongitude());
            Log.d(TAG, "Location: " + lastLat + ", " + lastLon);
        }

    }

    @Override
    public void onConnectionSuspended(final int cause) {
        Log.i(TAG, "Location client connection suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull final ConnectionResult connectionResult) {
        // Failures and suspensions are only logged. The coordinates keep their last values, and
        // doWork calls connect() again on its next run while the client is not connected.
        Log.i(TAG, "Location client connection failed");
    }
}
