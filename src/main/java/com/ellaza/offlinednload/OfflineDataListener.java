package com.ellaza.offlinednload;

/**
 * 离线数据事件回调，由调用者实现并传给init
 */
public interface OfflineDataListener {
	/**
	 * @param event OfflineDataManager.Event
	 * @param error OfflineDataManager.Error
	 * @param info 相关数据项，初始化事件为null
	 */
	void onOfflineDataEvent(int event, int error, OfflineRecordInfo info);
}
