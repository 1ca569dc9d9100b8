/*
 * Uploads log text and a one-line device summary to the server as an MDM2010 request. Each
 * non-blank string given to the constructor becomes a Log element whose text is sanitised by
 * LogEntry. A summary built from user-setting counters is appended as the last element. Failures
 * while writing the request or reading the reply are only logged, so these methods do not pass an
 * error to their caller.
 */
package com.brasatix.device.communication.task;

import com.brasatix.device.Application;
import com.brasatix.device.util.DateUtils2;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;
import com.brasatix.device.util.xml.XmlContent;
import com.brasatix.device.util.xml.XmlTagNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class SendLogTask extends NetworkTask
{
    private static final Logger2 networkLog = Logger2.getLogger("NetworkIO");
    
    /**
     * Each entry is used as text: LogEntry sends the bytes of the string itself.
     */
    String[] logs;
    
    public SendLogTask(String[] logFiles)
    {
        super("SendLogTask", "MDM2010", "MDM2011");
        
        this.logs = logFiles;
    }
    
    private void addLogFiles(XmlTagNode rootNode)
    {
        for (int i = 0; i < logs.length; i++)
        {
            // Blank entries are skipped, so an array of only blank strings sends just the summary.
            if(!StringUtils.isBlank(this.logs[i]))
            {
                //Create a Log node and add it to the logs node.
                XmlTagNode log = new XmlTagNode("Log");
                log.setCdata(false);
                
                log.setContent(new LogEntry(logs[i]));
               
                rootNode.addChild(log);
            }
        }
    }
    
    private void addSummary(XmlTagNode rootNode)
    {
        XmlTagNode log = new XmlTagNode("Log");
        
        log.setCdata(false);
        
        // Produces one line such as "<display time> UP_T : 10 COMM_F : 2 COMM_S : 40 GPS_F : 1
        // GPS_S : 90". " SSDTM : " and the session start are appended only when that setting is
        // not blank, and missing counters read as 0.
        StringBuffer buffer = new StringBuffer(DateUtils2.toDisplayString(new Date()));
        
        buffer.append(" ");
        buffer.append("UP_T : ");
        buffer.append(UserSettings.getInt("device.app.duration", 0));
        buffer.append(" ");
        
        
        buffer.append("COMM_F : ");
        buffer.append(UserSettings.getInt("device.comm.failed", 0));
        buffer.append(" ");
        
        buffer.append("COMM_S : ");
        buffer.append(UserSettings.getInt("device.comm.success", 0));
        buffer.append(" ");
        
        buffer.append("GPS_F : ");
        buffer.append(UserSettings.getInt("device.gps.failed", 0));
        buffer.append(" ");
        
        buffer.append("GPS_S : ");
        buffer.append(UserSettings.getInt("device.gps.success", 0));
        
        if(!StringUtils.isBlank(UserSettings.getString("device.session.start.time")))
        {
            buffer.append(" ");
            buffer.append("SSDTM : ");
            buffer.append(UserSettings.getString("device.session.start.time"));
        }
        
        log.setContent(new LogEntry(buffer.toString()));
        
        rootNode.addChild(log);
    }
    
    protected void parseResponse(InputStream in)
    {
        try
        {            
            // The reply is read only to check it; nothing is taken from it.
            readResponse(in);        
        }
        catch (Exception e)
        {
            networkLog.error("SendLogTask", "Got the invalid response from server for send log", e);
        }
    }

    protected void writeRequest(OutputStream out)
    {
        try
        {
            Application app = Application.getInstance();

            XmlTagNode root = new XmlTagNode("MDM2010");
            
            //All the common information
            root.addAttribute("U", app.getUserSettings().getWorkId());
            root.addAttribute("DID", app.getEngine().getDeviceId());
            root.addAttribute("S", app.getEngine().getSerialNumber());
            root.addAttribute("CID", app.getUserSettings().getCompanyId());
            root.addAttribute("DTM", DateUtils2.toCompactString(now()));
            
            XmlTagNode logs = new XmlTagNode("Logs");
            
            // Log entries come first, and the summary is always the last Log element.
            addLogFiles(logs);
            addSummary(logs);
            
            root.addChild(logs);
            
            root.write(out);
            
            
        }
        catch (Exception e)
        {
            networkLog.error("SendLogTask", "Error in sending the logs.", e);
        }
    }
    
    class LogEntry implements XmlContent
    {
        String text;
        
        public LogEntry(String lofFile)
        {
            if(!StringUtils.isBlank(lofFile))
            {
                // Works on the bytes of the default charset. A byte equal to <, > or &, or any
                // byte at or below 31 other than tab, newline and carriage return, becomes a
                // space, so "a<b" is sent as "a b". Java bytes are signed, so bytes of non-ASCII
                // characters are negative and are replaced as well.
                byte[] fileBytes = lofFile.getBytes();
                for(int i = 0; i < fileBytes.length; i++){
                    byte b = fileBytes[i];
                    // Markup characters and control bytes (other than tab and line breaks) become spaces
                    if (b == '<' || b == '>' || b == '&' || (b <= 31 || b >= 253) && b != '\t' && b != '\n' && b != '\r') {
                        fileBytes[i] = 32;
                    }
                }
                
                text = new String(fileBytes );
            }
            else
            {
                // Blank or null input gives empty text, so writeTo writes nothing.
                text = "";
            }
        }
        
        public void writeTo(OutputStream out) throws IOException
        {
            // The text is written in the platform default charset.
            out.write(text.getBytes());
        }
    }
}
