/*
 * Plain holder for a root record that keeps two parallel sets of values, one prefixed other and
 * one prefixed json. Each set has a version number, a ut string and a content string. It has no
 * logic and no links between its fields, so callers set and read each value independently.
 */
package com.ellaza.controller.data;

/**
 * 
 *ClassName:		DBRoot    <br>
 *Function: 	数据库父辅助类.
 */
public class DBRoot {
	
	private String id;
	/**
	 * Like json_data_version, this is 0.0 until it is set.
	 */
	private double other_data_version;
	private double json_data_version;
	private String other_ut;
	private String json_ut;
	private String other_json_content;
	private String json_content;
	public String getOther_ut() {
		return other_ut;
	}
	public void setOther_ut(String other_ut) {
		this.other_ut = other_ut;
	}
	public String getJson_ut() {
		return json_ut;
	}
	public void setJson_ut(String json_ut) {
		this.json_ut = json_ut;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public double getOther_data_version() {
		return other_data_version;
	}
	public void setOther_data_version(double other_data_version) {
		this.other_data_version = other_data_version;
	}
	public double getJson_data_version() {
		return json_data_version;
	}
	public void setJson_data_version(double json_data_version) {
		this.json_data_version = json_data_version;
	}
	public String getOther_json_content() {
		return other_json_content;
	}
	public void setOther_json_content(String other_json_content) {
		this.other_json_content = other_json_content;
	}
	public String getJson_content() {
		return json_content;
	}
	public void setJson_content(String json_content) {
		this.json_content = json_content;
	}
}
