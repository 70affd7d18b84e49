/*
 * Manages offline data downloads through one app-wide instance, and reports each outcome to an
 * OfflineDataListener as an Event code, an Error code and an OfflineRecordInfo. init must run
 * first: it sets the app path, creates the thread pool and, on the first run, opens DownloadDB,
 * which start, pause, update and remove all need. Running downloads are Async tasks held in the
 * shared Constant.mapTask, keyed by data id. Each action checks that map first and acts on the
 * live task if one is there, and otherwise on the stored db record. onDestroy pauses every task in
 * the map and clears the init flag, so the next init reloads from the db.
 */
package com.ellaza.offlinednload;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.ellaza.controller.data.DBDataItem;
import com.ellaza.controller.data.DBDataItemAttr;
import com.ellaza.controller.data.DBRoot;
import com.ellaza.controller.dataDB.DownloadDB;
import com.ellaza.controller.task.Async;
import com.ellaza.controller.utils.Constant;
import com.ellaza.controller.utils.JsonDataFactory;
import com.ellaza.controller.utils.Tools;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import utils.LogUtils;

public class OfflineDataManager {
	private Context mContext;
	private OfflineDataListener listener;
	/**
	 * Cached pool created in init; start runs each newly built Async task on it.
	 */
	private ExecutorService FULL_TASK_EXECUTOR;
	private DownloadDB db;



	/**
	 * Becomes true after the first data load. While it is true, a later init skips the db and JSON
	 * reload and only sends an INIT event.
	 */
	private boolean isInit = false;


	private static OfflineDataManager instance = null;

	public OfflineDataManager() {

	}

	public static OfflineDataManager getInstance() {
		if (instance == null)
			instance = new OfflineDataManager();
		return instance;
	}

	/**
	 * With an empty path, only a FAIL event with APPPATH_ERROR is sent and nothing else is set up.
	 * Returns the static instance that getInstance fills.
	 */
	public OfflineDataManager init(Context context,
			OfflineDataListener listener, String appPath) {
		this.mContext = context;
		this.listener = listener;
		if (TextUtils.isEmpty(appPath)) {
			listener.onOfflineDataEvent(Event.FAIL, Error.APPPATH_ERROR, null);
		} else {
			Constant.APPPATH = appPath;
			File file = new File(Constant.APPPATH);
			file.mkdirs();

			// A new pool is created on every init call that has a path.
			FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
			getInitData(isInit);
		}
		return instance;
	}

	public void addOfflineDataListener(OfflineDataListener listener) {
		this.listener = listener;
		Tools.addListenerToAsync(Constant.mapTask, listener);
	}

	/**
	 * offlineManger不使用时执行该方法，暂停所有下载任务
	 */
	public void onDestroy() {
		Collection<Async> c = Constant.mapTask.values();
		for (Iterator<Async> it = c.iterator(); it.hasNext();) {
			Async a = it.next();
			a.pause();
		}
		// Without this reset, the next init would skip the db and JSON reload in getInitData.
		this.isInit = false;
	}

	/**
	 * 是否是第一次初始化离线数据 if isInit ，从内存中拿数据；if !isInit，从db中拿数据
	 */
	private void getInitData(boolean isInit) {
		Tools.addListenerToAsync(Constant.mapTask, listener);
		if (isInit) {
			listener.onOfflineDataEvent(Event.INIT, Error.NONE, null);
		} else {
			db = DownloadDB.getInstance(mContext);
			// 将数据库中下载中的状态改为暂停
			db.updateDownloadStatusByStauts(Status.START, Status.PAUSE);
			// 获取离线数据JSon
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				JsonDataFactory.initJsonData(mContext, listener);
			} else {
				listener.onOfflineDataEvent(Event.FAIL,
						Error.SDCARD_ERROR, null);
			}
			// Set even when the storage check fails, so a later init reports INIT without retrying
			// the JSON load.
			this.isInit = true;
		}
	}

	public void start(String dataId) {
		LogUtils.i("start()");

		Async continueTask = null;
		// Needs init to have set db. The row is read even when a task for this id is already in
		// mapTask.
		final DBDataItem item = db.queryDBDataItemByDataId(dataId);
		
		// 每秒输出已下载的文件大小
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			
			@Override
			public void run() {
				LogUtils.e("已下载KB==="+item.getDown_size()/1024);
				// The timer and its thread end once the item's task has left mapTask.
				if (!Constant.mapTask.containsKey(item.getDataid())) {
					timer.cancel();
				}
			}
		};
		
		
		
		
		// For a new id, a task is built from the db row and registered in mapTask before it starts
		// on the pool with the item's URL. For an existing task, its item and info are marked
		// START, the task is resumed with continued, and a START event is sent here.
		if (!Constant.mapTask.containsKey(dataId)) {
			continueTask = new Async();
			continueTask.setItem(item);
			continueTask.setContext(mContext);
			continueTask.setListener(listener);
			Constant.mapTask.put(dataId, continueTask);
			continueTask.executeOnExecutor(FULL_TASK_EXECUTOR, item.getUrl());
		} else {
			continueTask = Constant.mapTask.get(dataId);
			DBDataItem item2 = continueTask.getItem();
			item2.setDown_status(Status.START);
			item2.getInfo().setStatus(Status.START);
			continueTask.continued();
			listener.onOfflineDataEvent(Event.START, Error.NONE,
					continueTask.getItem().getInfo());
		}
		// Fires at once and then every 1000 ms, logging whole KB. For example, 2,097,152 bytes
		// logs 2048. It is scheduled once the task is in mapTask.
		timer.schedule(task, 0, 1000);
	}

	public void pause(String dataId) {
		LogUtils.i("pause()");
		OfflineRecordInfo info = null;
		// Pausing a tracked id pauses its task. An untracked id only gets a PAUSE event built from
		// its db row.
		if (Constant.mapTask.containsKey(dataId)) {// 暂停：如果在map集合中
			DBDataItem item = Constant.mapTask.get(dataId).getItem();
			// A finished download is left alone and sends no event; for example, down_size 5000 of
			// zip_size 5000 returns here.
			if (item.getDown_size() == item.getZip_size()) {
				return;
			}
			info = item.getInfo();
			Constant.mapTask.get(dataId).pause();
			info.setStatus(Status.PAUSE);
			listener.onOfflineDataEvent(Event.PAUSE, Error.NONE, info);
		} else {
			DBDataItem item = db.queryDBDataItemByDataId(dataId);
			if (item.getDown_size() == item.getZip_size()) {
				return;
			}
			info = item.getInfo();
			info.setStatus(Status.PAUSE);
			listener.onOfflineDataEvent(Event.PAUSE, Error.NONE, info);
		}
	}

	/**
	 * 删除本地的文件并重置下载状态；如需更新，重新生成json中的数据
	 * 
	 * @param dataId
	 */
	public void update(String dataId) {
		LogUtils.i("update()");
		DBDataItem item = db.queryDBDataItemByDataId(dataId);
		// Read before either branch changes the item, so the JSON rebuild below follows the flag
		// as it was when update was called.
		boolean isUpdate = item.getInfo().isUpdate();
		if (Constant.mapTask.containsKey(dataId)) {
			Async continueTask = Constant.mapTask.get(dataId);
			// Clears the update flag on the fresh db copy and gives that copy to the running task
			// before calling remove on it.
			item.setIs_update(0);
			continueTask.setItem(item);
			continueTask.remove();
		} else {
			// For an untracked id, deletes the item's files found through its attributes, then
			// resets size and status to 0 and INIT both in the db and in memory.
			DBDataItemAttr[] attrs = db.queryDataItemAttrByDataId(item
					.getDataid());
			Tools.removeFile(item, attrs);
			db.updateDownloadAllSizeAndStatus(dataId, 0, Status.INIT);
			item.setDown_size(0);
			item.setDown_status(Status.INIT);
		}
		if (isUpdate) {
			DBRoot root = db.queryRoot();
			// Camera data is rebuilt from the root's other JSON content; every other type is
			// rebuilt from the main JSON for this data id.
			if (item.getInfo().getType() != DataType.CAMERA) {
				JsonDataFactory.updateBaseAndProvinceDataBean(
						root.getJson_content(), dataId, true);
			} else {
				JsonDataFactory.updateCameraDataBean(
						root.getOther_json_content(), true);
			}
			// 从db中取出最新的info
			OfflineRecordInfo info = db.queryOfflineRecordInfoByDataId(dataId);
			item.setInfo(info);
		}
		listener.onOfflineDataEvent(Event.UPDATE, Error.NONE, item.getInfo());
	}

	public void remove(String dataId) {
		LogUtils.i("remove()");
		OfflineRecordInfo info = null;
		if (Constant.mapTask.containsKey(dataId)) {
			Async continueTask = Constant.mapTask.get(dataId);
			continueTask.remove();
			// After remove, this reads the task's own item rather than a db copy and zeroes its
			// size in memory.
			DBDataItem item = continueTask.getItem();
			info = item.getInfo();
			item.setDown_size(0);
		} else {
			DBDataItem item = db.queryDBDataItemByDataId(dataId);
			DBDataItemAttr[] attrs = db
					.queryDataItemAttrByDataId(item.getDataid());
			Tools.removeFile(item, attrs);
			// Only this branch writes size 0 and Status.INIT to the db directly.
			db.updateDownloadAllSizeAndStatus(dataId, 0, Status.INIT);
			info = item.getInfo();
			item.setDown_size(0);
		}
		// The event always reports Status.INIT and size 0.
		info.setStatus(Status.INIT);
		info.setDownSize(0);
		listener.onOfflineDataEvent(Event.REMOVE, Error.NONE, info);
	}

	public OfflineRecord[] getOfflineRecords() {
		// Uses DownloadDB.getInstance with the stored context rather than the db field.
		return DownloadDB.getInstance(mContext).queryOfflineRecords();
	}

	public OfflineRecordInfo[] getOfflineRecordInfos(String dataId) {
		return db.queryOfflineRecordInfosByRIid(dataId);
	}

	public OfflineRecordInfo getOfflineRecordInfo(String dataId) {
		return db.queryOfflineRecordInfoByDataId(dataId);
	}

	/**
	 * Codes passed as the first listener argument. FAIL is negative, so it never matches any of
	 * the other codes.
	 */
	public static class Event {
		/** 初始化 */
		public final static int INIT = 0;
		/** 开始下载 */
		public final static int START = 1;
		/** 更新 */
		public final static int UPDATE = 2;
		/** 暂停下载 */
		public final static int PAUSE = 3;
		/** 移除下载内容 */
		public final static int REMOVE = 4;
		/** 失败 */
		public final static int FAIL = -1;
		/** 下载进度 */
		public final static int TRACKING = 10;
	}

	/**
	 * Item type codes; update compares against CAMERA to choose which JSON to rebuild.
	 */
	public class DataType {
		public final static int BASE = 1;
		public final static int MAP = 2;
		public final static int NAVI = 3;
		public final static int CAMERA = 4;
	}

	/**
	 * Download states stored on items and infos. getInitData turns every START in the db into
	 * PAUSE, and remove resets to INIT.
	 */
	public class Status {
		public final static int INIT = 0;
		public final static int START = 1;
		public final static int PAUSE = 2;
		public final static int FAIL = 3;

		public final static int COMPLETED = 4;
	}

	/**
	 * Second listener argument. Every event this class sends other than FAIL carries NONE, and
	 * FAIL carries APPPATH_ERROR or SDCARD_ERROR from init.
	 */
	public static class Error {
		/** 无错误 */
		public final static int NONE = 0;
		/** 网络链接异常 */
		public final static int NET_ERROR = 1;
		/** SDCard不可用 */
		public final static int SDCARD_ERROR = 2;
		/** 验证失败 */
		public final static int VALIDATA_ERROR = 3;
		/** 初始化时，AppPath不能为空 */
		public final static int APPPATH_ERROR = 4;

		/** 其他 */
		public final static int OTHER_ERROR = 5;
	}

}
