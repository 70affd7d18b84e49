package com.ellaza.controller.data;

/**
 * 
 *ClassName:		DBDataName    <br>
 *Function: 	数据组名称辅助类.
 */
public class DBDataName {

	private String id;
	private String data_name;
	private int type;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getData_name() {
		return data_name;
	}
	public void setData_name(String data_name) {
		this.data_name = data_name;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
}
