/*
 * Wraps a RecordStore behind synchronized query, load, save and delete methods, many of the query
 * and count methods passing a fixed 24 to the store alongside the caller's arguments. After a
 * write the service runs ensureTransaction, which commits through the Committable listener at once
 * unless the current thread has a flag in threadFlags. A flagged thread defers the commit by
 * turning its flag TRUE, and endThread later removes the flag and commits if one was owed. start
 * initializes the store, sets state 2 and copies rows from the tables listed for a stored old
 * version back through save; stop closes the store and sets state 0.
 */
package com.brasatix.device.persistence;

import com.brasatix.biz.auth.UserSettingRecord;
import com.brasatix.collections.SortableList;
import com.brasatix.device.system.service.ManagedService;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.ServiceIdentifiers;
import com.brasatix.device.util.StringUtils;

import java.util.Hashtable;

/**
 * The intention for this class is to abstract away the creation and initialization of the database,
 * the execution of queries, get what you requested to the user of this class, while hiding all of
 * the underlying database access.
 */
public class PersistenceService extends ManagedService {
    private final static Logger2 log = Logger2.getLogger("Persistence");

    /**
     * When null, ensureTransaction does nothing, so writes run no commit check at all until
     * setTransactionListener is called.
     */
    protected Committable transactionListener;
    protected RecordStore store;
    /**
     * Maps a thread's name to a Boolean deferral flag; names, not Thread objects, are the keys, so
     * threads sharing a name share one flag. setThreadFlag, resetThreadFlag and endThread touch it
     * without the service lock and depend on Hashtable's own synchronized methods.
     */
    protected Hashtable threadFlags;

    public PersistenceService(RecordStore store) {
        super("Persistence");
        this.store = store;
        this.threadFlags = new Hashtable();
    }

    /**
     * Acts only when a listener is set. With no flag for this thread's name the write is committed
     * now; a FALSE flag becomes TRUE to record a commit owed to endThread; a TRUE flag is left
     * alone, so further writes add nothing until endThread.
     */
    private void ensureTransaction() {
        if (transactionListener != null) {
            Boolean broker = (Boolean) threadFlags.get(Thread.currentThread().getName());
            if (broker == null) {
                //does not have any threadFlags for this thread, so go ahead and commit
                transactionListener.commit();
            } else {
                if (!broker.booleanValue()) {
                    threadFlags.put(Thread.currentThread().getName(), Boolean.TRUE);
                }
            }
        }
    }

    /**
     * The store updates the record's row or inserts one, before the commit check so the commit
     * covers this write; its result (2 updated, 1 inserted) is passed back unchanged.
     */
    public synchronized int save(PersistentObject pobj) {
        int i = store.save(pobj);
        ensureTransaction();
        return i;
    }

    /**
     * Here the category argument fills the category slot of queryRecords, like the other
     * overloads.
     */
    public synchronized SortableList query(ObjectType type, int category) {
        return store.queryRecords(type, null, category, 24);
    }

    public synchronized SortableList query(ObjectType type, RecordCondition rc) {
        // No category is given here, so 0 is passed in its place.
        return store.queryRecords(type, rc, 0, 24);
    }

    public synchronized SortableList query(ObjectType type, RecordCondition rc, int cat) {
        return store.queryRecords(type, rc, cat, 24);
    }

    public synchronized SortableList queryOrdered(ObjectType type, RecordCondition rc, int cat, String order) {
        // Any order other than asc or desc, ignoring case, becomes desc, null and blank included;
        // a valid value keeps its case, so "ASC" is passed as "ASC" while "up" becomes "desc".
        String sort = order;
        if (StringUtils.isBlank(sort) ||
                (!"asc".equalsIgnoreCase(order) && !"desc".equalsIgnoreCase(order))) {
            sort = "desc";
        }
        return store.queryRecordsSorted(type, rc, cat, 24, sort);
    }

    public synchronized SortableList queryOrderedBy(ObjectType type, RecordCondition rc, int cat, String order, String nameOrIndex) {
        return store.queryRecordsFiltered(type, rc, cat, 24, order, nameOrIndex);
    }

    public synchronized SortableList queryWhere(ObjectType type, String expression) {
        return store.queryByName(type, expression);
    }

    public synchronized SortableList queryWhere(ObjectType type, String expression, RecordCondition rc) {
        return store.queryByNameAndKey(type, expression, rc, 24);
    }

    public synchronized SortableList findByName(String tableName, byte settingType) {
        // A blank table name returns null, not an empty list, so callers must check for null.
        if (StringUtils.isBlank(tableName)) {
            return null;
        } else {
            return store.queryByType(tableName, settingType);
        }
    }

    public synchronized PersistentObject loadObject(ObjectType type, Object key, int cat) {
        return this.store.findRecord(type, key, cat);
    }

    /**
     * Deletes every stored row of the type, then runs the commit check.
     */
    public synchronized void delete(ObjectType type) {
        store.deleteAll(type);
        ensureTransaction();
    }

    public synchronized void saveAll(ObjectType type, SortableList list) {
        // A null type or list, or an empty list, returns before the store is touched and without a
        // commit check.
        if (type == null || list == null || list.size() == 0) {
            return;
        }

        store.saveAll(type, list);
        ensureTransaction();
    }

    public synchronized void deleteObject(ObjectType type, Object obj) {
        store.delete(type, obj);
        ensureTransaction();
    }

    public void setTransactionListener(Committable listener) {
        this.transactionListener = listener;
    }

    /**
     * Overwrites any flag the thread already had, so setting false after a deferred write replaces
     * the pending TRUE.
     */
    public void setThreadFlag(boolean broker) {
        threadFlags.put(Thread.currentThread().getName(), new Boolean(broker));
    }

    public synchronized void clearStore(boolean channelingADT, boolean enabled) {
        log.info("PersistenceService", "Clearing persistence");
        // The store's enabled state is set first; the commit check runs only when channelingADT is
        // true.
        store.setEnabled(enabled);
        if (channelingADT) {
            ensureTransaction();
        }
    }

    public synchronized boolean exists(String tableName) {
        if (StringUtils.isBlank(tableName)) {
            return false;
        } else {
            return store.isTable(tableName);
        }
    }

    public synchronized int count(ObjectType type, RecordCondition rc) {
        return store.countRows(type, rc, 24);
    }

    public synchronized SortableList queryAll(ObjectType type) {
        return this.store.queryRecords(type, null, 0, 24);
    }

    public synchronized PersistentObject load(ObjectType type, Object key) {
        // Looks up by key with the fixed category 24 through loadObject.
        return loadObject(type, key, 24);
    }

    public void resetThreadFlag() {
        setThreadFlag(false);
    }

    public synchronized void remove(PersistentObject pobj) {
        store.delete(pobj);
        ensureTransaction();
    }

    /**
     * Unlike exists, this asks store.exists rather than store.isTable and takes no lock; both
     * return false for a blank name.
     */
    public boolean hasTable(String tablename) {
        if (StringUtils.isBlank(tablename)) {
            return false;
        } else {
            return store.exists(tablename);
        }
    }

    public synchronized int countAll(ObjectType type) {
        return this.store.countRows(type, null, 24);
    }

    public void endThread() {
        // The flag is removed before ensureTransaction runs, so that call finds no flag and
        // commits; calling it first would only set the flag TRUE again. A FALSE or missing flag
        // means no write was deferred, so nothing is committed.
        Boolean broker = (Boolean) threadFlags.remove(Thread.currentThread().getName());
        if ((broker != null) && broker.booleanValue()) {
            ensureTransaction();
        }
    }

    @Override
    public void start() {
        // The store is initialized before the state change and before the version lookup below
        // reads from it.
        this.store.initialize();
        setState(2);
        //Check for the old db version in the table
        UserSettingRecord usRecord = (UserSettingRecord) load(UserSettingRecord.descriptor, "XORA_DB_VERSION_OLD");
        log.debug("PersistenceService", "OLD DB VERSION Object is : " + usRecord);

        // When no record exists under that key, start copies nothing.
        if (usRecord != null) {
            int version = usRecord.getInt("VALUE");
            String[] tableNames = ServiceIdentifiers.getServiceNames(version);
            if (tableNames != null && tableNames.length > 0) {
                for (int i = 0; i < tableNames.length; i++) {
                    String tableName = tableNames[i];
                    log.debug("PersistenceService", "Upgrade Check : TableName : " + tableName);
                    // The stored version is passed as the category, so rows filed under that
                    // version are read through the type registered for the table name.
                    SortableList old = query((ObjectType) RecordStore.registry.get(tableName), version);
                    log.error("PersistenceService", "Upgrade Check : Data Size : " + old.size());
                    for (int x = 0; x < old.size(); x++) {
                        // Each row goes back through save, which runs the commit check per row; on
                        // a thread with no flag and a listener set, that is one commit per row.
                        // start itself takes no lock, but each query and save does.
                        save((PersistentObject) old.get(x));
                    }
                }
            }
        }
    }

    @Override
    public void stop() {
        this.store.close2();
        setState(0);
    }
}
