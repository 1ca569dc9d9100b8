package com.brasatix.biz.location;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.util.StringUtils;

/**
 * Address defines a representation of a geographical address. Besides its
 * textual components (street, suite, city, state, zip and country) an address
 * may carry a latitude and longitude.
 * 
 */
public class Address extends PersistentObject {
    /**
     * Schema revisions keyed by the revision number as a string; each entry lists the persisted
     * columns in order, so an existing revision must not be edited once stored data depends on it.
     */
    private static final EnumerableHashMap fieldDefinitions = new EnumerableHashMap();
    static {
        // Revision 1 is revision 0 plus IS_OVERRIDDEN_COORDINATE; new columns go at the end so the
        // earlier columns keep their positions.
        fieldDefinitions.put(Integer.toString(1), new Column[] {
                new Column("STREET", (byte) 7),
                new Column("SUITE", (byte) 7),
                new Column("CITY", (byte) 7),
                new Column("STATE", (byte) 7),
                new Column("ZIP", (byte) 7),
                new Column("COUNTRY", (byte) 7),
                new Column("LATITUDE", (byte) 3),
                new Column("LONGITUDE", (byte) 3),
                new Column("IS_OVERRIDDEN_COORDINATE", (byte) 6) });

        // Initial revision
        fieldDefinitions.put(Integer.toString(0), new Column[] {
                new Column("STREET", (byte) 7),
                new Column("SUITE", (byte) 7),
                new Column("CITY", (byte) 7),
                new Column("STATE", (byte) 7),
                new Column("ZIP", (byte) 7),
                new Column("COUNTRY", (byte) 7),
                new Column("LATITUDE", (byte) 3),
                new Column("LONGITUDE", (byte) 3)});
    }

    public static final ObjectType ADDRESS_TYPE = new ObjectType("Address",
            fieldDefinitions, Address.class) {
        @Override
        public int getOptions(int clientApiVersion) {
            // Clients at API version 21 or below get option 0 and newer clients option 1, so the
            // cutoff decides which clients see the IS_OVERRIDDEN_COORDINATE change.
            if(clientApiVersion <= 21) {
                return 0;
            }
            return 1;
        }
    };

    /**
     * Creates an empty <code>Address</code>.
     */
    public Address() {
        super(ADDRESS_TYPE);
    }

    /**
     * Creates a new <code>Address</code> with the provided components.
     * 
     * @param street address of the physical location
     * @param suite suite portion of this address
     * @param city city portion of this address
     * @param state state portion of this address
     * @param zip zip code portion of this address
     * @param country country portion of this address
     */
    public Address(String street, String suite, String city, String state, String zip,
            String country) {
        super(ADDRESS_TYPE);
        // The casts pick the Object overload of setValue, so a null component is passed through
        // unchanged.
        setValue("STREET", (Object) street);
        setValue("SUITE", (Object) suite);
        setValue("CITY", (Object) city);
        setValue("STATE", (Object) state);
        setValue("ZIP", (Object) zip);
        setValue("COUNTRY", (Object) country);
    }

    /**
     * Returns a text representation of this <code>Address</code>, including
     * only the street, suite, city, state and zip. If none of these are set,
     * the localized "no address" text is returned.
     * 
     * @param toLines if true will use new lines, else keeps the address on one line
     * @return <code>String</code> containing the text form of this address
     */
    public String format(boolean toLines) {
        // The fallback text is looked up on every call, even when the address has text and the
        // lookup is not used.
        String noAddress = com.brasatix.device.resources.Localizer.getInstance().getString(
                "address.noaddress");
        StringBuffer buffer = new StringBuffer();
        // STREET takes an empty separator because it is first; each later part brings its own
        // separator. For example, with street "1 Main", city "Springfield", state "IL" and zip
        // "62701" on one line, the result depends on how StringUtils.append handles an empty
        // buffer or value.
        StringUtils.appendIfNotEmpty(buffer, getString("STREET"), "");
        StringUtils.appendIfNotEmpty(buffer, getString("SUITE"), toLines ? "\n" : ", ");
        StringUtils.appendIfNotEmpty(buffer, getString("CITY"), toLines ? "\n" : " ");
        StringUtils.appendIfNotEmpty(buffer, getString("STATE"), ", ");
        StringUtils.appendIfNotEmpty(buffer, getString("ZIP"), " ");
        // The localized "no address" text is returned only when nothing at all was appended;
        // COUNTRY is never included.
        return buffer.length() > 0 ? buffer.toString() : noAddress;
    }

    /**
     * Returns true if the coordinates are set for this <code>Address</code>.
     * 
     * @return true if the coordinates are set for this <code>Address</code>
     */
    public boolean hasCoordinates() {
        // Both keys must be present; a single coordinate counts as no coordinates, and a value of
        // 0.0 still counts as present.
        return containsKey("LATITUDE") && containsKey("LONGITUDE");
    }

    /**
     * Returns true if any of the street, suite, city, state or zip of this
     * <code>Address</code> is set.
     * 
     * @return true if any of these textual components of this <code>Address</code> is set
     */
    public boolean hasAddressText() {
        // A value made only of spaces counts as unset. Each getter is dereferenced, so this relies
        // on getString not returning null for a missing field.
        return getStreet().trim().length() > 0
                || getSuite().trim().length() > 0
                || getCity().trim().length() > 0
                || getState().trim().length() > 0
                || getZip().trim().length() > 0;
    }

    /**
     * Returns the street of this <code>Address</code>.
     * 
     * @return <code>String</code> containing the street
     */
    public String getStreet() {
        return getString("STREET");
    }

    /**
     * Returns the city of this <code>Address</code>.
     * 
     * @return <code>String</code> containing the city
     */
    public String getCity() {
        return getString("CITY");
    }

    /**
     * Returns the state of this <code>Address</code>.
     * 
     * @return <code>String</code> containing the state
     */
    public String getState() {
        return getString("STATE");
    }

    /**
     * Returns the zip code of this <code>Address</code>.
     * 
     * @return <code>String</code> containing the zip code
     */
    public String getZip() {
        return getString("ZIP");
    }

    /**
     * Returns the country of this <code>Address</code>.
     * 
     * @return <code>String</code> containing the country
     */
    public String getCountry() {
        return getString("COUNTRY");
    }

    /**
     * Returns the latitude of this <code>Address</code>.
     * 
     * @return <code>double</code> representing the latitude
     */
    public double getLatitude() {
        return getDouble("LATITUDE");
    }

    /**
     * Returns the longitude of this <code>Address</code>.
     * 
     * @return <code>double</code> representing the longitude
     */
    public double getLongitude() {
        return getDouble("LONGITUDE");
    }

    /**
     * Returns the suite of this <code>Address</code>.
     * 
     * @return <code>String</code> containing the suite
     */
    public String getSuite() {
        return getString("SUITE");
    }

    /**
     * Reads the column added in revision 1, so it can only be set on records stored under that
     * revision.
     */
    public boolean isOverriddenCoordinate() {
        return getBoolean("IS_OVERRIDDEN_COORDINATE");
    }

}
