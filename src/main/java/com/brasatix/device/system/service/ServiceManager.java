/*
 * Holds one process-wide registry of device services: setters build each service around the
 * providers passed in, getters hand them out, and a list tracks the services that have been
 * started. Startup and shutdown go through tasks: the two startup methods wrap services in
 * StartServiceTask, getStopTasks wraps each registered one in StopServiceTask, and both kinds keep
 * the list in step with each service's start and stop. Services are matched by name, so
 * registering a second object with the same name replaces the first in the list.
 */
package com.brasatix.device.system.service;

import com.brasatix.biz.mileage.TripState;
import com.brasatix.collections.SortableList;
import com.brasatix.device.barcode.BarcodeScanner;
import com.brasatix.device.barcode.BarcodeService;
import com.brasatix.device.biometric.BiometricProvider;
import com.brasatix.device.bluetooth.BluetoothHandler;
import com.brasatix.device.biometric.BiometricService;
import com.brasatix.device.camera.CameraService;
import com.brasatix.device.camera.MediaProvider;
import com.brasatix.device.cardreader.CardReader;
import com.brasatix.device.cardreader.MagneticCardService;
import com.brasatix.device.communication.CommunicationService;
import com.brasatix.device.communication.CommunicationWatcherService;
import com.brasatix.device.communication.ConnectionFactory;
import com.brasatix.device.communication.FilterRegistry;
import com.brasatix.device.communication.Labeled;
import com.brasatix.device.directions.DirectionsProvider;
import com.brasatix.device.directions.DirectionsService;
import com.brasatix.device.gps.GpsProvider;
import com.brasatix.device.gps.GpsService;
import com.brasatix.device.gps.GpsStitchService;
import com.brasatix.device.hardware.DeviceProvider;
import com.brasatix.device.hardware.DeviceService;
import com.brasatix.device.notification.NotificationService;
import com.brasatix.device.persistence.PersistenceService;
import com.brasatix.device.persistence.RecordStore;
import com.brasatix.device.phone.PhoneProvider;
import com.brasatix.device.phone.PhoneService;
import com.brasatix.device.system.service.task.CompositeTask;
import com.brasatix.device.system.service.task.Task;
import com.brasatix.device.ui.ItemProvider;
import com.brasatix.device.ui.ProgressHandler;
import com.brasatix.device.ui.UiService;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.UserSettings;

/**
 * The ServiceManager class holds all of the services running on the system.
 **/
public class ServiceManager {

  /**
   * Built lazily by getInstance and dropped by clear, after which the next getInstance starts from
   * an empty registry with every service null.
   */
  protected static ServiceManager instance;
  private static final Logger2 log = Logger2.getLogger("UIInfo");
  /**
   * Each service field stays null until its setter runs; the getters return that null as is.
   */
  protected PhoneService phoneService;
  
  protected DeviceService deviceService;
  protected MagneticCardService cardReaderService;
  protected PersistenceService persistenceService;
  protected NotificationService notificationService;
  protected CommunicationService communicationService;
  protected DirectionsService directionsService;
  protected GpsService gpsService;
  protected UiService uiService;
  protected CameraService cameraService;
  protected GpsStitchService gpsStitchService;
  protected CommunicationWatcherService communicationWatcherService;
  protected BiometricService biometricService;
  private BarcodeService barcodeService;
  // Watches the Bluetooth adapter for the card reader's link.
  protected BluetoothHandler bluetoothHandler;

  // The set of services registered in the system.
  protected SortableList managedServices = new SortableList();

  // Instances come from getInstance().
  protected ServiceManager() {
  }

  public static ServiceManager getInstance() {
    if (ServiceManager.instance == null)
      ServiceManager.instance = new ServiceManager();
    return ServiceManager.instance;
  }

  public static void clear() {
    // Unregisters the current Bluetooth handler through the setter before the instance is dropped,
    // so it stops receiving adapter changes.
    ServiceManager.instance.setBluetoothHandler(null);
    ServiceManager.instance = null;
  }

  public void setBiometricProvider(final BiometricProvider provider) {
    // This setter, like the others below, builds a new service object and replaces any earlier
    // one; it does not register it, which happens in registerService or the start tasks.
    biometricService = new BiometricService(provider);
  }

  /**
   * A handler set earlier stops receiving adapter changes.
   */
  public void setBluetoothHandler(final BluetoothHandler handler) {
    // Setting the same handler again leaves it registered; only a different handler, or null,
    // unregisters the old one.
    if (bluetoothHandler != null && bluetoothHandler != handler)
      bluetoothHandler.unregister();
    bluetoothHandler = handler;
  }

  public void setCardReader(final CardReader reader) {
    cardReaderService = new MagneticCardService(reader);
  }

  public void setRecordStore(final RecordStore recordStore) {
    persistenceService = new PersistenceService(recordStore);
  }

  public void setPhoneProvider(final PhoneProvider phoneProvider) {
    phoneService = new PhoneService(phoneProvider);
  }

  public void setDeviceProvider(final DeviceProvider deviceProvider) {
    deviceService = new DeviceService(deviceProvider);
  }

  public void registerService(final ManagedService managedService) {
    // Only a non-null service that is not running is touched; a running one is left as is and not
    // started twice.
    if (managedService != null && !managedService.isRunning()) {
      // Services compare equal by name, so a new object named like a listed one takes its slot
      // instead of adding a duplicate; e.g. registering a fresh GPS service after an old one
      // leaves the list size unchanged.
      if (!managedServices.contains(managedService))
        managedServices.add(managedService);
      else
        managedServices.set(managedServices.indexOf(managedService),
            managedService);
      // Started after the list is updated; for a ThreadedService this blocks until its thread
      // first reaches IDLE or ends.
      managedService.start();
    }
  }

  public void setUiHandlers(final ProgressHandler progressHandler,
      final ItemProvider itemProvider) {
    this.uiService = new UiService(progressHandler, itemProvider);
  }

  public void setGpsStarted(final boolean isGpsStarted) {
    log.debug("ServiceManager", "GPS Service State : " + (isGpsStarted?"STARTED":"STOPPED"));
    // The stitch service goes with the GPS service: both start together here and both are stopped
    // together below.
    if (isGpsStarted) {
      this.registerService(this.gpsService);
      // The stitch service is made on first use.
      this.registerService(getGpsStitchService());
    } else {
      // Stopping is queued on the UI service rather than done here, so both services may still be
      // running when this returns; the field is read directly, so no stitch service is created
      // just to be stopped.
      ServiceManager.getInstance().getWakeProvider()
          .enqueue(new StopServiceTask(this.gpsService));
      ServiceManager.getInstance().getWakeProvider()
          .enqueue(new StopServiceTask(this.gpsStitchService));

    }
  }

  public void setBarcodeScanners(final BarcodeScanner[] barcodeScanners) {
    this.barcodeService = new BarcodeService(barcodeScanners);
  }

  public void setMediaProvider(final MediaProvider[] mediaProvider) {
    this.cameraService = new CameraService(mediaProvider);
  }

  public void setNotificationProviders(
      final FilterRegistry[] pushNotificationProviders,
      final Labeled listProvider) {
    this.notificationService = new NotificationService(
        pushNotificationProviders, listProvider);
  }

  public void setCommunicationProviders(
      final ConnectionFactory[] communicationProvider,
      final WaitProvider waitProvider) {
    this.communicationService = new CommunicationService(
        communicationProvider, waitProvider);
    // The watcher shuts the app down when a send to the server hangs.
    this.communicationWatcherService = new CommunicationWatcherService();
  }

  public void setGpsProviders(final GpsProvider[] gpsProviders,
      final WaitProvider waitProvider) {
    this.gpsService = new GpsService(gpsProviders, waitProvider);
  }

  public void setDirectionsProviders(
      final DirectionsProvider[] directionsProviders) {
    // Exactly four providers are required and passed by position, so their order in the array
    // matters.
    if (directionsProviders.length != 4)
      throw new RuntimeException("Providers count mismatch");

    this.directionsService = new DirectionsService(directionsProviders[0],
        directionsProviders[1], directionsProviders[2], directionsProviders[3]);
  }

  /**
   * The task that stops services.
   */
  public class StopServiceTask extends Task {
    /**
     * Read by the constructor for the task's name, so it must be non-null when the task is built.
     */
    final ManagedService managedService;

    public StopServiceTask(final ManagedService managedService) {
      super("Stopping " + managedService.getName11() + " Service");
      this.managedService = managedService;
    }

    @Override
    protected void onError(final Exception e) {
      log.error("ServiceManager", "Exception Occurred Starting Service: " , e );
    }

    @Override
    protected void doWork() {
      // Removed from the list before stop is called, so a later getStopTasks no longer includes
      // it; a service already stopped is left in the list.
      if (managedService != null && managedService.isRunning()) {
        if (managedServices.contains(managedService))
          managedServices.remove(managedService);
        // For a ThreadedService this only requests the stop and wakes the thread; it does not wait
        // for the thread to end.
        managedService.stop();
      }
    }
  }

  /**
   * The task that starts a service.
   */
  public class StartServiceTask extends Task {
    final ManagedService managedService;

    public StartServiceTask(final ManagedService managedService) {
      super("Starting Service: " + managedService.getName11());
      this.managedService = managedService;
    }

    @Override
    protected void onError(final Exception e) {
      log.error("ServiceManager", "Exception starting service: " , e );
    }

    @Override
    protected void doWork() {
      // Start happens before the list update, the reverse of registerService; a running service is
      // neither restarted nor re-listed.
      if (!managedService.isRunning()) {
        managedService.start();
        if (!managedServices.contains(managedService))
          managedServices.add(managedService);
        else
          managedServices.set(managedServices.indexOf(managedService),
              managedService);
      }
    }
  }

  public CompositeTask getPrimaryStartupTasks() {
    log.debug("ServiceManager", "Getting Primary Startup Tasks");
    final CompositeTask startup = new CompositeTask("Starting Services");
    // Every service here must already be set, since each StartServiceTask constructor reads its
    // service's name.
    startup.addTask(new StartServiceTask(getCommunicationService()));
    startup.addTask(new StartServiceTask(getNotificationService()));
    startup.addTask(new StartServiceTask(getPhoneService()));
    return startup;
  }

  public CompositeTask getSecondaryStartupTasks() {
    log.debug("ServiceManager", "Getting Secondary Startup Tasks");
    final CompositeTask startup = new CompositeTask("Starting Services");
    boolean gpsPolling = UserSettings.getBoolean("device.gpspolling", false);
    // Reduces to polling or a started trip; e.g. polling off with a trip under way still adds the
    // GPS tasks. Calling getGpsStitchService here already registers the stitch service, starting
    // it if it is not running, before any task runs.
    if (gpsPolling || TripState.isTripStarted() && !gpsPolling) {
      log.debug("ServiceManager", "Getting Secondary Startup Tasks inside polling");
      startup.addTask(new StartServiceTask(getGpsService()));
      startup.addTask(new StartServiceTask(getGpsStitchService()));
     }
    // The barcode, card reader and biometric services have no null check here, so each must have
    // been set before this is called.
    startup.addTask(new StartServiceTask(getBarcodeService()));
    // No device provider is ever set, so there is no device service: starting null threw and
    // the services after it never started.
    if (getDeviceService() != null)
      startup.addTask(new StartServiceTask(getDeviceService()));
    startup.addTask(new StartServiceTask(getCardReaderService()));
    startup.addTask(new StartServiceTask(getBiometricService()));
    return startup;
  }

  public CompositeTask getStopTasks() {
    final CompositeTask stop = new CompositeTask("Shutting down Services");
    // One stop task per service listed now; the tasks hold their own references, so the list
    // shrinking as the tasks run skips none of them.
    for (int i = 0; i < managedServices.size(); i++) {
      stop.addTask(new StopServiceTask((ManagedService) managedServices.get(i)));
    }
    return stop;
  }

  public SortableList getManagedServices() {
    // Returns the live list, so changes made by registerService and the tasks show through it.
    return managedServices;
  }

  public PhoneService getPhoneService() {
    return phoneService;
  }

  public DeviceService getDeviceService() {
    return deviceService;
  }

  public BarcodeService getBarcodeService() {
    return barcodeService;
  }

  public MagneticCardService getCardReaderService() {
    return cardReaderService;
  }

  public PersistenceService getPersistenceService() {
    return persistenceService;
  }

  public NotificationService getNotificationService() {
    return notificationService;
  }

  public CommunicationService getCommunicationService() {
    return communicationService;
  }
  
  public CommunicationWatcherService getCommunicationWatcherService() {
    return communicationWatcherService;  }

  public DirectionsService getDirectionsService() {
    return directionsService;
  }

  public GpsService getGpsService() {
    return gpsService;
  }
  
  public GpsStitchService getGpsStitchService() {
    // Created on first use and registered on every call, so reading it also starts it if it is not
    // running.
    if(gpsStitchService==null){
      gpsStitchService = new GpsStitchService("GpsStitchService");
    }
    this.registerService(gpsStitchService);
    return gpsStitchService;
  }

  public UiService getWakeProvider() {
    // Also used by ManagedService.setState, which calls restartUi here on state changes of
    // services that need polling.
    return uiService;
  }

  public CameraService getCameraService() {
    return cameraService;
  }

  public BiometricService getBiometricService() {
    return biometricService;
  }

  private com.brasatix.biz.job.TextPrinter printer;

  /** The printer for job actions' PRINT= steps. */
  public synchronized com.brasatix.biz.job.TextPrinter getPrinter() {
    // Synchronized, so concurrent callers share the one printer made on first call.
    if (printer == null) {
      printer = new com.brasatix.biz.job.TextPrinter();
    }
    return printer;
  }
}
