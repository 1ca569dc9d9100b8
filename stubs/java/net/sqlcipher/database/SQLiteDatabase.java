package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (whose native library can't be had
 * here). Every call is handed on to Android's own android.database.sqlite.SQLiteDatabase, so the
 * database file is NOT encrypted: the key is accepted and not used. rawExecSQL understands the two
 * SQLCipher statements the app uses: "ATTACH DATABASE ... KEY '...'" (the key is dropped) and
 * "SELECT sqlcipher_export('schema')" (copies every table of main into that schema).
 */
public class SQLiteDatabase {
	public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
	public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
	public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

	/** SQLCipher's cursor factory type; the stand-in uses Android's default cursors. */
	public interface CursorFactory {
	}

	private static final Pattern ATTACH_KEY = Pattern.compile("(?is)^\\s*(ATTACH\\s+DATABASE\\s+'[^']*'\\s+AS\\s+\\w+)\\s+KEY\\s+'[^']*'\\s*;?\\s*$");
	private static final Pattern EXPORT = Pattern.compile("(?is)^\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*;?\\s*$");

	final android.database.sqlite.SQLiteDatabase db;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	/** SQLCipher loads its native library here; Android's SQLite needs nothing loaded. */
	public static void loadLibs(Context context) {
	}

	public static SQLiteDatabase openDatabase(String path, String key, CursorFactory factory, int flags) {
		return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
	}

	/** The wrapped Android database. */
	public android.database.sqlite.SQLiteDatabase getAndroidDatabase() {
		return db;
	}

	public void rawExecSQL(String sql) {
		Matcher attach = ATTACH_KEY.matcher(sql);
		Matcher export = EXPORT.matcher(sql);
		if (attach.matches()) {
			db.execSQL(attach.group(1));
		} else if (export.matches()) {
			exportTo(export.group(1));
		} else {
			db.execSQL(sql);
		}
	}

	private void exportTo(String schema) {
		List<String[]> tables = new ArrayList<String[]>();
		Cursor c = db.rawQuery("SELECT name, sql FROM main.sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null);
		try {
			while (c.moveToNext()) {
				tables.add(new String[] { c.getString(0), c.getString(1) });
			}
		} finally {
			c.close();
		}
		// Only tables and their rows are copied; SQLCipher's sqlcipher_export also recreates
		// indexes, views and triggers in the target schema.
		for (String[] t : tables) {
			String create = t[1].replaceFirst("(?i)^CREATE\\s+TABLE\\s+(IF\\s+NOT\\s+EXISTS\\s+)?", "CREATE TABLE IF NOT EXISTS " + schema + ".");
			db.execSQL(create);
			db.execSQL("INSERT INTO " + schema + "." + t[0] + " SELECT * FROM main." + t[0]);
		}
	}

	public int getVersion() {
		return db.getVersion();
	}

	public void setVersion(int version) {
		db.setVersion(version);
	}

	public void close() {
		db.close();
	}

	public boolean isOpen() {
		return db.isOpen();
	}

	public void execSQL(String sql) {
		db.execSQL(sql);
	}

	public void execSQL(String sql, Object[] args) {
		db.execSQL(sql, args);
	}

	public Cursor rawQuery(String sql, String[] args) {
		return db.rawQuery(sql, args);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}
}
