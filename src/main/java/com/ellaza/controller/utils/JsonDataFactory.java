/*
 * Fetches the offline-data catalogue from the server and turns it into the local download
 * database, then reports the outcome through an OfflineDataListener. initJsonData stores the
 * context, listener and database in static fields, starts a one-shot HandlerThread and hands it to
 * JsonDataAsync; the server reply reaches MyHandlerThread.handleMessage on that background thread.
 * There mainJsonDataResolve parses the reply and writes a DBDataName per group and a DBDataItem
 * per downloadable item, plus one DBDataItemAttr per file, through downInfoResolve. Results are
 * posted as what codes to mHandlers, which turns them into listener events, so initJsonData must
 * run before any other method here.
 */
package com.ellaza.controller.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.ellaza.controller.data.DBDataItem;
import com.ellaza.controller.data.DBDataItemAttr;
import com.ellaza.controller.data.DBDataName;
import com.ellaza.controller.data.DBRoot;
import com.ellaza.controller.dataDB.DownloadDB;
import com.ellaza.controller.task.ConnectedReceiver;
import com.ellaza.controller.task.JsonDataAsync;
import com.ellaza.offlinednload.OfflineDataListener;
import com.ellaza.offlinednload.OfflineDataManager.DataType;
import com.ellaza.offlinednload.OfflineDataManager.Error;
import com.ellaza.offlinednload.OfflineDataManager.Event;
import com.ellaza.offlinednload.OfflineDataManager.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * 离线数据json的请求与解析入库
 */
public class JsonDataFactory {
	/** 数据库操作类 */
	private static DownloadDB db;
	/**
	 * Set by initJsonData and read later by handleMessage on the background thread, so it keeps
	 * the last context passed in.
	 */
	private static Context mContext;
	/**
	 * Receives every event posted through mHandlers; a null listener would make the first event
	 * throw.
	 */
	private static OfflineDataListener mListener;

	/**
	 * @param context上下文对象
	 * @param listener回调监听器
	 */
	public static void initJsonData(Context context, OfflineDataListener listener) {
		// These statics must be set before the network check, because the failure path below
		// already calls the listener.
		mListener = listener;
		mContext = context;
		db = DownloadDB.getInstance(mContext);
		ConnectedReceiver mConnectedReceiver = ConnectedReceiver
				.getInstance(mContext);
		ConnectivityManager mConnMgr = mConnectedReceiver
				.getConnectivityManager();
		NetworkInfo networkInfo = mConnMgr.getActiveNetworkInfo();
		// With no active network, the failure is reported at once on the calling thread and no
		// request or background thread is started.
		if (networkInfo == null) {
			mListener.onOfflineDataEvent(Event.FAIL, Error.NET_ERROR, null);
			return;
		} else {
			// The thread is its own Handler.Callback, so the reply is parsed off the caller's
			// thread; it quits after one message.
			MyHandlerThread handlerThread = new MyHandlerThread("database",
					mHandlers);
			handlerThread.start();
			Handler handler = new Handler(handlerThread.getLooper(),
					handlerThread);// 线程间通信
			// 获取RootUUID\VERSION
			DBRoot root = db.queryRoot();
			// 在Handler中执行服务器请求操作
			JsonDataAsync jda = new JsonDataAsync(handler, 1);
			// With no root row there are no update stamps, so the full catalogue is requested.
			if (root == null) {
				jda.execute(Constant.SERVER_DATA_JSON_ROOT_URL);
			} else {
				// Each stored stamp is added only if non-empty, e.g. other_ut "a1" and json_ut
				// "b2" give the base URL plus "&_other_ut=a1&_json_ut=b2".
				String url = Constant.SERVER_DATA_JSON_ROOT_URL;
				if (!TextUtils.isEmpty(root.getOther_ut())) {
					url += "&" + Constant.SERVER_DATA_JSON_ROOT_URL_OTHER_UT_PARAM + "="
							+ root.getOther_ut();
				}
				if (!TextUtils.isEmpty(root.getJson_ut())) {
					url += "&" + Constant.SERVER_DATA_JSON_ROOT_URL_JSON_UT_PARAM + "="
							+ root.getJson_ut();
				}
				jda.execute(url);
			}
		}
	}

	/**
	 * @param json内容
	 * @param context上下文对象
	 */
	public static void mainJsonDataResolve(JSONObject json, Context context) {
		String _code;
		String _json;
		double json_data_version;
		String json_ut;

		String _other_json;
		double other_data_version;
		String other_ut;
		String _state = null;
		try {
			_code = json.getString("_code");
			// Any reply code but "200" ends the parse as message 5, which becomes FAIL with
			// OTHER_ERROR.
			if (!"200".equals(_code)) {
				mHandlers.sendEmptyMessage(5);
				return;
			}
			// Update mode needs a root row holding both stamps; then changed groups are only
			// flagged, not imported again.
			boolean isUpdate = false;
			DBRoot root = db.queryRoot();
			if (root != null) {
				if (!TextUtils.isEmpty(root.getJson_ut())
						&& !TextUtils.isEmpty(root.getOther_ut())) {
					isUpdate = true;
				}
			} else {
				// The local root stays null after this call, so the import branch below still runs
				// for the first import.
				addRootVersion();
			}
			if (json.has("_state")) {
				_state = json.getString("_state");
			}
			// A reply carrying a non-empty _state is ignored once a root exists, and then only the
			// success message is sent.
			if (TextUtils.isEmpty(_state) || root == null) {
				//基础数据和城市数据
				_json = json.getString("_json");
				// "ok" means the base/province data is unchanged, so its version and stamp are
				// left alone.
				if (!"ok".equals(_json)) {
					json_data_version = json.getDouble("_json_data_version");
					json_ut = json.getString("_json_ut");
					// In update mode items of types 1, 2 and 3 are marked with update status 1
					// instead of being read from the reply.
					if (isUpdate) {
						db.updateItemInfoUpdateStatue(1, "1,2,3");
					} else if (!importBaseAndProvinceDataBean(_json, isUpdate)) {
						// 导入失败：不保存版本，下次初始化重新获取
						mHandlers.sendEmptyMessage(5);
						return;
					}
					// The version is stored only after the import succeeded, so a failed import
					// makes the next initJsonData request everything again.
					db.updateRootJsonVersion(_json, json_data_version, json_ut);
				}
				//照相机数据
				_other_json = json.getString("_other_json");
				// Camera data follows the same rules, with only type 4 flagged in update mode.
				if (!"ok".equals(_other_json)) {
					other_data_version = json
							.getDouble("_other_data_version");
					other_ut = json.getString("_other_ut");
					if (isUpdate) {
						db.updateItemInfoUpdateStatue(1, "4");
					} else if (!importCameraDataBean(_other_json, isUpdate)) {
						mHandlers.sendEmptyMessage(5);
						return;
					}
					db.updateRootOtherVersion(_other_json, other_data_version,
							other_ut);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			mHandlers.sendEmptyMessage(5);
			return;
		}
		mHandlers.sendEmptyMessage(0);

	}

	/**
	 * 数据库中加入版本入口
	 */
	private static boolean addRootVersion() {
		try {
			DBRoot root = new DBRoot();
			// The root id is the current time in milliseconds; the stamps and versions are filled
			// in later by the update calls.
			root.setId(String.valueOf(System.currentTimeMillis()));
			db.addRoot(root);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 导入增强版电子眼数据
	 * 
	 * @param other_json_content
	 *            json中可下载项的内容
	 * @param isUpdate
	 *            是否是更新
	 * @return
	 */
	private static boolean importCameraDataBean(String other_json_content,
			boolean isUpdate) {
		try {
			if (!TextUtils.isEmpty(other_json_content)) {
				String data_name;
				JSONArray jsonArray = new JSONArray(new JSONObject(
						other_json_content).getString("data"));
				// Entries whose name is not the enhanced camera group are skipped; the first match
				// is imported and ends the loop.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject json = jsonArray.getJSONObject(i);
					data_name = json.getString("name");
					DBDataName dataName = new DBDataName();
					dataName.setId(Tools.trans(data_name));
					// The group id is the MD5 of its name (Tools.trans), so the same name always
					// maps to the same DBDataName id.
					if ("增强版电子眼".equals(data_name)) {
						dataName.setData_name(data_name);
						dataName.setType(3);// 增强版电子眼
						if (!isUpdate) {
							db.addDataName(dataName);
						}
						JSONArray ja = new JSONArray(json.getString("data"));
						for (int j = 0; j < ja.length(); j++) {
							JSONObject info = ja.getJSONObject(j);
							downInfoResolve(info, dataName, DataType.CAMERA, isUpdate);
						}
					} else {
						continue;
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 导入基础数据和各省份数据
	 * 
	 * @param base_province_json_content
	 *            json中可下载项的内容
	 * @param isUpdate
	 *            是否是更新
	 * @return
	 */
	private static boolean importBaseAndProvinceDataBean(
			String base_province_json_content, boolean isUpdate) {
		try {
			if (!TextUtils.isEmpty(base_province_json_content)) {
				String data_name;
				JSONArray jsonArray = new JSONArray(new JSONObject(
						base_province_json_content).getString("data"));
				for (int i = 0; i < jsonArray.length(); i++) {
					//此为一种省份
					JSONObject json = jsonArray.getJSONObject(i);
					data_name = json.getString("name");
					DBDataName dataName = new DBDataName();
					dataName.setId(Tools.trans(data_name));
					// The base-data group gives its items DataType.BASE; every other group is
					// treated as a province.
					if ("基础数据".equals(data_name)) {
						dataName.setData_name(data_name);
						dataName.setType(1);// 基础数据
						
						JSONArray ja = new JSONArray(json.getString("data"));
						for (int j = 0; j < ja.length(); j++) {
							JSONObject info = ja.getJSONObject(j);
							downInfoResolve(info, dataName, DataType.BASE, isUpdate);// 基础数据
						}
					} else {
						dataName.setData_name(data_name);
						dataName.setType(2);// 省份数据
						JSONArray ja = new JSONArray(json.getString("data"));
						for (int j = 0; j < ja.length(); j++) {
							JSONObject info = ja.getJSONObject(j);
							// Each item of a province gets its own type, counted from its
							// position: the first is DataType.MAP, the second DataType.MAP + 1,
							// and so on.
							downInfoResolve(info, dataName, DataType.MAP + j, isUpdate);// 省份数据
						}
					}
					// The group row is written after its items, and only on a first import.
					if (!isUpdate) {
						db.addDataName(dataName);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 照相机zip包更新
	 * 
	 * @param other_json_content
	 * @param isUpdate
	 * @return
	 */
	public static boolean updateCameraDataBean(String other_json_content,
			boolean isUpdate) {
		return importCameraDataBean(other_json_content, isUpdate);
	}

	/**
	 * 基础数据和省份数据中指定项的更新
	 * 
	 * @param json_content
	 * @param dataId
	 * @param isUpdate
	 * @return
	 */
	public static boolean updateBaseAndProvinceDataBean(
			String json_content, String dataId, boolean isUpdate) {
		try {
			if (!TextUtils.isEmpty(json_content)) {
				String data_name;
				JSONArray jsonArray = new JSONArray(new JSONObject(
						json_content).getString("data"));
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject json = jsonArray.getJSONObject(i);
					data_name = json.getString("name");
					DBDataName dataName = new DBDataName();
					dataName.setId(Tools.trans(data_name));
					dataName.setData_name(data_name);
					JSONArray ja = new JSONArray(json.getString("data"));
					if ("基础数据".equals(data_name)) {
						dataName.setType(1);// 基础数据
						for (int j = 0; j < ja.length(); j++) {
							JSONObject info = ja.getJSONObject(j);							
							// Ids are compared with their dots removed, as downInfoResolve stores
							// them, so "1.2.3" matches a dataId of "123".
							String dataid = info.getString("dataid")
									.replaceAll("[.]", "");
							if (dataid.equals(dataId)) {
								downInfoResolve(info, dataName, DataType.BASE, isUpdate);// 基础数据
								break;
							}
						}
					} else {
						dataName.setType(2);// 省份数据
						for (int j = 0; j < ja.length(); j++) {
							JSONObject info = ja.getJSONObject(j);
							String dataid = info.getString("dataid")
									.replaceAll("[.]", "");
							if (dataid.equals(dataId)) {
								// The type is rebuilt from the item's position in its group, the
								// same rule the import uses, so an updated item keeps its type.
								downInfoResolve(info, dataName, DataType.MAP + j, isUpdate);// 省份数据
								break;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 存入数据库并创建下载项
	 * 
	 * @param info数据项
	 * @param dataName数据组名称
	 * @param type
	 *            1基础数据2省份数据3...
	 * @return true成功 false失败
	 */
	private static boolean downInfoResolve(JSONObject info,
			DBDataName dataName, int type, boolean isUpdate) {
		DBDataItem item = new DBDataItem();
		// A fresh UUID is set here, but when the dataid is already stored the row is updated by
		// dataid instead.
		item.setId(UUID.randomUUID().toString());
		item.setParentid(dataName.getId());
		try {
			String dir = info.getString("dir");
			double version = info.getDouble("version");
			String url = info.getString("url");
			long size = info.getLong("size");
			long zip_size = info.getLong("zip_size");
			boolean unzip = info.getBoolean("unzip");
			// Removing the dots gives the key used for attributes, lookups and updates, e.g.
			// "2.10" becomes "210".
			String dataid = info.getString("dataid").replaceAll("[.]", "");
			String dataDescription = info.getString("dataDescription");
			JSONArray filesJson = new JSONArray(info.getString("files"));
			JSONArray md5sJson = new JSONArray(info.getString("md5s"));
			JSONArray mapbarVersionsJson = new JSONArray(
					info.getString("mapbarVersions"));
			// An item left by an earlier import that failed part way is rewritten, not added again.
			boolean stored = isUpdate || db.queryDBDataItemByDataId(dataid) != null;
			// One attr object is reused for every file, with a new UUID each time, and is written
			// once per loop pass.
			DBDataItemAttr attr = new DBDataItemAttr();
			attr.setData_item_dataid(dataid);
			// Old file rows are deleted first so that a rewrite does not leave rows from the
			// earlier file list.
			if (stored) {
				db.delDataItemAttr(dataid);
			}
			// files, md5s and mapbarVersions are read by the same index; a shorter md5s or
			// mapbarVersions array throws and the method returns false.
			for (int i = 0; i < filesJson.length(); i++) {
				attr.setId(UUID.randomUUID().toString());
				attr.setFile(filesJson.getString(i));
				attr.setMd5(md5sJson.getString(i));
				attr.setVersion(mapbarVersionsJson.getString(i));
				db.addDataItemAttr(attr);
			}

			item.setDataid(dataid);
			item.setType(type);
			item.setDir(dir);
			item.setDate_version(version);
			item.setData_description(dataDescription);
			item.setUrl(url);
			item.setSize(size);
			item.setZip_size(zip_size);
			// The flag is stored inverted: unzip true is saved as 0, false as 1.
			item.setUnzip(unzip ? 0 : 1);
			item.setDown_size(0L);
			item.setDown_status(Status.INIT);
			item.setIs_update(0);
			// Either way the item starts over as INIT with zero bytes downloaded and its update
			// flag cleared.
			if (stored) {
				db.updateItemInfo(dataid, item);
			} else {
				db.addDataItem(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 重写HandlerThread固定Handler绑定的线程 用于后台线程获取子线程中的消息
	 */
	private static class MyHandlerThread extends HandlerThread implements
			Handler.Callback {
		private Handler mHandler;

		public MyHandlerThread(String name, Handler handler) {
			super(name);
			mHandler = handler;
		}

		@Override
		public boolean handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 1:
					switch (msg.arg1) {
					case 0:
						JSONObject json;
						if (!TextUtils.isEmpty(String.valueOf(msg.obj))) {
							json = new JSONObject(msg.obj.toString());
							mainJsonDataResolve(json, mContext);
						}
						break;
					case 1:
						// Code 1 becomes FAIL with NET_ERROR in mHandlers.
						mHandler.sendEmptyMessage(1);
						break;
					case 2:
						mHandler.sendEmptyMessage(2);
						break;
					}
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(5);
			}
			// 每次初始化只有一个应答，处理后结束该线程
			quit();
			// A JSON error while parsing is reported as code 5 before the thread quits.
			return true;
		}
	}

	/**
	 * Made with no Looper, it binds to the looper of the thread that first loads this class, and
	 * listener calls run there: 0 becomes INIT, 1 NET_ERROR, 5 OTHER_ERROR.
	 */
	private static Handler mHandlers = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				mListener.onOfflineDataEvent(Event.INIT, Error.NONE, null);
				break;
			case 1:
				mListener.onOfflineDataEvent(Event.FAIL, Error.NET_ERROR, null);
				break;
			case 5:
				mListener.onOfflineDataEvent(Event.FAIL, Error.OTHER_ERROR, null);
				break;
			}
		}
	};
}
