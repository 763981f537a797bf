// Plain stand-in for the Baidu location SDK's LocationClientOption (not rebuilt): only the scan span is used.
package com.baidu.location;

public class LocationClientOption {
	int scanSpan;

	public void setCoorType(String coorType) {
	}

	public void setServiceName(String serviceName) {
	}

	public void setPoiExtraInfo(boolean poiExtraInfo) {
	}

	/** Milliseconds between checks; 0 checks once. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setAddrType(String addrType) {
	}

	public void setPriority(int priority) {
	}

	public void setPoiNumber(int poiNumber) {
	}

	public void disableCache(boolean disable) {
	}
}
