/*
 * A subclass calls createTable for each table it uses, and save, query and read then turn objects
 * into rows and back through toBytes and fromBytes and the key methods. The public reads and
 * writes are synchronized on the instance, and the writes that cover many rows run in one
 * transaction. The SQLite version is fixed at 1 and the helper's onCreate and onUpgrade do
 * nothing, so the schema is only what createTable makes.
 */
package net.dx.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stores objects as bytes in SQLite tables of (key, data) rows. A subclass names its tables and
 * says how an object becomes bytes (serialize / deserialize, or toBytes / fromBytes) and which
 * key it has (getKey / setKey).
 */
public abstract class ObjectDb extends SQLiteOpenHelper {

	private static final String TAG = ObjectDb.class.getSimpleName();

	public ObjectDb(Context context, String dbName) {
		super(context, dbName, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public abstract String getKey(Object obj);

	public abstract void setKey(Object obj, String key);

	/** The object's bytes; a subclass overrides this or toBytes. */
	public byte[] serialize(Object obj) {
		// This throws unless a subclass overrides it or overrides toBytes instead.
		throw new UnsupportedOperationException("serialize");
	}

	/** The object read back from its bytes, or null; a subclass overrides this or fromBytes. */
	public Object deserialize(byte[] bytes) {
		throw new UnsupportedOperationException("deserialize");
	}

	/**
	 * save and read call only toBytes and fromBytes, which by default go to serialize and
	 * deserialize, so overriding either one of a pair is enough.
	 */
	public byte[] toBytes(Object obj) {
		return serialize(obj);
	}

	public Object fromBytes(byte[] bytes) {
		return deserialize(bytes);
	}

	public void createTable(String table) {
		// The table name is added to the SQL as it is, so it must be a valid identifier. The
		// UNIQUE obj_key is what lets save replace a row, and _id gives the order that read sorts
		// by.
		getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS " + table
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, obj_key TEXT UNIQUE, obj_data BLOB)");
	}

	public void addTable(String table) {
		createTable(table);
	}

	/** Inserts the object, or replaces the row with the same key. */
	public synchronized boolean save(String table, Object obj) {
		return save(getWritableDatabase(), table, obj);
	}

	private boolean save(SQLiteDatabase db, String table, Object obj) {
		ContentValues values = new ContentValues();
		values.put("obj_key", getKey(obj));
		values.put("obj_data", toBytes(obj));
		// On a key that is already in use, SQLite's replace deletes the old row and inserts a new
		// one with a new _id. A result of -1 means the write failed, and save then returns false.
		return db.replace(table, null, values) != -1;
	}

	/**
	 * A false from one save is ignored; an exception skips setTransactionSuccessful, so
	 * endTransaction rolls back the whole batch.
	 */
	public synchronized void saveAll(String table, Collection<?> objs) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (Object obj : objs) {
				save(db, table, obj);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** The table's rows in place of what it held. */
	public synchronized void replaceAll(String table, Collection<?> objs) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// The delete and the inserts share one transaction, so a failure part way through
			// keeps the old rows.
			db.delete(table, null, null);
			for (Object obj : objs) {
				save(db, table, obj);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public synchronized Object query(String table, String key) {
		Map<String, Object> found = read(table, "obj_key = ?", new String[] { key });
		// The key is unique, so at most one row can match; no match, or a row that cannot be read,
		// gives null.
		return found.isEmpty() ? null : found.values().iterator().next();
	}

	/** Every object of the table by key, in the order they were first saved. */
	@SuppressWarnings("unchecked")
	public synchronized <T> Map<String, T> queryAll(String table) {
		// The cast is unchecked: T is whatever the caller asks for, and a wrong type only shows up
		// as a ClassCastException where a value is used.
		return (Map<String, T>) read(table, null, null);
	}

	private Map<String, Object> read(String table, String where, String[] args) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		Cursor c = getReadableDatabase().query(table, new String[] { "obj_key", "obj_data" }, where, args,
				null, null, "_id");
		try {
			while (c.moveToNext()) {
				// A blob that fromBytes cannot read, null, is logged and skipped, so it is missing
				// from the result but stays in the table.
				Object obj = fromBytes(c.getBlob(1));
				if (obj == null) {
					LogUtil.warn(TAG, "unreadable row " + c.getString(0) + " in " + table);
					continue;
				}
				// The key is set back from its column, so an object is given its key even when its
				// bytes do not hold it.
				setKey(obj, c.getString(0));
				result.put(c.getString(0), obj);
			}
		} finally {
			// The cursor is closed even if fromBytes or setKey throws.
			c.close();
		}
		return result;
	}

	public synchronized void delete(String table, String key) {
		getWritableDatabase().delete(table, "obj_key = ?", new String[] { key });
	}

	public synchronized void clearTable(String table) {
		getWritableDatabase().delete(table, null, null);
	}
}
