package com.ellaza.offlinednload;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.ellaza.controller.dataDB.DownloadDB;
import com.ellaza.controller.task.ConnectedReceiver;
import com.ellaza.controller.utils.Constant;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.DataServer;

/** Each test is a fresh app: the stand-in on a copy of stubs/data, a new app folder and database. */
@RunWith(RobolectricTestRunner.class)
public abstract class OfflineTestSupport {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected Context context;
	protected File data;
	protected File appPath;
	protected HttpServer server;
	protected OfflineDataManager manager;
	/** Each event as {event, error, info}, in the order the listener got them. */
	protected final List<Object[]> events = new ArrayList<>();
	protected final OfflineDataListener listener = (event, error, info) -> events.add(new Object[] { event, error, info });

	@Before
	public void startApp() throws Exception {
		// Robolectric keeps static fields between tests; a new process starts without the singletons.
		for (Class<?> c : new Class<?>[] { OfflineDataManager.class, DownloadDB.class, ConnectedReceiver.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getType() == c) {
					f.setAccessible(true);
					if (f.get(null) instanceof DownloadDB) {
						((DownloadDB) f.get(null)).close();
					}
					f.set(null, null);
				}
			}
		}
		Constant.mapTask.clear();
		context = RuntimeEnvironment.getApplication();
		context.deleteDatabase("download.db");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		data = tmp.newFolder("data");
		Path from = new File("stubs/data").toPath();
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				if (Files.isRegularFile(p)) {
					Path to = data.toPath().resolve(from.relativize(p).toString());
					Files.createDirectories(to.getParent());
					Files.copy(p, to);
				}
			}
		}
		server = DataServer.start(0, data);
		Constant.SERVER_DATA_JSON_ROOT_URL = "http://127.0.0.1:" + server.getAddress().getPort()
				+ "/datastore/rest/services/getJsonData?_use_product=demo_product";
		appPath = new File(tmp.getRoot(), "app");
		manager = OfflineDataManager.getInstance();
	}

	@After
	public void stopServer() {
		manager.onDestroy();
		server.stop(0);
	}

	/** init, then the main looper runs until INIT or FAIL comes. */
	protected void init() throws InterruptedException {
		int before = events.size();
		manager.init(context, listener, appPath.getPath());
		waitFor(() -> events.size() > before);
	}

	/** start, then the main looper runs until the item has completed or failed and its task is done. */
	protected OfflineRecordInfo download(String dataId) throws InterruptedException {
		manager.start(dataId);
		waitFor(() -> !Constant.mapTask.containsKey(dataId));
		return manager.getOfflineRecordInfo(dataId);
	}

	protected void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected boolean seen(int event, int error, String dataId) {
		for (Object[] e : events) {
			OfflineRecordInfo info = (OfflineRecordInfo) e[2];
			if ((int) e[0] == event && (int) e[1] == error && (dataId == null || info != null && dataId.equals(info.getDataId()))) {
				return true;
			}
		}
		return false;
	}

	/** Writes a zip of the given entries, name then content. */
	protected static void zip(File file, String... entries) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
	}
}
