package com.ellaza.offlinednload;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.ellaza.controller.utils.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The caller's part, run under Robolectric against the data server stand-in:
 * java stubs/DataServer.java 8080 stubs/data, then mvn -B test -Dtest=OfflineDataExample
 * [-Dserver.url=...] [-Dapp.path=...].
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineDataExample {

	@Test
	public void downloadEverything() throws Exception {
		// the device's part: external storage is mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Constant.SERVER_DATA_JSON_ROOT_URL = System.getProperty("server.url",
				"http://127.0.0.1:8080/datastore/rest/services/getJsonData?_use_product=demo_product");
		String appPath = System.getProperty("app.path",
				Files.createTempDirectory(new File("target").toPath(), "app").toString());
		Context context = RuntimeEnvironment.getApplication();
		int[] eventCount = { 0 };
		OfflineDataManager manager = OfflineDataManager.getInstance();
		manager.init(context, (event, error, info) -> {
			System.out.println("event " + event + " error " + error
					+ (info == null ? "" : " " + info.getDataId() + " " + info.getDownSize() + "/" + info.getFileSize()));
			eventCount[0]++;
		}, appPath);
		waitUntil(() -> eventCount[0] > 0, 30);

		List<String> ids = new ArrayList<>();
		for (OfflineRecord record : manager.getOfflineRecords()) {
			System.out.println(record.getName() + " (type " + record.getType() + ")");
			for (OfflineRecordInfo info : manager.getOfflineRecordInfos(record.getRecordId())) {
				System.out.println("  " + info.getDataId() + ": " + info.getDataDescription() + ", " + info.getFileSize() + " bytes");
				ids.add(info.getDataId());
			}
		}
		for (String id : ids) {
			manager.start(id);
		}
		waitUntil(() -> {
			for (String id : ids) {
				int status = manager.getOfflineRecordInfo(id).getStatus();
				if (status != OfflineDataManager.Status.COMPLETED && status != OfflineDataManager.Status.FAIL) {
					return false;
				}
			}
			return true;
		}, 120);

		for (String id : ids) {
			OfflineRecordInfo info = manager.getOfflineRecordInfo(id);
			System.out.println(id + ": status " + info.getStatus() + ", " + info.getDownSize() + "/" + info.getFileSize());
		}
		System.out.println("files in " + appPath + ":");
		try (Stream<Path> files = Files.walk(new File(appPath).toPath())) {
			files.filter(Files::isRegularFile).forEach(p -> System.out.println("  " + p));
		}
	}

	private static void waitUntil(java.util.function.BooleanSupplier done, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
