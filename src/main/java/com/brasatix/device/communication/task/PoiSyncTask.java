/*
 * Fetches points of interest near the device from the server and replaces the locally stored set
 * with them. The constructor starts GPS collection so that a fix can be available when
 * writeRequest adds latitude and longitude alongside the search radius. parseResponse collects
 * every POI element, deletes all stored POI records and saves the new ones, and then notifies the
 * listener.
 */
package com.brasatix.device.communication.task;

import com.brasatix.biz.poi.Poi;
import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.SortableList;
import com.brasatix.device.Application;
import com.brasatix.device.gps.GpsFix;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.DateUtils2;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.xml.XmlReader;
import com.brasatix.device.util.xml.XmlTagNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class PoiSyncTask extends NetworkTask
{
    private static final Logger2 networkLog = Logger2.getLogger("NetworkIO");
    
    private PoiSyncListener listener;
    private SortableList pois = new SortableList();
    /**
     * Default radius, always replaced by the constructor argument.
     */
    int radius = 5;
    
    /**
     * The given time becomes the task timestamp, which writeRequest sends as DTM.
     */
    public PoiSyncTask(int rad, PoiSyncListener listener, Date lastSyncTimeStamp)
    {
        super(Localizer.getInstance().getString("poi.list.sync.task.msg"),
                "MDM2025", "MDM2026", lastSyncTimeStamp);
        
        this.radius = rad;
        
        this.listener = listener;
        
        //Start tracking GPS
        ServiceManager.getInstance().getGpsService().startCollection();
    }
    
    protected void parseResponse(InputStream in) throws IOException
    {    
        try
        {
            //read the response
            XmlReader reader = readResponse(in);
            
            Poi poi = null;
            
            while (true)
            {
                String tagName = reader.readTag();
                
                // Reading stops when no tag is left, and elements other than POI are skipped.
                if (tagName == null) break;
                
                EnumerableHashMap nds = reader.getAttributes();
                
                if("POI".equals(tagName))
                {
                    // ID, LAT and LON must parse as numbers. A bad value throws before anything is
                    // deleted, so the stored list stays as it was and the listener gets onError.
                    poi = new Poi(Integer.parseInt((String)nds.get("ID")));
                    poi.setName((String)nds.get("N"));
                    poi.setAddress((String)nds.get("A"));
                    poi.setLatitude(Double.parseDouble((String)nds.get("LAT")));
                    poi.setLongitude(Double.parseDouble((String)nds.get("LON")));
                    poi.setPhone((String)nds.get("PH"));
                    poi.setInfo((String)nds.get("I"));
                                        
                    pois.add(poi);
                }
                
            }
            
            //Update the persistence with new POIs.
            ServiceManager.getInstance().getPersistenceService().delete(Poi.SCHEMA);
            
            // The stored set is replaced wholesale: every existing POI record was removed just
            // above, so an empty response leaves no POIs stored.
            for (int i = 0; i < pois.size(); i++)
            {
                //Save the Poi to the persistence.
                ServiceManager.getInstance().getPersistenceService().save((Poi)pois.get(i));
            }
            
            if(listener != null) listener.onComplete();
        }
        catch (Exception e)
        {
            //Re-throw server errors.
            if (e instanceof ServerException) throw (ServerException) e;
            // Failures other than ServerException are logged and reported through onError with the
            // exception message; a ServerException leaves without calling the listener.
            networkLog.error("POISyncTask", "Error while refreshing the POI List numbers..", e);
            if(listener != null) listener.onError(e.getMessage());
        }
    }
    
    protected void writeRequest(OutputStream out) throws IOException
    {
        //Prepare and send the request.
        XmlTagNode root = new XmlTagNode("MDM2025");
        
        root.addAttribute("DTM", DateUtils2.toCompactString(timestamp));
        root.addAttribute("DID", Application.getInstance().getEngine().getDeviceId());
        root.addAttribute("UID", Application.getInstance().getUserSettings().getWorkId());
        root.addAttribute("SN", Application.getInstance().getEngine().getSerialNumber());

        //Append location if available.
        GpsFix fix = ServiceManager.getInstance().getGpsService().getLastValidFix();
        
        // The position is sent only for a valid last fix; otherwise the request carries only the
        // radius for location.
        if(fix != null && fix.isValid()){
            root.addAttribute("LAT", fix.getLatitude());
            root.addAttribute("LON", fix.getLongitude());
        }
        
        //Append the radius
        root.addAttribute("RAD", radius);
        
        root.write(out);
    }
    
    public static interface PoiSyncListener
    {
        void onError(String msg);

        void onComplete();
    }
}
