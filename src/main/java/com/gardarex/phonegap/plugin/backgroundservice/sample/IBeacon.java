/*
 * Holds the fields read from one iBeacon advertisement. Equality and hash code use only the uuid
 * bytes, major and minor, so two sightings of one beacon with different power, proximity or MAC
 * address compare equal and collapse into one entry of a hash-based set or map.
 */
package com.gardarex.phonegap.plugin.backgroundservice.sample;

import java.util.Arrays;

/**
 * One iBeacon as parsed from an advertisement. A beacon is identified by its uuid, major and minor.
 */
public class IBeacon {

	/**
	 * Kept as handed to setUuid, not copied; equals and hashCode read it, so the array must not
	 * change while the beacon is in a hash-based collection.
	 */
	private byte[] uuid;
	private int major;
	private int minor;
	private int powerValue;
	private int battery;
	private String macAddress;
	private int proximity;
	private boolean quareDex;
	private String versionModel;
	private boolean connectable;

	public byte[] getUuid() {
		return uuid;
	}

	public void setUuid(byte[] uuid) {
		this.uuid = uuid;
	}

	/**
	 * The 16 uuid bytes as upper case hex in 8-4-4-4-12 groups, e.g.
	 * E2C56DB5-DFFB-48D2-B060-D0F5A71096E0.
	 */
	public String getUuidHexStringDashed() {
		StringBuilder hex = new StringBuilder();
		// A dash goes before bytes 4, 6, 8 and 10, so 16 bytes form groups of 4, 2, 2, 2 and 6
		// bytes; a null uuid throws NullPointerException here, which toString avoids by checking
		// first.
		for (int i = 0; i < uuid.length; i++) {
			if (i == 4 || i == 6 || i == 8 || i == 10) hex.append('-');
			// %02X on a byte prints its two unsigned hex digits, so the byte -30 prints as E2.
			hex.append(String.format("%02X", uuid[i]));
		}
		return hex.toString();
	}

	public int getMajor() {
		return major;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public int getMinor() {
		return minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public int getPowerValue() {
		return powerValue;
	}

	public void setPowerValue(int powerValue) {
		this.powerValue = powerValue;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public int getProximity() {
		return proximity;
	}

	public void setProximity(int proximity) {
		this.proximity = proximity;
	}

	public void setQuareDex(boolean quareDex) {
		this.quareDex = quareDex;
	}

	public void setVersionModel(String versionModel) {
		this.versionModel = versionModel;
	}

	/**
	 * The number the version model starts with, so "2" and "2b" give 2; 0 when it has none.
	 */
	public int getVersion() {
		// The pattern keeps only the leading run of digits, so "b2" becomes "" and yields 0.
		String digits = versionModel == null ? "" : versionModel.replaceFirst("^(\\d*).*$", "$1");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	public boolean isConnectable() {
		return connectable;
	}

	public void setConnectable(boolean connectable) {
		this.connectable = connectable;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof IBeacon)) return false;
		IBeacon other = (IBeacon) o;
		return Arrays.equals(uuid, other.uuid) && major == other.major && minor == other.minor;
	}

	@Override
	public int hashCode() {
		// Mixes the same three fields that equals compares, so equal beacons share a hash;
		// Arrays.hashCode gives 0 for a null uuid.
		return 31 * (31 * Arrays.hashCode(uuid) + major) + minor;
	}

	@Override
	public String toString() {
		return "IBeacon [uuid=" + (uuid == null ? null : getUuidHexStringDashed()) + ", major=" + major
				+ ", minor=" + minor + ", powerValue=" + powerValue + ", battery=" + battery
				+ ", macAddress=" + macAddress + ", proximity=" + proximity + ", quareDex=" + quareDex
				+ ", versionModel=" + versionModel + ", connectable=" + connectable + "]";
	}
}
