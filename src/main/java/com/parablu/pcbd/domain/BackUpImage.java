/*
 * Carries four values of one backup image between callers through plain getters and setters, with
 * no checks, defaults or derived values.
 */
package com.parablu.pcbd.domain;

public class BackUpImage {

	private String devicePath;
	private String fileName;
	/**
	 * Boxed Long, as is size, so an unset time or size reads as null rather than 0, and unboxing
	 * it in arithmetic would throw.
	 */
	private Long lastServerModifiedTime;
	private Long size;

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Long getLastServerModifiedTime() {
		return lastServerModifiedTime;
	}

	public void setLastServerModifiedTime(Long lastServerModifiedTime) {
		this.lastServerModifiedTime = lastServerModifiedTime;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}
}
