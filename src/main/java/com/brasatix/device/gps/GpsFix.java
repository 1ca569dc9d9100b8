/*
 * Defines a persistable GPS fix record and reads its values back by column name. Two column
 * layouts are registered under the keys "0" and "1". The second repeats the first and adds
 * SATELLITE_COUNT, GPS_MODE and IS_CELL_SITE_FIX, which AndroidGpsProvider.buildFix fills. Every
 * constructor passes the SCHEMA built from these layouts to the PersistentObject base, and the
 * getters are plain reads of the same column names.
 */
package com.brasatix.device.gps;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.util.ArcTrig;

import java.util.Date;

public class GpsFix extends PersistentObject
{
    /**
     * Maps a layout key string to its column array. The static block below fills it before SCHEMA
     * is built from it, because static initializers run in textual order.
     */
    private static final EnumerableHashMap fieldDefinitions = new EnumerableHashMap();

    static
    {
        fieldDefinitions.put(Integer.toString(0), new Column[] {
                new Column("TIME_STAMP", (byte) 5, 1),
                new Column("STATUS_CODE", (byte) 2),
                new Column("STATUS_MESSAGE", (byte) 7),
                new Column("HORIZONTAL_ACCURACY", (byte) 3),
                new Column("VERTICAL_ACCURACY", (byte) 3),
                new Column("LATITUDE", (byte) 3),
                new Column("LONGITUDE", (byte) 3),
                new Column("ALTITUDE", (byte) 3),
                new Column("SPEED", (byte) 3),
                new Column("DIRECTION", (byte) 3)
        });
        
        fieldDefinitions.put(Integer.toString(1), new Column[] {
                new Column("TIME_STAMP", (byte) 5, 1),
                new Column("STATUS_CODE", (byte) 2),
                new Column("STATUS_MESSAGE", (byte) 7),
                new Column("HORIZONTAL_ACCURACY", (byte) 3),
                new Column("VERTICAL_ACCURACY", (byte) 3),
                new Column("LATITUDE", (byte) 3),
                new Column("LONGITUDE", (byte) 3),
                new Column("ALTITUDE", (byte) 3),
                new Column("SPEED", (byte) 3),
                new Column("DIRECTION", (byte) 3),
                new Column("SATELLITE_COUNT", (byte) 2),
                new Column("GPS_MODE", (byte) 2),
                new Column("IS_CELL_SITE_FIX", (byte) 6)
        });
    }

    public static final ObjectType SCHEMA = new ObjectType("GpsFix", fieldDefinitions, GpsFix.class)
    {
        // Gives option 0 for column types 6 and 7 and option 1 for every other type.
        @Override
        public int getOptions(int columnType)
        {
            switch (columnType)
            {
                case 6:
                case 7:
                    return 0;
                default:
                    return 1;
            }
        }
    };

    public GpsFix()
    {
        super(SCHEMA);
    }

    public GpsFix(int statusCode, long timestamp)
    {
        super(SCHEMA);
        setInt("STATUS_CODE", statusCode);
        setValue("TIME_STAMP", new Date(timestamp));
    }

    public GpsFix(int statusCode, String statusMessage, long timestamp)
    {
        super(SCHEMA);
        setInt("STATUS_CODE", statusCode);
        setValue("STATUS_MESSAGE", statusMessage);
        setValue("TIME_STAMP", new Date(timestamp));
    }

    /**
     * Great-circle distance from this fix to the given point by the spherical law of cosines: the
     * central angle in radians, from ArcTrig.acos, times the radius 3963.
     */
    public double compareDoubles(double latitude2, double longitude2)
    {
        double radius = 3963;
        double aLatitude = Math.toRadians(getLatitude());
        double aLongitude = Math.toRadians(getLongitude());
        double bLatitude = Math.toRadians(latitude2);
        double bLongitude = Math.toRadians(longitude2);

        double totalRadius = ArcTrig.acos(Math.sin(aLatitude) * Math.sin(bLatitude)
                + Math.cos(aLatitude) * Math.cos(bLatitude) * Math.cos(bLongitude - aLongitude));

        return radius * totalRadius;
    }
    
    /**
     * Valid means status code 0 and a non-zero latitude, so a fix at latitude exactly 0 counts as
     * invalid.
     */
    public boolean isValid()
    {
    	return getInt("STATUS_CODE") == 0 && getDouble("LATITUDE") != 0;
    }

    public double getLatitude()
    {
        return getDouble("LATITUDE");
    }

    public double getLongitude()
    {
        return getDouble("LONGITUDE");
    }

    public float getDirection()
    {
        return getFloat("DIRECTION");
    }

    public int getStatusCode()
    {
        return getInt("STATUS_CODE");
    }

    public String getStatusMessage()
    {
        return getString("STATUS_MESSAGE");
    }

    public double getSpeed()
    {
        return getDouble("SPEED");
    }

    public long getTimeStamp()
    {
        return getLong("TIME_STAMP");
    }

    /**
     * Milliseconds since TIME_STAMP; negative when the stamp lies in the future.
     */
    public long getAge()
    {
        return System.currentTimeMillis() - getLong("TIME_STAMP");
    }

    public double getHorizontalAccuracy()
    {
        // -1.0 is passed as the fallback value to getDoubleOr.
        return getDoubleOr("HORIZONTAL_ACCURACY", -1.0);
    }

    @Override
    public String toString()
    {
        return "GpsFix: SC: " + getStatusCode() + ", TS: " + getLong("TIME_STAMP") + ", SM: "
                + getString("STATUS_MESSAGE");
    }
}
