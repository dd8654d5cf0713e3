/*
 * Mutable holder pairing a label, an icon drawable and a package name. No field is initialized, so
 * each getter returns null until its setter runs.
 */
package com.teltario.zenlink.datastructure;

import android.graphics.drawable.Drawable;

public class AppInfo {
	private Drawable	appIcon;
	private String		appLabel;
	private String		pkgName;

	public void setAppLabel(String appName)
	{
		appLabel = appName;
	}

	public String getAppLabel()
	{
		return appLabel;
	}

	public void setAppIcon(Drawable appIcon)
	{
		this.appIcon = appIcon;
	}

	public Drawable getAppIcon()
	{
		return appIcon;
	}

	public void setPkgName(String pkgName)
	{
		this.pkgName = pkgName;
	}

	public String getPkgName()
	{
		return pkgName;
	}
}
