/*
 * Downloads vehicle changes since the last sync and applies them to local storage. buildRequest
 * sends the stored sync time, with a fixed default before the first sync, plus the user, device
 * and serial number. parseResponse stores the server's new sync time and last-paired vehicle id,
 * deletes the vehicles listed in DVUID, then reads each VHCL element into a saved Vehicle.
 * Failures in the delete and save steps are logged and stop the remaining work without reaching
 * onError through parseResponse.
 */
package com.brasatix.device.communication.task;

import com.brasatix.biz.auth.ActivationSettings;
import com.brasatix.biz.auth.ActivationUser;
import com.brasatix.biz.vehicle.Vehicle;
import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.SortableList;
import com.brasatix.device.Application;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;
import com.brasatix.device.util.xml.XmlReader;
import com.brasatix.device.util.xml.XmlTagNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VehicleSyncTask extends NetworkTask {

   private VehicleSyncListener listener;

   public VehicleSyncTask(final String groupKey, final VehicleSyncListener listener) {
      super(groupKey, "MDM2045", "MDM2046");
      setMessage(Localizer.getInstance().getString("vehicle.updating"));
      this.listener = listener;
   }

   @Override
   protected void onComplete() {
      listener.onComplete();
   }

   /** Parses the synchronization respond. */
   @Override
   protected void parseResponse(final InputStream in) {
      XmlReader reader = readResponse(in);
      EnumerableHashMap attributes = reader.getAttributes();

      // The new sync time is stored before the body is applied, so the next request asks only for
      // later changes even if a step below fails.
      UserSettings.setString ( "vehicleSyncDateTime" , (String)attributes.get( "DTM" ) );

      SortableList vehiclesToDelete = null;
      String vehiclesToDeleteString = (String)attributes.get("DVUID" );
      if ( StringUtils.isEmpty(vehiclesToDeleteString )){
         vehiclesToDelete = null;
      }
      else {
         // Ids are separated by character 127, so "12", char 127, "15" yields the two ids 12 and
         // 15.
         vehiclesToDelete = StringUtils.splitOnChar ( vehiclesToDeleteString , ( char ) 127 );
      }

      String lastPairedVehicleId = ( String ) attributes.get ( "PVUID" );
      // A numeric PVUID becomes the stored last-paired id; any other value stores -1.
      if (StringUtils.isNumeric ( lastPairedVehicleId )){
    	  int lastPairedVId = Integer.parseInt(lastPairedVehicleId);
    	  UserSettings.setLong("last.vehicle.paired.id", lastPairedVId);
      } else {
    	  UserSettings.setLong("last.vehicle.paired.id", -1L);
      }

      try {
         if (vehiclesToDelete!=null){
            for ( int i = 0; i < vehiclesToDelete.size(); i++ ) {
               Integer vehicleId = Integer.valueOf ( ( String ) vehiclesToDelete.get ( i ) );
               ServiceManager.getInstance().getPersistenceService().deleteObject ( Vehicle.TYPE , vehicleId );
           }
         }
         // Reads elements until readTag returns null; only VHCL elements are used and the rest are
         // skipped.
         for(;;) {
            String tagName = reader.readTag();
            if (tagName == null) break;
            if ("VHCL".equals(tagName)) {
               attributes = reader.getAttributes();
               int vehicleStatus = Integer.parseInt ((String) attributes.get("VS"));
               // Status 0 means available, and the constructor receives the negation, so VS "2"
               // passes true as the third argument.
               boolean isAvailable = 0 == vehicleStatus;
               Vehicle vehicle = new Vehicle ((int) Integer.parseInt((String) attributes.get("VUID")),(String) attributes.get("VN"), !isAvailable, (String) attributes.get("MWN"));
               ServiceManager.getInstance().getPersistenceService().save(vehicle);
            }
         }
      } catch (Exception e) {
         log.error("VehicleListTask", "Could not unmarshal data");
      }
   }

   @Override
   protected void writeRequest(final OutputStream out) throws IOException {
      buildRequest().write(out);
   }

   @Override
   protected void onError(Exception e) {
      listener.onError(e);
   }

   protected XmlTagNode buildRequest() {
      ActivationSettings engine = Application.getInstance().getEngine();
      XmlTagNode request = new XmlTagNode(rootTag);
      request.addAttribute ( "U", new ActivationUser().getWorkId());
      request.addAttribute("DID", engine.getDeviceId());
      request.addAttribute("DMNAME", ServiceManager.getInstance().getPhoneService().getDeviceModel() );
      // With no stored sync time the fixed default is sent, so the first request covers every
      // vehicle changed after that date.
      request.addAttribute("DTM", UserSettings.getStringOrDefault ( "vehicleSyncDateTime" , "20010101000000000" ) );
      request.addAttribute("S", engine.getSerialNumber());
      return request;
   }

   public static interface VehicleSyncListener {

      public void onComplete();

      public void onError(Exception e);

   }

}
