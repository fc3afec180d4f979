/*
 * Gets one position fix from the Baidu location SDK, saves the coordinates and address parts to
 * preferences under the public key constants, and can report the coordinates to the server.
 * initLocation sets up the shared static client with a high-accuracy option that turns on GPS,
 * asks for an address and disables caching, then starts it; the result arrives later in the
 * registered listener. A null or badly formed fix makes the listener call initLocation again,
 * which stops and replaces the client. A good fix is stored and logged, the client is stopped, and
 * when the App's isUpload flag is set the user id and coordinates go to
 * DataService.uploadUserPosition.
 */
package cn.selsalio.manager;

import android.content.Context;

import cn.selsalio.App;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.MHandler;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.HashMap;

public class BaiduManager{
	public static final String LATITUDE="latitude";
	public static final String LONGITUDE="longitude";
	public static final String PROVINCE="province";
	public static final String CITY="city";
	public static final String COUNTY="district";
	public static final String STREET="street";
	public static final String DETAILED_ADDRSSS="detailedAddrsss";
	/**
	 * Shared by every call and by the listener, which stops it once a fix has been handled.
	 */
	private static LocationClient mLocationClient;
	/**
	 * Does nothing while offline, and no later retry is scheduled. Each call stops the client
	 * of the call before and builds a new one that replaces mLocationClient.
	 */
	public static void initLocation(final Context context){
		if(DataService.isNetworkConnected(context)){
			if(mLocationClient!=null){
				mLocationClient.stop();
			}
			mLocationClient = new LocationClient(context);     //声明LocationClient类
			mLocationClient.registerLocationListener(new BDLocationListener(){
			    @Override
			    public void onReceiveLocation(BDLocation location) {
			    	// Retries by calling initLocation, which stops this client and starts a new
			    	// one with the same listener setup.
			    	if(location==null){
			    		LogManager.e("location", "定位结果失败继续"+location);
			        	//1.定位结果失败继续
			    		initLocation(context);
			    		return;
			    	}
			        String Latitude=String.valueOf(location.getLatitude());
			        String Longitude=String.valueOf(location.getLongitude());
			        // Only unsigned plain decimals pass: "39.91" matches, while "-33.86" or
			        // "1.0E-4" fails and starts a retry.
			        String reg = "^\\d+[.]\\d+$";
			        if(!Latitude.matches(reg)||!Longitude.matches(reg)){
			        	//2.双重对定位结果进来的纬度与经度判断
			        	initLocation(context);
			        	LogManager.e("location", "定位结果失败继续");
			        	return;
			        }
			        // Latitude and longitude are saved in the checked string form, and the address
			        // parts as the SDK returns them; COUNTY is stored under the key "district".
			        PreferenceManager.setString(context, LATITUDE, Latitude);
					PreferenceManager.setString(context, LONGITUDE, Longitude);
					PreferenceManager.setString(context, PROVINCE, location.getProvince());
					PreferenceManager.setString(context, CITY, location.getCity());
					PreferenceManager.setString(context, COUNTY, location.getDistrict());
					PreferenceManager.setString(context, STREET, location.getStreet());
					PreferenceManager.setString(context, DETAILED_ADDRSSS, location.getAddrStr());
					LogManager.e("location", "-----------------定位结果----------");
					LogManager.e("location", location.getAddrStr()+"");
					LogManager.e("location",location.getAltitude()+"");
					LogManager.e("location",location.getCity()+"");
					LogManager.e("location",location.getCityCode()+"");
					LogManager.e("location",location.getCoorType()+"");
					LogManager.e("location",location.getDerect()+"");
					LogManager.e("location",location.getDistrict()+"");
					LogManager.e("location",location.getDirection()+"");
					LogManager.e("location",location.getFloor()+"");
					LogManager.e("location",Latitude+"");
					LogManager.e("location",Longitude+"");
					LogManager.e("location",location.getProvince()+"");
					LogManager.e("location",location.getStreet()+"");
					LogManager.e("location", "-----------------定位结果----------");
					// Stopping after one good fix ends further updates, so a new fix needs another
					// initLocation call.
					if(mLocationClient!=null){
						mLocationClient.stop();
					}
					// The cast requires the application context to be App.
					App app=(App)context.getApplicationContext();
			        if(app.isUpload){
				        HashMap<String,Object> params=new HashMap<String,Object>();
				        params.put("userId", app.getUserOrBlank().userId);
				        params.put("lat",Latitude);
				        params.put("lng", Longitude);
				        MHandler mHandler=new MHandler(context);
				        DataService.uploadUserPosition(params, context, mHandler);
			        }
			    }
			    public void onReceivePoi(BDLocation poiLocation) {
			    }

			});
			LocationClientOption option = new LocationClientOption();
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
			if(!option.isOpenGps()){//可选，默认false,设置是否使用gps
				option.setOpenGps(true);
	        }
				option.setCoorType("bd09ll");//可选，默认gcj02，设置返回的定位结果坐标系
				option.setIsNeedAddress(true);	//可选，设置是否需要地址信息，默认不需要
				option.disableCache(true);//禁用缓存
				option.setProdName("selsalio");
				// The option has to be set before start() so that the first request uses it.
				mLocationClient.setLocOption(option);
				// start() only begins the request, so nothing is stored when initLocation returns.
				mLocationClient.start();
		}
    }

}
