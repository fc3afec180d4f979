/*
 * Province loads the province list from the JSON array in the app's "province" asset. It also
 * looks up a province by name in the list cached on App. getProvinceBy only sees what is in
 * app.provinceList, so that list must be filled before lookups.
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

public class Province implements Serializable {

	private static final long serialVersionUID = 1L;

	public int id;

	public int pId;

	public String pName;

	/**
	 * Reads the whole asset in 1024-byte chunks and parses each object's pId and pName, leaving id
	 * at 0. Any exception, such as a missing asset or bad JSON, is printed, and the provinces
	 * parsed so far are returned. The result may be empty but is never null.
	 */
	public static ArrayList<Province> initProvince(Context context) {

		InputStream in = null;
		ByteArrayOutputStream out = null;
		ArrayList<Province> provinceList = new ArrayList<Province>();
		try {
			in = context.getAssets().open("province");
			out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int temp = 0;
			while ((temp = in.read(buffer)) != -1) {
				out.write(buffer, 0, temp);
			}
			out.flush();
			byte[] data = out.toByteArray();
			// new String(data) decodes the bytes with the platform default charset.
			JSONArray array = new JSONArray(new String(data));
			int length = array.length();
			for (int i = 0; i < length; i++) {
				// optJSONObject returns null for an element that is not an object; the following
				// optInt then throws, and the catch stops parsing at that element.
				JSONObject obj = array.optJSONObject(i);
				Province province = new Province();
				province.pId = obj.optInt("pId");
				province.pName = obj.optString("pName");
				provinceList.add(province);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return provinceList;
	}

	/**
	 * Returns the last province whose name equals provinceName exactly. With no match it returns a
	 * new Province with pId 0 and a null name, never null. Needs app.provinceList loaded.
	 */
	public static Province getProvinceBy(Context context, String provinceName) {
		LogManager.e("xx","主场地址。进入的名字是多少呢。。。。"+provinceName);
		Province result = new Province();
		App app = (App)context.getApplicationContext();
		for (Province p : app.provinceList) {
			// Called on the stored name, so a null provinceName matches nothing; names from
			// initProvince are never null because optString returns "" for a missing key.
			if(p.pName.equals(provinceName)){
				result = p;
			}
		}
		LogManager.e("xx","主场地址。省为。。。。"+result.toString());
		return result;
	}

	@Override
	public String toString() {
		return "Province [id=" + id + ", pId=" + pId + ", pName=" + pName + "]";
	}
	
}
