/*
 * Runs the device process: it reads the configuration, starts the web server thread, then loops
 * forever, trying to start a measurement session whenever an MQTT broker and meter id are
 * configured, the disk is not full and hotspot mode is off. A session connects the outbound MQTT
 * client, an optional PV optimizer, a local MQTT client, a meter reader chosen by meter type,
 * device controllers and background threads. It then polls until a config reload is triggered or a
 * background thread reports a fatal error. After that, stopMeasurement tears everything down and
 * the main loop retries five seconds later. All of this state lives in static fields.
 */
package com.brarano.pi;

import com.brarano.base.event.EventFactory;
import com.brarano.base.persistence.MeterCategory;
import com.brarano.base.persistence.MeterPurpose;
import com.brarano.base.persistence.MeterType;
import com.brarano.base.persistence.definition.IMeter;
import com.brarano.base.spring.Cryptography;
import com.brarano.base.spring.TimeStamp;
import com.brarano.base.spring.WaConfig;
import com.brarano.base.spring.WaLogger;
import com.brarano.base.spring.WaMqttClient;
import com.brarano.base.spring.domain.Meter;
import com.brarano.base.spring.monitor.Monitor;
import com.brarano.base.spring.pv.PvOptimizer;
import com.brarano.base.spring.pv.WaPiStatus;
import com.brarano.base.util.WaFatalExceptionHandler;
import com.brarano.base.util.WseRuntimeException;
import com.brarano.pi.pv.EvccController;
import com.brarano.pi.pv.EvccYamlLoader;
import com.brarano.pi.pv.IWattMeterMqttReader;
import com.brarano.pi.pv.IonoRelay;
import com.brarano.pi.pv.LoxoneController;
import com.brarano.pi.pv.ShellyController;
import com.brarano.pi.pv.SwitchCache;
import com.brarano.pi.pv.TasmotaController;
import com.brarano.pi.pv.WaPiWattControllerReader;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.jetbrains.annotations.NotNull;

/*
 * WaPiApplication
 *
 * - PvOptimizer
 * - MqttReader
 * - Monitor
 *
 * */
public class WaPiApplication {

    private static final WaLogger logger = new WaLogger(WaPiApplication.class);

    /**
     * Local broker client, created anew in each session by runMeasurement and closed and nulled in
     * stopMeasurement.
     */
    private static WaPiMqttClientInterface smartPiMqtt = null;
    private static WaPiSmartPiReader smartPiReader = null;
    private static WaPiWattControllerReader iWattControllerReader  = null;
    private static IWattMeterMqttReader pvReader = null;
    /**
     * Outbound client shared by readers, controllers and the optimizer; stopMeasurement closes it
     * after everything that publishes on it.
     */
    private static WaMqttClient sender = null;
    private static Monitor monitor;
    private static WaPiWebServer webServer = null;
    private static WaPiConfig config = null;
    /**
     * Stays -1 until the first session copies the configured meter id.
     */
    private static long meter = -1;
    private static PvOptimizer pvOptimizer = null;
    private static PvOptimizerThread pvOptimizerThread = null;
    private static DiskMonitorThread diskMonitorThread = null;
    /**
     * Set only by DiskMonitorThread and never reset in this class, so once the disk is over the
     * threshold the main loop stops starting sessions.
     */
    private static boolean diskFull = false;
    /**
     * Assigned in startWebServer; runMainLoop dereferences it, so startWebServer must run first.
     */
    private static ComitUpService comitupService = null;

    /**
     * Shared by the background threads, which report failures with notify, and by the poll loop in
     * runMeasurement, which rethrows them.
     */
    private static WaFatalExceptionHandler fatalExceptionHandler = new WaFatalExceptionHandler();
    /**
     * Null when the class file's location gives no timestamp; the log then shows "?".
     */
    private static Instant jarBuildTime = null;



    /**
     * Order matters: the config must exist before the web server reads it, and comitupService must
     * exist before runMainLoop queries it.
     */
    public static void main(String[] args) throws Exception {
        initConfigAndStatusService(args);
        startWebServer();

        // Main loop handling measurement startup and subscriptions
        runMainLoop();
    }

    private static void initConfigAndStatusService(String[] args) throws Exception {
        logger.warn("Version: " +  WaPiApplication.class.getPackage().getImplementationVersion());
        jarBuildTime = getJarBuildTime(WaPiApplication.class);
        logger.warn("BuildTime: " + (jarBuildTime != null ? TimeStamp.toStringFull(jarBuildTime.toEpochMilli()) : "?"));

        config = new WaPiConfig(args);
        // Registers the config globally so that later WaConfig.get() and WaPiConfig.get() calls,
        // such as the cast in getLocalMosquittoUrl, return this instance.
        WaConfig.setConfigProvider(config);

        // Init Status Reporting
        WaPiStatusService.init(config, config.getMeterId());
        WaPiStatusService.setStatus(WaPiStatus.NO_CONFIG, "booted");
    }

    /**
     * A WseRuntimeException (mostly a connection error to MQTT) is caught here so that the
     * webServer remains active while performing the retry loop
     */
    private static void runMainLoop() {
        // Never exits; every pass ends with the five-second sleep, whether a session ended or its
        // preconditions were not met.
        while (true) {
            //no measurement in hotspot mode
            boolean hotspotState = comitupService.isHotspotState();
            // Re-evaluated on each pass, so a config change through the web server or leaving
            // hotspot mode takes effect within about five seconds.
            if (config.getMqttBroker() != null &&
                    config.getMeterId() != -1 &&
                    !diskFull && !hotspotState) {

                try {
                    WaPiStatusService.setStatus(WaPiStatus.STARTING, "connecting services");
                    runMeasurement(jarBuildTime);
                } catch (WseRuntimeException e) {
                    // Report error on the status port
                    WaPiStatusService.setStatus(WaPiStatus.ERROR, e.getMessage());
                    //special handling for MqttException
                    Throwable cause = e.getCause();
                    // Either way the status stays ERROR and the loop retries. Exceptions raised
                    // inside runMeasurement's own try block are handled there, so only those from
                    // its earlier steps arrive here.
                    if (cause != null && cause instanceof MqttException) {
                        // do nothing and continue
                        logger.warn("we haven an MqttError ({}), let's continue only with server to allow the user to change the WiFi config", cause.getMessage());
                    }
                }
            }
            logger.warn("");
            logger.warn("wait 5 seconds for retry");
            logger.warn("");
            sleep(5000);
        }
    }


    /**
     * main ignores the returned service; later code uses the static field. The server runs on its
     * own thread, so it stays reachable while the main loop retries.
     */
    @NotNull
    private static ComitUpService startWebServer() {
        logger.info("... start web server, waiting for {}:8090/connect", config.getIpAddress());

        comitupService = new ComitUpService();
        webServer = new WaPiWebServer(config, 8090, false, comitupService);

        if (config.getMqttBroker() != null &&
                config.getMeterId() != -1) {
            // Sender mode is only switched on at boot, from the config values present at that
            // moment.
            webServer.setSenderMode(true);
        }
        Thread t1 = new Thread(webServer);
        t1.start();
        return comitupService;
    }


    private static String getLocalMosquittoUrl() {
        String result = "tcp://";
        String user = ((WaPiConfig) WaPiConfig.get()).getMqttUser();
        String pwd = ((WaPiConfig) WaPiConfig.get()).getMqttPasswordIotHub();

        if (user != null && user.length() > 0 && pwd != null && pwd.length() > 0) {
            try {
                Cryptography crypt = new Cryptography(); //we access only localhost
                pwd = crypt.encrypt(pwd);
            }
            catch (Exception e) {
                e.printStackTrace();
                logger.error("error encrypting password {}", e.getMessage());
            }
            result += (user + ":" + pwd + "@");
        }
        // A colon in the localhost value is taken to mean it already carries a port, so ":1883" is
        // appended only when it is absent.
        if (StringUtils.contains(WaConfig.get().getLocalhost(), ":")) {
            return result + WaConfig.get().getLocalhost();
        }
        else {
            return result + WaConfig.get().getLocalhost() + ":1883";
        }

    }

    /**
     * The instant is the build time, which is handed to Monitor.
     */
    private static void runMeasurement(Instant instant) {

            logger.info("Connecting to MQTT");

            //try starting the connection

            meter = config.getMeterId();

            //load configuration
            WaPiMeterCache.init(config);

            IMeter meterObj = WaPiMeterCache.getInstance().getOne(meter);
            if (meterObj == null) {
                logger.error("meterObject {} cant be loaded, switch to hotSpot mode", meter);
                // Returns before any client or thread exists, so there is nothing to stop; the
                // main loop retries after five seconds.
                return;
            }
            MeterCategory category = meterObj.getCategory();

            if (WaPiMeterCache.getInstance().isConfigReloadTriggered()) {
                WaPiStatusService.setStatus(WaPiStatus.STARTING, "reload EVCC config");
                //reload evcc yaml
                EvccYamlLoader.reloadEvccConfiguration(config, meter);
                // Cleared right after reloading; otherwise the poll loop below would see the flag
                // and end the session at once.
                WaPiMeterCache.getInstance().setConfigReloadTriggered(false);
            }

            // The outbound client and log transport are set up before anything that publishes, and
            // they are not covered by the try block below, so their failures reach runMainLoop.
            sender = WaMqttClient.getMqttClient();
            EventFactory.init();
            MqttLogTransporter.init( meter, sender);

            logger.info("wa-pi starting");

            // The API key gates the optimizer, the device controllers and the optimizer thread
            // alike.
            if (config.getApiKey() != null) {
                pvOptimizer = new PvOptimizer(config, sender, WaPiMeterCache.getInstance().getOne(meter));
                sender.addEventListener(pvOptimizer);
            } else {
                logger.warn("apiKey is not set, pvOptimizer not started");
            }

            monitor = new Monitor(instant, fatalExceptionHandler);
            monitor.setSystem(meter, WaPiApplication.class);


            //check where to connect (SmartPi or iWattController)
            logger.info("meterType: " + config.getMeterType().toString());
            // From here on, any failure is caught below and ends in stopMeasurement, so partially
            // started parts are torn down.
            try {
                String mqttReaderUrl = getLocalMosquittoUrl();
                smartPiMqtt = new WaPiMqttClient(mqttReaderUrl);

                logger.info("Connecting to {}", config.getMeterType().toString());

                switch (config.getMeterType()) {
                    case iWattController:
                        iWattControllerReader = new WaPiWattControllerReader(
                                meterObj,
                                config.getEnvironment(),
                                sender,
                                smartPiMqtt,
                                fatalExceptionHandler);
                        break;
                    case SmartPi:
                        smartPiReader = new WaPiSmartPiReader(
                                WaConfig.get().getLocalhost(),
                                1883,
                                meterObj,
                                sender,
                                smartPiMqtt,
                                fatalExceptionHandler,
                                category
                        );
                        break;
                    // IOTHub starts no meter reader; such a device only runs the controllers
                    // below.
                    case IOTHub:
                        break;
                    default:
                        logger.error("invalid meterType={} for wa-pi", config.getMeterType().toString());
                        break;
                }

                // A fresh disk monitor is started each session and interrupted by stopMeasurement.
                diskMonitorThread = new DiskMonitorThread(fatalExceptionHandler);
                diskMonitorThread.start();

                // start listening on the device before the controllers below publish on its connection
                if (smartPiReader != null) {
                        smartPiReader.startReading();
                }
                if (iWattControllerReader != null) {
                        iWattControllerReader.startReading();
                }

                if (config.getApiKey() != null) {
                    List<Meter> hubMeters = WaPiMeterCache.getInstance().getHubMeters(meter);
                    //extend the WaPi logic with some IOTHub features
                    TasmotaController.init(config.getMeterId(),  sender, smartPiMqtt);
                    ShellyController.init(config.getMeterId(), sender, smartPiMqtt);
                    EvccController.init(config.getMeterId(), sender, smartPiMqtt, hubMeters);
                    IonoRelay.init(config.getMeterId(), sender);
                    if (config.getLoxoneAccess() != null) {
                        LoxoneController.init(config.getMeterId(), sender, config.getLoxoneAccess());
                    }

                    SwitchCache.init(config, pvOptimizer);
                    // Re-initialises the event factory with the device cache, which only exists
                    // after SwitchCache.init.
                    EventFactory.init(null, SwitchCache.getInstance().getDeviceCache());
                    // Subscribes to the meter's whole topic subtree; for meter 42 the filter is
                    // the METER topic name followed by "/42/#".
                    sender.subscribe(WaMqttClient.Topic.METER.getName() + "/" + meter + "/#", SwitchCache.getInstance());

                    //we need to subscribe to all subscribed meter channels
                    for (Meter m : hubMeters) {
                        if (meter != m.getMeter()) {   //because we already subscribed to the "own" meter
                            sender.subscribe(WaMqttClient.Topic.METER.getName() + "/" + m.getMeter() + "/#", SwitchCache.getInstance());
                        }
                    }
                    //connect a Solar-Meter if one is among the hub meters
                    if (hubMeters != null) {
                        pvReader = connectPvReader(hubMeters);
                    }
                }

                if (pvOptimizer != null) {
                    pvOptimizerThread = new PvOptimizerThread( fatalExceptionHandler);
                    pvOptimizerThread.start();
                }

                //at this point the status is UP
                WaPiStatusService.setStatus(WaPiStatus.UP, "startup completed");

                // Checks once a second for a config reload or a fatal notification from a
                // background thread; a notification is rethrown so the catch clauses below stop
                // the session.
                while (!WaPiMeterCache.getInstance().isConfigReloadTriggered()) {
                    sleep(1000);
                    if (fatalExceptionHandler.getNotification() != null) {
                        throw fatalExceptionHandler.getNotification();
                    }
                }
                //config reload triggered; the main loop restarts the measurement with the new config
                stopMeasurement();
            }
            catch (WseRuntimeException e) {
                logger.error("[CRITICAL, {}]", e.getMessage());
                // The notification is cleared before stopping; otherwise the next session's poll
                // loop would rethrow the same error at once.
                fatalExceptionHandler.clearNotification();
                stopMeasurement();
            }
            catch (Exception e) {
                e.printStackTrace();
                logger.warn("Startup Error: {}", e.getMessage());
                logger.info("... waiting for {}:8090/connect", config.getIpAddress());
                fatalExceptionHandler.clearNotification();
                stopMeasurement();
        }

    }


    /**
     * stops the readers, threads and MQTT clients of the running measurement
     *
     */
    private static void stopMeasurement() {
        EvccController.close();
        MqttLogTransporter.close();
        if (pvOptimizerThread != null) {
            pvOptimizerThread.interrupt();
            pvOptimizerThread = null;
            pvOptimizer = null;
        }
        if (pvReader != null) {
            pvReader.stopReading();
            pvReader = null;
        }
        if (iWattControllerReader != null) {
            iWattControllerReader.stopReading();
            iWattControllerReader = null;
        }
        if (smartPiReader != null) {
            smartPiReader.stopReading();
            smartPiReader = null;
        }
        if (diskMonitorThread != null) {
            diskMonitorThread.interrupt();
            diskMonitorThread = null;
        }
        if (smartPiMqtt != null) {
            smartPiMqtt.close();
            smartPiMqtt = null;
        }

        //close this last

        if (sender != null) {
            sender.close();
            sender = null;
        }
    }

    /**
     * Every matching meter, one with purpose Pv and type iWattMeter, is passed to init, but only
     * the reader from the last match is returned and later stopped. Returns null when nothing
     * matches.
     */
    private static IWattMeterMqttReader connectPvReader(List<Meter> hubMeters) {
        IWattMeterMqttReader result = null;
        //the last matching Solar Meter in the list is returned
        for (Meter m : hubMeters) {
            if ((m.getPurpose() != null) && (m.getPurpose().equals(MeterPurpose.Pv)) &&
                    (m.getType() != null) && (m.getType().equals(MeterType.iWattMeter))) {
                result = IWattMeterMqttReader.init(
                        m,
                        sender
                );
                logger.info("Connecting to iWattMeter Solar Measurement");
            }
        }
        return result;
    }


//Helper

    private static void sleep(long mills) {
        try {
            Thread.sleep(mills);
        } catch (InterruptedException e) {
            logger.error(e.getMessage());
        }
    }



    /**
     * Runs the optimizer every ten seconds, measured from the start of a pass. If a pass takes
     * 3000 ms the thread sleeps 7000 ms; if it takes 12000 ms it logs and starts the next pass at
     * once. An interrupt during the wait throws InterruptedException and ends the thread.
     */
    private static class PvOptimizerThread extends Thread {
        private long start = 0;
        WaFatalExceptionHandler handler;

        public PvOptimizerThread(WaFatalExceptionHandler handler) {
            super("PvOptimizer");
            this.handler = handler;
        }

        @Override
        public void run() {
            try {
                long interval = 10000;
                logger.warn("PvOptimizerThread {} ms", interval);
                while (!this.isInterrupted()) {
                    start = System.currentTimeMillis();

                    //reload the configuration at latest every 10 seconds.
                    try {
                        SwitchCache.getInstance().retryLoading();
                        pvOptimizer.optimize();
                    } catch (Exception e) {
                        // Failures of a single pass are only logged, so the loop continues with
                        // the next interval.
                        logger.error(e.getMessage());
                    }

                    long duration = System.currentTimeMillis() - start;
                    if (duration > interval) {
                        logger.warn("PvOptimizerThread.optimize() took {} ms", duration);
                    } else {
                        sleep(interval - duration);
                    }
                }
            } catch (InterruptedException e) {
                logger.info("{} tread terminated", getName());
            } catch (WseRuntimeException e) {
                logger.error("cant send metrics: " + e.getMessage());
                if (handler != null) {
                    handler.notify(e);
                }
            }
        }
    }

    /**
     * Every five minutes, checks how full the root filesystem is. Above the threshold it sets
     * diskFull and notifies the handler, which ends the session and keeps the main loop from
     * starting another.
     */
    private static class DiskMonitorThread extends Thread {

        private static final int DISK_CHECK_INTERVAL = 300000; // 300.000 ms = 5 min
        private static final String PATH_ROOT_FS = "/";
        private static final int DISK_USAGE_THRESHOLD = 80; // in %
        private long start = 0;
        WaFatalExceptionHandler handler;

        public DiskMonitorThread(WaFatalExceptionHandler handler) {
            super("DiskMonitor");
            this.handler = handler;
        }

        @Override
        public void run() {
            try {
                long interval = DISK_CHECK_INTERVAL;
                logger.info("DiskMonitorThread {} ms", interval);
                while (!this.isInterrupted()) {
                    start = System.currentTimeMillis();
                    File rootFs = new File(PATH_ROOT_FS);

                    // Used share in percent, rounded. With 32 GB total and 4 GB free this is 28/32
                    // = 87.5, which rounds to 88 and exceeds 80. A total of zero gives NaN, which
                    // Math.round turns into 0, so no alarm is raised.
                    long rfsUsed = Math.round(((double)(rootFs.getTotalSpace() - rootFs.getFreeSpace()) / (double)rootFs.getTotalSpace() * 100));
                    logger.info(String.format("Total space: %.2f GB, Free space: %.2f GB, Used space: %d %%", rootFs.getTotalSpace() / (1024. * 1024. * 1024.), rootFs.getFreeSpace() / (1024. * 1024. * 1024.), rfsUsed));
                    // The comparison is strict, so exactly 80 % does not trigger.
                    if (rfsUsed > DISK_USAGE_THRESHOLD) {
                        diskFull = true;
                        throw new WseRuntimeException("Used disk space: " + rfsUsed  + "% is above defined threshold.");
                    }
                    long duration = System.currentTimeMillis() - start;
                    if (duration > interval) {
                        logger.info("DiskMonitorThread took {} ms", duration);
                    } else {
                        sleep(interval - duration);
                    }
                }
            } catch (InterruptedException e) {
                logger.info("{} tread terminated", getName());
            } catch (WseRuntimeException e) {
                if (handler != null) {
                    handler.notify(e);
                }
            }
        }
    }

    /**
     * Locates this class's own .class resource. For "file", it uses the class file's modification
     * time. For "jar", the path looks like "file:/opt/x.jar!/com/...", and substring(5) up to "!"
     * gives "/opt/x.jar", whose modification time is used. For "zip", it reads the entry time,
     * skipping the "!/" separator. For any other protocol d stays null, and the failure at the
     * return is caught, giving null.
     */
    private static Instant getJarBuildTime(Class<?> cl) {
        try {
            Date d = null;
            Class<?> currentClass = new Object() {
            }.getClass().getEnclosingClass();
            URL resource = currentClass.getResource(currentClass.getSimpleName() + ".class");
            if (resource != null) {
                if (resource.getProtocol().equals("file")) {
                    try {
                        d = new Date(new File(resource.toURI()).lastModified());
                    } catch (URISyntaxException ignored) {
                    }
                } else if (resource.getProtocol().equals("jar")) {
                    String path = resource.getPath();
                    d = new Date(new File(path.substring(5, path.indexOf("!"))).lastModified());
                } else if (resource.getProtocol().equals("zip")) {
                    String path = resource.getPath();
                    File jarFileOnDisk = new File(path.substring(0, path.indexOf("!")));
                    try (JarFile jf = new JarFile(jarFileOnDisk)) {
                        ZipEntry ze = jf.getEntry(path.substring(path.indexOf("!") + 2));
                        d = new Date(ze.getTime());
                    } catch (IOException | RuntimeException ignored) {
                    }
                }
            }
            return Instant.ofEpochMilli(d.getTime());
        } catch (Exception e) {
            logger.warn("Cant getJarBuildTime: " + e.getMessage());
            return null;
        }
    }
}
