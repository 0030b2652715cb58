/*
 * Carries three values of one device through plain getters and setters, with no validation or
 * derived state.
 */
package com.parablu.pcbd.domain;

public class Device {

	private String deviceUUID;
	private String destCollection;
	/**
	 * A primitive boolean, so it reads false until set, while the two String fields start as null.
	 */
	private boolean decoupled;

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getDestCollection() {
		return destCollection;
	}

	public void setDestCollection(String destCollection) {
		this.destCollection = destCollection;
	}

	public boolean isDecoupled() {
		return decoupled;
	}

	public void setDecoupled(boolean decoupled) {
		this.decoupled = decoupled;
	}
}
