/*
 * Persistent key/value record built on PersistentObject, with a schema created once when the class
 * loads. The two-argument constructor fills both columns, and getKey2 and getValue read them back
 * as strings.
 */
package com.brasatix.device;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;

public class DeviceProperty extends PersistentObject {

    private static final EnumerableHashMap fieldMap = new EnumerableHashMap();
    public static final ObjectType schema;
    
    static {
    	// The columns are stored in the field map under the key "0"; KEY gets an extra argument of
    	// 1 that VALUE lacks.
    	fieldMap.put(Integer.toString(0), new Column[]{
            new Column("KEY", (byte) 7, 1),
            new Column("VALUE", (byte) 7)
        });
        schema = new ObjectType("DeviceProperty", fieldMap, DeviceProperty.class);
    }

    public DeviceProperty(){
        super(schema);
    }
    
    public DeviceProperty(String key, String value){
        super(schema); setValue("KEY", (Object) key);
        setValue("VALUE", (Object) value);
    }
    
    public String getKey2(){
        return getString("KEY");
    }
    
    public String getValue(){
    	return getString("VALUE");
    }
}
