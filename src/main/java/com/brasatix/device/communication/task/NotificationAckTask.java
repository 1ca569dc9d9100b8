/*
 * Acknowledges a received notification to the server with an MDM2039 request that carries the
 * notification ID and the time the acknowledgement was created. Its persisted state is just that
 * ID, written and read as one UTF string. A reply is handled by the base class, which drops any
 * stored message and moves past the queued task.
 */
package com.brasatix.device.communication.task;

import com.brasatix.device.Application;
import com.brasatix.device.communication.DispatchMessage;
import com.brasatix.device.util.DateUtils2;
import com.brasatix.device.util.xml.XmlTagNode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class NotificationAckTask extends PersistableCommTask
{
    private String notificationId;

    public NotificationAckTask(DispatchMessage msg)
    {
        super("NotificationAckTask", "MDM2039", "MDM2040", msg);
    }

    public NotificationAckTask(String notificationId)
    {
        // Stamps the task with the current time, which is later sent as NRDTM; the request's DTM
        // is taken separately at send time.
        super("", "MDM2039", "MDM2040", new Date());
        log.info("NotificationAckTask", "Notification ID is : "+notificationId);
        this.notificationId = notificationId;
    }

    protected void readState(DataInputStream din, int version) throws IOException
    {
        // The version argument is not consulted, because every stored layout is the single UTF
        // string written by writeState.
        this.notificationId = din.readUTF();
    }

    protected void writeState(DataOutputStream dout) throws IOException
    {
        dout.writeUTF(this.notificationId);
    }

    protected void parseResponse(InputStream in) throws IOException
    {
        super.parseResponse(in);
    }

    protected void writeRequest(OutputStream out) throws IOException
    {
        XmlTagNode root = new XmlTagNode("MDM2039");
        Application app = Application.getInstance();

        root.addAttribute("DID", app.getEngine().getDeviceId());
        root.addAttribute("UID", app.getUserSettings().getWorkId());
        root.addAttribute("SN", app.getEngine().getSerialNumber());
        root.addAttribute("DTM", DateUtils2.toCompactString(new Date()));
        // The ID is set only by the string constructor or by readState, so a task built from a
        // message carries the ID read during hydration.
        root.addAttribute("NID", this.notificationId);
        root.addAttribute("NRDTM", DateUtils2.toCompactString(this.timestamp));

        root.write(out);
    }

    public boolean requiresPersistence()
    {
        return false;
    }
}
