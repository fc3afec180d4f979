/*
 * Loads districts from a bundled JSON asset and resolves them against the city and province data
 * held in App. initCounties reads and parses the asset the same way City.initCities does. The
 * lookups read App.countyList and App.cityList, so both must be filled first. The one-argument
 * getCountyBy takes the province, city and district names stored in preferences and passes them to
 * the four-argument form. That form chains Province.getProvinceBy, City.getCityBy and a
 * district-name scan, and returns a fixed district when nothing matches.
 */
package cn.selsalio.entity;

import android.content.Context;

import cn.selsalio.App;
import cn.selsalio.manager.LogManager;
import cn.selsalio.manager.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 区县实体类
 */
public class County implements Serializable{

	private static final long serialVersionUID = 1L;
	//本地数据库主键ID
	public int id;
	//ID
	public int cId;
	//县区名称
	public String cName;
	//城市ID
	public int cityId;
 
	/**
	 * 初始化区县信息
	 * @param context
	 * @return
	 */
	public static ArrayList<County> initCounties(Context context){
		// Same contract as City.initCities: failures are printed, and whatever was parsed before
		// them is returned.
		ArrayList<County> list = new ArrayList<County>();
		ByteArrayOutputStream bos = null;
		InputStream is = null;
		try {
			is = context.getAssets().open("county");
			bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = -1;
			while((len=is.read(buffer)) != -1){
				bos.write(buffer, 0, len);
			}
			bos.flush();
			byte[] result = bos.toByteArray();
			JSONArray array = new JSONArray(new String(result));
			int size = array.length();
			for (int i = 0; i < size; i++) {
				JSONObject json = array.optJSONObject(i);
				County c = new County();
				c.cId = json.optInt("cId");
				c.cName = json.optString("cName");
				c.cityId = json.optInt("cityId");
				list.add(c);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(bos!=null){
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return list; 
	}

	/**
	 * Returns "cityName-countyName", or " - " when either lookup fails. For example, county {cId
	 * 12, cityId 3, cName B} and city {cId 3, cName A} give "A-B". Both scans run to the end, so
	 * with duplicate ids the last entry wins.
	 */
	public static String getCityNameAndCountyNameByCountyId(Context context,int countyId){
	  App app = (App) context.getApplicationContext();
	   County county = null;
	   City city = null;
	  for (County c : app.countyList) {
		  if (c.cId==countyId) {
			county = c;
		}
	}
	   for (City c : app.cityList) {
		  // With an unknown countyId, county stays null and this check keeps the scan from
		  // dereferencing it. city then stays null too, and the fallback text is returned.
		  if (county!=null&&c.cId==county.cityId) {
			  city = c;
		}
	}
	   String result = " - ";
	   if (city !=null&&county!=null) {
		 result = city.cName +"-"+ county.cName;
		
	}
	   
	   return result ;
	}

	/**
	 * Reads the names stored under the keys "province", "city" and "district" and resolves them
	 * with the overload below.
	 */
	public static County getCountyBy(Context context){		
		String pName = PreferenceManager.getString(context, "province");
		String cName = PreferenceManager.getString(context, "city");
		String dName = PreferenceManager.getString(context, "district");
		return getCountyBy(context, pName, cName, dName);
	}
	
	public static County getCountyBy(Context context,String pName,String cName,String dName){
		Province p = Province.getProvinceBy(context, pName);//根据省份获得省份对象
		// getCityBy never returns null, so city.cId can be read directly. When the city is unknown
		// its cId is 0, and only districts with cityId 0 could match.
		City city = City.getCityBy(context, p, cName);//根据城市获得城市对象
		County district = null;
		App app = (App) context.getApplicationContext();
		for (County c : app.countyList) {
			// Matches on both district name and city id, so a district name that occurs under
			// several cities resolves to the one under the chosen city. The last match wins.
			if (c.cName.equals(dName)&&c.cityId==city.cId) {
				district = c;
			}
		}
		//默认宝安区
		if(district == null){
			// The fallback is a new object, not an entry from app.countyList, so its local id
			// stays 0.
			district = new County();
			district.cId = 2541;
			district.cityId = 288;
			district.cName = "宝安区";
		}
		LogManager.e("xx", "主场地址区。。。。。"+district.toString());
		return district;
	}

	@Override
	public String toString() {
		return "County [id=" + id + ", cId=" + cId + ", cName=" + cName + ", cityId=" + cityId + "]";
	}
}
