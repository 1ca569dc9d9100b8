/*
 * Guards against communication staying stuck. startWatch starts a background thread that sleeps
 * five minutes. Unless stopWatch has cleared the deadline in the meantime, the thread then shuts
 * the application down through handleTimeout. Only one watch thread runs at a time, since each
 * start first stops and joins the previous one.
 */
package com.brasatix.device.communication;

import com.brasatix.device.Application;
import com.brasatix.device.system.service.ManagedService;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.UserSettings;

import java.util.Date;

public class CommunicationWatcherService extends ManagedService {
    /**
     * Used only as a null or non-null flag; the length of the wait does not depend on its value.
     */
    private Date connectionDeadline;
    private Thread watchThread;

    public synchronized void startWatch(Date deadline) {
        try {
            this.stopWatch();
            log.error("CommunicationWatcherService", "Starting Comm Watch 1. + Time : " + deadline);
            this.watchThread = null;
            this.connectionDeadline = deadline;
            this.watchThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        log.error("CommunicationWatcherService", "Starting Comm Watch 6. + Time : " + new Date());
                        // Waits a fixed 300000 ms rather than computeTimeout. An interrupt from
                        // stopWatch lands in the catch below, so handleTimeout is skipped.
                        Thread.sleep(300000L);
                        log.error("CommunicationWatcherService", "Starting Comm Watch 7. + Time : " + new Date());
                        if(connectionDeadline != null) {
                            log.error("CommunicationWatcherService", "Connection hasn't been created yet 8. Start Exit processing... + Time : " + new Date());
                            CommunicationWatcherService.this.handleTimeout();
                        }
                    } catch (Exception ie) {
                        log.error("CommunicationWatcherService", "Error while watching comm.", ie);
                    }
                }
            });
            log.error("CommunicationWatcherService", "Starting Comm Watch 9. + Time : " + new Date());
            this.watchThread.start();
        } catch (Exception ex) {
            log.error("CommunicationWatcherService", "Error while starting watcher thread...", ex);
        }
    }

    public long computeTimeout() {
        ServiceManager serviceManager = ServiceManager.getInstance();
        // With default settings, 2 + 2 passes times 1800 s gives 7200 s, which is above the 3600 s
        // sync interval and so stays. Adding 600 s gives 7800 s, returned as 7,800,000 ms. When
        // the sync interval is at least the product, the interval is used instead.
        long defaultTimeout = serviceManager.getCommunicationService().getSyncCount() * serviceManager.getCommunicationService().getSyncPeriod();
        if (defaultTimeout <= UserSettings.getInt("server.sync.interval", 3600)) {
            defaultTimeout = UserSettings.getInt("server.sync.interval", 3600);
        }
        return (defaultTimeout + 10 * 60) * 1000;
    }

    public void handleTimeout() {
        // State is flushed only when the app is not set to auto-start; shutdown is requested
        // either way.
        ServiceManager.getInstance().getWakeProvider().stop();
        ServiceManager.getInstance().getWakeProvider().setStatus("Exiting...");

        if (!UserSettings.getBoolean("device.autostart", false)) {
            Application.getInstance().flushState();
        }
        Application.getInstance().shutdown(true, "");
    }

    public synchronized void stopWatch() {
        log.error("CommunicationWatcherService", "Stopping Comm Watch 1.");
        this.connectionDeadline = null;
        // Clearing the deadline first also stops a thread that wakes before the interrupt lands,
        // and join waits until the thread has finished.
        if (this.watchThread != null && this.watchThread.isAlive()) {
            log.error("CommunicationWatcherService", "Stopping Comm Watch 2.");
            try {
                log.error("CommunicationWatcherService", "Stopping Comm Watch 3.");
                this.watchThread.interrupt();
                this.watchThread.join();
                log.error("CommunicationWatcherService", "Stopping Comm Watch 4.");
            } catch (Exception ex) {
                log.error("CommunicationWatcherService", "Error while stopping watch.", ex);
            }
        }
    }

    public CommunicationWatcherService() {
        super("CommunicationWatcherService");
    }
    
    
}
