/*
 * Park is a plain serializable holder for a golf course listing: name, price text, distance text,
 * logo, image URLs and the course id as a string.
 */
package cn.selsalio.entity;

import java.io.Serializable;

// 球场
public class Park implements Serializable {

	private static final long serialVersionUID = 1L;

	public String name;
	public String money;
	public String distance;
	public String logo;
	public String[] urls;

	public String courtId;
}
