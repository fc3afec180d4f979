// Stand-in for the Baidu location SDK (com.baidu.location), for running under Robolectric here.
package com.baidu.location;

/** One location fix, as LocationClient reports it. */
public class BDLocation {
	/**
	 * Filled only by LocationClient here; the SDK's BDLocation also has public setters, absent in
	 * this stub.
	 */
	double latitude;
	double longitude;
	double altitude;
	float direction;
	String coorType;
	String province;
	String city;
	String cityCode;
	String district;
	String street;
	String addrStr;
	String floor;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public String getCoorType() {
		return coorType;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getCityCode() {
		return cityCode;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public String getFloor() {
		return floor;
	}

	public float getDirection() {
		return direction;
	}

	/** Old spelling of getDirection. */
	public float getDerect() {
		return direction;
	}
}
