package com.ellaza.controller.utils;

import android.os.Build;

import com.ellaza.controller.task.Async;

import java.util.HashMap;
import java.util.Map;

/**
 * 常量类
 */
public class Constant {
	/** AsyncTask集合 */
	public static Map<String, Async> mapTask = new HashMap<String, Async>();
	/** Android版本号 */
	public static String osVersion = Build.VERSION.RELEASE;
	/** json数据下载服务器地址 */
	public static String SERVER_DATA_JSON_ROOT_URL = "http://ds.example/datastore/rest/services/getJsonData?_use_product=demo_product";
	/** 请求参数：other数据的更新标识 */
	public static final String SERVER_DATA_JSON_ROOT_URL_OTHER_UT_PARAM = "_other_ut";
	/** 请求参数：json数据的更新标识 */
	public static final String SERVER_DATA_JSON_ROOT_URL_JSON_UT_PARAM = "_json_ut";
	/** 数据存储根路径 */
	public static String APPPATH;
	/** 本地json数据文件名 */
	public static final String LOCAL_DATA_JSON_NAME = "jsondata.txt";
	/** 离线包临时存储路径 */
	public static final String DOWNLOAD_TMP_PATH_NAME = "/tmp";
	/** 未下载完成的临时文件后缀名 */
	public static final String DOWNLOAD_TMP_FILE_FUFFIX=".mb";
	/** 旧文件后缀名 */
	public static final String OLD_FILE_FUFFIX=".old";
	
}
