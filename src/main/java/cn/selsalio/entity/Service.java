/*
 * Service is a service contact linked to the logged-in user, built from server JSON and stored
 * through ORMLite.
 */
package cn.selsalio.entity;

import cn.selsalio.engine.DataService;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

import org.json.JSONObject;

public class Service implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(generatedId = true)
	public int id;

	@DatabaseField
	public String serviceHead;

	@DatabaseField
	public String serviceName;

	@DatabaseField
	public int golfersRelationsId;

	@DatabaseField
	public int serviceId;

	@DatabaseField
	public int userId;

	/**
	 * The local id mirrors the server's "servicerId"; missing integer keys become 0 and missing
	 * strings ""; the portrait goes through makeImgPath, and userId is the owner passed in, not a
	 * value from the JSON.
	 */
	public static Service parseServiceInfo(JSONObject jsonObject, int userId) {
		Service service = new Service();
		service.golfersRelationsId = jsonObject.optInt("golfersId");
		service.serviceId = jsonObject.optInt("servicerId");
		service.id = service.serviceId;
		service.serviceHead = DataService.makeImgPath(jsonObject.optString("portrait"));
		service.serviceName = jsonObject.optString("nickName");
		service.userId = userId;
		return service;
	}

}
