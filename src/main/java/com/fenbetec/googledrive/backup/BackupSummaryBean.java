/*
 * Serializable summary of a backup: its creation time, the OS and app versions read once per
 * instance when it is built, a count, and the backed-up folders by name and id.
 */
package com.fenbetec.googledrive.backup;

import com.elrito.util.CBUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class BackupSummaryBean implements Serializable {
	public long createdOn;
	public String os = "Android";
	public String osVersion = CBUtil.getOSVersion();
	public String appVersion = CBUtil.getVersion();
	public long count;
	public String backupVersion = "1.0";
	public ArrayList<Folders> folders = new ArrayList<>();

	public static class Folders {
		public String name;
		public long id;
	}
}
