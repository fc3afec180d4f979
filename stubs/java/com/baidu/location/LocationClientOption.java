// Stand-in for the Baidu location SDK (com.baidu.location), for running under Robolectric here.
package com.baidu.location;

/** Request settings read by LocationClient. */
public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy, Battery_Saving, Device_Sensors
	}

	/**
	 * LocationClient reads only coorType and isNeedAddress; mode, GPS, cache and product name
	 * change nothing here.
	 */
	LocationMode locationMode = LocationMode.Hight_Accuracy;
	boolean openGps;
	String coorType = "gcj02";
	boolean isNeedAddress;
	boolean disableCache;
	String prodName;

	public void setLocationMode(LocationMode mode) {
		locationMode = mode;
	}

	public boolean isOpenGps() {
		return openGps;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}

	public void disableCache(boolean disableCache) {
		this.disableCache = disableCache;
	}

	public void setProdName(String prodName) {
		this.prodName = prodName;
	}
}
