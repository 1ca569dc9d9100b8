/*
 * Runs one request and reply exchange with the server and leaves the message content to
 * subclasses. doWork calls transmit and follows up to five redirects. transmit opens a connection,
 * wraps the subclass's writeRequest output in a fixed envelope and hands the reply stream to
 * parseResponse. It then records the success and schedules the next sync, and it closes the
 * connection in every case. Subclasses such as CascadeListSyncTask call readResponse to check the
 * envelope and reply tag, which turns an error reply into a ServerException; onError decides how
 * such exceptions affect queued tasks and stored settings.
 */
package com.brasatix.device.communication.task;

import com.brasatix.biz.auth.ActivationSettings;
import com.brasatix.biz.auth.ActivationUser;
import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.Application;
import com.brasatix.device.communication.CommunicationWatcherService;
import com.brasatix.device.communication.NetworkConnection;
import com.brasatix.device.communication.stream.LoggingOutputStream;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.system.service.task.Task;
import com.brasatix.device.util.DateUtils2;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.UserSettings;
import com.brasatix.device.util.xml.XmlReader;
import com.brasatix.device.util.xml.XmlTagNode;

import lombok.SneakyThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Network task.
 */
public abstract class NetworkTask extends Task {
	private static final byte[] HEADER_OPEN		= "<ETMDMP V='2.0.1'>".getBytes();
	private static final byte[] FOOTER_CLOSE	= "</ETMDMP>".getBytes();
	protected static final Logger2 log = Logger2.getLogger("NetworkIO");
	final String rootTag;
	final String expectedReply;
	protected Date timestamp;
	/**
	 * Holds the connection while transmit runs; closeConnection clears it again.
	 */
	NetworkConnection connection;

	/**
	 * Instantiates a new network task.
	 *
	 * @param aId the a id
	 * @param aRootTag the a root tag
	 * @param aExpectedReply the a expected reply
	 */
	protected NetworkTask(String aId, String aRootTag,
			String aExpectedReply) {
		// Timestamps the task with the time it was created.
		this(aId, aRootTag, aExpectedReply, new Date());
	}

	protected NetworkTask(String aId, String aRootTag,
			String aExpectedReply, Date aTime) {
		super(aId);
		rootTag = aRootTag;
		expectedReply = aExpectedReply;
		timestamp = aTime;
	}


	private synchronized void transmit(String redirectUrl) throws IOException {

		OutputStream os;

		CommunicationWatcherService cw = ServiceManager.getInstance().getCommunicationWatcherService();
		// The watch covers only the opening of the connection; if opening throws, it keeps running
		// until onError stops it.
		if (cw!=null) cw.startWatch(new Date());
		connection = ServiceManager.getInstance().getCommunicationService().openBridgeConnection(redirectUrl);
		if (cw!=null) cw.stopWatch();
		
		try
		{
		
			os = connection.getOutputStream();
	
			// With level 2 logging the stream is wrapped, so the first 5000 bytes written,
			// envelope included, can be printed after the footer.
			if (log.isLoggable(2))
				os = new LoggingOutputStream(log, os);
	
			reportProgress(25);
	
			os.write(HEADER_OPEN);
			reportProgress(30);
	
			writeRequest(os);
			reportProgress(50);
	
			os.write(FOOTER_CLOSE);
			reportProgress(55);
	
			// printLog casts to LoggingOutputStream, so it is called only when the wrapping took
			// place.
			if (os instanceof LoggingOutputStream) {
				printLog(os);
			}
			os.flush();
			reportProgress(80);
			InputStream is = connection.getInputStream();
	
			// Reads the whole reply into memory to log it, then replays it from the buffer so
			// parseResponse still sees every byte.
			if (log.isLoggable(2)) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] bbuf = new byte[1000];
				int len;
				while ((len = is.read(bbuf)) != -1) {
					baos.write(bbuf, 0, len);
				}
	
				byte[] buf = baos.toByteArray();
				is = new ByteArrayInputStream(buf);
				log.debug("CommTask", "Receiving: " + new String(buf));
			}
	
			parseResponse(is);
			reportProgress(90);
			
			// SendLogTask instances neither count as successful syncs nor schedule the next sync,
			// and the success counter rises only while user settings report locked.
			if (!(this instanceof SendLogTask) ) {
				if(Application.getInstance().getUserSettings().isLocked()==true ){
					UserSettings.setLong("device.comm.success" ,UserSettings.getInt("device.comm.success",0) + 1) ;
				}
				ServiceManager.getInstance().getCommunicationService().scheduleNextSync();
			}
			
		} finally {
			// Runs even when writing or parsing throws, so a failed exchange does not leave the
			// connection open.
			closeConnection();
		}
	}

	/**
	 * Join ids to a delimited string of id values
	 * 
	 * @param aIds a int[] of ids  to join
	 * 
	 * @return a string of id records delimited by the DEL character
	 */
	protected String joinIds(int[] aIds) {
		
		 StringBuffer buffer = new StringBuffer();
		
		 for(int i=0; i<aIds.length; i++){
			 
			 int id = aIds[i];
			 
			 if(i>0)
				 buffer.append('\u007f');
			 
			 buffer.append(id);
			 
		 }
		 return buffer.toString();
	}
	
	
	protected abstract void parseResponse(InputStream aSocketInputStream)
			throws IOException;

	protected abstract void writeRequest(OutputStream aSocketOutputStream)
			throws IOException;

	protected void onError(Exception aEx) throws Exception {

		// Stops the watch started in transmit, which is still running if openBridgeConnection
		// threw.
		if (ServiceManager.getInstance().getCommunicationWatcherService()!=null) ServiceManager.getInstance().getCommunicationWatcherService().stopWatch();
		
		log.error("CommTask", "Error communicating", aEx);
		if (aEx instanceof ServerException) {
			ServerException ex = (ServerException) aEx;
			String err = ex.getCode();
			if (err != null) {
				// MDM51 cancels every queued task and holds off communication for one hour
				// (3600000 ms) before reporting the event.
				if(err.equals("MDM51")) {
					ServiceManager.getInstance().getCommunicationService().cancelAll();
					ServiceManager.getInstance().getCommunicationService().setNextCommunicationTime(new Date(System.currentTimeMillis() + 3600000L));
					Application.getInstance().trackEvent(true, "deactivation.title", Localizer.getInstance().getString("deactivation.description"));
				} else if (err.equals("MDM2")){
					ErrorMessages errorMessages = ErrorMessages.getInstance();
					String msg=errorMessages.getMessage(ex.getSubCode());
					
					// Sub-code 8 only refreshes the engine and keeps queued tasks and stored
					// settings; any other MDM2 sub-code cancels tasks and clears stored user
					// settings.
					if(ex.getSubCode().equals("8")){
						log.error("Login requested without password!",msg);
						Application.getInstance().refreshEngine();
						return;
					}
					ServiceManager.getInstance().getCommunicationService().cancelAll();
					Application.getInstance().getUserSettings().clearStored();
					Application.getInstance().trackEvent(false, "login.invalidpin.label", Localizer.getInstance().getString("login.force.message"));
				}
			}
		} else {
			// Only exceptions other than ServerException propagate; server errors with other codes
			// are just logged.
			throw aEx;
		}
	}
	
	protected final boolean isAffirmative(String aValue) {
		// The match is exact and case-sensitive, so null and "TRUE" both count as false.
		return "1".equals(aValue) || "true".equals(aValue) ;
	}
	
	/**
	 * Lets the checked IOException leave without a throws clause.
	 */
	@SneakyThrows
	protected XmlReader readResponse(InputStream aSocketInputStream) {
		XmlReader reader = new XmlReader(aSocketInputStream);
		String tag = reader.readTag();
		if (tag == null) {
			throw new IOException("Received empty response message");
		}
		// Skips any tags before the envelope root; running out of tags before reaching it is an
		// error.
		while (!"ETMDMP".equals(tag)) {
			tag = reader.readTag();
			if (tag == null) {
				throw new IOException("Received invalid message");
			}
			log.debug("CommTask", "Parsed: " + tag);
		}
		// The tag right after the root must be this task's expected reply; the reader is returned
		// positioned there so callers can read its attributes.
		tag = reader.readTag();
		if (!expectedReply.equals(tag)) {
			EnumerableHashMap properties = reader.getAttributes();
			String message = (String) properties.get("ERR");
			String title = (String) properties.get("N");
			String errCode = (String) properties.get("ERRCODE");
			if (message != null || title!=null) {
				// An error reply with ERR or N becomes a ServerException carrying ERRCODE, or "-1"
				// when that is missing or empty; a reply with neither is reported as unexpected.
				if(errCode!=null&&errCode.length()>0) {
					throw new ServerException(tag, title, message,errCode);
				}else
					throw new ServerException(tag, title, message,"-1");
			}

			throw new ServerException(tag, "Unexpected Message",	"Expecting: " + expectedReply + " but received: " + tag,"-1");
		}

		return reader;
	}

	protected void printLog(OutputStream aOs) {
		((LoggingOutputStream) aOs).printSummary();
	}
	
	public synchronized void doWork() throws IOException {
		boolean successfull= false;
		String redirectUrl=null;
		int redirectCount=0;
		// Allows six transmits in all, the first plus five redirects; the sixth redirect reaches a
		// count of 6 and is rethrown.
		int maximumRedirectCount=5;
		while (!successfull) {
    		try{
    			transmit(redirectUrl);
    			successfull=true;
    		}catch (ResponseException.RedirectException e) {
    			redirectCount++;
    			if(redirectCount>maximumRedirectCount){
    				log.error("Http Redirected", "Too many Redirects, bubbling up! Redirect Count:" + redirectCount , e);
    				throw e;
    			}
    			else{
    				log.error("Http Redirected","Redirecting to: " + e.location + " Redirect Count: "+ redirectCount);
        			// The next attempt opens its connection at the redirect location and writes
        			// the whole request again.
        			redirectUrl=e.location;
    			}
    		}
		}
	}
	
	public Date getTimestamp() {
		return timestamp;
	}

	protected XmlTagNode buildBaseRequest() {
		ActivationSettings settings = Application.getInstance().getEngine();
		
		XmlTagNode root = new XmlTagNode(rootTag);
		root.addAttribute("U", new ActivationUser().getWorkId());
		root.addAttribute("DID", settings.getDeviceId());
		root.addAttribute("DMNAME", ServiceManager.getInstance().getPhoneService().getDeviceModel());
		root.addAttribute("DTM", DateUtils2.toCompactString(now()));
		root.addAttribute("S", settings.getSerialNumber());
		return root;
	}
	
	protected XmlTagNode buildDeviceInfoRequest() {
		XmlTagNode root = new XmlTagNode("EDI");
		root.addAttribute("BL", ServiceManager.getInstance().getPhoneService().getBatteryLevel());
		root.addAttribute("NW_MODE", ServiceManager.getInstance().getPhoneService().getNetworkType());
		root.addAttribute("MEM_TOTAL", ServiceManager.getInstance().getPhoneService().getTotalMemory());
		root.addAttribute("MEM_FREE", ServiceManager.getInstance().getPhoneService().getFreeMemory());
		root.addAttribute("NW_STRENGTH", ServiceManager.getInstance().getPhoneService().getSignalStrength());
		root.addAttribute("CHG", ServiceManager.getInstance().getPhoneService().isCharging() ? "1":"0");
		return root;
	}
	
	/**
	 * Supplies the time used for DTM attributes; it is public and not final, so a subclass can
	 * override it.
	 */
	public Date now() {
		return new Date();
	}

	public String getRootTag() {
		return rootTag;
	}
	
	public void closeConnection(){
		// Clearing the field makes repeated calls harmless.
		if (connection!=null){
			connection.close();
			connection=null;
		}
	}
}
