/*
 * Callbacks through which a scanner reports region changes, each new beacon, search state and
 * errors.
 */
package com.gardarex.phonegap.plugin.backgroundservice.sample;

public interface IBeaconListener {
	void enterRegion(IBeacon ibeacon);
	void exitRegion(IBeacon ibeacon);
	void beaconFound(IBeacon ibeacon);
	void searchState(int state);
	void operationError(int error);
}
