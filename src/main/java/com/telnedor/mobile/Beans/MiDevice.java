/*
 * Plain holder pairing a list of strings with an int status.
 */
package com.telnedor.mobile.Beans;

import java.util.ArrayList;

public class MiDevice {
	public ArrayList<String> data;
	public int status;
}
