/*
 * Holds thirteen request fields as strings, read through getters only. With no setters or
 * constructor arguments, whatever fills it must write the fields by name, so a JSON key must match
 * a name such as aCaller exactly, and a missing key leaves that field null. No value is checked or
 * converted here.
 */
package com.lanlevio.model;

/**
 * The fields of an authorization request, filled by name from its JSON.
 */
public class AuthBean {

	private String ip;
	private String svrType;
	private String appId;
	private String uniqueId;
	private String content;
	private String auth;
	private String sig;
	private String sid;
	private String aCaller;
	private String aCallee;
	private String bCaller;
	private String bCallee;
	private String isBalance;

	public String getIp() {
		return ip;
	}

	public String getSvrType() {
		return svrType;
	}

	public String getAppId() {
		return appId;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public String getContent() {
		return content;
	}

	public String getAuth() {
		return auth;
	}

	public String getSig() {
		return sig;
	}

	public String getSid() {
		return sid;
	}

	public String getaCaller() {
		return aCaller;
	}

	public String getaCallee() {
		return aCallee;
	}

	public String getbCaller() {
		return bCaller;
	}

	public String getbCallee() {
		return bCallee;
	}

	public String getIsBalance() {
		return isBalance;
	}

}
