/*
 * Plain record for one app row; AppListAdapter reads name, pkg and hasUpgrade.
 */
package com.telnedor.mobile.Beans;

public class LunchAppItem {
	public String name;
	public String pkg;
	public String activityName;
	public int vercode;
	public boolean hasUpgrade = false;
}
