/*
 * Drives Bluetooth LE scans for iBeacon advertisements through one shared instance. scanIBeacons
 * starts a scan with a timeout on the main looper. Each advertisement is parsed into an IBeacon,
 * given a distance estimate and kept in a list sorted nearest first, and the listener is told of
 * each new beacon. When the timeout fires or a scan is stopped, the listener receives the end
 * state, followed by region changes from comparing the nearest beacon with the one remembered
 * before. configureBluetoothAdapter must succeed and setListener must be called before a scan
 * starts, since scanning uses both the adapter and the listener.
 */
package com.gardarex.phonegap.plugin.backgroundservice.sample;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

@SuppressWarnings("deprecation")
public class IBeaconProtocol {

	public static int SCANNING_PERIOD = 10000; // Milisseconds
	// iBeacon advertisement packet structure
    public static final int ADV_PREFIX_LENGTH = 9;
    /**
     * ADV_PREFIX_LENGTH bytes precede the UUID in the scan record, so the UUID takes bytes 9 to 24
     * and the major starts at byte 25.
     */
    public static final int ADV_UUID_LENGTH = 16;
    /**
     * Device-name prefix that marks a beacon for the extra version and connectable handling; the
     * rest of the name is taken as its version.
     */
    public static final String QUAREDEX_IDPREFIX = "quareDex_";

	private BluetoothAdapter _bluetoothAdapter;
	/**
	 * Re-sorted by ascending proximity after every insert or update, so index 0 is the nearest
	 * beacon. getIBeaconsByProximity hands out this list itself, and each new scan replaces it.
	 */
	private ArrayList<IBeacon> _arrOrderedIBeacons;
	private boolean _scanning;
	/**
	 * Recreated on every start; the earlier one is used only to cancel its pending timeout.
	 */
	private Handler _timeoutHandler;
	/**
	 * Nearest beacon at the last notification, compared with the new nearest to decide the enter
	 * and exit calls; reset clears it.
	 */
	private IBeacon _previousNearestIBeacon = null;
	
	/**
	 * Created lazily by getInstance; configureBluetoothAdapter writes to it directly.
	 */
	private static IBeaconProtocol _ibp = null;
	
	private IBeaconListener _listener;
	
	/**
	 * Values passed to IBeaconListener.searchState.
	 */
	public static final int SEARCH_STARTED = 1;
	public static final int SEARCH_END_EMPTY = 2;
	public static final int SEARCH_END_SUCCESS = 3;
	
	private IBeaconProtocol() {
		_arrOrderedIBeacons = new ArrayList<IBeacon>();
	}
	
	public static IBeaconProtocol getInstance() {
		if (_ibp == null) _ibp = new IBeaconProtocol();
		return _ibp;
	}
	
	public IBeaconListener getListener() {
		return _listener;
	}
	
	public void setListener(IBeaconListener l) {
		_listener = l;
	}
	
	public ArrayList<IBeacon> getIBeaconsByProximity() {
		return _arrOrderedIBeacons;
	}
	
	public void reset() {
		_previousNearestIBeacon = null;
	}

	public boolean isScanning() {
		return _scanning;
	}
	
	/*
	 * Return true if Bluetooth is on, false otherwise.
	 */
	public static boolean configureBluetoothAdapter(Context c) {
		final BluetoothManager bluetoothManager = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
        // Writes into the singleton, so getInstance must have run first; the adapter stays set
        // even when this returns false.
        _ibp._bluetoothAdapter = bluetoothManager.getAdapter();
        // Checks if Bluetooth is supported on the device.
        if (_ibp._bluetoothAdapter == null 
        		|| !_ibp._bluetoothAdapter.isEnabled())  return false;
        return true;
	}
	
	/**
	 * Linear search by equals that returns the stored instance, so its proximity can be updated in
	 * place. The scan callback checks contains first, so that caller always gets a match.
	 */
	private IBeacon findIfExists(IBeacon b) {
		for (int i=0; i < _arrOrderedIBeacons.size(); i++) {
			IBeacon tmp = _arrOrderedIBeacons.get(i);
			if (tmp.equals(b)) return tmp; 
		}
		return null;
	}
	
	/**
	 * Compares the current nearest beacon with the remembered one. None before and one now gives
	 * enterRegion; a different one gives exitRegion then enterRegion; none now gives exitRegion;
	 * the same beacon gives no call. Example: with A remembered and the list now starting with B,
	 * A exits, B enters and B is remembered.
	 */
	private void notifyListener() {
		IBeacon newNearestBeacon = null;
		// Get nearest beacon found (first of the array)
		if (_arrOrderedIBeacons.size() > 0) newNearestBeacon = _arrOrderedIBeacons.get(0);
		
		if (_previousNearestIBeacon == null && newNearestBeacon != null) {
			_listener.enterRegion(newNearestBeacon);
			_previousNearestIBeacon = newNearestBeacon;
		}
		else if (_previousNearestIBeacon != null && newNearestBeacon != null && _previousNearestIBeacon.equals(newNearestBeacon)) {
			_previousNearestIBeacon = newNearestBeacon;
		}
		else if (_previousNearestIBeacon != null && newNearestBeacon != null && !_previousNearestIBeacon.equals(newNearestBeacon)) {
			_listener.exitRegion(_previousNearestIBeacon);
			_listener.enterRegion(newNearestBeacon);
			_previousNearestIBeacon = newNearestBeacon;
		} 
		// Leaving region
		else if (_previousNearestIBeacon != null && newNearestBeacon == null) {
			_listener.exitRegion(_previousNearestIBeacon);
			_previousNearestIBeacon = null;
		}
		
	}
	
	public BluetoothDevice getDevice(String mac) {
		return _bluetoothAdapter.getRemoteDevice(mac);
	}
	
	/**
	 * 
	 * @param enable
	 * @param scanningPeriod: Milliseconds.
	 */
	public void scanIBeacons(boolean enable, int scanningPeriod) { 
		// The earlier scan's timeout is dropped, so it can neither end this scan nor fire after a stop.
		if (_timeoutHandler != null) _timeoutHandler.removeCallbacks(timeoutTask);
		// Stopping sends SEARCH_END_SUCCESS even when the list is empty, whereas the timeout sends
		// SEARCH_END_EMPTY in that case.
		if (enable) {
			// Only a start creates a fresh list; a stop reports what was found.
			_arrOrderedIBeacons = new ArrayList<IBeacon>();
			//Start scanning
			_timeoutHandler = new Handler(Looper.getMainLooper());
			// The timeout runs on the main looper's thread, so the end-of-search callbacks arrive
			// there.
			_timeoutHandler.postDelayed(timeoutTask, scanningPeriod);
			_scanning = true;
			_arrOrderedIBeacons.clear();
			_bluetoothAdapter.startLeScan(mLeScanCallback);
			// The listener hears SEARCH_STARTED only after the LE scan has been requested.
			_listener.searchState(IBeaconProtocol.SEARCH_STARTED);
		} else {
			_scanning = false;
			_bluetoothAdapter.stopLeScan(mLeScanCallback);
			_listener.searchState(IBeaconProtocol.SEARCH_END_SUCCESS);
			notifyListener();
		}
	}
	 
	/**
	 * Each advertisement that parses as an iBeacon either lowers the stored distance of a known
	 * beacon or adds a new one; a known beacon's distance never grows during a scan.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback =
			new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				byte[] scanRecord) {
			IBeacon newBeacon = parseAdvertisementData(scanRecord);
			if (newBeacon != null) {
				newBeacon.setMacAddress(device.getAddress());
				// contains and findIfExists both match through IBeacon.equals.
				if (_arrOrderedIBeacons.contains(newBeacon)) {
					// Example: a stored distance of 3 and a new estimate of 1 replace the stored
					// value and re-sort the list; an estimate of 3 or more is ignored.
					int newDistance = (int) calculateDistance(newBeacon.getPowerValue(),rssi);
					IBeacon previousIBeaconInfo = findIfExists(newBeacon);
					int oldDistance = previousIBeaconInfo.getProximity();
					if (newDistance < oldDistance) {
						// Update lower distance to nearest iBeacon
						previousIBeaconInfo.setProximity(newDistance);
						Collections.sort(_arrOrderedIBeacons, new IBeaconProximityComparator());
					}
				} else {
					// New Beacon

                    newBeacon.setQuareDex(false);

                    if (device.getName() != null && device.getName().startsWith(QUAREDEX_IDPREFIX)) {

                        newBeacon.setQuareDex(true);

                        String version = device.getName().substring(QUAREDEX_IDPREFIX.length());
                        newBeacon.setVersionModel(version);

                        // Version 1 is always connectable. Versions 2 and 3 read a flag from the
                        // scan record and lose the quareDex mark when it is clear.
                        if (newBeacon.getVersion() == 1) {
                            newBeacon.setConnectable(true);
                        } else if (newBeacon.getVersion() == 2) {
                            newBeacon.setConnectable(getConnectable(scanRecord));
                            if (!newBeacon.isConnectable()) {
                                newBeacon.setQuareDex(false);
                            }
                        } else if (newBeacon.getVersion() == 3) {
                            newBeacon.setConnectable(getConnectable(scanRecord));
                            if (!newBeacon.isConnectable()) {
                                newBeacon.setQuareDex(false);
                            }
                        }
                    }

					// Distance is set before insertion so the sort places the beacon correctly.
					// The cast truncates, e.g. 1.01 becomes 1, and the -1.0 returned for an rssi
					// of 0 becomes -1.
					newBeacon.setProximity((int) calculateDistance(newBeacon.getPowerValue(),rssi));
					// Only a beacon not yet listed is added, sorted in and reported through
					// beaconFound, so each beacon is reported once per scan.
					if (!_arrOrderedIBeacons.contains(newBeacon)) {
						_arrOrderedIBeacons.add(newBeacon);
						Collections.sort(_arrOrderedIBeacons, new IBeaconProximityComparator());
						_listener.beaconFound(newBeacon);
					}
				}
			}
		}
	};
	
	/**
	 * Ends a scan after its period: stops the LE scan, reports EMPTY or SUCCESS depending on the
	 * list size, then notifies region changes.
	 */
	private Runnable timeoutTask = new Runnable() {
		@Override
		public void run () {
			_scanning = false;
			_bluetoothAdapter.stopLeScan(mLeScanCallback);
			if (_arrOrderedIBeacons.size() == 0) _listener.searchState(IBeaconProtocol.SEARCH_END_EMPTY); 
			else _listener.searchState(IBeaconProtocol.SEARCH_END_SUCCESS);
			// Notify
			notifyListener();
		}
	};

    /**
     * Returns null unless the first, second and sixth bytes match the expected values. Otherwise
     * the 16 UUID bytes follow the 9-byte prefix, and the major, minor, power and battery bytes
     * follow the UUID.
     */
    private IBeacon parseAdvertisementData(byte[] advertisedData) {

        IBeacon new_beacon = null;
        byte start_byte = 0;
        byte[] b_uuid;

        if(advertisedData[start_byte] == 2 &&
                advertisedData[start_byte + 1] == 1 &&
                advertisedData[start_byte + 5] == (byte) 0x4c) {

            b_uuid = Arrays.copyOfRange(advertisedData, (start_byte + ADV_PREFIX_LENGTH), (start_byte + ADV_PREFIX_LENGTH) + ADV_UUID_LENGTH);
            // start_byte now indexes byte 25, the first byte after the UUID; 25 fits in a byte.
            start_byte = (byte) (start_byte + ADV_PREFIX_LENGTH + ADV_UUID_LENGTH);

            new_beacon = new IBeacon();
            // Get UUID
            new_beacon.setUuid(b_uuid);
            // Get Major

            int major = (advertisedData[start_byte]<<8) & 0xff00;
            // Masking with 0xff stops sign extension of the low byte, and the 0xff00 mask above
            // does the same for the high byte; e.g. bytes 0x01 and 0xFF give 0x0100 | 0x00FF =
            // 511.
            major = major | (advertisedData[start_byte+1] & 0xff);

            new_beacon.setMajor(major);

            // Get Minor
            int minor = (advertisedData[start_byte+2]<<8) & 0xff00;
            minor = minor | (advertisedData[start_byte+3] & 0xff);

            new_beacon.setMinor(minor);
            // Get power transmitted by the device
            new_beacon.setPowerValue(advertisedData[start_byte + 4]);

            // Get the Battery Indicator
            new_beacon.setBattery((advertisedData[start_byte + 5]));

        }

		return new_beacon;
	}

    private boolean getConnectable(byte[] advertisedData) {

        boolean connectable = false;
        // Any nonzero byte at index 31 of the raw record counts as connectable.
        if(advertisedData[31] != 0) {
            connectable = true;
        }

        return connectable;
    }

	/**
	 * Returns -1.0 for an rssi of 0 and otherwise works from rssi over txPower. With txPower -59
	 * and rssi -59 the ratio is 1.0, giving 0.89976 + 0.111 = 1.011. With rssi -30 the ratio is
	 * about 0.51, giving 0.51^10, about 0.001. After the int cast these become 1 and 0.
	 */
	private double calculateDistance(int txPower, double rssi) {
	    if (rssi == 0) {
	      return -1.0; // if we cannot determine distance, return -1.
	    }
	    double ratio = rssi*1.0/txPower;
	    if (ratio < 1.0) {
	      return Math.pow(ratio,10);
	    }
	    else {
	      return (0.89976)*Math.pow(ratio,7.7095) + 0.111;
	    }
	}
	
	// Comparator for order iBeacons according to proximity
	private class IBeaconProximityComparator implements Comparator<IBeacon> {

		@Override
		public int compare(IBeacon b1, IBeacon b2) {
			// Ascending proximity puts the nearest first, e.g. proximities 1 and 3 give -2, so the
			// beacon at 1 sorts before the one at 3.
			return b1.getProximity() - b2.getProximity();
		}
		
	}
	
}
