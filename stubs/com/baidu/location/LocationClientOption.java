// Stand-in for Baidu Location's com.baidu.location.LocationClientOption (the SDK is not served).
// The stand-in client always reads GPS then network (high accuracy), reports once per request in
// Android's WGS-84 coordinates, with no direction or address, so the settings change nothing.
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy
	}

	public void setLocationMode(LocationMode mode) {
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
	}

	public void setNeedDeviceDirect(boolean needDeviceDirect) {
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
	}
}
