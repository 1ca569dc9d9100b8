/*
 * Stores PersistentObjects in a SQLCipher-encrypted SQLite database, with one table per registered
 * ObjectType and columns typed from each Column's type code. initialize must run before anything
 * else: it loads the native libraries, converts an unencrypted legacy file if there is one, opens
 * the database through SchemaHelper, which creates or rebuilds tables, and then saves draft form
 * field records again after some upgrades. Most queries read every row of a table through
 * readRecord and apply the RecordCondition in memory rather than in SQL. The static
 * previousVersion carries the old schema version from onUpgrade to migrateDraftForms.
 */
package com.brasatix.device.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.streetsmart.feature.R;
import com.brasatix.biz.auth.UserSettingRecord;
import com.brasatix.biz.form.CascadeListDraftData;
import com.brasatix.biz.form.FormDraftFieldsRecord;
import com.brasatix.biz.form.FormDraftRecord;
import com.brasatix.biz.form.MultiMediaMessage;
import com.brasatix.biz.job.JobReference;
import com.brasatix.biz.mileage.Trip;
import com.brasatix.biz.mileage.TripMetaData;
import com.brasatix.biz.timecard.TimecardHistory;
import com.brasatix.collections.SortableList;
import com.brasatix.device.DeviceProperty;
import com.brasatix.device.communication.DispatchMessage;
import com.brasatix.device.communication.GpsStitchData;
import com.brasatix.device.gps.GpsFix;
import com.brasatix.device.util.ByteArrayReader;
import com.brasatix.device.util.ByteArrayWriter;
import com.brasatix.device.util.Logger2;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Save Persistent objects.
 */
public class SqlitePersistenceProvider extends RecordStore
{
    /**
     * Set to the old schema version by onUpgrade, then read and reset by migrateDraftForms; -1
     * means no upgrade is pending.
     */
    private static int previousVersion = -1;


    private static final Logger2 log = Logger2.getLogger("Persistence");
	/**
	 * Both fields stay null until initialize runs; close2 sets database back to null.
	 */
	private SchemaHelper openHelper;
	private SQLiteDatabase database;
	private Context context;

	public SqlitePersistenceProvider(Context context)
	{
		this.context = context;
	}

    /**
     * Runs only when the new database file does not exist and the legacy file does, so it does
     * nothing on later starts. The legacy file is opened with an empty key, a temporary file is
     * attached with the key, sqlcipher_export copies schema and data into it, and the copy is then
     * moved to the new path.
     */
    private void encryptLegacyDatabase(Context context) throws IOException {
        File originalFile = context.getDatabasePath("xora");
        File newDBFile = context.getDatabasePath("streetsmart");
        log.info("AndroidSQLPersistenceProvider", "Encrypting DB... newDBFile.exists(): " + newDBFile.exists() + " originalFile.exists(): " + originalFile.exists());
        if (!newDBFile.exists() && originalFile.exists()) {
            // The export goes to a temporary file in the cache directory, so the final path never
            // holds a partly written database.
            File newFile = File.createTempFile("sqlcipherutils", "tmp", context.getCacheDir());
            SQLiteDatabase db = SQLiteDatabase.openDatabase(originalFile.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READWRITE);
            db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';",
                                        newFile.getAbsolutePath(), context.getString(R.string.xdbk)));
            db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
            db.rawExecSQL("DETACH DATABASE encrypted;");
            // The schema version is read here and written to the new file, so the open helper
            // compares the legacy version with 24 and takes the upgrade path.
            int version = db.getVersion();
            db.close();
            db = SQLiteDatabase.openDatabase(newFile.getAbsolutePath(), context.getString(R.string.xdbk), null, SQLiteDatabase.OPEN_READWRITE);
            db.setVersion(version);
            db.close();
            // The original is deleted only after the rename succeeds, so a failed rename leaves
            // the legacy file in place.
            if (!newFile.renameTo(newDBFile)) {
                newFile.delete();
                throw new IOException("Could not move encrypted database into place");
            }
            originalFile.delete();
            log.info("AndroidSQLPersistenceProvider", "DB Encrypted... ");
        }
    }


    @Override
	int countRows(ObjectType type, RecordCondition condition, int fields)
	{
		// Counts by reading every row and testing it in memory; a null condition counts all rows.
		// fields selects which columns readRecord maps.
		Cursor cursor = database.query(type.name, null, null, null, null, null,
				null);
		int count = 0;

		try
		{
			while( cursor.moveToNext() )
			{
				PersistentObject object = readRecord(type, cursor, fields);
				if( condition == null || condition.matches(object) )
				{
					count++;
				}
			}
		}
		finally
		{
			cursor.close();
		}

		return count;
	}

	@Override
    int save( PersistentObject object )
    {
        String tableName = object.type.name;
        ContentValues values = new ContentValues();
        Column[] columns;
        try
        {
            // Each column is converted by its type code; dates are stored as epoch milliseconds or
            // NULL, and codes 8 to 11 are serialized into a blob. An IOException during this step
            // becomes a PersistenceException.
            columns = object.type.getColumns();
            for( Column column : columns )
            {
                switch( column.type )
                {
                case 1: // long
                    values.put(column.name, object.getLong(column.name));
                    break;
                case 2: // int
                    values.put(column.name, object.getInt(column.name));
                    break;
                case 3: // double
                    values.put(column.name, object.getDouble(column.name));
                    break;
                case 4: // float
                    values.put(column.name, object.getFloat(column.name));
                    break;
                case 5: // date
                    Date date = object.getDate(column.name);
                    values.put(column.name, date == null ? null : date.getTime());
                    break;
                case 6: // boolean
                    values.put(column.name, object.getBoolean(column.name));
                    break;
                case 7: // string
                    values.put(column.name, object.getString(column.name));
                    break;
                case 8:
                case 9:
                case 10:
                case 11: // serialized values
                    ByteArrayWriter writer = new ByteArrayWriter();
                    PersistentObject.writeValue(object.getValue(column.name), writer);
                    values.put(column.name, writer.toByteArray());
                    break;
                }
            }
        }
        catch (IOException ioe)
        {
            throw new PersistenceException("Error saving data!", ioe);
        }
        Cursor cursor = null;
        String where = object.type.primaryKey.name + "=?";
        try
        {
            // Works as an upsert by primary key: if a row with the object's key exists, it is
            // updated and 2 is returned; otherwise the row is inserted and 1 is returned.
            cursor = database.query(tableName, null, where, new String[] { object.getKey() }, null, null, null);
            if( cursor.moveToFirst() )
            {
                //Log the large objects in debug mode.
                if (log.isLoggable(2))
                    log.debug("AndroidSQLPersistenceProvider", "Updating CO from " + tableName + " with " + where + " and values " + values);
                database.update(tableName, values, where, new String[] { object.getKey() });
                return 2;
            }
            else
            {
                if (log.isLoggable(2))
                    log.debug("AndroidSQLPersistenceProvider", "Inserting CO into " + tableName + " with values " + values);
                database.insert(tableName, null, values);
                return 1;
            }
        }
        catch (Exception e)
        {
            throw new PersistenceException("Error Fetching data!", e);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

	@Override
	SortableList queryRecords(ObjectType type, RecordCondition condition,
			int limit, int fields)
	{
		// Defaults to descending primary-key order.
		return queryRecordsSorted(type, condition, limit, fields, "desc");
	}

	@Override
	SortableList queryRecordsSorted(ObjectType type, RecordCondition condition, int limit, int fields, String order) 
	{
		SortableList list = new SortableList();
		// Every row is read in primary-key order and filtered in memory, and limit counts matched
		// rows, with 0 meaning no limit. For example, with limit 2 and rows A (match), B (no), C
		// (match), D, the result is [A, C].
		Cursor cursor = database.query(type.name, null, null, null, null, null, type.primaryKey.name+" "+order);

		try
		{
			while( cursor.moveToNext() && (list.size() < limit || limit == 0) )
			{
				PersistentObject object = readRecord(type, cursor, fields);
				if( condition == null || condition.matches(object) )
				{
					list.add(object);
				}
			}
		}
		finally
		{
			cursor.close();
		}
		return list;
	}

	@Override
	SortableList queryRecordsFiltered(ObjectType type, RecordCondition condition, int limit, int fields, String filterType, String filterParam) 
	{

		SortableList list = new SortableList();
		// The ORDER BY is built as filterParam followed by filterType, so filterParam must name a
		// column and filterType must be a sort direction.
		Cursor cursor = database.query(type.name, null, null, null, null, null, filterParam+" "+filterType);
		try
		{
			while( cursor.moveToNext() && (list.size() < limit || limit == 0) )
			{
				PersistentObject object = readRecord(type, cursor, fields);
				if( condition == null || condition.matches(object) )
				{
					list.add(object);
				}
			}
		}
		finally
		{
			cursor.close();
		}
		return list;
	}


	@Override
	SortableList queryByName(ObjectType type, String sql)
	{
		SortableList list = new SortableList();
		// Runs the given SQL as-is and maps every returned row, passing 24 as readRecord's field
		// selector.
		Cursor cursor = database.rawQuery(sql, null);
		try
		{
			while( cursor.moveToNext() )
			{
				list.add(readRecord(type, cursor, 24));
			}
		}
		finally
		{
			cursor.close();
		}
		return list;
	}


	@Override
	SortableList queryByNameAndKey(ObjectType type, String whereClause,
			RecordCondition condition, int fields)
	{
		SortableList list = new SortableList();
		// whereClause is passed to SQL as the selection with no bound arguments; condition then
		// filters the returned rows in memory.
		Cursor cursor = database.query(type.name, null, whereClause, null, null,
				null, null);
		try
		{
			while( cursor.moveToNext() )
			{
				PersistentObject object = readRecord(type, cursor, fields);
				if( condition == null || condition.matches(object) )
				{
					list.add(object);
				}
			}
		}
		finally
		{
			cursor.close();
		}
		return list;
	}

	@Override
	SortableList queryByType(String sql, byte type)
	{
		SortableList list = new SortableList();
		// Reads only the first column of each row into a boxed value chosen by the type code; for
		// example, code 5 with 1000 gives new Date(1000). NULL values and unknown codes are
		// skipped, and any exception is wrapped.
		Cursor cursor = database.rawQuery(sql, null);
		try
		{
			while( cursor.moveToNext() )
			{
				if( cursor.isNull(0) )
					continue;

				Object value=null;
				switch (type)
				{
				case 6: // boolean
					value = new Boolean(cursor.getInt(0) != 0);
					break;
				case 2: // int
					value = Integer.valueOf(cursor.getInt(0));
					break;
				case 5: // date
					value = new Date(cursor.getLong(0));
					break;
				case 1: // long
					value = Long.valueOf(cursor.getLong(0));
					break;
				case 3: // double
					value = Double.valueOf(cursor.getDouble(0));      
					break;
				case 7: // string
					value = cursor.getString(0);
					break;
				case 8:
				case 9:
				case 10:
				case 11: // serialized values
					value = PersistentObject.readValue(new ByteArrayReader(cursor.getBlob(0)), 24);
					break;
				case 4: // float
					value = Float.valueOf(cursor.getFloat(0));  
					break;
				default:
					continue;
				}
				list.add(value);
			}
		}
		catch( Exception e )
		{
			throw new PersistenceException("Error reading from database", e);
		}
		finally
		{
			cursor.close();
		}
		return list;
	}

	protected PersistentObject readRecord(ObjectType type, Cursor cursor,
			int fields)
	{
		// Pairs the i-th column from getColumnsFor(fields) with cursor column i, so that array's
		// order must match the column order of the row the cursor returns. A NULL column leaves
		// its field unset on the new instance.
		PersistentObject po = type.newInstance();
		try
		{
			Column[] columns = type.getColumnsFor(fields);
			Object value;
			for( int i = 0; i < columns.length; i++ )
			{
				Column column = columns[i];
				if( cursor.isNull(i) )
					continue;

				switch( column.type )
				{
				case 1: // long
					po.setLong(column.name, cursor.getLong(i));
					break;
				case 5: // date
					po.setValue(column.name, new Date(cursor.getLong(i)));
					break;
				case 2: // int
					// Int columns are read as long and narrowed with intValue; float columns are
					// read as double and narrowed to float.
					po.setInt(column.name, Long.valueOf(cursor.getLong(i)).intValue());
					break;
				case 4: // float
					po.setFloat(column.name, Double.valueOf(cursor.getDouble(i)).floatValue());
					break;
				case 3: // double
					po.setDouble(column.name, cursor.getDouble(i));
					break;
				case 6: // boolean
					po.setBoolean(column.name, (cursor.getInt(i) == 0 ? false : true));
					break;
				case 7: // string
					po.setValue(column.name, cursor.getString(i));
					break;
				case 8:
				case 9:
				case 10:
				case 11: // serialized values
					value = PersistentObject.readValue(new ByteArrayReader(cursor.getBlob(i)), fields);
					po.setValue(column.name, value);
					break;
				}
			}
		}
		catch( Exception e )
		{
			throw new PersistenceException("Error reading from database", e);
		}
		return po;
	}

	@Override
	PersistentObject findRecord(ObjectType type, Object key, int fields)
	{
		String tableName = type.name;
		String where = type.primaryKey.name + "=?";
		Cursor cursor = null;
		if (log.isLoggable(2))
            log.debug("AndroidSQLPersistenceProvider", "Reading from " + tableName + " with " + where);

		// The key is bound as its toString; the first matching row is returned, or null if no row
		// matches.
		cursor = database.query(tableName, null, where, new String[] { key.toString() }, null, null, null);
		try
		{
			if( cursor.moveToFirst() )
			{
				return readRecord(type, cursor, fields);
			}
			else
			{
				return null;
			}
		}
		finally
		{
			cursor.close();
		}


	}

	@Override
	public void initialize()
	{
        // The native libraries must load before any SQLCipher call, and the legacy conversion must
        // run before the helper opens the new file. getWritableDatabase may call onUpgrade, which
        // sets previousVersion before migrateDraftForms reads it.
        SQLiteDatabase.loadLibs(context);
        try {
            encryptLegacyDatabase(context);
        } catch (IOException e) {
        }
        openHelper = new SchemaHelper(context);
		database = openHelper.getWritableDatabase(context.getString(R.string.xdbk));
        migrateDraftForms();
	}

	@Override
	void deleteAll(ObjectType type)
	{
		if (log.isLoggable(2))
            log.debug("AndroidSQLPersistenceProvider", "Deleting all from " + type.name);
		// A null where clause removes every row but keeps the table.
		database.delete(type.name, null, null);
	}

	@Override
	void saveAll(ObjectType type, SortableList records)
	{
        try
        {
            // All records are inserted in one transaction; an exception before
            // setTransactionSuccessful makes endTransaction roll back the whole batch, and the
            // error is logged and rethrown as a PersistenceException.
            database.beginTransaction();
            DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(database, type.name);
            Column[] columns = type.getColumns();
            int index;
            for (int i = 0; i < records.size(); i++)
            {
                    insertHelper.prepareForInsert();
                    for (Column column : columns) {
                        index = insertHelper.getColumnIndex(column.name);
                        switch (column.type) {
                        case 1: // long
                            insertHelper.bind(index, ((PersistentObject) records.get(i)).getLong(column.name));
                            break;
                        case 5: // date
                            PersistentObject record = ((PersistentObject) records.get(i));
                            Date date = record.getDate(column.name);
                            // A null date is bound as NULL, matching how save stores it.
                            Long value = date == null ? null : date.getTime();
                            // A null date is bound as NULL rather than as 0.
                            if (value == null)
                                insertHelper.bindNull(index);
                            else
                                insertHelper.bind(index, value);
                            break;
                        case 2: // int
                            insertHelper.bind(index, ((PersistentObject) records.get(i)).getInt(column.name));
                            break;
                        case 3: // double
                            insertHelper.bind(index, ((PersistentObject) records.get(i)).getDouble(column.name));
                            break;
                        case 4: // float
                            insertHelper.bind(index, ((PersistentObject) records.get(i)).getFloat(column.name));
                            break;
                        case 6: // boolean
                            insertHelper.bind(index, ((PersistentObject) records.get(i)).getBoolean(column.name));
                            break;
                        case 7: // string
                            insertHelper.bind(index, ((PersistentObject) records.get(i)).getString(column.name));
                            break;
                        case 8:
                        case 9:
                        case 10:
                        case 11: // serialized values
                            ByteArrayWriter writer = new ByteArrayWriter();
                            PersistentObject.writeValue(((PersistentObject) records.get(i)).getValue(column.name), writer);
                            insertHelper.bind(index, writer.toByteArray());
                            break;
                        }
                    }
                    insertHelper.execute();
            }
            insertHelper.close();
            database.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            log.error("AndroidSQLPersistenceProvider", "Error in saving bulk data", e);
            throw new PersistenceException ("Error in saving bulk data");
        } finally{
            database.endTransaction();
        }
	}

	@Override
	void delete(ObjectType type, Object key)
	{
		String tableName = type.name;
		String where = type.primaryKey.name + "=?";
		if (log.isLoggable(2))
            log.debug("AndroidSQLPersistenceProvider", "Deleting " + key + " from " + tableName + " with " + where);
		database.delete(tableName, where, new String[] { key.toString() });
	}

	@Override
	void setEnabled(boolean showDebugOptions)
	{
		// Empties every registered table; the schema table is skipped unless showDebugOptions is
		// true.
		Collection tables = registry.values();
		Iterator it = tables.iterator();
		String tableName = "";
		while( it.hasNext() )
		{
			tableName = ((ObjectType)it.next()).name;
			//Should not clear the Schema table in a normal cleanup
			if (!showDebugOptions && DeviceProperty.schema.name.equals(tableName)){
				continue;
			}
			database.delete(tableName, null, null);
		}
	}

	@Override
	boolean exists(String tableName)
	{
		// Counts sqlite_master entries of type table with that name; any non-zero count means the
		// table exists.
		String sql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?";
		return DatabaseUtils.longForQuery(database, sql, new String[] { tableName }) != 0;
	}

	@Override
	public void close2()
	{
		// Closes the helper and then the database; after this, initialize must run again before
		// any other call.
		if( openHelper != null )
		{
			openHelper.close();
		}
		if( database != null )
		{
			database.close();
		}
		database = null;
	}

	@Override
	void delete(PersistentObject object)
	{
		String tableName = object.type.name;
		String where = object.type.primaryKey.name + "=?";
		if (log.isLoggable(2))
            log.debug("AndroidSQLPersistenceProvider", "Deleting CO from " + tableName + " with " + where);
		// Deletes by the object's key, in the same way the key-based delete does.
		database.delete(tableName, where, new String[] { object.getKey() });

	}

	@Override
	boolean isTable(String tableName) {
		// Runs the argument as an SQL statement and returns true whenever execSQL does not throw.
		database.execSQL(tableName);
		return true;
	}
	
	/**
	 * After an upgrade from version 20 or later, saves the draft form field
	 * records again.
	 */
	public void migrateDraftForms() {
		// Runs only after onUpgrade has recorded an old version of 20 or more. It loads every
		// draft field record (limit 0), passes previousVersion as the field selector, and saves
		// each record again; because the rows already exist, save updates them.
		if (previousVersion != -1 && previousVersion >= 20) {
			SortableList tempList = this.queryRecords(FormDraftFieldsRecord.DESCRIPTOR, null, 0,previousVersion);

			if( tempList != null )
			{
				for( int k = 0; k < tempList.size(); ++k )
				{
					FormDraftFieldsRecord tempDraftFieldsRecord = (FormDraftFieldsRecord) tempList.get(k);

					if( tempDraftFieldsRecord != null )
					{
						this.save(tempDraftFieldsRecord);
						System.out.println("DraftForm : Form ID is  " + tempDraftFieldsRecord.get("ID"));
					}
				}
			}
			// Reset so that a later initialize in the same process does not run the migration
			// again.
			previousVersion = -1;
		}
	}
	
	/**
	 * Creates and upgrades the database schema.
	 */	
	private static class SchemaHelper extends SQLiteOpenHelper
	{



		public SchemaHelper(Context context)
		{
			// Opens the database file with schema version 24; raising this number makes existing
			// installs go through onUpgrade.
			super(context, "streetsmart", null, 24);
		}

		private String buildCreateTable(ObjectType type)
		{
			// Builds a create statement that keeps existing tables. For example, a type T with a
			// string key ID and a long N gives "create table if not exists T (ID TEXT PRIMARY KEY,
			// N NUMERIC);". Codes 8 to 11 get no declared type, and the primary key and last
			// column are found by reference comparison.
			StringBuilder query = new StringBuilder("create table if not exists ");
			query.append(type.name);
			query.append(" (");
			Column[] columns = type.getColumns();
			for( int i = 0; i < columns.length; i++ )
			{
				Column column = columns[i];
				query.append(column.name);
				String columnType;
				switch (column.type)
				{
				case 1: // long
				case 2: // int
					columnType = " NUMERIC";
					query.append(columnType);
					break;
				case 5: // date
				case 6: // boolean
					columnType = " INTEGER";
					query.append(columnType);
					break;
				case 7: // string
					columnType = " TEXT";
					query.append(columnType);
					break;
				case 3: // double
				case 4: // float
					columnType = " REAL";
					query.append(columnType);
					break;
				}
				if( column == type.primaryKey )
				{
					query.append(" PRIMARY KEY");
				}
				if( column != columns[columns.length - 1] )
				{
					query.append(", ");
				}
			}
			query.append(");");
			log.debug("AndroidSQLPersistenceProvider","About to execute query : "+query.toString());
			return query.toString();
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Creates one table for each registered type.
			Collection c = registry.values();
			Iterator it = c.iterator();
			while( it.hasNext() )
			{
				ObjectType type = (ObjectType)it.next();
				String query = buildCreateTable(type);
				db.execSQL(query);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Tables on the keep list survive, and the others are dropped. GPS data is kept when
			// the old version is 8 or more, and the trip table is kept when the old version is 10
			// or 11 and the table has rows. For example, from version 9 the GPS table is kept and
			// the trip table is dropped.
			previousVersion = oldVersion;
			log.info("AndroidSQLPersistenceProvider", "Upgrading DB oldVersion = " + oldVersion + ", newVersion = " + newVersion);
			// Tables in this list are kept; the others are dropped and created again below
			for( ObjectType type : (Collection<ObjectType>) registry.values() )
			{
				String tableName = type.name;
				if( DispatchMessage.SCHEMA.name.equals(tableName) || UserSettingRecord.descriptor.name.equals(tableName) || JobReference.TYPE.name.equals(tableName)|| MultiMediaMessage.definition.name.equals(tableName) || GpsStitchData.SCHEMA.name.equals(tableName) || TimecardHistory.TABLE.name.equals(tableName) || TripMetaData.META_DATA.name.equals(tableName)|| FormDraftRecord.DESCRIPTOR.name.equals(tableName) || FormDraftFieldsRecord.DESCRIPTOR.name.equals(tableName) || CascadeListDraftData.table.name.equals(tableName))
				{
					log.debug("AndroidSQLPersistenceProvider","GOt the table continuing  : "+tableName);
					continue;
				}
				// When we go from version 8 to 9 we can keep the GPS data around
				if( GpsFix.SCHEMA.name.equals(tableName) && oldVersion >= 8 )
					continue;
				if( Trip.tripType.name.equals(tableName) && oldVersion >= 10 && oldVersion < 12
						&& db.query(Trip.tripType.name, null, null, null, null, null, Trip.tripType.primaryKey.name).getCount() > 0 ){
					log.debug("AndroidSQLPersistenceProvider","Trip Table has data. Continuing  : "+tableName);
					continue;
				}

				log.debug("AndroidSQLPersistenceProvider","Deleting table : "+tableName);

				db.execSQL("drop table if exists " + tableName + ";");
			}
			// Cleaning out references to have a clean refresh
			String tableName = UserSettingRecord.descriptor.name;
			String where = UserSettingRecord.descriptor.primaryKey.name + "=?";
            String[] settings = new String[] { "lastFormSyncDatetime",
                                               "lastJobSyncDatetime",
                                               "lastJobTypeSyncDatetime",
                                               "lastMessageSyncDatetime",
                                               "lastPreferenceSyncDatetime",
                                               "lastSyncDatetime",
                                               "vehicleSyncDateTime",
                                               "XORA_DB_VERSION",
                                               "XORA_DB_VERSION_OLD" };
			// Each listed setting key is removed from the settings table, so sync timestamps start
			// again and the version rows below are not duplicated.
			for( int i=0; i<settings.length; i++ )
				db.delete(tableName, where, new String[] {settings[i] });
			                      
			Collection c = registry.values();
			Iterator it = c.iterator();
			while( it.hasNext() )
			{
				ObjectType type = (ObjectType)it.next();

				// Dropped tables are created again; kept tables are left as they are because of
				// "if not exists", so they get no new columns.
				String query = buildCreateTable(type);
				db.execSQL(query);
			}
			// Put the db version in the user settings table
			ContentValues driverVersion = new ContentValues();
			// Records the new and previous schema versions under the same keys that were deleted
			// above.
			driverVersion.put("KEY", "XORA_DB_VERSION");
			driverVersion.put("VALUE", newVersion);
			db.insert(UserSettingRecord.descriptor.name, null, driverVersion); 
			// Put the previous db version
			ContentValues driverVersion2 = new ContentValues();
			driverVersion2.put("KEY", "XORA_DB_VERSION_OLD");
			driverVersion2.put("VALUE", oldVersion);
			db.insert(UserSettingRecord.descriptor.name, null, driverVersion2);
		}

	} // SCHEMA HELPER CLASS END 


	

}
