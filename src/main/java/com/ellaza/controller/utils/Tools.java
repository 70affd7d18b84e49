/*
 * File helpers for offline data packages: they move or unpack a downloaded file into place, check
 * each result against the MD5 stored in its DBDataItemAttr, and delete an item's files again.
 * copyFile and upZipFile write to the paths named by the attrs and check each one with
 * validateDataFile, which hashes either the whole file or only its first and last 100 bytes.
 * removeFile works out where the download lives from the item's dir, URL and download status, then
 * removes the unpacked files of completed zip items. Names holding a ".." segment are refused
 * before any path is built from them.
 */
package com.ellaza.controller.utils;

import com.ellaza.controller.data.DBDataItem;
import com.ellaza.controller.data.DBDataItemAttr;
import com.ellaza.controller.task.Async;
import com.ellaza.offlinednload.OfflineDataListener;
import com.ellaza.offlinednload.OfflineDataManager.Status;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import utils.LogUtils;

/**
 * 工具类
 */
public class Tools {
	/**
	 * 给所有任务设置监听器
	 * 
	 * @param map
	 * @param listener
	 */
	public static void addListenerToAsync(Map<String, Async> map,
			OfflineDataListener listener) {
		// A null or empty map is a no-op.
		if (map == null || map.size() <= 0) {
			return;
		}
		Collection<Async> c = map.values();
		Iterator<Async> it = c.iterator();
		while (it.hasNext()) {
			it.next().setListener(listener);
		}
	}

	/**
	 * 计算字符串的MD5
	 * 
	 * @param msg字符串
	 */
	public static final String trans(String msg) {
		// Used for DBDataName ids, so equal names give equal ids.
		return MD5Util.getMD5String(msg);
	}

	/**
	 * @param oldPath源文件
	 * @param folderPath文件夹路径
	 * @param item传输实体类
	 * @param attrs实体类
	 */
	public static boolean copyFile(File oldPath, String folderPath,
			DBDataItem item, DBDataItemAttr[] attrs) {
		// Only the first attr is used: it names the target file and gives the expected MD5.
		DBDataItemAttr attr = attrs[0];
		if (!hasNoParentSegment(attr.getFile())) {
			return false;
		}
		// The target is a plain join of folder and attr path, so folderPath must end with a
		// separator unless the attr path starts with one.
		File newFile = new File(folderPath + attr.getFile());

		try {
			int bytesum = 0;
			int byteread = 0;
			if (oldPath.exists()) { // 文件存在时
				InputStream inStream = new FileInputStream(oldPath); // 读入原文件
				FileOutputStream fs = new FileOutputStream(newFile);
				byte[] buffer = new byte[1444];
				try {
					while ((byteread = inStream.read(buffer)) != -1) {
						bytesum += byteread; // 字节数 文件大小
						LogUtils.i(bytesum);
						fs.write(buffer, 0, byteread);
					}
				} finally {
					inStream.close();
					fs.close();
				}
				// Not a zip, so the copy must also be exactly item.getZip_size() bytes long.
				boolean flag = validateDataFile(false, item.getZip_size(),
						attr.getMd5(), newFile);
				// The source is deleted only when the copy passes the check; a failed copy stays
				// on disk beside the source.
				if (flag) {
					oldPath.delete();
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			LogUtils.i("复制文件操作出错");
			e.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * @param zipFile源文件(压缩文件)
	 * @param folderPath解压目标文件夹
	 * @param item文件实体类
	 * @param attrs实体类
	 * @return true解压成功 false解压失败
	 */
	@SuppressWarnings("unchecked")
	public static boolean upZipFile(File zipFile, String folderPath,
			DBDataItem item, DBDataItemAttr[] attrs) {
		ZipFile zfile = null;
		try {
			zfile = new ZipFile(zipFile);
			Enumeration<ZipEntry> zList = (Enumeration<ZipEntry>) zfile.entries();
			ZipEntry ze = null;
			byte[] buf = new byte[1024];
			// Non-directory entries are paired with attrs by their order in the archive, not by
			// entry name; the attr path decides where each one is written.
			int index = 0;
			while (zList.hasMoreElements()) {
				ze = zList.nextElement();
				if (ze.isDirectory()) {
					LogUtils.i("upZipFile ze.getName() = " + ze.getName());
					// A directory entry is created under folderPath after its name is re-decoded
					// from ISO-8859-1 bytes as GB2312.
					if (!hasNoParentSegment(ze.getName())) {
						return false;
					}
					String dirstr = folderPath + ze.getName();
					dirstr = new String(dirstr.getBytes("8859_1"), "GB2312");
					LogUtils.i("upZipFile str = " + dirstr);
					File f = new File(dirstr);
					f.mkdirs();
					continue;
				}
				LogUtils.i("upZipFile ze.getName() = " + ze.getName());
				// More file entries than attrs makes attrs[index] throw, which is caught below and
				// gives false.
				if (!hasNoParentSegment(attrs[index].getFile())) {
					return false;
				}
				OutputStream os = new BufferedOutputStream(
						new FileOutputStream(getRealFileName(folderPath,
								attrs[index].getFile())));
				try {
					InputStream is = new BufferedInputStream(zfile.getInputStream(ze));
					int readLen = 0;
					while ((readLen = is.read(buf, 0, 1024)) != -1) {
						os.write(buf, 0, readLen);
					}
					is.close();
				} finally {
					os.close();
				}

				// In zip mode the length check is skipped and only the MD5 of the extracted file
				// is compared.
				boolean flag = validateDataFile(true, item.getZip_size(),
						attrs[index].getMd5(),
						getRealFileName(folderPath, attrs[index].getFile()));
				if (flag) {
					index++;
					continue;
				} else {
					return false;
				}
			}
			zfile.close();
			LogUtils.i("upZipFile finish");
			// The archive is deleted only after every entry passed its check; on a failure it and
			// the files already extracted are kept.
			zipFile.delete();// 删除压缩文件		
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Closing the ZipFile also closes its entry streams; a second close does nothing.
			if (zfile != null) {
				try {
					zfile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	private static boolean hasNoParentSegment(String name) {
		if (name == null) {
			return true;
		}
		// Both slash kinds split the name, so "a/../b" and "a\..\b" are refused while "a..b"
		// passes; null passes.
		for (String part : name.split("[/\\\\]")) {
			if ("..".equals(part)) {
				return false;
			}
		}
		return true;
	}

	private static File getRealFileName(String baseDir, String absFileName) {
		// Every segment but the last becomes a directory, created if missing, e.g. "x/y/f.dat"
		// gives baseDir/x/y/f.dat with baseDir/x/y made first.
		String[] dirs = absFileName.split("/");
		File ret = new File(baseDir);
		String substr = null;
		if (dirs.length > 1) {
			for (int i = 0; i < dirs.length - 1; i++) {
				substr = dirs[i];
				try {
					substr = new String(substr.getBytes("8859_1"), "GB2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				ret = new File(ret, substr);
			}
			LogUtils.i("upZipFile 1ret = " + ret);
			if (!ret.exists())
				ret.mkdirs();
			substr = dirs[dirs.length - 1];
			try {
				substr = new String(substr.getBytes("8859_1"), "GB2312");
				LogUtils.i("upZipFile substr = " + substr);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			ret = new File(ret, substr);
			LogUtils.i("upZipFile 2ret = " + ret);
		} else {
			return ret;
		}
		return ret;
	}

	/**
	 * 校验文件合法性 长度>=200则取前100和后100字节与md5比对 长度<200则直接MD5比对
	 * 
	 * @param zip解压包校验
	 * @param length文件长度
	 * @param md5MD5串
	 * @return
	 */
	private static boolean validateDataFile(boolean zip, long length,
			String md5, File file) {
		long fileLen = file.length();
		// Zip-extracted files skip the length check; others must match the given length exactly.
		if (zip || fileLen == length) {
			// Files under 200 bytes are hashed whole, so the first and last 100 bytes could not
			// overlap.
			if (fileLen < 200) {
				try {
					String strMD5 = MD5Util.getFileMD5String(file);
					if (strMD5.equals(md5)) {
						return true;
					} else {
						LogUtils.i("------MD5不一致------");
						return false;
					}
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			} else {
				// Larger files are hashed on 200 bytes only: for a 1000-byte file, bytes 0 to 99
				// followed by 900 to 999.
				String strMD5 = MD5Util.getMD5String(getFileByte(file));
				if (strMD5.equals(md5)) {
					return true;
				} else {
					LogUtils.i("------MD5不一致------");
					return false;
				}
			}
		} else {
			LogUtils.i("------长度不一致------");
			return false;
		}
	}

	private static byte[] getFileByte(File file) {
		RandomAccessFile in = null;
		byte[] fileByte = null;
		try {
			in = new RandomAccessFile(file, "r");
			long size = in.length();
			// The last 100 bytes are read first, then seek(0) returns to the start for the first
			// 100; the merge puts the head before the tail.
			in.skipBytes((int) (size - 100));
			byte[] buffer2 = new byte[100];
			in.read(buffer2, 0, 100);
			in.seek(0);
			byte[] buffer1 = new byte[100];
			in.read(buffer1);
			fileByte = getMergeBytes(buffer1, buffer2);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return fileByte;
	}

	/**
	 * 合并两个字节数组
	 * 
	 * @param pByteA
	 *            字节数组A
	 * @param pByteB
	 *            字节数组B
	 * @return 合并后的字节数组
	 */
	public static byte[] getMergeBytes(byte[] pByteA, byte[] pByteB) {
		// 计算字节数组的长度
		int aCount = pByteA.length;
		int bCount = pByteB.length;
		// 定义并实例化目录字节数组
		byte[] b = new byte[aCount + bCount];
		for (int i = 0; i < aCount; i++) {
			b[i] = pByteA[i];
		}
		for (int i = 0; i < bCount; i++) {
			b[aCount + i] = pByteB[i];
		}
		return b;
	}

	/**
	 * 删除文件
	 * 
	 * @param item删除文件实体类
	 * @param attrs解压出的文件
	 */
	public static void removeFile(DBDataItem item, DBDataItemAttr[] attrs) {
		String tmpPath = getPath(item);
		// The file name keeps its leading slash, e.g. a URL ending "/x.zip" gives "/x.zip", so it
		// can be appended straight to the path.
		String tmpFileName = item.getUrl().substring(
				item.getUrl().lastIndexOf('/'));
		File downFile = getDownFile(item, tmpPath, tmpFileName);
		// For a zip item the download sits directly under APPPATH; otherwise the item's dir is
		// part of the path and must have no ".." segment.
		if (isZip(item) || hasNoParentSegment(item.getDir())) {
			deleteFile(downFile);
		}
		deleteUnpackFile(item, attrs);
	}

	private static void deleteFile(File downFile) {
		if (downFile.exists()) {
			downFile.delete();// 删除文件
		}
	}

	private static String getPath(DBDataItem item) {
		String tmpPath;
		if (isZip(item)) {// 判断是否是压缩包
			tmpPath = Constant.APPPATH;
		} else {
			tmpPath = Constant.APPPATH + item.getDir();
		}
		return tmpPath;
	}

	private static File getDownFile(DBDataItem item, String tmpPath,
			String tmpFileName) {
		File downFile;

		if (isDownCompleted(item)) {
			downFile = new File(tmpPath + tmpFileName);
		} else {
			// An unfinished download carries the ".mb" suffix, so the name depends on the status
			// stored in the item.
			downFile = new File(tmpPath + tmpFileName+Constant.DOWNLOAD_TMP_FILE_FUFFIX);
		}
		return downFile;
	}

	private static void deleteUnpackFile(DBDataItem item,
			DBDataItemAttr[] attrs) {
		/*
		 * 是否下载完成
		 */
		if (isDownCompleted(item)) {
			/*
			 * 是压缩包则删除解压出的文件
			 */
			if (isZip(item)) {
				// Unpacked files are looked up under APPPATH by their attr path; any attr path
				// with a ".." segment is skipped.
				for (DBDataItemAttr attr : attrs) {
					if (!hasNoParentSegment(attr.getFile())) {
						continue;
					}
					String path = Constant.APPPATH + attr.getFile();
					File file = new File(path);
					if (file.exists()) {
						file.delete();
						LogUtils.i("目标文件已删除：" + path);
					}
				}
			}
		}
	}

	private static boolean isZip(DBDataItem item) {
		return ".".equals(item.getDir());
	}

	private static boolean isDownCompleted(DBDataItem item) {
		return item.getDown_status() == Status.COMPLETED;
	}

}
