/*
 * Network task that asks the server for a driving route. writeRequest sends the user, device,
 * current time, GPS fix and destination address as one MDM1007 XML element. parseResponse reads
 * back the server time and adds one DrivingDirectionStep per DIR tag to steps. Callers read the
 * steps, and the request they belong to, once the task completes, as InternalRoutingProvider does
 * in onComplete.
 */
package com.brasatix.device.directions;

import com.brasatix.biz.location.Address;
import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.SortableList;
import com.brasatix.device.Application;
import com.brasatix.device.communication.task.NetworkTask;
import com.brasatix.device.gps.GpsFix;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.util.DateUtils2;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.xml.XmlReader;
import com.brasatix.device.util.xml.XmlTagNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/*
 * A version of the DirectionsNetworkTask for the on device navigation.
 */
public class DirectionsNetworkTask extends NetworkTask {

    private static final Logger2 log = Logger2.getLogger( "NetworkIO" );

    private GpsFix gps;
    private Date serverTime;
    /**
     * Filled by parseResponse in the order the DIR tags arrive. getSteps returns this same list,
     * not a copy, so changes made by callers show up here.
     */
    private SortableList steps = new SortableList();
    /**
     * Holds the attributes of the tag read last; after parsing, those of the final tag.
     */
    private EnumerableHashMap response;
    private DirectionsRequest request;

    public DirectionsNetworkTask( final GpsFix gps, final DirectionsRequest request ) {
        super( Localizer.getInstance().getString( "dd.buildingroute" ), "MDM1007", "MDM9" );

        this.gps = gps;
        this.request = request;
    }

    @Override
    protected void parseResponse( final InputStream in ) {
        DrivingDirectionStep step;

        final XmlReader reader = this.readResponse( in );

        this.response = reader.getAttributes();
        // The root attributes are read first; their DTM value is parsed as a compact timestamp.
        this.serverTime = DateUtils2.parseCompact( (String) this.response.get( "DTM" ) );

        for ( ;; ) {
            final String tagName = reader.readTag();
            if ( tagName == null ) {
                break;
            }

            // Attributes are fetched for every tag, but only DIR tags become steps; any other tag
            // is skipped.
            this.response = reader.getAttributes();

            if ( "DIR".equals( tagName ) ) {
                // SN must be an integer string, or Integer.parseInt throws NumberFormatException
                // and parsing stops.
                step = new DrivingDirectionStep( Integer.parseInt( (String) this.response.get( "SN" ) ), (String) this.response.get( "TXT" ) );
                steps.add( step );
                log.info( "DDCommTask", "***" + Integer.parseInt( (String) this.response.get( "SN" ) ) + "**-**" + this.response.get( "TXT" ) );
            }
        }
    }

    @Override
    public void writeRequest( final OutputStream out ) throws IOException {
        XmlTagNode node;
        final XmlTagNode root = new XmlTagNode( "MDM1007" );
        root.addAttribute( "U", Application.getInstance().getUserSettings().getWorkId() );
        root.addAttribute( "DID", Application.getInstance().getEngine().getDeviceId() );
        root.addAttribute( "DTM", DateUtils2.toCompactString( this.now() ) );

        XmlTagNode gpsNode = new XmlTagNode( "OGPS" );
        gpsNode.addAttribute( "CLAT", gps.getLatitude() );
        gpsNode.addAttribute( "CLON", gps.getLongitude() );
        root.addChild( gpsNode );

        node = new XmlTagNode( "DADR" );
        Address address = request.getAddress();
        node.addAttribute( "L", address.getStreet() );
        node.addAttribute( "C", address.getCity() );
        node.addAttribute( "S", address.getState() );
        node.addAttribute( "Z", address.getZip() );
        // LAT and LON are sent only when the address carries coordinates; otherwise the server
        // gets just street, city, state and zip.
        if ( address.hasCoordinates() ) {
            node.addAttribute( "LAT", address.getLatitude() );
            node.addAttribute( "LON", address.getLongitude() );
        }
        root.addChild( node );

        log.debug( "DDCommTask", "XML: " + root.toString() );

        root.write( out );
    }

    public DirectionsRequest getRequest() {
        return request;
    }

    public SortableList getSteps() {
        return steps;
    }

}
