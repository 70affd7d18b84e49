/*
 * Stores offline-download bookkeeping in one SQLite file through a single shared instance: a root
 * row holding two JSON payloads with their versions and time strings, a list of named data
 * entries, per-entry data items with download progress and status, and per-item attribute rows
 * with file, md5 and version. Callers get the instance from getInstance, which opens the database
 * once; every public method then calls checkAndOpenDB before touching the shared mDatabase handle.
 * Writers turn model objects into ContentValues, and readers walk a cursor from moveToFirst for
 * getCount rows, mapping each row back into DBRoot, DBDataName, DBDataItem, DBDataItemAttr,
 * OfflineRecord or OfflineRecordInfo objects.
 */
package com.ellaza.controller.dataDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ellaza.controller.data.DBDataItem;
import com.ellaza.controller.data.DBDataItemAttr;
import com.ellaza.controller.data.DBDataName;
import com.ellaza.controller.data.DBRoot;
import com.ellaza.offlinednload.OfflineRecord;
import com.ellaza.offlinednload.OfflineRecordInfo;

/**
 * Holds one helper and one writable database handle for the whole process; all four tables use a
 * TEXT _id primary key that callers supply, so inserting an existing id fails for that row.
 */
public class DownloadDB {
	public static final String TAG = "DownloadDB : ";
	// 数据库
	private static Context mContenxt;
	private static final String DATABASE_NAME = "download.db";
	// 当table或者字段增删改一个或多个时，version增长
	private static final int DATABASE_VERSION = 102;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDatabase;
	/**
	 * Set on the first getInstance call and never cleared, so later calls reuse the same helper
	 * and handle whatever context they pass.
	 */
	private static DownloadDB mDBInstance = null;

	// 以下是成员变量，即数据库表格的字段

	public static final String TABLE_NAME = "items";
	public static final String _id = "_id";

	// 表格：根表 @ 一
	public static final String _root_table_name = "_data_root";
	/**
	 * The root row keeps two parallel groups, "other" and "json", each with a text content, a
	 * Double version and a text time value, which the two updateRoot methods change separately.
	 */
	public static final String _other_json_content = "_other_json_content";
	public static final String _json_content = "_json_content";
	public static final String _other_data_version = "_other_data_version";
	public static final String _other_ut = "_other_ut";
	public static final String _json_data_version = "_json_data_version";
	public static final String _json_ut = "_json_ut";
	// 表格：数据路径名 @ 多 - 一
	public static final String _data_table_name = "_data_name";
	/**
	 * The name column of the data-name table is created from _data_table_name, so "_data_name" is
	 * both that table's name and its text column.
	 */
	public static final String _data_name_type = "_data_name_type";

	// DataItem
	// 表 数据项信息
	public static final String _data_item_table_name = "_data_item_info";
	public static final String _parentid = "_parentid";
	public static final String _dataid = "_dataid";
	public static final String _type = "_type";
	public static final String _dir = "_dir";
	/**
	 * Same string as _version, so the item table's version column and the attribute table's
	 * version column share the name "_version".
	 */
	public static final String _data_version = "_version";
	public static final String _data_description = "_data_description";
	public static final String _url = "_url";
	public static final String _size = "_size";
	public static final String _zip_size = "_zip_size";
	public static final String _down_size = "_down_size";
	public static final String _unzip = "_unzip";
	public static final String _down_status = "_down_status";
	public static final String _is_update = "_is_update";

	// 请求下载列表所返回的信息（与数据项信息（F-item）紧密相关）
	// 表 数据项属性信息（或说：数据项属性文件信息）
	public static final String _data_attr_table_name = "_data_attr_table_name";
	/**
	 * Same string as _dataid; queries on the item table and the attribute table filter on the same
	 * column name.
	 */
	public static final String _data_item_dataid = "_dataid";
	public static final String _file = "_file";
	public static final String _md5 = "_md5";
	public static final String _version = "_version";

	// SQL
	// 根表
	private static final String create_root_table_sql = "create table if not exists "
			+ _root_table_name
			+ " ("
			+ _id
			+ " TEXT primary key ASC ,"
			+ " "
			+ _other_json_content
			+ " TEXT ,"
			+ " "
			+ _json_content
			+ " TEXT ," 
			+ " "
			+ _other_data_version
			+ " Double ,"
			+ " "
			+ _other_ut
			+ " TEXT ,"
			+ _json_data_version + " Double ," + " " + _json_ut + " TEXT " + ")";

	// 数据名表
	private static final String create_data_name_table_sql = "create table if not exists "
			+ _data_table_name
			+ " ("
			+ _id
			+ " TEXT primary key ASC , "
			+ _data_table_name
			+ " TEXT , "
			+ _data_name_type
			+ " INTEGER "
			+ ")";
	// 表 item dataitem
	private static final String create_data_item_table_sql = "create table if not exists "
			+ _data_item_table_name
			+ " ("
			+ _id
			+ " TEXT primary key ASC , "
			+ _parentid
			+ " TEXT , "
			+ _dataid
			+ " TEXT , "
			+ _type
			+ " INTEGER , "
			+ _dir
			+ " TEXT , "
			+ _data_version
			+ " Double , "
			+ _data_description
			+ " TEXT , "
			+ _url
			+ " TEXT , "
			+ _size
			+ " Long , "
			+ _zip_size
			+ " Long , "
			+ _down_size
			+ " Long , "
			+ _unzip
			+ " INTEGER , "
			+ _down_status
			+ " INTEGER , " + _is_update + " INTEGER" + ")";
	// 表 数据项属性信息
	private static final String create_date_item_attr_table_sql = "create table if not exists "
			+ _data_attr_table_name
			+ " ("
			+ _id
			+ " TEXT primary key ASC , "
			+ _dataid
			+ " TEXT , "
			+ _file
			+ " TEXT , "
			+ _md5
			+ " TEXT , " + _version + " TEXT" + ")";

	/**
	 * Creates the four tables on first open and, on a version change, rebuilds them empty.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// Each statement uses "if not exists", so running onCreate again after the drops in
			// onUpgrade is harmless.
			db.execSQL(create_root_table_sql);
			db.execSQL(create_data_name_table_sql);
			db.execSQL(create_data_item_table_sql);
			db.execSQL(create_date_item_attr_table_sql);
		}

		/**
		 * Any change of DATABASE_VERSION, up or down the upgrade path, drops all four tables, so
		 * every stored root, name, item, progress and attribute row is lost and must be written
		 * again.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + _root_table_name);
			db.execSQL("DROP TABLE IF EXISTS " + _data_table_name);
			db.execSQL("DROP TABLE IF EXISTS " + _data_item_table_name);
			db.execSQL("DROP TABLE IF EXISTS "
					+ _data_attr_table_name);
			onCreate(db);
		}

	}

	/**
	 * Return a Singleton instance of this class
	 * 
	 * @param ctx
	 *            application context if the singleton instance needs creating
	 * @return Singleton instance of class
	 */
	public synchronized static DownloadDB getInstance(Context ctx) {
		// Synchronized so two threads cannot both see null and build two helpers; open runs here,
		// so a failure in getWritableDatabase surfaces from this first call.
		if (mDBInstance == null) {
			mDBInstance = new DownloadDB(ctx);
			mDBInstance.open();
		}
		return mDBInstance;
	}

	private DownloadDB(Context context) {
		// Stored in a static field, so the context passed on the first call is the one the helper
		// keeps for the life of the process.
		mContenxt = context;
	}

	/**
	 * getWritableDatabase runs onCreate or onUpgrade through the helper before returning the
	 * handle.
	 */
	private DownloadDB open() throws SQLException {
		mDbHelper = new DatabaseHelper(mContenxt);
		mDatabase = mDbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closes the helper but leaves the singleton in place; the next public call reopens the handle
	 * through checkAndOpenDB.
	 */
	public void close() {
		if (mDbHelper != null) {
			mDbHelper.close();
		}
	}

	/**
	 * Reopens only when the cached handle reports closed, for example after close; it relies on
	 * open having run, which getInstance guarantees.
	 */
	private void checkAndOpenDB() {
		if (!mDatabase.isOpen()) {
			mDatabase = mDbHelper.getWritableDatabase();
		}
	}

	/*** 创建/插入 ***/
	// 增加根节点表
	public boolean addRoot(DBRoot root) {
		try {
			checkAndOpenDB();
			//先删除，然后再添加
			delRoot();
			// A null root makes DBRootToCV return null, and the insert gets no values; the earlier
			// delete has already emptied the table either way.
			ContentValues initialValues = DBRootToCV(root);
			// Deleting first keeps this path at one root row, which queryRoot needs since it reads
			// only when the count is exactly one.
			mDatabase.insert(_root_table_name, null, initialValues);
			// The row id from insert is not checked, so true only means no exception escaped this
			// block.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// 增加数据名节点
	public boolean addDataName(DBDataName dataName) {
		try {
			checkAndOpenDB();
			ContentValues initialValues = DBDataNameToCV(dataName);
			// insert reports a duplicate _id or other constraint failure by returning -1 rather
			// than throwing, and this method still returns true then.
			mDatabase.insert(_data_table_name, null, initialValues);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// 增加DataItem节点
	public boolean addDataItem(DBDataItem dataItem) {
		try {
			checkAndOpenDB();
			ContentValues initialValues = DBDataItemToCV(dataItem);
			mDatabase.insert(_data_item_table_name, null, initialValues);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// 增加DataItemAttr节点
	public boolean addDataItemAttr(DBDataItemAttr attr) {
		try {
			checkAndOpenDB();
			ContentValues initialValues = DBDataItemAttrToCV(attr);
			mDatabase.insert(_data_attr_table_name, null, initialValues);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/*** 查询 ***/
	public DBRoot queryRoot() {
		Cursor mCursor = null;
		DBRoot item = null;
		int countCursor = 0;
		checkAndOpenDB();
		mCursor = mDatabase.query(_root_table_name, null, null, null, null,
				null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		// Zero rows or more than one row both leave item null, so callers get null unless the
		// table holds a single root.
		countCursor = 0;
		if (mCursor != null) {
			countCursor = mCursor.getCount();
		}
		// 查询到了数据
		if (countCursor == 1) {
			item = GetDBRootFromCursor(mCursor);
		}
		if (mCursor != null) {
			mCursor.close();
		}
		mCursor = null;
		return item;
	}

	/**
	 * Returns every data-name row in storage order; the array has one slot per row.
	 */
	public DBDataName[] queryDataNames() {
		Cursor mCursor = null;
		DBDataName[] dataNameList = null;
		int countCursor = 0;
		checkAndOpenDB();
		mCursor = mDatabase.query(_data_table_name, null, null, null, null,
				null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		countCursor = 0;
		if (mCursor != null) {
			countCursor = mCursor.getCount();
		}

		if (mCursor != null) {
			// With no rows the loop does not run and a zero-length array is returned, not null.
			dataNameList = new DBDataName[countCursor];
			for (int i = 0; i < countCursor; i++) {
				DBDataName item = GetDBDataNameFromCursor(mCursor);
				dataNameList[i] = item;
				if (mCursor != null) {
					mCursor.moveToNext();
				}
			}
			if (mCursor != null) {
				mCursor.close();
			}
		}

		return dataNameList;
	}

	/**
	 * Reads only the data-name table, the same query and mapping as queryOfflineRecords; each row
	 * becomes an OfflineRecord with id, name and type.
	 */
	public OfflineRecord[] queryOfflineRecordsAndInfos() {
		Cursor mCursor = null;
		OfflineRecord[] recordList = null;
		int countCursor = 0;
		checkAndOpenDB();
		mCursor = mDatabase.query(_data_table_name, null, null, null, null,
				null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		countCursor = 0;
		if (mCursor != null) {
			countCursor = mCursor.getCount();
		}

		if (mCursor != null) {
			recordList = new OfflineRecord[countCursor];
			for (int i = 0; i < countCursor; i++) {
				recordList[i] = GetOfflineRecordFromCursor(mCursor);
				if (mCursor != null) {
					mCursor.moveToNext();
				}
			}
		}
		mCursor.close();
		return recordList;
	}

	/**
	 * Each data-name row maps to an OfflineRecord through GetOfflineRecordFromCursor; an empty
	 * table yields a zero-length array.
	 */
	public OfflineRecord[] queryOfflineRecords() {
		Cursor mCursor = null;
		OfflineRecord[] recordList = null;
		int countCursor = 0;
		checkAndOpenDB();
		mCursor = mDatabase.query(_data_table_name, null, null, null, null,
				null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		countCursor = 0;
		if (mCursor != null) {
			countCursor = mCursor.getCount();
		}

		if (mCursor != null) {
			int i = 0;
			recordList = new OfflineRecord[countCursor];
			for (i = 0; i < countCursor; i++) {
				recordList[i] = GetOfflineRecordFromCursor(mCursor);
				if (mCursor != null) {
					mCursor.moveToNext();
				}
			}
		}
		mCursor.close();
		return recordList;
	}

	/**
	 * Looks up items whose _dataid matches; the result is null when no item or several items share
	 * that id.
	 */
	public DBDataItem queryDBDataItemByDataId(String dataid) {
		DBDataItem item = null;
		Cursor mCursor = null;
		int countCursor = 0;
		checkAndOpenDB();
		mCursor = mDatabase.query(_data_item_table_name, null, _data_item_dataid+"=?",
				new String[] { dataid }, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		countCursor = 0;
		if (mCursor != null) {
			countCursor = mCursor.getCount();
		}
		// 查询到了数据
		if (countCursor == 1) {
			// The cursor is already on the first row from moveToFirst, so the single match is read
			// without another move.
			item = GetDBDataItemFromCursor(mCursor);
		}
		mCursor.close();
		return item;

	}

	/**
	 * Returns every item row whose _parentid equals infoId, as OfflineRecordInfo objects in
	 * storage order; no match gives an empty array.
	 */
	public OfflineRecordInfo[] queryOfflineRecordInfosByRIid(String infoId) {
		OfflineRecordInfo[] recordInfoList = null;
		Cursor mCursor = null;
		int countCursor = 0;
		checkAndOpenDB();
		mCursor = mDatabase.query(_data_item_table_name, null, _parentid+"=?",
				new String[] { infoId }, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		countCursor = 0;
		if (mCursor != null) {
			countCursor = mCursor.getCount();
		}
		if (mCursor != null) {
			recordInfoList = new OfflineRecordInfo[countCursor];
			for (int i = 0; i < countCursor; i++) {
				recordInfoList[i] = GetOfflineRecordInfoFromCursor(mCursor);
				if (mCursor != null) {
					mCursor.moveToNext();
				}
			}
		}
		mCursor.close();
		return recordInfoList;

	}

	/**
	 * Same single-match rule as queryDBDataItemByDataId, but mapped to OfflineRecordInfo;
	 * duplicate _dataid rows give null.
	 */
	public OfflineRecordInfo queryOfflineRecordInfoByDataId(String dataId) {
		Cursor mCursor = null;
		OfflineRecordInfo item = null;
		int countCursor = 0;
		checkAndOpenDB();
		mCursor = mDatabase.query(_data_item_table_name, null, _data_item_dataid+"=?",
				new String[] { dataId }, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		countCursor = 0;
		if (mCursor != null) {
			countCursor = mCursor.getCount();
		}

		// 查询到了数据
		if (countCursor == 1) {
			item = GetOfflineRecordInfoFromCursor(mCursor);
		}
		if (mCursor != null) {
			mCursor.close();
		}
		return item;
	}

	/**
	 * Returns all items whose _parentid equals dataNameId as full DBDataItem objects.
	 */
	public DBDataItem[] queryDataItemByDNId(String dataNameId) {
		Cursor mCursor = null;
		DBDataItem[] dataItemList = null;
		int countCursor = 0;
		checkAndOpenDB();
		String mWhere = _parentid + "=?";
		// Ordering by _type ASC groups items of the same type together, e.g. types 3, 1, 1 come
		// back as 1, 1, 3.
		mCursor = mDatabase.query(_data_item_table_name, null, mWhere,
				new String[] { String.valueOf(dataNameId) }, null, null,
				_type + " ASC");

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		countCursor = 0;
		if (mCursor != null) {
			countCursor = mCursor.getCount();
		}

		if (mCursor != null) {
			dataItemList = new DBDataItem[countCursor];
			for (int i = 0; i < countCursor; i++) {
				DBDataItem item = GetDBDataItemFromCursor(mCursor);
				dataItemList[i] = item;
				if (mCursor != null) {
					mCursor.moveToNext();
				}
			}
			if (mCursor != null) {
				mCursor.close();
			}
		}

		return dataItemList;
	}

	/**
	 * Returns every attribute row linked to one item through _dataid; an item with no attributes
	 * gives an empty array.
	 */
	public DBDataItemAttr[] queryDataItemAttrByDataId(String dataItemId) {
		Cursor mCursor = null;
		DBDataItemAttr[] dataItemAttrList = null;
		int countCursor = 0;
		checkAndOpenDB();
		String mWhere = _data_item_dataid + "=?";
		mCursor = mDatabase.query(_data_attr_table_name, null, mWhere,
				new String[] { String.valueOf(dataItemId) }, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		countCursor = 0;
		if (mCursor != null) {
			countCursor = mCursor.getCount();
		}
		if (mCursor != null) {
			dataItemAttrList = new DBDataItemAttr[countCursor];
			for (int i = 0; i < countCursor; i++) {
				DBDataItemAttr item = GetDBDataItemAttrFromCursor(mCursor);
				dataItemAttrList[i] = item;
				if (mCursor != null) {
					mCursor.moveToNext();
				}
			}
			if (mCursor != null) {
				mCursor.close();
			}
		}

		return dataItemAttrList;
	}

	/*** 删除 ***/
	// 全部删除根节点表信息
	public void delRoot() {
		// Deletes every root row; addRoot calls this before inserting.
		checkAndOpenDB();
		mDatabase.delete(_root_table_name, null, null);
	}

	// 全部删除数据名表
	public void delDataName() {
		checkAndOpenDB();
		// Deletes every data-name row; item and attribute rows are not touched, so items whose
		// _parentid pointed at them stay.
		mDatabase.delete(_data_table_name, null, null);
	}

	// 全部删除数据Item表
	public void delDataItem() {
		checkAndOpenDB();
		// Deletes every item row, including its stored progress and status.
		mDatabase.delete(_data_item_table_name, null, null);
	}

	// 全部删除数据Item属性表
	public void delDataItemAttr() {
		checkAndOpenDB();
		// Deletes every attribute row for all items.
		mDatabase.delete(_data_attr_table_name, null, null);
	}

	// 删除一个数据项的全部属性
	public void delDataItemAttr(String dataId) {
		checkAndOpenDB();
		// Removes only the attributes of the item whose _dataid equals dataId.
		mDatabase.delete(_data_attr_table_name, _data_item_dataid + "=?",
				new String[] { dataId });
	}

	/*** 编辑 ***/
	public void updateRootOtherVersion(String other_json_content,
			double other_data_version, String other_ut) {

		// A null where clause updates every root row; if no root row exists nothing is written and
		// no row is created.
		checkAndOpenDB();
		ContentValues cv = new ContentValues();
		cv.put(_other_json_content, other_json_content);
		cv.put(_other_data_version, other_data_version);
		cv.put(_other_ut, other_ut);
		mDatabase.update(_root_table_name, cv, null, null);

	}

	public void updateRootJsonVersion(String json_content,
			double json_data_version, String json_ut) {

		// Changes only the json group of the root row, leaving the other group as it was.
		checkAndOpenDB();
		ContentValues cv = new ContentValues();
		cv.put(_json_content, json_content);
		cv.put(_json_data_version, json_data_version);
		cv.put(_json_ut, json_ut);
		mDatabase.update(_root_table_name, cv, null, null);
	}

	public void updateItemInfoUpdateStatue(int update,String types) {
		checkAndOpenDB();
		// types is placed into the SQL text as given, so it must already be a comma-separated list
		// such as "1,3", which gives "_type in (1,3)"; an empty string makes the statement
		// invalid.
		String mWhere = _type+" in (" + types +")";
		ContentValues cv = new ContentValues();
		cv.put(_is_update, update);
		mDatabase.update(_data_item_table_name, cv, mWhere, null);
	}

	public void updateItemInfo(String dataId, DBDataItem dataitem) {
		checkAndOpenDB();
		// Rewrites every column except _id, _parentid and _dataid on all item rows whose _dataid
		// equals dataId.
		String mWhere = _dataid + "=?";

		ContentValues cv = new ContentValues();
		cv.put(_type, dataitem.getType());
		cv.put(_dir, dataitem.getDir());
		// _data_version is the "_version" column, the same one GetDBDataItemFromCursor reads
		// through _version.
		cv.put(_data_version, dataitem.getDate_version());
		cv.put(_data_description, dataitem.getData_description());
		cv.put(_url, dataitem.getUrl());
		cv.put(_size, dataitem.getSize());
		cv.put(_zip_size, dataitem.getZip_size());
		cv.put(_down_size, dataitem.getDown_size());
		cv.put(_unzip, dataitem.getUnzip());
		cv.put(_down_status, dataitem.getDown_status());
		cv.put(_is_update, dataitem.getIs_update());
		mDatabase.update(_data_item_table_name, cv, mWhere,
				new String[] { String.valueOf(dataId) });

	}

	public void updateItemAttr(String dataId, DBDataItemAttr dataitemattr) {
		checkAndOpenDB();
		// Every attribute row of the item gets the same file, md5 and version, so an item with
		// several attribute rows ends up with identical values in each.
		String mWhere = _dataid + "=?";

		ContentValues cv = new ContentValues();
		cv.put(_file, dataitemattr.getFile());
		cv.put(_md5, dataitemattr.getMd5());
		cv.put(_version, dataitemattr.getVersion());

		mDatabase.update(_data_attr_table_name, cv, mWhere,
				new String[] { String.valueOf(dataId) });

	}
	
	/**
	 * Records download progress only; status and update flag are left as stored.
	 */
	public void updateDownloadSize(String id, long currentSize) {
		checkAndOpenDB();
		String mWhere = _dataid + "=?";
		ContentValues cv = new ContentValues();
		cv.put(_down_size, currentSize);
		mDatabase.update(_data_item_table_name, cv, mWhere,
				new String[] { String.valueOf(id) });
	}
	
	public void updateDownloadSize(String id, long currentSize, boolean updateable) {
		checkAndOpenDB();
		String mWhere = _dataid + "=?";
		ContentValues cv = new ContentValues();
		cv.put(_down_size, currentSize);
		// Stores the flag as 1 or 0, which GetOfflineRecordInfoFromCursor turns back into a
		// boolean by testing for nonzero.
		cv.put(_is_update, updateable ? 1:0);
		mDatabase.update(_data_item_table_name, cv, mWhere,
				new String[] { String.valueOf(id) });
	}
	
	/**
	 * The status is an Integer; a null value stores SQL NULL in _down_status, which later reads
	 * back as 0 through getInt.
	 */
	public void updateDownloadAllSizeAndStatus(String id, long currentSize,
			Integer downStatus) {
		checkAndOpenDB();
		String mWhere = _dataid + "=?";
		ContentValues cv = new ContentValues();
		cv.put(_down_size, currentSize);
		cv.put(_down_status, downStatus);
		mDatabase.update(_data_item_table_name, cv, mWhere,
				new String[] { String.valueOf(id) });
	}
	
	/**
	 * Updates the status of every item row with this _dataid.
	 */
	public void updateDownloadStatus(String id, int downStatus) {
		checkAndOpenDB();
		String mWhere = _dataid + "=?";
		ContentValues cv = new ContentValues();
		cv.put(_down_status, downStatus);
		mDatabase.update(_data_item_table_name, cv, mWhere,
				new String[] { String.valueOf(id) });
	}
	
	public void updateDownloadStatusByStauts(int stautsBefore, int status) {
		checkAndOpenDB();
		// Moves all rows in one status to another in a single statement, e.g. stautsBefore 2 and
		// status 0 turns every row with status 2 into 0.
		String mWhere = _down_status + "=" + stautsBefore ;
		ContentValues cv = new ContentValues();
		cv.put(_down_status, status);
		mDatabase.update(_data_item_table_name, cv, mWhere, null);
	}
	/*** 数据转换 ***/

	// 获得根节点
	private DBRoot GetDBRootFromCursor(Cursor cursor) {
		// Assumes the cursor is positioned on a row; getColumnIndexOrThrow throws if a column is
		// missing.
		DBRoot dbRoot = new DBRoot();
		dbRoot.setId(cursor.getString(cursor.getColumnIndexOrThrow(_id)));
		dbRoot.setOther_json_content(cursor.getString(cursor
								.getColumnIndexOrThrow(_other_json_content)));
		dbRoot.setJson_content(cursor.getString(cursor
								.getColumnIndexOrThrow(_json_content)));
		dbRoot.setOther_data_version(cursor.getDouble(cursor
								.getColumnIndexOrThrow(_other_data_version)));
		dbRoot.setOther_ut(cursor.getString(cursor
								.getColumnIndexOrThrow(_other_ut)));
		dbRoot.setJson_data_version(cursor
								.getDouble(cursor
										.getColumnIndexOrThrow(_json_data_version)));
		dbRoot.setJson_ut(cursor.getString(cursor
								.getColumnIndexOrThrow(_json_ut)));

		return dbRoot;
	}

	// 获得数据索引信息
	private DBDataName GetDBDataNameFromCursor(Cursor cursor) {
		DBDataName dbDataName = new DBDataName();
		dbDataName.setId(cursor.getString(cursor.getColumnIndexOrThrow(_id)));
		// Reads the name from the column also called _data_name, as created in
		// create_data_name_table_sql.
		dbDataName.setData_name(cursor.getString(cursor
								.getColumnIndexOrThrow(_data_table_name)));
		dbDataName.setType(cursor.getInt(cursor
								.getColumnIndexOrThrow(_data_name_type)));

		return dbDataName;
	}

	// 获得DataItem数据信息
	private DBDataItem GetDBDataItemFromCursor(Cursor cursor) {
		DBDataItem dbDataItem = new DBDataItem();
		dbDataItem.setId(cursor.getString(cursor.getColumnIndexOrThrow(_id)));
		dbDataItem.setParentid(cursor.getString(
								cursor.getColumnIndexOrThrow(_parentid)));
		dbDataItem.setDataid(cursor.getString(
								cursor.getColumnIndexOrThrow(_dataid)));
		dbDataItem.setType(cursor.getInt(cursor.getColumnIndexOrThrow(_type)));
		dbDataItem.setDir(cursor.getString(cursor.getColumnIndexOrThrow(_dir)));
		// _version here is the same column written through _data_version in updateItemInfo and
		// DBDataItemToCV.
		dbDataItem.setDate_version(cursor.getDouble(
								cursor.getColumnIndexOrThrow(_version)));
		// getColumnIndex returns -1 instead of throwing when the column is absent, unlike the
		// other reads in this method.
		dbDataItem.setData_description(cursor.getString(
								cursor.getColumnIndex(_data_description)));
		dbDataItem.setUrl(cursor
				.getString(cursor.getColumnIndexOrThrow(_url)));
		dbDataItem.setSize(cursor
				.getLong(cursor.getColumnIndexOrThrow(_size)));
		dbDataItem.setZip_size(cursor.getLong(cursor
								.getColumnIndexOrThrow(_zip_size)));
		// _unzip is also looked up with getColumnIndex, so an absent column is not reported here.
		dbDataItem.setUnzip(cursor.getInt(cursor.getColumnIndex(_unzip)));
		dbDataItem.setDown_size(cursor.getLong(cursor
								.getColumnIndexOrThrow(_down_size)));
		dbDataItem.setDown_status(cursor.getInt(cursor
								.getColumnIndexOrThrow(_down_status)));
		dbDataItem.setIs_update(cursor.getInt(cursor
				.getColumnIndexOrThrow(_is_update)));

		return dbDataItem;
	}

	// 获得DataItemAttr数据信息
	private DBDataItemAttr GetDBDataItemAttrFromCursor(Cursor cursor) {
		DBDataItemAttr dbDataItemAttr = new DBDataItemAttr();
		dbDataItemAttr.setId(cursor
								.getString(cursor.getColumnIndexOrThrow(_id)));
		dbDataItemAttr.setData_item_dataid(cursor.getString(cursor
								.getColumnIndexOrThrow(_data_item_dataid)));
		dbDataItemAttr
				.setFile(cursor.getString(cursor.getColumnIndexOrThrow(_file)));
		dbDataItemAttr
				.setMd5(cursor.getString(cursor.getColumnIndexOrThrow(_md5)));
		dbDataItemAttr.setVersion(cursor.getString(cursor
				.getColumnIndexOrThrow(_version)));

		return dbDataItemAttr;
	}

	/**
	 * Maps one data-name row to an OfflineRecord: _id as record id, the _data_name column as name
	 * and _data_name_type as type.
	 */
	private OfflineRecord GetOfflineRecordFromCursor(Cursor cursor) {
		OfflineRecord record = new OfflineRecord();

		record.setRecordId(cursor.getString(cursor.getColumnIndexOrThrow(_id)));
		record.setName(cursor.getString(cursor.getColumnIndexOrThrow(_data_table_name)));
		record.setType(cursor.getInt(cursor.getColumnIndexOrThrow(_data_name_type)));
		return record;
	}

	private OfflineRecordInfo GetOfflineRecordInfoFromCursor(Cursor cursor) {
		OfflineRecordInfo recordInfo = new OfflineRecordInfo();
		recordInfo.setDataId(cursor.getString(cursor
				.getColumnIndexOrThrow(_dataid)));
		// The file size shown in the record info comes from _zip_size, not _size.
		recordInfo.setFileSize(cursor.getLong(cursor
				.getColumnIndexOrThrow(_zip_size)));
		recordInfo.setDownSize(cursor.getLong(cursor
				.getColumnIndexOrThrow(_down_size)));
		recordInfo.setStatus(cursor.getInt(cursor
				.getColumnIndexOrThrow(_down_status)));
		recordInfo.setVersion(cursor.getDouble(cursor
				.getColumnIndexOrThrow(_version)));
		// Any nonzero _is_update value means true; 0 or NULL means false.
		recordInfo.setUpdate(cursor.getInt(cursor
				.getColumnIndexOrThrow(_is_update)) != 0);
		recordInfo.setDataDescription(cursor.getString(cursor
				.getColumnIndex(_data_description)));
		recordInfo.setType(cursor.getInt(cursor
				.getColumnIndexOrThrow(_type)));
		return recordInfo;
	}

	private ContentValues DBRootToCV(DBRoot root) {
		// Each of the four converters returns null for a null model, and every column, _id
		// included, is copied from the model's getters.
		if (root == null) {
			return null;
		}
		ContentValues cv = new ContentValues();
		cv.put(_id, root.getId());
		cv.put(_other_json_content, root.getOther_json_content());
		cv.put(_json_content, root.getJson_content());
		cv.put(_other_data_version, root.getOther_data_version());
		cv.put(_other_ut, root.getOther_ut());
		cv.put(_json_data_version, root.getJson_data_version());
		cv.put(_json_ut, root.getJson_ut());
		return cv;
	}

	private ContentValues DBDataNameToCV(DBDataName dataName) {
		if (dataName == null) {
			return null;
		}
		ContentValues cv = new ContentValues();
		cv.put(_id, dataName.getId());
		cv.put(_data_table_name, dataName.getData_name());
		cv.put(_data_name_type, dataName.getType());
		return cv;
	}

	private ContentValues DBDataItemToCV(DBDataItem dataItem) {
		if (dataItem == null) {
			return null;
		}
		ContentValues cv = new ContentValues();
		cv.put(_id, dataItem.getId());
		cv.put(_parentid, dataItem.getParentid());
		cv.put(_dataid, dataItem.getDataid());
		cv.put(_type, dataItem.getType());
		cv.put(_dir, dataItem.getDir());
		// Writes the item version under _version, the same column as _data_version.
		cv.put(_version, dataItem.getDate_version());
		cv.put(_data_description, dataItem.getData_description());
		cv.put(_url, dataItem.getUrl());
		cv.put(_size, dataItem.getSize());
		cv.put(_zip_size, dataItem.getZip_size());
		cv.put(_down_size, dataItem.getDown_size());
		cv.put(_unzip, dataItem.getUnzip());
		cv.put(_down_status, dataItem.getDown_status());
		cv.put(_is_update, dataItem.getIs_update());
		return cv;
	}

	private ContentValues DBDataItemAttrToCV(DBDataItemAttr dataItemAttr) {
		if (dataItemAttr == null) {
			return null;
		}
		ContentValues cv = new ContentValues();
		cv.put(_id, dataItemAttr.getId());
		// The attribute's link to its item is stored under _dataid, the column that
		// queryDataItemAttrByDataId and delDataItemAttr(String) filter on.
		cv.put(_dataid, dataItemAttr.getData_item_dataid());
		cv.put(_file, dataItemAttr.getFile());
		cv.put(_md5, dataItemAttr.getMd5());
		cv.put(_version, dataItemAttr.getVersion());
		return cv;
	}
}
