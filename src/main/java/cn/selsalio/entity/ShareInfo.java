/*
 * ShareInfo is a share-target entry. The constructor sets the icon resource id icon0, the name and
 * the package name. id, the icon Drawable and isInstall keep their default values until set
 * elsewhere.
 */
package cn.selsalio.entity;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class ShareInfo implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public ShareInfo(int icon, String name, String packName) {
		this.icon0 = icon;
		this.name = name;
		this.packName = packName;
	}
	
	public int id;
	public Drawable icon;
	public int icon0;
	public String name;
	public String packName;
	public boolean isInstall;

}
