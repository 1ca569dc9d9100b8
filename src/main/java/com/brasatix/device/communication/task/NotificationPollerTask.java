/*
 * Polls the server for new notifications on one shared repeating timer. start reads the polling
 * frequency from user settings, raises it to a two-minute floor and schedules a TimerTask if
 * needed. Each tick creates a fresh poller task and executes it when the network is available.
 * writeRequest sends the last stored sync time. parseResponse splits the returned records, hands
 * each one to the notification service and then stores the new sync time. The timer handle and the
 * current period are static and shared by all callers.
 */
package com.brasatix.device.communication.task;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.SortableList;
import com.brasatix.device.Application;
import com.brasatix.device.notification.Notification2;
import com.brasatix.device.notification.NotificationService;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;
import com.brasatix.device.util.xml.XmlReader;
import com.brasatix.device.util.xml.XmlTagNode;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimerTask;

public class NotificationPollerTask extends NetworkTask
{
    private static TimerTask pollTimer;

    /**
     * Period of the running timer in milliseconds; start compares against it to decide whether to
     * reschedule.
     */
    private static long pollFrequency;
    
    private static final Logger2 networkLog = Logger2.getLogger("NetworkIO");

    private NotificationPollerTask()
    {
        super("NotificationPollerTask", "MDM2034", "MDM2035");
    }

    private static void startTimer(long time)
    {
        networkLog.debug("NotificationPollerTask", "Starting the Notification Poller with frequency : "+ time);
        pollFrequency = time;
        
        pollTimer = new TimerTask()
        {
            public void run()
            {
                // Exceptions are caught inside run, so a failed poll is only logged and does not
                // escape the timer task.
                try
                {
                    if(ServiceManager.getInstance().getCommunicationService().isNetworkAvailable())
                    {
                        NotificationPollerTask task = new NotificationPollerTask();
                        task.execute();
                    }
                }
                catch (Exception e)
                {
                    networkLog.error("NotificationPollerTask", "Error while executing the poller..", e);
                }

            }
        };

        // The first poll comes after one full period, and later polls repeat at that same period.
        Application.getInstance().getTimer().schedule(pollTimer, time, time);
    }

    public synchronized static void start()
    {
        int freq = UserSettings.getInt("device.notification.polling.frequency", -1);
        // The setting is in seconds. A missing setting gives -1, that is -1000 ms, which the floor
        // below turns into 120000 ms. Example: 300 gives 300000 ms, while 60 gives 60000 and is
        // raised to 120000.
        long delay = freq * 1000;//milliseconds
        
        if(delay < (2 * 60 *1000)) delay = (2 * 60 *1000);

        if (pollTimer != null)
        {
            // Calling start again with the same effective period leaves the existing timer alone,
            // so repeated calls do not stack timers.
            if (delay == pollFrequency)
            {
                // Nothing to do-it's already running at the launch frequency
                return;
            }
            else
            {
                // It's running, but at the wrong frequency -- turn off the timer.
                stop();
            }
        }

        startTimer(delay);
    }

    public static void stop()
    {
        if (pollTimer != null)
        {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    protected void parseResponse(InputStream in)
    {
        try
        {
            XmlReader reader = readResponse(in);
            
            EnumerableHashMap att = reader.getAttributes();
            
            String lastSyncTime = (String) att.get("DTM");
            
            String notificationRecord = (String) att.get("NR");
            
            NotificationService ns = ServiceManager.getInstance().getNotificationService();
            
            // While the service is absent or stopped the sync time is kept, so these
            // notifications are fetched again on a later poll.
            if(!StringUtils.isBlank(notificationRecord) && (ns == null || !ns.isRunning()))
            {
                return;
            }
            
            if(!StringUtils.isBlank(notificationRecord))
            {   
                    // Records are separated by the 0x7F character, and each piece is parsed and
                    // passed to the service in order.
                    SortableList notifications = StringUtils.splitOnChar(notificationRecord, '\u007f');
                    
                    for (int i = 0; i < notifications.size(); i++)
                    {
                         Notification2 notification = NotificationService.parseMessage((String)notifications.get(i));
                         // The raw record and its parsed form are logged only when the logger
                         // accepts level 2.
                         if(networkLog.isLoggable(2))
                         {
                             networkLog.debug("NotificationPollerTask", "Origional Message is : "+ (String)notifications.get(i));
                             networkLog.debug("NotificationPollerTask", "Notification is : "+ notification);
                         }
                         
                         ns.accept(notification);
                    }
                
            }
            
            if(!StringUtils.isBlank(lastSyncTime))
            {
                // The server time is stored and sent back as "LS" so the next poll only asks for
                // newer notifications; it is stored only after every record was handed over.
                UserSettings.setString("lastNotificationSyncTime", lastSyncTime);
            }
           
        }
        catch (Exception e)
        {
            // Parse or service failures are only logged. Because the sync time is written last, a
            // failure before that point leaves it unchanged.
            networkLog.error("NotificationPollerTask", "Got the invalid response from server for Notification Poller", e);
        }
    }

    protected void writeRequest(OutputStream out)
    {
        try
        {
            Application app = Application.getInstance();

            XmlTagNode root = new XmlTagNode("MDM2034");
            root.addAttribute("DID", app.getEngine().getDeviceId());
            root.addAttribute("UID", app.getUserSettings().getWorkId());
            root.addAttribute("SN", app.getEngine().getSerialNumber());
            // When no sync time has been stored yet, a fixed default is sent instead.
            root.addAttribute("LS", UserSettings.getStringOrDefault("lastNotificationSyncTime", "20010101000000000"));

            root.write(out);
        }
        catch (Exception e)
        {
            networkLog.error("NotificationPollerTask", "Error in sending the Notification Poll request.", e);
        }
    }
}
