/*
 * Defines the "UserSetting" persistent type with a KEY and a VALUE column. The static block builds
 * the column table and the descriptor once, when the class loads. Both constructors pass that
 * shared descriptor to PersistentObject, and the two-argument form also fills in both columns.
 */
package com.brasatix.biz.auth;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;

/**
 * The persistence object for storage of user settings
 * 
 */
public class UserSettingRecord extends PersistentObject
{
    private static final EnumerableHashMap fieldDefinitions;
    public static final ObjectType descriptor;

    public UserSettingRecord()
    {
        super(descriptor);
    }

    public UserSettingRecord(String key, String value)
    {
        super(descriptor);
        // The casts to Object pick the setValue overload that takes an Object.
        setValue("KEY", (Object)key);
        setValue("VALUE", (Object)value);
    }

    static
    {
        fieldDefinitions = new EnumerableHashMap();
        // The single column set is stored under the key "0". KEY is declared before VALUE and
        // takes one more argument than VALUE does.
        fieldDefinitions.put(Integer.toString(0), new Column[] { new Column("KEY", (byte)7, 1), new Column("VALUE", (byte)7) });
        descriptor = new ObjectType("UserSetting", fieldDefinitions, com.brasatix.biz.auth.UserSettingRecord.class);
    }
}
