/*
 * Street is an ORMLite-mapped street row with a generated id, a name sName and a numeric sId;
 * unlike the other entities it is not Serializable.
 */
package cn.selsalio.entity;

import com.j256.ormlite.field.DatabaseField;

public class Street {
	
	@DatabaseField(generatedId = true)
	public int id;

	@DatabaseField
	public String sName;

	@DatabaseField
	public int sId;
	

}
