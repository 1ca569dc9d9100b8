/*
 * Each call runs on the plain Android database inside the wrapper, so reads and inserts are
 * unencrypted, unlike in SQLCipher.
 */
package net.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Stand-in for SQLCipher's net.sqlcipher.DatabaseUtils: the calls are handed on to Android's
 * android.database.DatabaseUtils on the wrapped Android database.
 */
public class DatabaseUtils {

	public static long longForQuery(SQLiteDatabase db, String query, String[] selectionArgs) {
		return android.database.DatabaseUtils.longForQuery(db.getAndroidDatabase(), query, selectionArgs);
	}

	/** Bulk inserts into one table with a prepared statement (Android's InsertHelper). */
	@SuppressWarnings("deprecation")
	public static class InsertHelper {
		private final android.database.DatabaseUtils.InsertHelper helper;

		public InsertHelper(SQLiteDatabase db, String tableName) {
			helper = new android.database.DatabaseUtils.InsertHelper(db.getAndroidDatabase(), tableName);
		}

		public int getColumnIndex(String key) {
			return helper.getColumnIndex(key);
		}

		public void prepareForInsert() {
			helper.prepareForInsert();
		}

		public void bind(int index, double value) {
			helper.bind(index, value);
		}

		public void bind(int index, float value) {
			helper.bind(index, value);
		}

		public void bind(int index, long value) {
			helper.bind(index, value);
		}

		public void bind(int index, int value) {
			helper.bind(index, value);
		}

		public void bind(int index, boolean value) {
			helper.bind(index, value);
		}

		public void bind(int index, byte[] value) {
			helper.bind(index, value);
		}

		public void bind(int index, String value) {
			helper.bind(index, value);
		}

		public void bindNull(int index) {
			helper.bindNull(index);
		}

		public long execute() {
			return helper.execute();
		}

		public void close() {
			helper.close();
		}
	}
}
