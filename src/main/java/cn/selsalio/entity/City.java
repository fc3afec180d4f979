/*
 * Loads the city list from a bundled JSON asset and looks up a city by name, optionally narrowed
 * by province. initCities returns a new list on each call. getCityBy searches App.cityList rather
 * than the asset, so it finds nothing until that list has been filled.
 */
package cn.selsalio.entity;

import android.content.Context;

import cn.selsalio.App;
import cn.selsalio.manager.LogManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 城市实体类
 */
public class City implements Serializable{

	private static final long serialVersionUID = 1L;
	//本地数据库主键ID
	public int id;
	//ID
	public int cId;
	//城市名称
	public String cName;
	//省份ID
	public int pId;

	/**
	 * 初始化城市信息
	 * @param context
	 * @return
	 */
	public static ArrayList<City> initCities(Context context){
		// Any read or parse failure is caught and printed, and the list built so far is returned.
		// Callers get an empty or partial list rather than an exception.
		ArrayList<City> list = new ArrayList<City>();
		ByteArrayOutputStream bos = null;
		InputStream is = null;
		try {
			is = context.getAssets().open("city");
			bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = -1;
			while((len=is.read(buffer)) != -1){
				bos.write(buffer, 0, len);
			}
			bos.flush();
			byte[] result = bos.toByteArray();
			// new String(byte[]) decodes with the platform default charset. The asset must be a
			// JSON array of objects: a non-object element makes optJSONObject return null, the
			// next line then throws, and the loop ends.
			JSONArray array = new JSONArray(new String(result));
			int size = array.length();
			for (int i = 0; i < size; i++) {
				JSONObject json = array.optJSONObject(i);
				City c = new City();
				c.cId = json.optInt("cId");
				c.cName = json.optString("cName");
				c.pId = json.optInt("pId");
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
	 * 根据省份和城市名称返回该城市的城市对象
	 * @param context
	 * @param p
	 * @param cityName
	 * @return
	 */
	public static City getCityBy(Context context,Province p,String cityName){
		// Returned as-is when nothing matches, so callers get a City with cId 0 and a null cName
		// instead of null.
		City city = new City();			
		App app = (App) context.getApplicationContext();
		// The loop never breaks, so the last matching entry wins.
		for (City c:app.cityList) {
			// A province with pId 0 is treated as unknown, and matching falls back to city name
			// only. Two same-named cities in different provinces then resolve to whichever appears
			// later in the list.
			if (p.pId!=0) {//如果省份存在
				if (c.cName.equals(cityName)&&c.pId==p.pId) {
					city = c;
				}
			}else {
				if (c.cName.equals(cityName)) {
					city = c;
				}
			}
		}
		LogManager.e("xx", "主场地址。区。。。。"+city.toString());
		return city;
	}
	@Override
	public String toString() {
		return "City [id=" + id + ", cId=" + cId + ", cName=" + cName + ", pId=" + pId + "]";
	}
}
