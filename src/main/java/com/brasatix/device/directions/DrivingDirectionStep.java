/*
 * Persistent record for one route step, holding a sequence number and the direction text. Every
 * instance shares the static DESCRIPTOR, built from one column set stored under key "0".
 */
package com.brasatix.device.directions;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;

public class DrivingDirectionStep extends PersistentObject {
    private static final EnumerableHashMap fieldDefinitions = new EnumerableHashMap();

    public static final ObjectType DESCRIPTOR;

    static {

        final Column[] col1 = new Column[] {
            new Column( "SEQUENCE_NUMBER", (byte) 2, 1 ),
            new Column( "DIRECTION_STRING", (byte) 7 )
        };
        fieldDefinitions.put( Integer.toString( 0 ), col1 );

        DESCRIPTOR = new ObjectType( "DrivingDirectionStep", fieldDefinitions, DrivingDirectionStep.class );
    }

    public DrivingDirectionStep() {
        super( DESCRIPTOR );
    }

    /**
     * Builds a step from a DIR tag's SN and TXT values, as DirectionsNetworkTask does.
     */
    public DrivingDirectionStep( final int seq, final String directionDetails ) {
        super( DESCRIPTOR );

        this.setInt( "SEQUENCE_NUMBER", seq );
        this.setValue( "DIRECTION_STRING", (Object) directionDetails );
    }

    public String getDirectionString() {

        // Reads the text that the two-argument constructor stored under DIRECTION_STRING.
        return getString( "DIRECTION_STRING" );
    }
}
