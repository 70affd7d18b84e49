package com.ellaza.offlinednload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellaza.offlinednload.OfflineDataManager.DataType;
import com.ellaza.offlinednload.OfflineDataManager.Error;
import com.ellaza.offlinednload.OfflineDataManager.Event;
import com.ellaza.offlinednload.OfflineDataManager.Status;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.ellaza.controller.dataDB.DownloadDB;
import com.ellaza.controller.task.ConnectedReceiver;
import com.ellaza.controller.utils.Constant;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class OfflineDataManagerTest extends OfflineTestSupport {

	@Test
	public void initStoresTheCatalogueAndReportsInit() throws Exception {
		init();
		assertTrue(appPath.isDirectory());
		assertTrue(seen(Event.INIT, Error.NONE, null));
		assertEquals(3, manager.getOfflineRecords().length);
		// a repeat init answers at once
		manager.init(context, listener, appPath.getPath());
		assertEquals(2, events.size());
	}

	@Test
	public void listGivesGroupsAndTheirItems() throws Exception {
		init();
		StringBuilder list = new StringBuilder();
		for (OfflineRecord record : manager.getOfflineRecords()) {
			// a caller may close the database: each lookup opens it again
			DownloadDB.getInstance(context).close();
			list.append(record.getType()).append(' ').append(record.getName()).append(':');
			for (OfflineRecordInfo info : manager.getOfflineRecordInfos(record.getRecordId())) {
				list.append(' ').append(info.getDataId()).append('/').append(info.getType()).append('/').append(info.getStatus());
			}
			list.append(';');
		}
		assertEquals("2 北京: beijing_map/2/0 beijing_navi/3/0;1 基础数据: base/1/0;3 增强版电子眼: camera/4/0;", list.toString());
		OfflineRecordInfo base = manager.getOfflineRecordInfo("base");
		assertEquals(DataType.BASE, base.getType());
		assertEquals(new File(data, "demo_product/json/基础数据/base.zip").length(), base.getFileSize());
		assertEquals(1.0, base.getVersion(), 0);
		assertFalse(base.isUpdate());
	}

	@Test
	public void startDownloadsUnpacksAndChecksItems() throws Exception {
		init();
		for (String id : new String[] { "base", "camera" }) {
			OfflineRecordInfo info = download(id);
			assertEquals(Status.COMPLETED, info.getStatus());
			assertEquals(info.getFileSize(), info.getDownSize());
			assertTrue(seen(Event.START, Error.NONE, id));
		}
		assertEquals("road 39", Files.readAllLines(new File(appPath, "base_roads.txt").toPath()).get(39));
		assertTrue(new File(appPath, "base_poi.txt").isFile());
		assertTrue(new File(appPath, "camera_points.txt").isFile());
		assertTrue(new File(appPath, "camera_types.txt").isFile());
		// each download's timer stops with it
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-")));
		assertFalse(new File(appPath, "base.zip").exists());
		// progress is told against the package's size
		OfflineRecordInfo last = (OfflineRecordInfo) events.get(events.size() - 1)[2];
		assertEquals(Event.TRACKING, (int) events.get(events.size() - 1)[0]);
		assertEquals(manager.getOfflineRecordInfo("camera").getFileSize(), last.getFileSize());
	}

	@Test
	public void aFileWhoseMd5DoesNotMatchEndsInFail() throws Exception {
		File base = new File(data, "demo_product/json/基础数据/base.zip");
		zip(base, "a.txt", "content 1", "b.txt", "content 2");
		long length = base.length();
		init();
		zip(base, "a.txt", "content 1", "b.txt", "content 3");
		assertEquals(length, base.length());
		assertEquals(Status.FAIL, download("base").getStatus());
		assertTrue(seen(Event.TRACKING, Error.VALIDATA_ERROR, "base"));
	}

	@Test
	public void initReportsEachError() throws Exception {
		manager.init(context, listener, "");
		assertTrue(seen(Event.FAIL, Error.APPPATH_ERROR, null));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		manager.init(context, listener, appPath.getPath());
		assertTrue(seen(Event.FAIL, Error.SDCARD_ERROR, null));
		manager.onDestroy();

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConnectivityManager connectivity = ConnectedReceiver.getInstance(context).getConnectivityManager();
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
		manager.init(context, listener, appPath.getPath());
		assertTrue(seen(Event.FAIL, Error.NET_ERROR, null));
		manager.onDestroy();

		Shadows.shadowOf(connectivity).setActiveNetworkInfo(network);
		Constant.SERVER_DATA_JSON_ROOT_URL = Constant.SERVER_DATA_JSON_ROOT_URL.replace("demo_product", "unknown");
		init();
		assertTrue(seen(Event.FAIL, Error.OTHER_ERROR, null));
		manager.onDestroy();

		events.clear();
		server.stop(0);
		init();
		assertTrue(seen(Event.FAIL, Error.NET_ERROR, null));
		assertEquals(0, manager.getOfflineRecords().length);
	}

	@Test
	public void initReportsABadAnswerAndAsksForTheCatalogueAgain() throws Exception {
		String catalogue = Constant.SERVER_DATA_JSON_ROOT_URL;
		String[] body = new String[1];
		server.createContext("/answer", ex -> {
			byte[] b = body[0].getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		Constant.SERVER_DATA_JSON_ROOT_URL = catalogue.replace("datastore/rest/services/getJsonData", "answer");
		JSONObject broken = new JSONObject(new String(new URL(catalogue).openStream().readAllBytes(), StandardCharsets.UTF_8));
		JSONObject json = new JSONObject(broken.getString("_json"));
		json.getJSONArray("data").put(new JSONObject().put("name", "broken"));
		broken.put("_json", json.toString());
		// an answer without _json, camera data that do not import, base data with a broken group
		for (String answer : new String[] { "{\"_code\":\"200\"}",
				"{\"_code\":\"200\",\"_json\":\"ok\",\"_other_json\":\"{}\",\"_other_data_version\":1,\"_other_ut\":\"u\"}",
				broken.toString() }) {
			body[0] = answer;
			events.clear();
			init();
			assertTrue(answer, seen(Event.FAIL, Error.OTHER_ERROR, null));
			manager.onDestroy();
		}
		// no failed section's token is stored, so the next init asks for all of it again
		assertEquals(null, DownloadDB.getInstance(context).queryRoot().getJson_ut());
		assertEquals(null, DownloadDB.getInstance(context).queryRoot().getOther_ut());

		Constant.SERVER_DATA_JSON_ROOT_URL = catalogue;
		init();
		assertTrue(seen(Event.INIT, Error.NONE, null));
		int items = 0;
		for (OfflineRecord record : manager.getOfflineRecords()) {
			items += manager.getOfflineRecordInfos(record.getRecordId()).length;
		}
		assertEquals(4, items); // the items of the broken import are not added twice
		assertEquals(Status.INIT, manager.getOfflineRecordInfo("base").getStatus());
	}
}
