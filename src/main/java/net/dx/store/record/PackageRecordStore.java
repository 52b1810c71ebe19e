/*
 * One singleton over the package_records.db database and its install_record table, which the base
 * class creates when the store is first built. Records are stored as Gson JSON keyed by
 * InstallInfo.id: addRecord builds a new one from a PkgBundleItem, and updateRecord writes back a
 * changed one. close ends the singleton, so the next getInstance opens the database again.
 */
package net.dx.store.record;

import android.content.Context;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dx.bean.lib.InstallInfo;
import net.dx.bean.lib.PkgBundleItem;
import net.dx.utils.ObjectDb;
import net.dx.utils.TimeUtil;

/**
 * Records of the apps installed through the store, kept until the server has checked them. A
 * record's key is its id (package and version code).
 */
public class PackageRecordStore extends ObjectDb {

	static final String DB_NAME = "package_records.db";
	static final String TABLE = "install_record";

	private static PackageRecordStore instance = null;

	private final Gson gson = new Gson();

	private PackageRecordStore(Context context) {
		super(context, DB_NAME);
		createTable(TABLE);
	}

	public static synchronized PackageRecordStore getInstance(Context context) {
		if (instance == null) {
			// The application context is held rather than the caller's, since the store outlives
			// any one screen.
			instance = new PackageRecordStore(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public synchronized void close() {
		super.close();
		// Clearing the instance makes the next getInstance build and open a new store instead of
		// returning the closed one.
		instance = null;
	}

	@Override
	public String getKey(Object obj) {
		// The row key is InstallInfo.id; on reading, setKey writes it back into the object.
		return ((InstallInfo) obj).id;
	}

	@Override
	public void setKey(Object obj, String key) {
		((InstallInfo) obj).id = key;
	}

	@Override
	public byte[] serialize(Object obj) {
		return gson.toJson(obj).getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public Object deserialize(byte[] bytes) {
		// The JSON is read with the same UTF-8 that serialize wrote.
		return gson.fromJson(new String(bytes, StandardCharsets.UTF_8), InstallInfo.class);
	}

	public List<InstallInfo> getAllRecords() {
		Map<String, InstallInfo> records = queryAll(TABLE);
		// The records come back in the order of the table's row ids.
		return new ArrayList<InstallInfo>(records.values());
	}

	public void updateRecord(InstallInfo info) {
		// A record with an existing id replaces that row.
		save(TABLE, info);
	}

	/**
	 * A record of the item's package and version, unchecked; its install type is the store's app
	 * id.
	 */
	public void addRecord(PkgBundleItem item) {
		long now = TimeUtil.now();
		// Both time fields start at the same now. item.id must be a decimal number, or parseInt
		// throws NumberFormatException and nothing is saved.
		InstallInfo info = new InstallInfo(item.pkg, item.name, item.versionCode, item.versionName, item.md5, now,
				now, 0, Integer.parseInt(item.id));
		save(TABLE, info);
	}
}
