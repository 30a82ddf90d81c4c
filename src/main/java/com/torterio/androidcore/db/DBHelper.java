package com.torterio.androidcore.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torterio.androidcore.BaseApplication;
import com.torterio.androidcore.annotation.HDColumn;
import com.torterio.androidcore.annotation.HDEntity;
import com.torterio.androidcore.annotation.HDId;
import com.torterio.androidcore.annotation.HDNotNull;
import com.torterio.androidcore.log.DefalutLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Small SQLite mapper: a class marked HDEntity is a table, its HDColumn fields are TEXT columns and
 * its HDId field is the primary key. The table is created the first time the class is used.
 */
public class DBHelper {

	private static final String DB_NAME = "androidcore.db";
	private static DBHelper mInstance = new DBHelper();
	private SQLiteDatabase mDB;
	private final Set<String> mTables = new HashSet<String>();

	private DBHelper() {
	}

	public static DBHelper getInstance() {
		return mInstance;
	}

	public synchronized void openDB() {
		if (mDB == null || !mDB.isOpen()) {
			mDB = BaseApplication.getInstance().openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
			// Tables are checked again once per opened database.
			mTables.clear();
		}
	}

	public synchronized void closeDB() {
		if (mDB != null) {
			mDB.close();
			mDB = null;
		}
	}

	/** Returns the row with this id, or null when there is none. */
	public synchronized <T> T queryOne(Class<T> classz, String id) {
		Cursor v_cursor = null;
		try {
			String v_table = table(classz);
			v_cursor = mDB.query(v_table, null, columnName(idField(classz)) + "=?", new String[] { id }, null, null, null);
			if (!v_cursor.moveToFirst()) {
				return null;
			}
			Constructor<T> v_cons = classz.getDeclaredConstructor();
			v_cons.setAccessible(true);
			T v_obj = v_cons.newInstance();
			for (Field f : columns(classz)) {
				f.set(v_obj, v_cursor.getString(v_cursor.getColumnIndexOrThrow(columnName(f))));
			}
			return v_obj;
		} catch (Exception e) {
			e.printStackTrace();
			DefalutLogger.getInstance().OnError("查询数据异常：" + e.getMessage());
			return null;
		} finally {
			if (v_cursor != null) {
				v_cursor.close();
			}
		}
	}

	/** Writes the object under this id, replacing the row that already has it. */
	public synchronized void insertOrUpdateById(Object obj, String id) {
		try {
			Class<?> v_class = obj.getClass();
			String v_table = table(v_class);
			ContentValues v_values = new ContentValues();
			for (Field f : columns(v_class)) {
				Object v = f.get(obj);
				v_values.put(columnName(f), v == null ? null : v.toString());
			}
			v_values.put(columnName(idField(v_class)), id);
			mDB.insertWithOnConflict(v_table, null, v_values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			e.printStackTrace();
			DefalutLogger.getInstance().OnError("保存数据异常：" + e.getMessage());
		}
	}

	public synchronized void deleteById(Class<?> classz, String id) {
		try {
			mDB.delete(table(classz), columnName(idField(classz)) + "=?", new String[] { id });
		} catch (Exception e) {
			e.printStackTrace();
			DefalutLogger.getInstance().OnError("删除数据异常：" + e.getMessage());
		}
	}

	/** The table name, creating the table from the annotations when first used. */
	private String table(Class<?> classz) {
		String v_table = classz.getAnnotation(HDEntity.class).tableName();
		if (!mTables.contains(v_table)) {
			StringBuilder v_sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(v_table).append(" (");
			List<Field> v_fields = columns(classz);
			for (int i = 0; i < v_fields.size(); i++) {
				Field f = v_fields.get(i);
				v_sql.append(i == 0 ? "" : ", ").append(columnName(f)).append(" TEXT");
				if (f.getAnnotation(HDId.class) != null) {
					v_sql.append(" PRIMARY KEY");
				}
				if (f.getAnnotation(HDNotNull.class) != null) {
					v_sql.append(" NOT NULL");
				}
			}
			mDB.execSQL(v_sql.append(")").toString());
			mTables.add(v_table);
		}
		return v_table;
	}

	/** The fields stored as columns: those with HDColumn or HDId. */
	private List<Field> columns(Class<?> classz) {
		List<Field> v_list = new ArrayList<Field>();
		for (Field f : classz.getDeclaredFields()) {
			if (f.getAnnotation(HDColumn.class) != null || f.getAnnotation(HDId.class) != null) {
				f.setAccessible(true);
				v_list.add(f);
			}
		}
		return v_list;
	}

	private Field idField(Class<?> classz) {
		for (Field f : columns(classz)) {
			if (f.getAnnotation(HDId.class) != null) {
				return f;
			}
		}
		throw new IllegalArgumentException(classz.getName() + " has no HDId field");
	}

	private String columnName(Field f) {
		HDColumn v_column = f.getAnnotation(HDColumn.class);
		return v_column == null || v_column.name().length() == 0 ? f.getName() : v_column.name();
	}
}
