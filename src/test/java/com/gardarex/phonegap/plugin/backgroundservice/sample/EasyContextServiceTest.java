/*
 * Robolectric tests that drive EasyContextService through the BackgroundService binder and the
 * main looper's fake clock. start builds and starts a fresh instance and hands it a config, idle
 * moves the clock so timer runs and scan timeouts fire, and advertise feeds scan records to
 * whichever LE scan callbacks are registered at that moment. The checks read the binder, the
 * IBeaconProtocol instance and the messages logged under the service's tag. A new instance within
 * one test sees what an earlier instance saved, and some checks depend on that.
 */
package com.gardarex.phonegap.plugin.backgroundservice.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.gardarex.phonegap.plugin.backgroundservice.BackgroundService;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EasyContextServiceTest {

    static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    static final String OTHER_UUID = "11111111-2222-3333-4444-555555555555";
    /**
     * Unquoted keys and single quotes are accepted by the lenient org.json parser; SEARCH_DURATION
     * 1000 sets each scan's length and TIMER_MILLISECONDS 5000 the period after the first run.
     */
    static final String CONFIG = "{BeaconUUID:'" + UUID + "', APP_ID:'app1', API_KEY:'key1', REG_TOKEN:'tok1',"
            + " SEARCH_DURATION:1000, TIMER_MILLISECONDS:5000, ENABLED:true}";

    /**
     * CONFIG holds "ENABLED" once, so this puts USE_GEO:true just before it and keeps every other
     * field.
     */
    static final String GEO_CONFIG = CONFIG.replace("ENABLED", "USE_GEO:true, ENABLED");
    /**
     * The expected end of a logged report; the closing brace ends the report's printed field map.
     */
    static final String LOCATION = "platform=gcm, token=tok1, latitude=51.5, longitude=-0.12}";

    private ServiceController<EasyContextService> controller;
    private EasyContextService service;
    private BackgroundService.ServiceBinder binder;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /** Starts the service as Android does and hands it the config through its binder. */
    private void start(String config) throws Exception {
        // Destroying the previous instance removes its pending timer task, so only one timer runs
        // on the shared looper.
        if (controller != null) controller.destroy();
        // onCreate sets the first latest result and onStartCommand schedules the first run,
        // reading the period from preferences before any config is set.
        controller = Robolectric.buildService(EasyContextService.class).create().startCommand(0, 1);
        service = controller.get();
        binder = (BackgroundService.ServiceBinder) service.onBind(new Intent());
        // With null the service gets no config and works from what it loads itself.
        if (config != null) binder.setConfig(new JSONObject(config));
    }

    private void idle(long milliseconds) {
        // Runs every task due within the span in time order, including tasks posted while it runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    private void grantLocation(boolean withFix) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The fix at 51.5, -0.12 is what LOCATION expects to see reported.
        if (withFix) ServiceLauncher.setLastKnownLocation(51.5, -0.12);
    }

    /** Feeds one advertisement: iBeacon prefix, uuid, major, minor, power -59, battery 80, connectable byte. */
    private void advertise(String mac, String name, int rssi, String uuid, int major, int minor, int connectable) {
        // Major and minor become four hex digits each and connectable two, so major 0x0102, minor
        // 0xFFFF and connectable 1 add "0102FFFFC55001" after the uuid.
        ServiceLauncher.advertise(adapter, mac, name, rssi, HexFormat.of().parseHex("0201061AFF4C000215"
                + uuid.replace("-", "") + String.format("%04X%04XC550%02X", major, minor, connectable)));
    }

    private List<String> log(String prefix) {
        // Only messages logged under the tag EasyContextService that start with the prefix are
        // kept.
        return ShadowLog.getLogsForTag("EasyContextService").stream().map(l -> l.msg)
                .filter(m -> m.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    public void configIsSavedReportedAndLoadedByANewInstance() throws Exception {
        start(CONFIG);
        JSONObject config = binder.getConfig();
        assertEquals(UUID, config.getString("BeaconUUID"));
        assertEquals("key1", config.getString("API_KEY"));
        // The period given as TIMER_MILLISECONDS is reported under TIMER_CONFIG.
        assertEquals(5000, config.getInt("TIMER_CONFIG"));

        start(null);
        // Until its first run the new instance reports an empty APP_ID; after that run at the
        // 10000 default, the saved config has been loaded.
        assertEquals("", binder.getConfig().getString("APP_ID"));
        idle(10000);
        JSONObject loaded = binder.getConfig();
        assertEquals(config.toString(), loaded.toString());

        // A new instance given only part of a config keeps the rest of the saved one.
        start("{ENABLED:true}");
        assertEquals(config.toString(), binder.getConfig().toString());
    }

    @Test
    public void timerRunsDoWorkEveryPeriodWithMaskedConfigLog() throws Exception {
        start(CONFIG);
        // The first period was read before the config was set: the 10000 default.
        idle(9999);
        // At 9999 ms the first run has not happened, so nothing was logged with the ID prefix.
        assertEquals(0, log("ID: ").size());
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String before = "Hello Sam - its currently " + format.format(new Date());
        idle(1);
        String message = binder.getLatestResult().getString("Message");
        // The message is stamped to the second, so it is compared with the time both before and
        // after the run to allow a second boundary falling in between.
        assertTrue(message, message.equals(before) || message.equals("Hello Sam - its currently " + format.format(new Date())));
        idle(5000);
        // Two runs by 15000 ms show the second period was the configured 5000, read afresh from
        // preferences when the next run was scheduled.
        assertEquals(2, log("ID: ").size());

        List<String> config = ShadowLog.getLogsForTag("map values").stream().map(l -> l.msg).collect(Collectors.toList());
        assertTrue(config.contains(EasyContextService.class.getName() + ".API_KEY: ***"));
        assertTrue(config.contains(EasyContextService.class.getName() + ".APP_ID: app1"));
        // API_KEY is logged masked and APP_ID in plain text, and neither the key nor the token
        // value appears anywhere in the config log.
        assertFalse(config.toString().contains("key1") || config.toString().contains("tok1"));
    }

    @Test
    public void disabledServiceStopsAndRunsNoMore() throws Exception {
        start("{ENABLED:false}");
        idle(10000);
        // The first run at 10000 ms sees ENABLED false and the service stops itself, leaving an
        // empty latest result.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, binder.getLatestResult().length());
        idle(60000);
        // A single "Enabled false" line after 60000 more ms shows no further run took place.
        assertEquals(1, log("Enabled false").size());
    }

    @Test
    public void scanFindsBeaconsNearestFirstAndTellsTheListener() throws Exception {
        grantLocation(false);
        shadowOf(adapter).setEnabled(true);
        start(CONFIG);
        idle(10000);
        // The first run started the scan with the configured 1000 ms duration.
        IBeaconProtocol ibp = IBeaconProtocol.getInstance();
        assertTrue(ibp.isScanning());
        List<String> events = new ArrayList<>();
        // A dynamic proxy records every listener call as its method name plus the beacon's major,
        // or the first argument itself when that is not a beacon.
        ibp.setListener((IBeaconListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IBeaconListener.class},
                (proxy, method, args) -> events.add(method.getName() + " " + (args[0] instanceof IBeacon ? ((IBeacon) args[0]).getMajor() : args[0]))));

        advertise("00:11:22:33:44:01", "other", -80, UUID, 1, 2, 0);
        // Major 0x0102 and minor 0xFFFF show up as 258 and 65535 in toString.
        advertise("00:11:22:33:44:02", "quareDex_2", -59, UUID, 0x0102, 0xFFFF, 1);
        advertise("00:11:22:33:44:03", "quareDex_3", -80, OTHER_UUID, 3, 3, 0);
        advertise("00:11:22:33:44:04", "quareDex_1", -80, OTHER_UUID, 4, 4, 0);
        // Repeats the second advertisement, so the four distinct uuid, major and minor triples
        // give four beacons, not five.
        advertise("00:11:22:33:44:02", "quareDex_2", -59, UUID, 0x0102, 0xFFFF, 1);

        List<IBeacon> found = ibp.getIBeaconsByProximity();
        assertEquals(4, found.size());
        IBeacon nearest = found.get(0);
        // The -59 advertisement sorts first, ahead of the three at -80.
        assertEquals(UUID, nearest.getUuidHexStringDashed());
        assertTrue(nearest.toString(), nearest.toString().contains("major=258, minor=65535, powerValue=-59, battery=80,"
                + " macAddress=00:11:22:33:44:02, proximity=1, quareDex=true, versionModel=2, connectable=true"));
        assertTrue(found.get(1).toString().contains("proximity=9"));
        assertTrue(found.get(2).toString().contains("quareDex=false, versionModel=3, connectable=false"));
        assertTrue(found.get(3).toString().contains("quareDex=true, versionModel=1, connectable=true"));
        assertEquals("00:11:22:33:44:02", ibp.getDevice("00:11:22:33:44:02").getAddress());

        idle(999);
        assertTrue(ibp.isScanning());
        idle(1);
        assertFalse(ibp.isScanning());
        // Exactly 1000 ms after it started the scan stops and its callback is unregistered.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // One beaconFound per beacon in first-seen order, then searchState 3 at the end of the
        // scan, then enterRegion for the nearest beacon.
        assertEquals(List.of("beaconFound 1", "beaconFound 258", "beaconFound 3", "beaconFound 4", "searchState 3", "enterRegion 258"), events);

        // A later scan without reset: beacon 1 comes nearer than 258, so the region changes.
        events.clear();
        ibp.scanIBeacons(true, 1000);
        advertise("00:11:22:33:44:02", "quareDex_2", -80, UUID, 0x0102, 0xFFFF, 1);
        advertise("00:11:22:33:44:01", "other", -80, UUID, 1, 2, 0);
        // The same beacon seen again at -50 is updated in place and becomes the nearest.
        advertise("00:11:22:33:44:01", "other", -50, UUID, 1, 2, 0);
        assertEquals(1, ibp.getIBeaconsByProximity().get(0).getMajor());
        idle(1000);
        assertEquals(List.of("searchState 1", "beaconFound 258", "beaconFound 1", "searchState 3", "exitRegion 258", "enterRegion 1"), events);

        // A scan stopped by hand ends there: its timeout fires nothing later.
        ibp.scanIBeacons(true, 1000);
        // Stopping at once means the 1000 ms timeout queued by the previous call must fire
        // nothing.
        ibp.scanIBeacons(false, 0);
        events.clear();
        idle(1000);
        assertEquals(List.of(), events);
    }

    @Test
    public void withoutCoarseLocationNoScanStarts() throws Exception {
        shadowOf(adapter).setEnabled(true);
        start(CONFIG);
        idle(10000);
        // Without the permission the run logs once and registers no scan callback.
        assertEquals(1, log("App don't have ACCESS_COARSE_LOCATION").size());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void nearestBeaconOfTheUuidIsReportedWithTheLocation() throws Exception {
        grantLocation(true);
        shadowOf(adapter).setEnabled(true);
        start(GEO_CONFIG);
        // This first run finds the location client not connected yet.
        idle(10000);
        advertise("00:11:22:33:44:01", "other", -80, UUID, 1, 2, 0);
        advertise("00:11:22:33:44:02", "other", -59, UUID, 258, 7, 0);
        // The OTHER_UUID beacon is the strongest at -50, yet the report below names 258/7, the
        // nearest beacon of the configured uuid.
        advertise("00:11:22:33:44:03", "other", -50, OTHER_UUID, 9, 9, 0);
        // The report is made once the 1000 ms scan ends.
        idle(1000);
        List<String> responses = log("Server Response: ");
        assertEquals(1, responses.size());
        assertTrue(responses.get(0), responses.get(0).contains("{key=key1, appid=app1, uuid=" + UUID + ", major=258, minor=7, " + LOCATION));
    }

    @Test
    public void withoutABeaconOfTheUuidOnlyTheLocationIsReported() throws Exception {
        grantLocation(true);
        shadowOf(adapter).setEnabled(true);
        start(GEO_CONFIG);
        idle(10000);
        advertise("00:11:22:33:44:03", "other", -50, OTHER_UUID, 9, 9, 0);
        idle(1000);
        List<String> responses = log("Server Response: ");
        assertEquals(1, responses.size());
        // No beacon of the configured uuid was seen, so major and minor are sent empty beside the
        // location.
        assertTrue(responses.get(0), responses.get(0).contains("major=, minor=, " + LOCATION));

        // Without geolocation there is no location either, so nothing is sent.
        start(CONFIG.replace("ENABLED", "USE_GEO:false, ENABLED"));
        // The first instance saved its 5000 period to preferences, so this instance's first run
        // comes at 5000 ms instead of the 10000 default.
        idle(5000);
        advertise("00:11:22:33:44:03", "other", -50, OTHER_UUID, 9, 9, 0);
        idle(1000);
        assertEquals(1, log("Nothing to send to server").size());
        // The only server response is still the one from the first instance.
        assertEquals(1, log("Server Response: ").size());
    }

    @Test
    public void withBluetoothOffOnlyTheLocationIsReported() throws Exception {
        grantLocation(true);
        start(GEO_CONFIG);
        // The first run comes before the location client has connected, so it has nothing to send.
        idle(15000);
        // Runs at 10000 and 15000 ms each log "Bluetooth off".
        assertEquals(2, log("Bluetooth off").size());
        List<String> responses = log("Server Response: ");
        // Only the second run reports, with no beacon fields.
        assertEquals(1, responses.size());
        assertTrue(responses.get(0), responses.get(0).contains("major=, minor=, " + LOCATION));
        // With Bluetooth off no scan callback is ever registered.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }
}
