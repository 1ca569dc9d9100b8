package com.brasatix.biz.form;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.SortableList;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.system.service.ServiceManager;

public class CascadeListData extends PersistentObject {
    
    private static final EnumerableHashMap columns = new EnumerableHashMap();
    public static final ObjectType table;
    private static final String versionQuery;
    private static final String rootFilter;
    
    static {
        columns.put(Integer.toString(0), new Column[] { new Column("FORM_ID", (byte) 2),
                new Column("VERSION", (byte) 7),  new Column("ITEM_ID", (byte) 2),
                new Column("PARENT_ID", (byte) 2),
                new Column("DISPLAY_VALUE", (byte) 7) });
        
        table = new ObjectType("CascadeListData", columns, CascadeListData.class);
        
        // Ends with "VERSION=" and no value; for version v1, findRootItemsByVersion produces
        // "PARENT_ID=-2 AND ITEM_ID=-2 AND VERSION='v1'".
        rootFilter = new StringBuffer().append("PARENT_ID").append("=")
                .append(-2).append(" AND ").append("ITEM_ID")
                .append("=").append(-2).append(" AND ")
                .append("VERSION").append("=").toString();
        
        // The form ID is appended unquoted; formId 12 gives "SELECT DISTINCT(VERSION) FROM
        // CascadeListData WHERE FORM_ID=12".
        versionQuery = new StringBuffer("SELECT DISTINCT(").append("VERSION")
                .append(") FROM CascadeListData WHERE ").append("FORM_ID").append("=").toString();
    }
    
    public CascadeListData() {
        super(table);
    }
    
    public CascadeListData(int formId, String version, int itemId, int parentId,
            String displayValue) {
        super(table);
        setInt("FORM_ID", formId);
        setValue("VERSION", (Object) version);
        setInt("ITEM_ID", itemId);
        setInt("PARENT_ID", parentId);
        setValue("DISPLAY_VALUE", (Object) displayValue);
    }
    
    // Doubles single quotes so a value can be embedded in a quoted SQL literal
    private static String escapeSql(String value) {
        // Example: O'Neil becomes O''Neil. Null stays null, and when null is appended or
        // concatenated it becomes the text "null".
        return value == null ? null : value.replace("'", "''");
    }
    
    public static SortableList queryVersionsByForm(int formId) {
        return ServiceManager.getInstance().getPersistenceService().findByName(versionQuery + formId, (byte) 7);
    }
    
    /**
     * Example: version a'b with parent 5 gives "VERSION='a''b' AND PARENT_ID=5".
     */
    public static String versionParentClause(String version, int parentId) {
        return "VERSION='" + escapeSql(version) + "' AND PARENT_ID=" + parentId;
    }
    
    public static void deleteByVersion(String version) {
    	// A blank or null version ends the method before any statement is built, so nothing is
    	// deleted.
    	if (StringUtils.isBlank(version))
    		return;
    	
    	StringBuffer query = new StringBuffer();
        query.append("DELETE FROM CascadeListData");
        query.append(" WHERE VERSION='");
        query.append(escapeSql(version)).append("'");  
        
        ServiceManager.getInstance().getPersistenceService().exists(query.toString());
    }
    
    public static SortableList findRootItemsByVersion(String version) {
    	StringBuffer query = new StringBuffer();
        query.append(CascadeListData.rootFilter).append("'").append(escapeSql(version)).append("'");
        
        SortableList result = ServiceManager.getInstance().getPersistenceService().queryWhere(CascadeListData.table, query.toString(), null);
        // Only a single matching root row is accepted; zero rows and duplicate root rows both
        // yield null.
        if (result.size() == 0) {
            return null;
        }
        else if (result.size() > 1) {
            return null;
        }
        CascadeListData cascadeListData = (CascadeListData)result.get(0);
        return StringUtils.splitOnChar(cascadeListData.getDisplayValue(), '\u007f');
    }
    
    public static SortableList findByVersion(String version) {
    	StringBuffer query = new StringBuffer();
        query.append("Select * from CascadeListData").append(" where ");
        query.append("VERSION = '").append(escapeSql(version)).append("'");  
        // Passes a full SELECT statement and no third argument, whereas findRootItemsByVersion
        // passes only a condition plus null.
        return ServiceManager.getInstance().getPersistenceService().queryWhere(CascadeListData.table, query.toString());
    }
    
    
    public int getItemId() {
        return getInt("ITEM_ID");
    }
    
    public String getDisplayValue() {
        return getString("DISPLAY_VALUE");
    }
    
    public String getVersion() {
        return getString("VERSION");
    }
    
    @Override
    public String toString() {
        return getString("DISPLAY_VALUE");
    }
    
} // end of class
