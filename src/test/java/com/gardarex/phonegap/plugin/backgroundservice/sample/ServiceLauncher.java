/*
 * Runs EasyContextService under Robolectric from the command line, driven by system properties. It
 * sets an optional location fix, grants coarse location, turns Bluetooth on or off, starts the
 * service and hands it the config file through the binder. For each period it advances the fake
 * clock until the timer produces a new latest result, replays every line of the advertisements
 * file to the running scans and prints that result. Finally it lets the last scan run out and
 * destroys the service. Its static advertise and setLastKnownLocation helpers are also used by
 * EasyContextServiceTest.
 */
package com.gardarex.phonegap.plugin.backgroundservice.sample;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.gardarex.phonegap.plugin.backgroundservice.BackgroundService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs EasyContextService under Robolectric as an app and a phone would. Not a test
 * (its name keeps it out of the test run):
 * mvn -q test -Dtest=ServiceLauncher -Dconfig=FILE [-Dadvertisements=FILE] [-Dperiods=2]
 * [-Dlocation=LAT,LON] [-Dbluetooth=off]
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceLauncher {

    @Test
    public void launch() throws Exception {
        // Every log line the service writes is printed to standard output as it happens.
        ShadowLog.stream = System.out;
        String location = System.getProperty("location");
        if (location != null) {
            String[] latLon = location.split(",");
            // Expects "LAT,LON" such as 51.5,-0.12; without a comma the second field is missing
            // and indexing it throws.
            setLastKnownLocation(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]));
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth stays on unless the property is exactly "off".
        shadowOf(adapter).setEnabled(!"off".equals(System.getProperty("bluetooth")));

        // The first period is read here, before the config below is set, so it is the 10000
        // default unless preferences already hold one.
        ServiceController<EasyContextService> controller = Robolectric.buildService(EasyContextService.class).create().startCommand(0, 1);
        BackgroundService.ServiceBinder binder = (BackgroundService.ServiceBinder) controller.get().onBind(new Intent());
        JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("config")))));
        binder.setConfig(config);
        String advertisements = System.getProperty("advertisements");
        // Without an advertisements file each period only runs the timer.
        List<String> lines = advertisements == null ? List.of() : Files.readAllLines(Paths.get(advertisements));

        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The periods property defaults to 2 and is read again on each pass of the loop.
        for (int period = 1; period <= Integer.getInteger("periods", 2); period++) {
            // The clock moves from task to task until the timer's next run, or until nothing is left.
            JSONObject before = binder.getLatestResult();
            // Compares by identity: the loop ends once a run has replaced the latest result
            // object, or when no task is queued at all.
            while (binder.getLatestResult() == before && !looper.getNextScheduledTaskTime().isZero()) {
                looper.runToNextTask();
            }
            // Each line: MAC address, device name or -, rssi, scan record in hex.
            for (String line : lines) {
                // Fields are split on runs of whitespace after trimming; a line with fewer than
                // four fields throws when they are indexed.
                String[] field = line.trim().split("\\s+");
                // A dash in the name column hands the device a null name.
                advertise(adapter, field[0], field[1].equals("-") ? null : field[1], Integer.parseInt(field[2]), HexFormat.of().parseHex(field[3]));
            }
            // Printed after the advertisements are fed, yet it is the result of the run that
            // opened this period, not of the scan now under way.
            System.out.println("Period " + period + " latest result: " + binder.getLatestResult());
        }
        // Lets the last scan end and report.
        looper.idleFor(Duration.ofMillis(config.optInt("SEARCH_DURATION", 5000)));
        controller.destroy();
    }

    /** Hands one advertisement of the named device to each running LE scan. */
    static void advertise(BluetoothAdapter adapter, String mac, String name, int rssi, byte[] record) {
        // A new device object with the given MAC is made on each call.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        // Only callbacks registered at this moment receive it; with no scan running the
        // advertisement is dropped.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, rssi, record);
        }
    }

    static void setLastKnownLocation(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Stamped with the current time so that it counts as the newest fix when LocationServices
        // picks among the providers' last known locations.
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }
}
