/*
 * Plain holder for an update's download link, version, name, comment and file.
 */
package com.telnedor.mobile.Beans;

import java.io.File;

public class UpdateBean {
	public String download;
	public String version;
	public String name;
	public String comment;
	public File file;
}
