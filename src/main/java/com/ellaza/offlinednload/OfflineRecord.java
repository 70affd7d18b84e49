package com.ellaza.offlinednload;

/**
 * 离线数据组：基础数据、各省份数据、增强版电子眼
 */
public class OfflineRecord {

	private String recordId;
	private String name;
	private int type;
	public String getRecordId() {
		return recordId;
	}
	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
}
