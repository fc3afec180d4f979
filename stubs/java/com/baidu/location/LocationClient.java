// Stand-in for the Baidu location SDK (com.baidu.location), for running under Robolectric here.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * The device's location service. It reports the position that the system properties give
 * (stub.location.lat, lng, province, city, citycode, district, street, addr, alt), by default
 * Bao'an, Shenzhen, to the registered listeners on the main looper once started. The first
 * stub.location.misses requests find no fix: they report the SDK's "no position" (4.9E-324).
 */
public class LocationClient {
	private final ArrayList<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	/** The position comes from system properties, so the context is not kept. */
	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	/** Starts the service; the current fix is delivered on the main looper unless stop() comes first. */
	public void start() {
		// Each start() posts one fix, taken at the moment of the call; the SDK's client can report
		// repeatedly at a set interval and offers requestLocation, both absent here.
		started = true;
		final BDLocation location = currentLocation();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!started)
					return;
				for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners))
					l.onReceiveLocation(location);
			}
		});
	}

	public void stop() {
		started = false;
	}

	private BDLocation currentLocation() {
		BDLocation loc = new BDLocation();
		// The position always comes from system properties, never from a real location provider.
		loc.latitude = Double.parseDouble(System.getProperty("stub.location.lat", "22.5553"));
		loc.longitude = Double.parseDouble(System.getProperty("stub.location.lng", "113.8838"));
		loc.altitude = Double.parseDouble(System.getProperty("stub.location.alt", "0"));
		int misses = Integer.getInteger("stub.location.misses", 0);
		if (misses > 0) {
			System.setProperty("stub.location.misses", String.valueOf(misses - 1));
			loc.latitude = loc.longitude = Double.MIN_VALUE;
		}
		loc.coorType = option.coorType;
		// Address parts come only when the option asks for them, as with the real service.
		if (option.isNeedAddress) {
			loc.province = System.getProperty("stub.location.province", "广东省");
			loc.city = System.getProperty("stub.location.city", "深圳市");
			loc.cityCode = System.getProperty("stub.location.citycode", "340");
			loc.district = System.getProperty("stub.location.district", "宝安区");
			loc.street = System.getProperty("stub.location.street", "宝安大道");
			loc.addrStr = System.getProperty("stub.location.addr",
					loc.province + loc.city + loc.district + loc.street);
		}
		return loc;
	}
}
