/*
 * Downloads one DBDataItem's zip over HTTP into a temporary file, resuming from the saved
 * down_size with a Range request. On a full download it swaps the temporary file in and may unzip
 * it, recording size and status in DownloadDB as it goes. Progress and failures are posted as bare
 * codes to two Handlers, which call the OfflineDataListener on the handlers' thread. setContext,
 * setItem and setListener must be called before execute, because doInBackground reads item and
 * context at once and the handlers read listener. pause and remove only set flags, which the copy
 * loop checks between reads.
 */
package com.ellaza.controller.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.ellaza.controller.data.DBDataItem;
import com.ellaza.controller.data.DBDataItemAttr;
import com.ellaza.controller.dataDB.DownloadDB;
import com.ellaza.controller.utils.Constant;
import com.ellaza.controller.utils.Tools;
import com.ellaza.offlinednload.OfflineDataListener;
import com.ellaza.offlinednload.OfflineDataManager;
import com.ellaza.offlinednload.OfflineDataManager.Error;
import com.ellaza.offlinednload.OfflineDataManager.Event;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import utils.LogUtils;

/**
 * @ClassName: Async
 * @Description: 实现异步接口
 *
 */
public class Async extends AsyncTask<String, Integer, String> {

	/**
	 * Set from params[0]; any further execute arguments are ignored.
	 */
	private String strUrl;
	
	private Context context;
	/**
	 * 是否暂停
	 */
	private boolean paused = false;
	/**
	 * 是否取消
	 */
	private boolean remove = false;
	/**
	 * 是否完成
	 */
	private boolean finish = false;
	/**
	 * 当前大小
	 */
	private long curSize = 0;
	/**
	 * 内容长度
	 */
	private long length = 0;
	/**
	 * 开始位置
	 */
	private long startPosition = 0;
	/**
	 * 下载文件
	 */
	private File outFile;
	/**
	 * 数据库
	 */
	private DownloadDB db;
	/**
	 * 包含内容
	 */
	private DBDataItem item = null;
	/**
	 * Read on every handled message, so it must be set before the first message is delivered.
	 */
	private OfflineDataListener listener;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		LogUtils.i("=====================================doInBackground()");
		db = DownloadDB.getInstance(context);
		strUrl = params[0];
		// The saved byte count is the resume point, used both for the Range header and for the
		// file seek.
		startPosition = item.getDown_size();
		length = item.getZip_size();
		// When the saved size already equals zip_size, nothing is fetched or unzipped and COMPLETED
		// is written straight away.
		if(startPosition == length){
			item.setDown_status(OfflineDataManager.Status.COMPLETED);
			db.updateDownloadStatus(item.getDataid(), OfflineDataManager.Status.COMPLETED);
			mNormalHandler.sendEmptyMessage(Event.TRACKING);
			return item.getDataid();
		}
		db.updateDownloadStatus(item.getDataid(), OfflineDataManager.Status.START);
		item.setDown_status(OfflineDataManager.Status.START);
		mNormalHandler.sendEmptyMessage(Event.START);
		URL url = null;
		HttpURLConnection httpURLConnection = null;
		InputStream inputStream = null;
		RandomAccessFile outputStream = null;
		String path = Constant.APPPATH;
		if(!".".equals(item.getDir())){
			path = Constant.APPPATH + item.getDir();
		}
		String fileName = strUrl.substring(strUrl.lastIndexOf('/'));
		// The directory and the final file must both resolve under APPPATH, because ".." segments
		// in dir or in the URL name could point elsewhere. FAIL is written before any file or
		// network work.
		if (!isInside(Constant.APPPATH, path) || !isInside(Constant.APPPATH, path + fileName)) {
			item.setDown_status(OfflineDataManager.Status.FAIL);
			db.updateDownloadStatus(item.getDataid(), OfflineDataManager.Status.FAIL);
			mErrorHandler.sendEmptyMessage(Error.VALIDATA_ERROR);
			return item.getDataid();
		}
		File file = new File(path + fileName);
		// Bytes always go to this temporary file, and the real file is replaced only once the
		// whole zip has arrived.
		File downFile = new File(path + fileName + Constant.DOWNLOAD_TMP_FILE_FUFFIX);
		// Holds the previous complete file while the new one is renamed in, so a leftover from an
		// earlier run is removed first.
		File oldFile = new File(path + fileName + Constant.OLD_FILE_FUFFIX);
		if (oldFile.exists()) {
			oldFile.delete();
		}

		new File(path).mkdirs();
		try {
			url = new URL(strUrl);
			httpURLConnection = (HttpURLConnection) url.openConnection();
			httpURLConnection.setAllowUserInteraction(true);
			httpURLConnection.setRequestMethod("GET");
			httpURLConnection.setRequestProperty("User-Agent", "NetFox");
			// The request and the seek below use the same offset, e.g. down_size 4000 gives
			// "bytes=4000-" and writing starts at byte 4000 of the temp file.
			httpURLConnection.setRequestProperty("Range", "bytes=" + startPosition + "-");
			inputStream = httpURLConnection.getInputStream();
			outFile = downFile;
			outputStream = new RandomAccessFile(outFile, "rw");
			outputStream.seek(startPosition);
			byte[] buf = new byte[1024 * 100];
			int read = 0;
			curSize = startPosition;
			// The flags are checked only between reads, so pause or remove takes effect after the
			// current read returns.
			while (!paused && !remove) {
				read = inputStream.read(buf);
				if (read == -1) {
					LogUtils.i(curSize+"="+item.getZip_size());
					finish = true;
					break;
				}
				outputStream.write(buf, 0, read);
				curSize += read;
				// The size is saved after every chunk, so a later task resumes from the last
				// written byte.
				db.updateDownloadSize(item.getDataid(), curSize);
				item.setDown_size(curSize);
				mNormalHandler.sendEmptyMessage(Event.TRACKING);
			}
			inputStream.close();
			outputStream.close();
			httpURLConnection.disconnect();
			// Pausing only records PAUSE; no event is sent, and the temp file is kept for
			// resuming.
			if (paused) {
				db.updateDownloadStatus(item.getDataid(), OfflineDataManager.Status.PAUSE);
				item.setDown_status(OfflineDataManager.Status.PAUSE);
			}
			// Removal deletes the files and resets the record to size 0 and INIT, so the next run
			// starts from byte 0.
			if (remove) {
				DBDataItemAttr[] dbDataItemAttrs = db.queryDataItemAttrByDataId(item.getDataid());
				Tools.removeFile(item, dbDataItemAttrs);
				db.updateDownloadAllSizeAndStatus(item.getDataid(), 0L, OfflineDataManager.Status.INIT);
				item.setDown_size(0L);
				item.setDown_status(OfflineDataManager.Status.INIT);
			}
			// Both end-of-stream and an exact byte count are needed. A stream ending at 9000 of
			// 10000 bytes swaps nothing and writes no final status.
			if (finish && curSize == length) {
				if(oldFile.exists()){
					oldFile.delete();
				}
				// The current file is moved aside rather than deleted, and oldFile is removed once
				// the unzip result is recorded.
				if(file.exists()){
					file.renameTo(oldFile);
				}
				downFile.renameTo(file);
				outFile = file;
				DBDataItemAttr[] dbDataItemAttrs = db.queryDataItemAttrByDataId(item.getDataid());
				boolean result = true;
				if (item.getUnzip().intValue() == 0) {//解压
					// Files listed in the item's attribute records are deleted before extracting,
					// but only when they resolve under APPPATH.
					for (DBDataItemAttr dbDataItemAttr : dbDataItemAttrs) {
						String dFile = Constant.APPPATH + dbDataItemAttr.getFile();
						File dF = new File(dFile);
						if (dF.exists() && isInside(Constant.APPPATH, dFile)) {
							dF.delete();
						}
					}
					// The extraction target is APPPATH itself for dir ".", otherwise APPPATH + dir
					// + "/". The upZipFile result alone chooses COMPLETED or FAIL.
					if(".".equals(item.getDir())){
						result = Tools.upZipFile(outFile, Constant.APPPATH, item, dbDataItemAttrs);
					}else{
						result = Tools.upZipFile(outFile, Constant.APPPATH + item.getDir()+"/", item, dbDataItemAttrs);
					}
				}
				item.setDown_size(curSize);
				db.updateDownloadSize(item.getDataid(), curSize);
				if (result) {
					item.setDown_status(OfflineDataManager.Status.COMPLETED);
					db.updateDownloadStatus(item.getDataid(), OfflineDataManager.Status.COMPLETED);
					mNormalHandler.sendEmptyMessage(Event.TRACKING);
				} else {
					item.setDown_status(OfflineDataManager.Status.FAIL);
					db.updateDownloadStatus(item.getDataid(), OfflineDataManager.Status.FAIL);
					mErrorHandler.sendEmptyMessage(Error.VALIDATA_ERROR);
				}
				if(oldFile.exists()){
					oldFile.delete();
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			item.setDown_status(OfflineDataManager.Status.FAIL);
			db.updateDownloadStatus(item.getDataid(), OfflineDataManager.Status.FAIL);
			mErrorHandler.sendEmptyMessage(Error.OTHER_ERROR);
		} catch (IOException e) {
			e.printStackTrace();
			LogUtils.i("网络超时");
			item.setDown_status(OfflineDataManager.Status.FAIL);
			db.updateDownloadStatus(item.getDataid(), OfflineDataManager.Status.FAIL);
			mErrorHandler.sendEmptyMessage(Error.NET_ERROR);
		} finally {
			// Each close runs on its own, so a failed one leaves the others. After a normal run
			// these are second closes.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}
		return item.getDataid();
	}

	/**
	 * Compares canonical paths, with ".." and links resolved. The separator suffix stops a sibling
	 * matching: with base "/s/app", "/s/application" fails, and "/s/app/../x" becomes "/s/x" and
	 * fails. A canonicalisation error returns false.
	 */
	private static boolean isInside(String base, String target) {
		try {
			String b = new File(base).getCanonicalPath();
			String t = new File(target).getCanonicalPath();
			String prefix = b.endsWith(File.separator) ? b : b + File.separator;
			return t.equals(b) || t.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * @Title: pause
	 * @Description: 暂停
	 */
	public void pause() {
		LogUtils.i("==========pause()");
		// Only sets the flag; the running loop stops after its current read and records PAUSE.
		paused = true;
	}

	/**
	 * @Title: continued
	 * @Description: 继续下载
	 */
	public void continued() {
		LogUtils.i("==========continued()");
		// Only clears the flags on this object; it does not start a new download.
		paused = false;
		remove = false;
	}

	/**
	 * @Title: remove
	 * @Description: 删除已下载文件并重置下载记录
	 */
	public void remove() {
		LogUtils.i("==========remove()");
		// The flag makes a running loop exit and clean up itself, while the deletion below runs at
		// once on the caller's thread.
		remove = true;
		// A task still queued has not yet run doInBackground, which sets db.
		db = DownloadDB.getInstance(context);
		DBDataItemAttr[] dbDataItemAttrs = db.queryDataItemAttrByDataId(item.getDataid());
		Tools.removeFile(item, dbDataItemAttrs);
		db.updateDownloadAllSizeAndStatus(item.getDataid(), 0L, OfflineDataManager.Status.INIT);
	}

	@Override
	protected void onCancelled() {
		LogUtils.i("==========coCancelled()");
		// Setting paused makes mNormalHandler drop any TRACKING messages still queued.
		paused = true;
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			LogUtils.i("==========onPostExecute()");
			// Drops this task's entry, keyed by dataid, so the map no longer holds a finished
			// task.
			if (Constant.mapTask.containsKey(item.getDataid())) {
				Constant.mapTask.remove(item.getDataid());
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		super.onPostExecute(result);
	}

	/**
	 * Messages carry only a code. item's info is read when the message is handled, not when it is
	 * sent. Event.TRACKING is dropped once the task is paused or removed.
	 */
	private Handler mNormalHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Event.START:
				listener.onOfflineDataEvent(Event.START, Error.NONE, item.getInfo());
				break;
			
			case Event.UPDATE:
				listener.onOfflineDataEvent(Event.UPDATE, Error.NONE, item.getInfo());
				break;
			case Event.PAUSE:
				listener.onOfflineDataEvent(Event.PAUSE, Error.NONE, item.getInfo());
				break;
			case Event.REMOVE:
				listener.onOfflineDataEvent(Event.REMOVE, Error.NONE, item.getInfo());
				break;
			case Event.TRACKING:
				if (!paused && !remove) {
					listener.onOfflineDataEvent(Event.TRACKING, Error.NONE, item.getInfo());
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Error codes are passed on as the second argument of Event.TRACKING.
	 */
	private Handler mErrorHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Error.NET_ERROR:
				listener.onOfflineDataEvent(Event.TRACKING, Error.NET_ERROR, item.getInfo());
				break;
			case Error.VALIDATA_ERROR:
				listener.onOfflineDataEvent(Event.TRACKING, Error.VALIDATA_ERROR, item.getInfo());
				break;
			case Error.OTHER_ERROR:
				listener.onOfflineDataEvent(Event.TRACKING, Error.OTHER_ERROR, item.getInfo());
				break;
			default:
				break;
			}
		}
	};

	public boolean isPaused() {
		return paused;
	}

	public boolean isRemove() {
		return remove;
	}

	public void setContext(Context context) {
		this.context = context;
	}
	public Context getContext() {
		return context;
	}
	

	public DBDataItem getItem() {
		return item;
	}

	public void setItem(DBDataItem item) {
		this.item = item;
	}
	public OfflineDataListener getListener() {
		return listener;
	}

	public void setListener(OfflineDataListener listener) {
		this.listener = listener;
	}

	/**
	 * Unlike remove(), this sets the flag without deleting files or resetting the record.
	 */
	public void setRemove(boolean remove) {
		this.remove = remove;
	}


}
