/*
 * Keeps a draft copy of a cascade list for each version. Each record is loaded by its version
 * string and holds the whole list of CascadeListData rows in CASCASELIST and an item count in
 * COUNT_VALUE. findRootItems and findChildren load that record and filter its list in memory
 * rather than querying rows. Root rows are recognised by PARENT_ID and ITEM_ID both being -2, the
 * same marker CascadeListData uses.
 */
package com.brasatix.biz.form;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.SortableList;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.system.service.ServiceManager;

public class CascadeListDraftData extends PersistentObject {
    
    private static final EnumerableHashMap columns = new EnumerableHashMap();
    public static final ObjectType table;
    
    
    static {
        columns.put(Integer.toString(0), new Column[] {
                new Column("VERSION", (byte) 7, 1), 
                new Column("CASCASELIST", (byte) 9), 
                new Column("COUNT_VALUE", (byte) 2)
        });
        
        table = new ObjectType("CascadeListDraftData", columns, CascadeListDraftData.class);
        
    }
    
    public CascadeListDraftData() {
        super(table);
    }
    
    /**
     * numItems is stored as given and is not checked against the size of cascadeList.
     */
    public CascadeListDraftData(String version, SortableList cascadeList, int numItems) {
        super(table);
        setValue("VERSION", (Object) version);
        setValue("CASCASELIST", cascadeList) ; 
        setInt("COUNT_VALUE", numItems);
    }
    
    public static SortableList findRootItems(String version) {
        CascadeListDraftData cascadeListDraftData =  (CascadeListDraftData) findByVersion(version);
        SortableList cascadeListData = new SortableList();
        if(cascadeListDraftData != null) {
            SortableList list = (SortableList) cascadeListDraftData.get("CASCASELIST"); 
            // A record with no list returns null at once; a list with no root row also returns
            // null further down.
            if(list == null)
                return null;
            if(list.size() > 0) {
                int parentId;
                int itemId;
                for(int i = 0; i < list.size(); i++) {
                    CascadeListData cld = (CascadeListData) list.get(i);
                    if(cld != null) {
                        // IDs are read through toString and then parsed, so a missing value throws
                        // NullPointerException and non-numeric text throws NumberFormatException.
                        parentId = Integer.parseInt(cld.get("PARENT_ID").toString());
                        itemId = Integer.parseInt(cld.get("ITEM_ID").toString());
                        if(parentId == -2 && itemId == -2)
                            cascadeListData.add(cld);
                    }
                }
            }
        }
        // No root row means no list, like CascadeListData.findRootItemsByVersion.
        if(cascadeListData.size() == 0)
            return null;
        // If there are several root rows, only the first is used;
        // CascadeListData.findRootItemsByVersion returns null in that case instead.
        String displayValue = ((CascadeListData)(cascadeListData.get(0))).getDisplayValue();
        return StringUtils.splitOnChar(displayValue, '\u007f');
    }
    
    /**
     * Returns the rows whose PARENT_ID equals itemId; for example, 7 selects the children of item
     * 7. It returns an empty list when no draft exists or nothing matches, but null when the draft
     * has no list.
     */
    public static SortableList findChildren(String version, int itemId /*parent*/) {
        CascadeListDraftData cascadeListDraftData =  (CascadeListDraftData)findByVersion(version);
        SortableList cascadeListData = new SortableList();
        if(cascadeListDraftData != null) {
            SortableList list = (SortableList) cascadeListDraftData.get("CASCASELIST"); 
            if(list == null)
                return null;
            if(list.size() > 0) {
                int parentId;
                for(int i = 0; i < list.size(); i++) {
                    CascadeListData cld = (CascadeListData) list.get(i);
                    if(cld != null) {
                        parentId = Integer.parseInt(cld.get("PARENT_ID").toString());
                        if(parentId == itemId)
                            cascadeListData.add(cld);
                    }
                }
            }
        }
        return cascadeListData;
    }
    
    public static int getCount(String version){
        int count = 0;
        // Loads the record directly, in the same way as findByVersion; with no draft for the
        // version, the count stays 0.
        CascadeListDraftData cascadeListDraftData =  (CascadeListDraftData)ServiceManager.getInstance().getPersistenceService().load(CascadeListDraftData.table, version);
        if(cascadeListDraftData != null) 
            count = Integer.parseInt(cascadeListDraftData.get("COUNT_VALUE").toString());
        return count;
    }
    
    public static CascadeListDraftData findByVersion(String version) {
        return (CascadeListDraftData) ServiceManager.getInstance().getPersistenceService().load(CascadeListDraftData.table, version);
    }
    
} // end of class
