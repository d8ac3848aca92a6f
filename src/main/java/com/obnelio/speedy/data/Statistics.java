/*
 * A serializable record of device and app identifiers plus a list of Operation entries, under one
 * numeric type.
 */
package com.obnelio.speedy.data;

import java.io.Serializable;
import java.util.ArrayList;

public class Statistics implements Serializable {
	public int type;
	public String UID;
	public String androidID;
	public String MAC;
	public String BrandName;
	public String ModelName;
	public String OSVersion;
	public String IMEI;
	public String IMSI;
	public String Operator;
	public String WIFIMAC;
	public String versionname;
	public String versioncode;
	public ArrayList<Operation> result;
}
