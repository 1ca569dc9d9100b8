/*
 * Pairs or unpairs the device with a vehicle identified by license plate, as a communication task
 * that is always persisted. The plate-number constructor applies the change to local settings at
 * once through applyPairing(false), before any reply. The server reply then confirms it (code 0
 * sets the pairing status to "1" and requests a sync) or, on code 1, reverts it through
 * applyPairing(true). writeState and readState store plate, flag and timestamp in one fixed order,
 * and writeRequest sends those same values with the device identifiers.
 */
package com.brasatix.device.communication.task;

import com.brasatix.biz.poi.Vehicle;
import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.Application;
import com.brasatix.device.communication.DispatchMessage;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.DateUtils2;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;
import com.brasatix.device.util.xml.XmlReader;
import com.brasatix.device.util.xml.XmlTagNode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class VehiclePairTask extends PersistableCommTask {

   private static final Logger2 log = Logger2.getLogger("NetworkIO");
   private String licensePlateNumber;
   private boolean pairing;
   private PairListener listener;

   public VehiclePairTask(final DispatchMessage msg) {
      super("Pair/Unpair LP Numbers.", "MDM2023", "MDM2024", msg);
   }

   public VehiclePairTask( final String licensePlateNumber, final Date date, final boolean pairing , PairListener listener) {
       super("Pair/Unpair LP Numbers.", "MDM2023", "MDM2024", date);
       this.licensePlateNumber = licensePlateNumber;
       this.pairing = pairing;
       this.listener = listener;
       // Because of this call the stored paired plate changes, and the listener's onPairingDone
       // fires, during construction, before the request is sent.
       applyPairing ( false );// just updating the vehicle pairing status
   }

   /**
    * Updates the pairing status of the stored vehicle with the given license plate number
    */
   private void updatePairedState ( String LPNumber , boolean pairStatus){
       // A blank plate skips the lookup, so no stored record changes.
       if (StringUtils.isBlank ( LPNumber )){
           return;
       }
       // The plate number is the key; when no record matches, nothing is saved.
       Vehicle vehicle = (Vehicle) ServiceManager.getInstance ().getPersistenceService ().load( Vehicle.SCHEMA , LPNumber );
       if (null != vehicle) {
           vehicle.setBoolean("STATUS", pairStatus);
           ServiceManager.getInstance().getPersistenceService().save ( vehicle );
       }
   }

   @Override
   protected void readState(final DataInputStream in, final int version) throws IOException {
      // Fields are read in exactly the order writeState writes them: plate, flag, then compact
      // timestamp; changing one side without the other corrupts stored tasks.
      licensePlateNumber = in.readUTF();
      pairing = in.readBoolean();
      timestamp = DateUtils2.parseCompact(in.readUTF());
   }

   @Override
   protected void writeState(final DataOutputStream out) throws IOException {
      out.writeUTF(licensePlateNumber);
      out.writeBoolean(pairing);
      out.writeUTF(DateUtils2.toCompactString(timestamp));
   }

   /** Parses the synchronization respond. */
   @Override
   protected void parseResponse(final InputStream in) throws IOException {
      XmlReader reader = readResponse(in);
      EnumerableHashMap attributes = reader.getAttributes();
      // A missing or non-numeric RC makes parseInt throw NumberFormatException, so none of the
      // handling below runs.
      int respcode = Integer.parseInt((String) attributes.get("RC"));
      if (respcode == 0) {
         UserSettings.setString ( "emrm.pairingStatus" , "1" );
         ServiceManager.getInstance ().getCommunicationService ().requestSyncNow ();
      }
      else if ( respcode == 1 ){
          UserSettings.setString ( "emrm.pairingStatus" , "0" );
          // Code 1 undoes the optimistic change made in the constructor.
          applyPairing ( true );
      }
      // A refusal (1) is rolled back above and, like any other error, shown to the user.
      if ( respcode != 0 ) {
          log.info ( "VehiclePairUnpairTask" , "Error in pair/un-pair action " + licensePlateNumber +"   isPairing : " + pairing );
          if ( listener != null ) {// in case of error just display the the error message to the user
              // The plate number follows the pair or unpair error message.
              listener.onPairingError (  (pairing ? Localizer.getInstance().getString("emrm.vehicle.pair.error" )
                      : Localizer.getInstance().getString("emrm.vehicle.unpair.error" ))  + " " +licensePlateNumber );
          }
      }
      // Base handling runs for every code, success or error.
      super.parseResponse ( in );
   }

   @Override
   protected void writeRequest(final OutputStream out) throws IOException {
      XmlTagNode request = new XmlTagNode("MDM2023");
      request.addAttribute("DID", Application.getInstance().getEngine().getDeviceId());
      request.addAttribute("SN", Application.getInstance().getEngine().getSerialNumber());
      request.addAttribute("UID", Application.getInstance().getUserSettings().getWorkId());
      request.addAttribute("LPN", licensePlateNumber);
      // PUT is the task's own timestamp, not the time of sending, so a request sent late still
      // carries the original action time.
      request.addAttribute("P", pairing ? "1" : "0");
      request.addAttribute("PUT", DateUtils2.toCompactString(timestamp));
      request.write(out);
   }

   /**
    * With isUnpaired false, changes are applied forward: nothing stored and pairing stores this
    * plate; same plate and unpairing clears the record's STATUS and removes the setting; a
    * different plate and pairing marks the old record unpaired and stores this plate; the other
    * combinations change nothing. With isUnpaired true, a failed pairing is rolled back by
    * removing a stored plate that ends with this plate (stored "XAB1", plate "AB1" matches), and a
    * failed unpairing restores the plate when none is stored.
    */
   public void applyPairing ( boolean isUnpaired ){
       String currentlyPairedVehicle = UserSettings.getString ( "emrm.pairedLicensePlateNumber" );
       if ( !isUnpaired ) {
           if ( !StringUtils.isBlank ( currentlyPairedVehicle ) ) {
               // Reaching the else requires a different stored plate and a pairing request.
               if ( currentlyPairedVehicle.equals ( licensePlateNumber ) || !pairing ) {
                   if ( currentlyPairedVehicle.equals ( licensePlateNumber ) && !pairing ) {
                       updatePairedState ( currentlyPairedVehicle, false );
                       UserSettings.removeSetting ( "emrm.pairedLicensePlateNumber" );// remove the last paired licenseplatenumber
                       log.info ( "VehiclePairUnpairTask" , "Device got un-paired successfully.. " +licensePlateNumber );
                   }
               }
               else {
                   // The previously paired vehicle's record is set to unpaired before the setting
                   // points at the new plate.
                   updatePairedState ( currentlyPairedVehicle, false );
                   UserSettings.setString ( "emrm.pairedLicensePlateNumber" , licensePlateNumber );
                   log.info ( "VehiclePairUnpairTask" , "Device got paired successfully.. " +licensePlateNumber  );
               }
           }
           else if ( pairing ){// no vehicle paired yet and this is a pairing request
                   UserSettings.setString ( "emrm.pairedLicensePlateNumber" , licensePlateNumber );// set the new paired vehicle entry
                   log.info ( "VehiclePairUnpairTask" , "Device got paired successfully.. " +licensePlateNumber );
           }
           // onPairingDone fires on every forward call with a listener, even when none of the
           // branches above changed anything.
           if(null != listener) {
                listener.onPairingDone();
                return;
           }
       }
       else if (!StringUtils.isBlank ( currentlyPairedVehicle )){
           // This is a suffix match on the stored plate, not an equality test.
           if ( currentlyPairedVehicle.endsWith ( licensePlateNumber ) && pairing ) {
               UserSettings.removeSetting ( "emrm.pairedLicensePlateNumber" );// remove the Error licenseplatenumber
               log.debug( "VehiclePairUnpairTask", "Error in pairing the device.. " +licensePlateNumber );
               return;
           }
       }
       else if ( !pairing ) {
            // The forward pass removes the setting only when the plates match, so a blank setting
            // here means that removal happened.
            UserSettings.setString ( "emrm.pairedLicensePlateNumber" , licensePlateNumber );// restore the paired vehicle entry
           log.info("VehiclePairUnpairTask", "Un-Pairing was unsuccessful..." +licensePlateNumber );
       }
   }

   @Override
   public boolean requiresPersistence() {
      return true;
   }

   public static interface PairListener {

       public void onPairingError(String errorMessage );

       public void onPairingDone();

   }
}
