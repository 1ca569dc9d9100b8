/*
 * Serves Android search suggestions from the app's local records and is otherwise read-only:
 * insert, update and delete change nothing. query takes the search text from the last URI path
 * segment, runs SearchController.runSearch and turns each hit into a row carrying a title, a
 * localized type label, a numeric type code and the record key; that code and key are what
 * SearchController.openSearchResult uses to load the record. onCreate prepares logging, the SQLite
 * store and user settings when the persistence service is absent or not running.
 */
package com.brasatix.biz.search;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.brasatix.biz.job.Job;
import com.brasatix.biz.form.FormRecord;
import com.brasatix.biz.location.Location2;
import com.brasatix.biz.message.Message;
import com.brasatix.biz.timecard.ManagedWorker;
import com.brasatix.collections.SortableList;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.persistence.SqlitePersistenceProvider;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.util.FileLogger;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.UserSettings;
import com.brasatix.device.system.service.ServiceManager;

public class SearchDataProvider extends ContentProvider{

    /**
     * Type codes written to the intent-data column of each row and switched on by
     * SearchController.openSearchResult; the two must agree.
     */
    static final short TYPE_JOB = 1;
    static final short TYPE_LOCATION = 2;
    static final short TYPE_MESSAGE = 3;
    static final short TYPE_FORM = 4;
    static final short TYPE_MANAGEDWORKER = 5;

    @Override
    public int delete(Uri arg0, String arg1, String[] arg2) {
        return 0;
    }

    @Override
    public String getType(Uri arg0) {
        // Every URI reports the same MIME type.
        return "vnd.android.cursor.item/vnd.xora.xoraData";
    }

    @Override
    public Uri insert(Uri arg0, ContentValues arg1) {
        return null;
    }

    @Override
    public boolean onCreate() {
        try{
            // Setup runs only when no running persistence service exists: a file logger is
            // installed unless a log provider is already set, the SQLite store is created and
            // registered, and persisted settings load last.
            if(ServiceManager.getInstance().getPersistenceService()== null || !ServiceManager.getInstance().getPersistenceService().isRunning()){
                if(!Logger2.isProviderSet()){
                    Logger2.setProvider(new FileLogger());
                }
                ServiceManager.getInstance().setRecordStore(new SqlitePersistenceProvider(getContext()));
                ServiceManager.getInstance().registerService(ServiceManager.getInstance().getPersistenceService());
                UserSettings.loadPersistentSettings(); 
            }
            
        }catch(Exception e){
            // Setup failures are printed and swallowed, and the provider still reports successful
            // creation.
            System.out.println("<----------------- Error in starting the SearchProvider........");
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // For a URI ending in /smith the search text is 'smith'; the segment comes back already
        // URL-decoded.
        String query = uri.getLastPathSegment();
        String[] columns = new String[] { "_ID", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_DATA,
                SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA, SearchManager.SUGGEST_COLUMN_SHORTCUT_ID };

        // 50 is the cursor's initial row capacity, not a limit on suggestions.
        final MatrixCursor cursor = new MatrixCursor(columns, 50);

        SortableList<PersistentObject> results = SearchController.runSearch(query);
        for (PersistentObject po : results) {
            Object values[];
            if (po instanceof Job) {
                // _ID is the row count before adding, so rows are numbered 0, 1, 2 in runSearch's
                // order; a skipped hit uses no number.
                values = new Object[] { cursor.getCount(), ((Job) po).getDisplayName(), Localizer.getInstance().getString("jobs.singular"), TYPE_JOB, ((Job) po).getKey(),
                        SearchController.SHORTCUT_ID_TYPE_DONT_ADD_TO_SUGGESTED_RESULTS };
            } else if (po instanceof FormRecord) {
                values = new Object[] { cursor.getCount(), ((FormRecord) po).getTitle(), Localizer.getInstance().getString("forms.singular"), TYPE_FORM, ((FormRecord) po).getKey(),
                        SearchController.SHORTCUT_ID_TYPE_DONT_ADD_TO_SUGGESTED_RESULTS };
            } else if (po instanceof Message) {
                values = new Object[] { cursor.getCount(), ((Message) po).getSubject(), Localizer.getInstance().getString("messages.singular"), TYPE_MESSAGE, ((Message) po).getKey(),
                        SearchController.SHORTCUT_ID_TYPE_DONT_ADD_TO_SUGGESTED_RESULTS };
            } else if (po instanceof ManagedWorker) {
                values = new Object[] { cursor.getCount(), ((ManagedWorker) po).getDisplayName(), Localizer.getInstance().getString("supervisor.viewStatus.title"), TYPE_MANAGEDWORKER, ((ManagedWorker) po).getKey(),
                        SearchController.SHORTCUT_ID_TYPE_DONT_ADD_TO_SUGGESTED_RESULTS };
            } else if (po instanceof Location2) {
                values = new Object[] { cursor.getCount(), ((Location2) po).getName(), Localizer.getInstance().getString("locations.singular"), TYPE_LOCATION, ((Location2) po).getKey(),
                        SearchController.SHORTCUT_ID_TYPE_DONT_ADD_TO_SUGGESTED_RESULTS };
            } else {
                // Hits of any other type are left out of the suggestions.
                continue;
            }
            cursor.addRow(values);
        }

        return cursor;

    }

    @Override
    public int update(Uri arg0, ContentValues arg1, String arg2, String[] arg3) {
        return 0;
    }

}
