/*
 * Sends a pair or unpair request for one vehicle and, when the server answers with code "0",
 * records the result in local storage and settings. The constructor chooses a localized progress
 * message from the pairing flag, and writeRequest serializes the element built by buildRequest.
 * parseResponse clears the worker on the vehicle found as last paired, saves that vehicle, and
 * stores the new last-paired id, or -1 when unpairing. Any other response code, or a null vehicle,
 * raises an IOException carrying the code text. onComplete and onError pass the outcome to the
 * listener.
 */
package com.brasatix.device.communication.task;

import com.brasatix.biz.auth.ActivationSettings;
import com.brasatix.biz.vehicle.Vehicle;
import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.Application;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.UserSettings;
import com.brasatix.device.util.xml.XmlReader;
import com.brasatix.device.util.xml.XmlTagNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VehiclePairRequestTask extends NetworkTask {

   private Vehicle vehicle;
   private VehiclePairRequestListener listener;
   private Boolean pairing = false;
   
   public VehiclePairRequestTask(final String groupKey, final Vehicle vehicle, final Boolean pairing, 
         final VehiclePairRequestListener listener) {
      super(groupKey, "MDM2047", "MDM2048");
      this.vehicle = vehicle;
      this.pairing = pairing;
      setMessage(pairing?Localizer.getInstance().getString("vehicle.pairing"):Localizer.getInstance().getString("vehicle.unpairing"));
      this.listener = listener;
   }

   @Override
   protected void onComplete() {
      listener.onComplete();
   }

   /** Parses the vehicle pairing respond. */
   @Override
   protected void parseResponse(final InputStream in) throws IOException {
      XmlReader reader = readResponse(in);
      EnumerableHashMap attributes = reader.getAttributes();
      String respcode = (String) attributes.get("RC");
      // The null check guards the vehicle.getId() call below; with a null vehicle even code "0"
      // goes to the exception branch.
      if ( "0".equals(respcode) && vehicle!=null) {
         Vehicle lastPairedVehicle = Vehicle.findLastPaired ();
         if (lastPairedVehicle != null) {
            // This runs for both pairing and unpairing, so the previous vehicle loses its worker
            // before the new id is written.
            lastPairedVehicle.setPairedWorker ( null );
            ServiceManager.getInstance ().getPersistenceService ().save ( lastPairedVehicle );
         }         
         UserSettings.setLong ( "last.vehicle.paired.id" , pairing ? vehicle.getId() : -1L);
         String gpsEnabled = (String) attributes.get("ST");
         if(gpsEnabled != null) {
             // A value of "1" enables GPS and any other integer disables it; a non-numeric value
             // throws NumberFormatException out of parseResponse.
             UserSettings.setBoolean("gps.enabled",Integer.parseInt(gpsEnabled) == 1);
         }
      }
      else {
         // When RC is absent the concatenation yields the message "null".
         throw new IOException ("" + respcode);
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
      // The root element is named by the inherited rootTag.
      XmlTagNode request = new XmlTagNode(rootTag);
      request.addAttribute ( "U", Application.getInstance ().getUserSettings ().getWorkId ());
      request.addAttribute ( "VUID", "" + vehicle.getId());
      request.addAttribute ( "P", pairing );
      request.addAttribute("DID", engine.getDeviceId());
      return request;
   }

   public static interface VehiclePairRequestListener {

      public void onComplete();

      public void onError(Exception e);

   }
}
