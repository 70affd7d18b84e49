/*
 * Holds one item record and keeps an OfflineRecordInfo in step with it. The setters for data id,
 * version, description, zipped size, downloaded size, status, update flag and type also copy their
 * value into info, so getInfo reflects these values without a separate conversion step. The
 * setters for id, parent id, dir, url, size and unzip only change this object.
 */
package com.ellaza.controller.data;

import com.ellaza.offlinednload.OfflineRecordInfo;

/**
 * 
 *ClassName:		DBDataItem    <br>
 *Function: 	数据库项辅助类.
 */
public class DBDataItem {

	private String id;
	private String parentid;
	private String dataid;
	private Integer type;
	private String dir;
	private double date_version;
	private String data_description;
	private String url;
	private long size;
	private long zip_size;
	private long down_size;
	private Integer unzip; 
	private Integer down_status;
	private Integer is_update;
	/**
	 * Created up front so the mirroring setters can write to it before any setInfo call. After
	 * setInfo replaces it, values mirrored earlier are no longer in the object returned by
	 * getInfo, and only later setter calls reach the new one.
	 */
	private OfflineRecordInfo info = new OfflineRecordInfo();
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getParentid() {
		return parentid;
	}
	public void setParentid(String parentid) {
		this.parentid = parentid;
	}
	public String getDataid() {
		return dataid;
	}
	public void setDataid(String dataid) {
		info.setDataId(dataid);
		this.dataid = dataid;
	}
	public String getDir() {
		return dir;
	}
	public void setDir(String dir) {
		this.dir = dir;
	}
	public double getDate_version() {
		return date_version;
	}
	public void setDate_version(double date_version) {
		info.setVersion(date_version);
		this.date_version = date_version;
	}
	public String getData_description() {
		return data_description;
	}
	public void setData_description(String data_description) {
		info.setDataDescription(data_description);
		this.data_description = data_description;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
	public long getZip_size() {
		return zip_size;
	}
	public void setZip_size(long zip_size) {
		// The info's file size is taken from the zipped size, not from the size field.
		info.setFileSize(zip_size);
		this.zip_size = zip_size;
	}
	public long getDown_size() {
		return down_size;
	}
	public void setDown_size(long down_size) {
		info.setDownSize(down_size);
		this.down_size = down_size;
	}
	public Integer getUnzip() {
		return unzip;
	}
	public void setUnzip(Integer unzip) {
		this.unzip = unzip;
	}
	public Integer getDown_status() {
		return down_status;
	}
	public void setDown_status(Integer down_status) {
		info.setStatus(down_status);
		this.down_status = down_status;
	}
	public Integer getIs_update() {
		return is_update;
	}
	public void setIs_update(Integer is_update) {
		// is_update must not be null, because the comparison with 0 unboxes it. 0 becomes false
		// and any other value becomes true, so 2 gives true.
		info.setUpdate(is_update != 0);
		this.is_update = is_update;
	}
	public Integer getType() {
		return type;
	}
	public void setType(Integer type) {
		info.setType(type);
		this.type = type;
	}
	public OfflineRecordInfo getInfo() {
		return info;
	}
	public void setInfo(OfflineRecordInfo info) {
		this.info = info;
	}
	
	
	
	
}
