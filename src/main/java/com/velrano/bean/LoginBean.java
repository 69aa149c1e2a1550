/*
 * Plain holder for the values of a login reply: each private field has one setter that stores the
 * argument as given and one getter that returns it, with no checks or conversion. Unset fields
 * keep Java's defaults, 0 for ret and null for every other field, the two lists included.
 */
package com.velrano.bean;

import java.util.List;

public class LoginBean {
	/**
	 * Only int field, so it reads 0 until setRet is called and a zero cannot tell an unset value
	 * from a set one.
	 */
	private int ret;
	private String uid;
	/**
	 * Kept as the plain string passed in; getPwd hands back that same string.
	 */
	private String pwd;
	private String sid;
	private String nick;
	private String own_fisheryid;
	private String config_version;
	private String config_url;
	private String iphone_client_ver;
	private String android_client_ver;
	private String mobile;
	private String gt_cid;
	private String android_client_ver_whatsnew;
	/**
	 * Kept as a String, so callers must parse it before doing arithmetic with it.
	 */
	private String new_smsg_count;
	/**
	 * Both lists are stored and returned by reference, so later changes to the list passed to a
	 * setter, or to one taken from a getter, show up in this bean too.
	 */
	private List<String> own_fisheries;
	private List<String> own_shops;

	public void setRet(int ret) {
		this.ret = ret;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public void setOwn_fisheryid(String own_fisheryid) {
		this.own_fisheryid = own_fisheryid;
	}

	public void setConfig_version(String config_version) {
		this.config_version = config_version;
	}

	public void setConfig_url(String config_url) {
		this.config_url = config_url;
	}

	public void setIphone_client_ver(String iphone_client_ver) {
		this.iphone_client_ver = iphone_client_ver;
	}

	public void setAndroid_client_ver(String android_client_ver) {
		this.android_client_ver = android_client_ver;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setGt_cid(String gt_cid) {
		this.gt_cid = gt_cid;
	}

	public void setAndroid_client_ver_whatsnew(String android_client_ver_whatsnew) {
		this.android_client_ver_whatsnew = android_client_ver_whatsnew;
	}

	public void setNew_smsg_count(String new_smsg_count) {
		this.new_smsg_count = new_smsg_count;
	}

	public void setOwn_fisheries(List<String> own_fisheries) {
		this.own_fisheries = own_fisheries;
	}

	public void setOwn_shops(List<String> own_shops) {
		this.own_shops = own_shops;
	}

	public int getRet() {
		return ret;
	}

	public String getUid() {
		return uid;
	}

	public String getPwd() {
		return pwd;
	}

	public String getSid() {
		return sid;
	}

	public String getNick() {
		return nick;
	}

	public String getOwn_fisheryid() {
		return own_fisheryid;
	}

	public String getConfig_version() {
		return config_version;
	}

	public String getConfig_url() {
		return config_url;
	}

	public String getIphone_client_ver() {
		return iphone_client_ver;
	}

	public String getAndroid_client_ver() {
		return android_client_ver;
	}

	public String getMobile() {
		return mobile;
	}

	public String getGt_cid() {
		return gt_cid;
	}

	public String getAndroid_client_ver_whatsnew() {
		return android_client_ver_whatsnew;
	}

	public String getNew_smsg_count() {
		return new_smsg_count;
	}

	public List<String> getOwn_fisheries() {
		return own_fisheries;
	}

	public List<String> getOwn_shops() {
		return own_shops;
	}
}
