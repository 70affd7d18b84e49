package com.ellaza.controller.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellaza.controller.data.DBDataItem;
import com.ellaza.controller.data.DBDataItemAttr;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final byte[] SMALL = "a file under 200 bytes".getBytes(StandardCharsets.UTF_8);
	private static final byte[] LARGE = new byte[500];
	static {
		for (int i = 0; i < LARGE.length; i++) {
			LARGE[i] = (byte) (i * 7);
		}
	}

	private static String md5(byte[] bytes) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
	}

	private static DBDataItemAttr attr(String file, String md5) {
		DBDataItemAttr attr = new DBDataItemAttr();
		attr.setFile(file);
		attr.setMd5(md5);
		return attr;
	}

	private File zip() throws Exception {
		File zip = tmp.newFile("data.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("entry1"));
			out.write(SMALL);
			out.putNextEntry(new ZipEntry("entry2"));
			out.write(LARGE);
		}
		return zip;
	}

	@Test
	public void upZipFileUnpacksUnderTheAttributesNamesAndChecksMd5s() throws Exception {
		File folder = tmp.newFolder("app");
		// 200 bytes and more: the first and the last 100 bytes are checked
		byte[] ends = new byte[200];
		System.arraycopy(LARGE, 0, ends, 0, 100);
		System.arraycopy(LARGE, 400, ends, 100, 100);
		DBDataItemAttr[] attrs = { attr("/small.txt", md5(SMALL)), attr("/large.dat", md5(ends)) };
		File zip = zip();
		assertTrue(Tools.upZipFile(zip, folder.getPath(), new DBDataItem(), attrs));
		assertArrayEquals(SMALL, Files.readAllBytes(new File(folder, "small.txt").toPath()));
		assertArrayEquals(LARGE, Files.readAllBytes(new File(folder, "large.dat").toPath()));
		assertFalse(zip.exists());

		attrs[1] = attr("/large.dat", md5(LARGE));
		zip = zip();
		assertFalse(Tools.upZipFile(zip, folder.getPath(), new DBDataItem(), attrs));
		assertTrue(zip.exists());
	}

	@Test
	public void copyFileCopiesUnderTheAttributesNameAndChecksLengthAndMd5() throws Exception {
		File folder = tmp.newFolder("dir");
		File download = tmp.newFile("download.dat");
		Files.write(download.toPath(), SMALL);
		DBDataItem item = new DBDataItem();
		item.setZip_size(SMALL.length + 1);
		DBDataItemAttr[] attrs = { attr("/copy.dat", md5(SMALL)) };
		assertFalse(Tools.copyFile(download, folder.getPath(), item, attrs));
		assertTrue(download.exists());

		item.setZip_size(SMALL.length);
		attrs[0].setMd5(md5(Arrays.copyOf(SMALL, 3)));
		assertFalse(Tools.copyFile(download, folder.getPath(), item, attrs));
		assertTrue(download.exists());

		attrs[0].setMd5(md5(SMALL));
		assertTrue(Tools.copyFile(download, folder.getPath(), item, attrs));
		assertArrayEquals(SMALL, Files.readAllBytes(new File(folder, "copy.dat").toPath()));
		assertFalse(download.exists());
	}
}
