/*
 * Receives notifications from transports, checks and normalizes their headers, queues them, and
 * dispatches them on its own service thread according to the header. start() launches the thread
 * and then registers this object as the filter on each transport. Transports call accept(), which
 * may queue an acknowledgement, resolves the header either as given or after ArcFourCipher.crypt,
 * appends the message to pendingMessages and wakes the thread. doWork drains that shared queue
 * through processQueue, either when woken or after the five-minute wait, and then records session
 * duration. The static parse methods turn raw strings into Notification2 objects, and stop()
 * unregisters by registering null.
 */
package com.brasatix.device.notification;

import com.brasatix.collections.SortableList;
import com.brasatix.device.Application;
import com.brasatix.device.AppLauncher;
import com.brasatix.device.communication.CommunicationService;
import com.brasatix.device.communication.FilterRegistry;
import com.brasatix.device.communication.Labeled;
import com.brasatix.device.communication.NotificationFilter;
import com.brasatix.device.communication.stream.Decoder;
import com.brasatix.device.communication.task.NotificationAckTask;
import com.brasatix.device.communication.task.SubmitEventRequest;
import com.brasatix.device.communication.task.VehicleListRefreshTask;
import com.brasatix.device.communication.task.VehiclePairTask;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.system.service.ThreadedService;
import com.brasatix.device.util.ArcFourCipher;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class NotificationService extends ThreadedService implements NotificationFilter {

	private final static Logger2 log = Logger2.getLogger("NetworkIO");
	
	/** List of incoming Messages that needs to be processed; transports add while the service takes them */
	List pendingMessages = Collections.synchronizedList(new SortableList());

	/**
	 * Every transport gets this filter on startListening and gets null on stopListening; a null
	 * array makes both calls do nothing.
	 */
	FilterRegistry[] transports;
	Labeled deviceIdProvider;
	
	/**
	 * Only stores the collaborators; listening begins in start(), not here.
	 */
	public NotificationService(FilterRegistry[] transports, Labeled deviceIdProvider)
	{
		super("NotificationService");
		log.debug("NotificationService", "in NotificationService");
		this.transports = transports;
		this.deviceIdProvider = deviceIdProvider;
	}
	
	/**
	 * accept() checks headers against this fixed set, once as received and once after decryption,
	 * so a header outside it is never queued and never reaches processQueue.
	 */
	public static boolean isKnownType(String msgType) {
		return "gps".equals(msgType) ||
			   "sync".equals(msgType) ||
			   "start".equals(msgType) ||
			   "unpair".equals(msgType) || 
			   "".equals(msgType);
	}
	
	/**
	 * Splits on ':' and selects a form by token count. For "app:1:X", three tokens give appName
	 * "app"; removing it leaves ["1","X"], so type 1 is parsed and "X" is decoded and decrypted. A
	 * single token becomes a protocol-1 header. Any other count leaves an empty notification. Only
	 * a blank input returns null.
	 */
	public static Notification2 parseMessage(String message)
	{

		if (StringUtils.isBlank(message))
			return null;

		Notification2 notification = new Notification2();    	   	    	
    	    	    
    	try
    	{
    		
    		log.debug("NotificationService", "Going to parse message : " + message);
    		
    		SortableList message_tokens= StringUtils.splitOnChar(message, ':');

    		log.debug("NotificationService", "Going to parse message token size is : : " + message_tokens.size());
    		
    		if(message_tokens.size() == 1)
    		{
    			log.debug("NotificationService", "Token size is one.");
    			notification.setProtocol(1);
    			notification.setHeader(message);
    		}
    	
    		// The three-token form intentionally falls into the two-token branch below once the
    		// app name is removed.
    		if(message_tokens.size() == 3)
    		{
    			
    			log.debug("NotificationService", "Token size is Three.");
    			
    			notification.setAppName((String)message_tokens.get(0));

    			log.debug("NotificationService", "App Name is : " + (String)message_tokens.get(0));
    			
    			message_tokens.remove(0);
    		}
    		
    		if(message_tokens.size() == 2)
    		{
    			
    			// A non-numeric type throws NumberFormatException, which the outer catch logs; the
    			// notification is then returned unfilled.
    			int notificationType = Integer.parseInt((String)message_tokens.get(0));
    		
    			log.debug("NotificationService", "Token size is Two.");
    			log.debug("NotificationService", "Token 0 is : " + notificationType);
    			log.debug("NotificationService", "Token 1 is : " + message_tokens.get(1));
  
    			byte[] b = Decoder.decode((String)message_tokens.get(1));
    			
    			// ISO-8859-1 maps each byte to exactly one char, so the decoded bytes reach the
    			// cipher unchanged.
    			String msg = new String(b, "ISO-8859-1");
    			
				//	Decrypt the message
				String decryptMsg = ArcFourCipher.crypt(cryptoKey, msg);

				log.debug("NotificationService", "Decrypted message is : " + decryptMsg);
    			
	    		// The decrypted text is split on ':' again, and the tokens are reused for the
	    		// inner fields.
	    		message_tokens= StringUtils.splitOnChar(decryptMsg, ':');

	    		if(1 == notificationType)
	    		{
	    			notification.setProtocol(1);
	    			
	    			// Protocol 1 needs exactly payload:header. Any other shape is only logged,
	    			// which leaves the protocol set but no payload or header.
	    			if(message_tokens.size() == 2)
	    			{
		    			notification.setPayload((String) message_tokens.get(0));
		    			
		    			notification.setHeader(((String) message_tokens.get(1)).trim());
	    			}
	    			else
	    			{
	    				log.error("NotificationService", "Invalid Message Data : " + decryptMsg);
	    			}
	    		}
	    		else if(2 == notificationType)
	    		{
	    			// Protocol 2 parts are key=value pairs. Blank parts, and parts that do not
	    			// split into exactly two tokens, are skipped.
	    			notification.setProtocol(2);
	    		
	    			//	Loop through all the parts of the message
					for (int i = 0; i < message_tokens.size(); i++) {
						
						String part = (String) message_tokens.get(i);
						
						//	Ensure the part is not blank
						if (!StringUtils.isBlank(part)) {

							//	Split the part on the equals sign
							SortableList kv_tokens = StringUtils.splitOnString(part, "=");
							
							//	Ensure the part has a valid size
							if (kv_tokens.size() == 2) {

								//	Get the key
								if ("".equals(kv_tokens.get(0))) {
									notification.setPayload(((String)kv_tokens.get(1)).trim());
								}
								else if ("".equals(kv_tokens.get(0))) {
									notification.setHeader(((String)kv_tokens.get(1)).trim());
								}
								else if ("".equals(kv_tokens.get(0))) {
									notification.setNotificationId(((String)kv_tokens.get(1)).trim());
								}
							}
						}
					}
				}
    		
	    	}    		
    	}
    	catch (Exception ex)
    	{
    		// Parse failures are logged at debug level only, and the caller still receives the
    		// partly filled notification.
    		log.debug("NotificationService", "Error while parsing the message : " + message, ex);
    	}

    	return notification;    	    				

	}
	
	
	/**
	 * Parses a message made of key=value parts separated by colons.
	 * <p>
	 * @param message the message text
	 * @return the parsed notification, or null if the message is blank
	 */
	public static Notification2 parseHeaderMessage(String message) {
		
		//	Ensure the message is not blank
		if (StringUtils.isBlank(message)) {
			
			return null;
		}
		
		//	Create the default message to be returned.
		Notification2 notification = new Notification2();
		
		//	Split the message in the part of the message
		SortableList message_tokens = StringUtils.splitOnChar(message, ':');
		
		//	Loop through all the parts of the message
		for (int i = 0; i < message_tokens.size(); i++) {
			
			// Nothing here catches exceptions, so a part without a value, or a non-numeric
			// protocol value, throws out of this method.
			String part = (String) message_tokens.get(i);
			
			//	Ensure the part is not blank
			if (!StringUtils.isBlank(part)) {

				//	Split the part on the equals sign
				SortableList kv_tokens = StringUtils.splitOnChar(part, '=');
				
				//	Get the key
				if ("".equals(kv_tokens.get(0))) {

					//	Add the value to the notification if applicable
					notification.setProtocol(Integer.parseInt((String) kv_tokens.get(1)));
				} else if ("".equals(kv_tokens.get(0))) {

					//	Add the value to the notification if applicable
					notification.setNotificationId((String) kv_tokens.get(1));
				}
			}
		}
		
		//	Return the notification
		return notification;
	};
	
	@Override
	public void stop()
	{
		// The thread is stopped first and the transports are unregistered afterwards.
		super.stop();
		stopListening();
		log.debug("NotificationService", name + ": stopped");
	}
	
	/**  
	 *  Handles all notification queue  
	 */
	public synchronized void processQueue(AppLauncher launcher)
	{
		// The method is synchronized, so only one drain runs at a time, while accept can still add
		// to the synchronized list. Because size is re-checked on every pass, messages added
		// during the drain are handled in the same call.
		while(pendingMessages.size() > 0)
		{
			// Taking index 0 handles messages in arrival order, since accept appends. The message
			// is removed before the readiness checks, so one that fails them is dropped and not
			// retried.
			Notification2 notification = (Notification2) pendingMessages.remove(0);
			
			if(notification == null)
				continue;
			
			if("gps".equals(notification.getHeader()))
			{				
				log.info("NotificationService", "Processing GPS Notification");
				if(isAppReady())
				{
					// This submits an event with code 40 carrying the GPS payload through the
					// communication service queue, and only while the app is ready.
					SubmitEventRequest gpsSendRequest = new SubmitEventRequest(new Date(), 40, null, true);
					gpsSendRequest.transmit(notification.getPayload());
					ServiceManager.getInstance().getCommunicationService().queueTask(gpsSendRequest);
				}	
			}
			else if("sync".equals(notification.getHeader()))
			{
				log.info("NotificationService", "Processing Sync Notification");
				if(isAppReady())
				{
					CommunicationService commService = ServiceManager.getInstance().getCommunicationService();
					// The payload is passed unchanged to requestSync.
					commService.requestSync(notification.getPayload());
				}				
			}
			else if ("unpair".equals(notification.getHeader())) {
				if (isAppReady()) {
					// make sure we are paired
					String licensePlate = UserSettings.getString("emrm.pairedLicensePlateNumber");
					// Unpairing happens only when a plate is stored. The pair task is queued with
					// the false flag for that plate, and the stored plate is then removed.
					if (!StringUtils.isBlank(licensePlate)) {
						ServiceManager.getInstance().getCommunicationService().queueTask(new VehiclePairTask(licensePlate, new Date(), false, null));
						if (UserSettings.getBoolean("device.invehiclepairing", false)) {
							StringBuffer messageBuffer = new StringBuffer();
							messageBuffer.append("Your pairing with ");
							messageBuffer.append(licensePlate);
							messageBuffer.append(" has been cleared. Contact your administrator if this is a mistake");
							String title = "info.title";
							// The localized title key is used only when the localizer returns a
							// non-blank string for it; otherwise "info.title" is used.
							if (!StringUtils.isBlank(Localizer.getInstance().getString("emrm.unpair.notification.title"))) {
								title = "emrm.unpair.notification.title";
							}
							Application.getInstance().recordEvent(title, messageBuffer.toString());
						}
						// The setting is removed only after the unpair task has been queued and
						// any event has been recorded.
						UserSettings.removeSetting("emrm.pairedLicensePlateNumber");
					}
				}
			} else if ("".equals(notification.getHeader())) {
				// The refresh task runs synchronously on this service thread. Its errors are
				// caught, so the rest of the queue is still processed.
				if (isAppReady() && UserSettings.getBoolean("device.invehiclepairing", false)) {
					try {
						// get the list of assets.
						new VehicleListRefreshTask(null, notification.getPayload()).execute();
					} catch (Exception e) {
						log.error("NotificationService", "Error while doing Vehicle Sync..", e);
					}
				}
			} else if ("start".equals(notification.getHeader())) {
				
				log.info("NotificationService", "Processing Start Notification");
				
				// A ready app with locked user settings gets a sync. In every other case,
				// including when the app is not ready, the launcher resumes a remote start with
				// the payload.
				if(isAppReady()&&Application.getInstance().getUserSettings().isLocked())
				{
					//	Force syncing for an active session
					CommunicationService commService = ServiceManager.getInstance().getCommunicationService();
					commService.requestSync(notification.getPayload());
				}
				else
				{
					//	Launch the application
					launcher.resumeStart(notification.getPayload(), "APP_START_TYPE_REMOTE_START");
				}	
			}
		}
	}	
	
    /**
     * The same key is used by the static parseMessage and by the instance method accept.
     */
    public final static int[] cryptoKey = {};

	/**
	 * Handles the message
	 * 
	 * @param   message  Notification object
	 * @return true if it is accepted false otherwise
	 */
	@Override
	public boolean accept(Notification2 message)
    {
        // A null message or a blank header is rejected before any acknowledgement or queuing.
        if(null == message || StringUtils.isBlank(message.getHeader()))        
        	{
        	log.info("NotificationService", "NULL Message");
        	return false;
        	}
        
        log.info("NotificationService", "Received Message is : " + message);
        
        String msgType = message.getHeader().trim();

        //	Send a notification acknowledgement
		try {

			// An acknowledgement is sent only for protocol 2 or higher and only when the setting
			// is on. A failure there is logged and does not prevent acceptance.
			if (message.getProtocol() >= 2) {
			
				//	Check that notification acknowledgements are enabled
				if (UserSettings.getBoolean("notification.ack.enabled", false)) {
	
					ServiceManager.getInstance().getCommunicationService().queueTask(new NotificationAckTask(message.getPayload()));
				}
			}
		} catch (Exception ex) {

        	log.error("NotificationService", "Error while sending notification ack.. Notification : " + message);
		}
        
        
        if (isKnownType(msgType)) {
        	// The trimmed header is stored back so that processQueue's exact string comparisons
        	// match.
        	message.setHeader(msgType);
        } else {
        	// The raw header is run through the cipher and trimmed. The message is accepted only
        	// if the result is a known type.
        	String sType = ArcFourCipher.crypt(cryptoKey, message.getHeader()).trim();
        	if (!isKnownType(sType)) {
        		log.info("NotificationService", "Unknown Notification Message Type: " + sType);
                return false;        	
        	} else {
        		msgType = sType;
            	message.setHeader(msgType);
            	log.info("NotificationService", "Message was encrypted: " + sType);
        	}
        }
        // The message is queued first and the thread is woken afterwards, so doWork sees it
        // without waiting the full interval.
        pendingMessages.add(message);
        wakeUp();        
        return true;
    }
	
	/** True when received notifications wait to be processed. */
	public boolean hasPendingNotifications()
	{
		return pendingMessages.size() > 0;
	}

	/** checks app is ready */
	protected boolean isAppReady()
	{				
		try
		{
			// Readiness is whatever isStarting reports. Any exception counts as not ready, so the
			// notification is skipped.
			return Application.getInstance().isStarting();
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	/** starts listening to the notification communication*/ 
	public void startListening()
	{	
		if(this.transports == null) return;
		
		for(int i=0; i < this.transports.length; i++)
		{
			try
			{
				// Each transport is registered on its own, so one failure is logged and the rest
				// still get this filter.
				this.transports[i].register(this);
			}
			catch(Exception t)
			{
				log.error("NotificationService", "startListening got exception" + t.getMessage());
			}
		}		
	}

	/**  stops the notification communication */
	public void stopListening()
	{
		if(this.transports == null) return;
		
		for(int i=0; i < this.transports.length; i++)
		{
			try
			{
				// Registering null detaches this filter. Errors here are logged only at debug
				// level.
				this.transports[i].register(null);
			}
			catch(Exception t)
			{
				log.debug("NotificationService", "stopListening got exception" + t.getMessage());
			}
		}
	}
	
	/** returns device id */ 
	public String getDeviceId()
    {
		String id = deviceIdProvider.getLabel();
        // A null label is replaced with an empty string, so callers never receive null.
        return (null == id) ? "" : id;
    }
    
	@Override
	protected void doWork() {
		
		if(pendingMessages.size() > 0)
		{
			// The application delegate serves as the launcher for start notifications.
			processQueue(Application.getInstance().getDelegate());
		}
		
		// record the usage session time
		Application.getInstance().recordSessionDuration();       
	}	
	
	@Override
	protected long getWaitTime() {
		// 5 * 60 * 1000 = 300000 ms between runs when not woken.
		return 5*60*1000; // 5 min
	}
	
	@Override
	public void start() {
		// The thread starts before the transports are registered, so wakeUp calls from accept have
		// a running service to wake.
		super.start();
		startListening();
	}
}
