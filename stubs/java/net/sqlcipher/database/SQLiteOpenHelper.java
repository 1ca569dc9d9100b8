package net.sqlcipher.database;

import android.content.Context;

/**
 * Stand-in for SQLCipher's SQLiteOpenHelper: opens (creating or upgrading) the named database
 * through Android's own android.database.sqlite.SQLiteOpenHelper and hands the subclass
 * SQLCipher-typed wrappers. The key is accepted and not used (no encryption here).
 */
public abstract class SQLiteOpenHelper {
	private final android.database.sqlite.SQLiteOpenHelper helper;
	private SQLiteDatabase current;

	public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
			@Override
			public void onCreate(android.database.sqlite.SQLiteDatabase db) {
				SQLiteOpenHelper.this.onCreate(wrap(db));
			}

			@Override
			public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
				SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
			}
		};
	}

	private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
		if (current == null || current.db != db) {
			current = new SQLiteDatabase(db);
		}
		return current;
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	public SQLiteDatabase getWritableDatabase(String key) {
		return wrap(helper.getWritableDatabase());
	}

	public SQLiteDatabase getReadableDatabase(String key) {
		return wrap(helper.getReadableDatabase());
	}

	public synchronized void close() {
		helper.close();
		current = null;
	}
}
