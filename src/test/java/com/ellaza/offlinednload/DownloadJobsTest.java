package com.ellaza.offlinednload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellaza.controller.dataDB.DownloadDB;
import com.ellaza.controller.task.Async;
import com.ellaza.controller.utils.Constant;
import com.ellaza.offlinednload.OfflineDataManager.Error;
import com.ellaza.offlinednload.OfflineDataManager.Event;
import com.ellaza.offlinednload.OfflineDataManager.Status;

import org.junit.Test;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class DownloadJobsTest extends OfflineTestSupport {

	/** A plain file large enough to be stopped on its way. */
	private byte[] bigFile() throws Exception {
		byte[] big = new byte[16 << 20];
		new Random(1).nextBytes(big);
		Files.write(new File(data, "demo_product/json/基础数据/big.dat").toPath(), big);
		return big;
	}

	@Test
	public void pauseStopsAndStartResumesFromTheSavedBytes() throws Exception {
		byte[] big = bigFile();
		init();
		manager.start("big");
		waitFor(() -> seen(Event.TRACKING, Error.NONE, "big"));
		manager.pause("big");
		waitFor(() -> !Constant.mapTask.containsKey("big"));
		assertTrue(seen(Event.PAUSE, Error.NONE, "big"));
		OfflineRecordInfo paused = manager.getOfflineRecordInfo("big");
		assertEquals(Status.PAUSE, paused.getStatus());
		assertTrue(paused.getDownSize() > 0 && paused.getDownSize() < big.length);
		// a byte already saved is marked: a resumed download does not fetch it again
		try (RandomAccessFile saved = new RandomAccessFile(new File(appPath, "基础数据/big.dat.mb"), "rw")) {
			saved.write(big[0] + 1);
		}
		assertEquals(Status.COMPLETED, download("big").getStatus());
		byte[] got = Files.readAllBytes(new File(appPath, "基础数据/big.dat").toPath());
		assertEquals((byte) (big[0] + 1), got[0]);
		assertArrayEquals(Arrays.copyOfRange(big, 1, big.length), Arrays.copyOfRange(got, 1, got.length));
	}

	@Test
	public void removeDeletesTheFilesAndResetsTheItem() throws Exception {
		init();
		download("base");
		// a caller may close the database: remove opens it again
		DownloadDB.getInstance(context).close();
		manager.remove("base");
		assertTrue(seen(Event.REMOVE, Error.NONE, "base"));
		assertFalse(new File(appPath, "base_roads.txt").exists());
		assertFalse(new File(appPath, "base_poi.txt").exists());
		OfflineRecordInfo info = manager.getOfflineRecordInfo("base");
		assertEquals(Status.INIT, info.getStatus());
		assertEquals(0, info.getDownSize());

		// a task that is queued and has not run yet
		download("camera");
		Async queued = new Async();
		queued.setItem(DownloadDB.getInstance(context).queryDBDataItemByDataId("camera"));
		queued.setContext(context);
		queued.setListener(listener);
		Constant.mapTask.put("camera", queued);
		manager.remove("camera");
		assertTrue(seen(Event.REMOVE, Error.NONE, "camera"));
		assertFalse(new File(appPath, "camera_points.txt").exists());
		assertEquals(0, manager.getOfflineRecordInfo("camera").getDownSize());
	}

	@Test
	public void updateOfAChangedItemFetchesItsNewPackage() throws Exception {
		init();
		download("base");
		zip(new File(data, "demo_product/json/基础数据/base.zip"), "base_roads.txt", "new roads", "base_new.txt", "new file");
		manager.onDestroy();
		init();
		assertTrue(manager.getOfflineRecordInfo("base").isUpdate());
		assertFalse(manager.getOfflineRecordInfo("camera").isUpdate());

		manager.update("base");
		assertTrue(seen(Event.UPDATE, Error.NONE, "base"));
		assertFalse(new File(appPath, "base_poi.txt").exists());
		OfflineRecordInfo info = manager.getOfflineRecordInfo("base");
		assertFalse(info.isUpdate());
		assertEquals(new File(data, "demo_product/json/基础数据/base.zip").length(), info.getFileSize());

		assertEquals(Status.COMPLETED, download("base").getStatus());
		assertEquals("new roads", new String(Files.readAllBytes(new File(appPath, "base_roads.txt").toPath()), "UTF-8"));
		assertEquals("new file", new String(Files.readAllBytes(new File(appPath, "base_new.txt").toPath()), "UTF-8"));
	}

	@Test
	public void updateOfAnUnchangedItemResetsItSoStartDownloadsAgain() throws Exception {
		init();
		download("camera");
		manager.update("camera");
		assertTrue(seen(Event.UPDATE, Error.NONE, "camera"));
		assertFalse(new File(appPath, "camera_points.txt").exists());
		OfflineRecordInfo info = manager.getOfflineRecordInfo("camera");
		assertEquals(Status.INIT, info.getStatus());
		assertEquals(0, info.getDownSize());
		assertEquals(Status.COMPLETED, download("camera").getStatus());
		assertTrue(new File(appPath, "camera_points.txt").isFile());
	}

	@Test
	public void aNewListenerGetsTheEventsOfRunningDownloads() throws Exception {
		init();
		List<Integer> later = new ArrayList<>();
		manager.start("base");
		manager.addOfflineDataListener((event, error, info) -> later.add(event));
		int before = events.size();
		download("base");
		assertEquals(before, events.size());
		assertEquals(Event.START, (int) later.get(0));
		assertEquals(Event.TRACKING, (int) later.get(later.size() - 1));
	}

	@Test
	public void onDestroyPausesDownloadsAndTheNextInitAsksTheServerAgain() throws Exception {
		bigFile();
		init();
		manager.start("big");
		manager.onDestroy();
		waitFor(() -> !Constant.mapTask.containsKey("big"));
		assertEquals(Status.PAUSE, manager.getOfflineRecordInfo("big").getStatus());
		int before = events.size();
		manager.init(context, listener, appPath.getPath());
		assertEquals(before, events.size());
		waitFor(() -> events.size() > before);
		assertEquals(Event.INIT, (int) events.get(before)[0]);
	}
}
