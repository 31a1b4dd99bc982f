/*
 * Drives an iWattMeter board over a serial port. On first construction the singleton power-cycles
 * the board through two GPIO lines, picks the serial device from the board model and opens it at
 * 115200 8N1. A listener drops incoming text until the boot output reports "Setup finished". After
 * that, text collects in a buffer and is published to PropertyChangeListeners as a "stream" event
 * once a chunk ends in '}' or grows past MAX_STREAM_LENGTH. Commands are single characters sent by
 * serialWrite, optionally preceded by the "ST " setup prefix and followed by a data line. In mock
 * mode no hardware is touched, and serialWrite produces canned replies through the same buffer, so
 * listeners see the same kind of events.
 */
package com.brarano.pi.pv;

import com.pi4j.io.gpio.GpioController;
import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.GpioPinDigitalOutput;
import com.pi4j.io.gpio.Pin;
import com.pi4j.io.gpio.PinState;
import com.pi4j.io.gpio.RaspiPin;
import com.pi4j.io.serial.Baud;
import com.pi4j.io.serial.DataBits;
import com.pi4j.io.serial.FlowControl;
import com.pi4j.io.serial.Parity;
import com.pi4j.io.serial.Serial;
import com.pi4j.io.serial.SerialConfig;
import com.pi4j.io.serial.SerialDataEvent;
import com.pi4j.io.serial.SerialDataEventListener;
import com.pi4j.io.serial.SerialFactory;
import com.pi4j.io.serial.StopBits;
import com.brarano.base.spring.WaLogger;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class IWattMeterDriver {
  public final static WaLogger logger = new WaLogger(IWattMeterDriver.class);

  private static final String PATH_OS_RELEASE = "/etc/os-release";
  private static final String PATH_BOARD_MODEL = "/proc/device-tree/model";
  private static final String DEV_TTY_S0 = "/dev/ttyS0";
  private static final String DEV_TTY_S3 = "/dev/ttyS3";
  private static final String DEV_TTY_DEFAULT = DEV_TTY_S0;
  private static final String DEV_BANANA_PI_ZERO = "Banana Pi BPI-M2-Zero";
  private static final String DEV_RASPBERRY_PI_ZERO = "Raspberry Pi Zero W Rev 1.1";


  // ============== MOCKED MODE ===================
  public static final int MAX_STREAM_LENGTH = 1024;
  public static final int MAX_RESET_TIMEOUT = 20;
  public static final int MAX_COMMAND_TIMEOUT = 5;
  // 0 Power
  // 1 WiFi MQTT test
  // 2 CT Status
  // 3 CT Type setup
  // 4 CT Multiply
  // 5 Power ON/OFF
  public static final int MOCK_MODE_DISABLED = -1;
  public static final int MOCK_MODE_POWER = 0;
  public static final int MOCK_MODE_WIFI_MQTT = 1;
  public static final int MOCK_MODE_CT_STATUS = 2;
  public static final int MOCK_MODE_CT_TYPE = 3;
  public static final int MOCK_MODE_CT_MULTIPLY = 4;
  public static final int MOCK_MODE_POWER_OFF_ON = 5;
  public static final int MOCK_MODE_INFO = 99;

  // ============== iWATTMETER COMMANDS ===================
  public static final char COMMAND_POWER = 'p';
  public static final char COMMAND_INFO = 'i';
  public static final char COMMAND_WIFI_TEST = 'w';
  public static final char COMMAND_CT_STATUS_L1_P = '[';
  public static final char COMMAND_CT_STATUS_L1_N = ']';
  public static final char COMMAND_CT_STATUS_L2_P = ';';
  public static final char COMMAND_CT_STATUS_L2_N = ':';
  public static final char COMMAND_CT_STATUS_L3_P = '|';
  public static final char COMMAND_CT_STATUS_L3_N = '_';
  public static final char COMMAND_CT_STATUS_N_P = '!';
  public static final char COMMAND_CT_STATUS_N_N = ',';
  public static final char COMMAND_CT_TYPE_50A = '&';
  public static final char COMMAND_CT_TYPE_100A = '*';
  public static final char COMMAND_CT_TYPE_250A = '(';
  public static final char COMMAND_CT_TYPE_300A = ')';
  public static final char COMMAND_CT_TYPE_400A = '-';
  public static final char COMMAND_CT_TYPE_500A = '=';
  public static final char COMMAND_CT_TYPE_30A = '/';
  public static final char COMMAND_CT_MULTIPLY = 'm';

  // prefix sent before a command to switch the device into setup mode
  public static final String COMMAND_SET_MODE = "ST ";
  /**
   * Values for the setMode argument of serialWrite; true sends COMMAND_SET_MODE before the
   * command.
   */
  public static final boolean COMMAND_SET_MODE_REQ_Y = true;
  public static final boolean COMMAND_SET_MODE_REQ_N = false;

  /**
   * Set to false while the board is being reset; until it is true again, the serial listener only
   * logs incoming text instead of buffering it.
   */
  private AtomicBoolean iwmReady = new AtomicBoolean(true);
  private AtomicBoolean readData = new AtomicBoolean(true);

  private int mockMode = MOCK_MODE_DISABLED;
  private int mockCounter = 0;

  /**
   * Holds partial output between appendToStream calls; it can exceed its initial capacity of
   * MAX_STREAM_LENGTH by one payload before being flushed.
   */
  private StringBuffer stream = null;

  private boolean showBootloader = false;

  // ============== GPIO ===================
  private GpioPinDigitalOutput gpioPinOut = null;
  private GpioPinDigitalOutput enPin = null;
  private GpioPinDigitalOutput io0Pin = null;
  private GpioController gpioController = null;
  private SerialConfig config = null;
  /**
   * Created with the object but opened only in initializeHW when mock mode is off.
   */
  final Serial serial = SerialFactory.createInstance();

  private PropertyChangeSupport support;

  private static IWattMeterDriver INSTANCE = null;

  private String devTTYSx = DEV_TTY_DEFAULT;

  /**
   * Unless mockMode is 0 or above, construction already resets the hardware and opens the port,
   * blocking for at least the two seconds of the power cycle.
   */
  private IWattMeterDriver(int mockMode) {
    support = new PropertyChangeSupport(this);
    this.mockMode = mockMode;
    this.stream = new StringBuffer(MAX_STREAM_LENGTH);
    this.initializeHW();
  }

  /**
   * Only the first call's mockMode takes effect; later calls return the existing driver unchanged,
   * and setMockMode changes the mode afterwards.
   */
  public static synchronized IWattMeterDriver getInstance(int mockMode) {
    if (INSTANCE == null) {
      INSTANCE = new IWattMeterDriver(mockMode);
    }

    return INSTANCE;
  }

  /**
   * Closes the serial port and frees the GPIO pins, then drops the reference. The next
   * getInstance() builds a new driver, which runs initializeHW() again.
   */
  public static synchronized void killInstance() {
    if (INSTANCE != null) {
      try {
        if (INSTANCE.serial.isOpen()) {
          INSTANCE.serial.close();
        }
      } catch (IOException ex) {
        logger.error("Serial close failed: ", ex);
      }
      // Only pins that a reset provisioned are released; gpioController is assigned before any pin
      // is provisioned, so it is non-null whenever a pin is.
      for (GpioPinDigitalOutput pin : new GpioPinDigitalOutput[] {INSTANCE.enPin, INSTANCE.io0Pin}) {
        if (pin != null) {
          INSTANCE.gpioController.unprovisionPin(pin);
        }
      }
      INSTANCE = null;
    }
  }

  /**
   * Reuses the last provisioned output only when it is the same pin; otherwise it provisions a new
   * output that starts HIGH and is driven HIGH and unexported on shutdown.
   */
  private GpioPinDigitalOutput getPinProvision(GpioController gpio, Pin raspiPin, String name) {
    if (gpioPinOut != null && gpioPinOut.getPin() == raspiPin)
      return gpioPinOut;

    gpioPinOut = gpio.provisionDigitalOutputPin(raspiPin, name, PinState.HIGH);
    gpioPinOut.setShutdownOptions(true, PinState.HIGH);
    return gpioPinOut;
  }

  private void switchOffOnPower(GpioController gpio) throws InterruptedException {
    // Pins are provisioned once and kept in fields, so later reboots reuse them.
    if (enPin == null) {
      enPin = getPinProvision(gpio, RaspiPin.GPIO_02, "EN");
    }

    if (io0Pin == null) {
      io0Pin = getPinProvision(gpio, RaspiPin.GPIO_03, "IO0");
    }

    logger.info("Switching power OFF");
    // Sequence: EN low for one second, IO0 high, one more second, then EN high again; the calling
    // thread sleeps about two seconds in total.
    enPin.low();
    Thread.sleep(1000);
    io0Pin.high();
    Thread.sleep(1000);
    enPin.high();
    logger.info("Switching power ON");
  }

  public void rebootIWattMeterHW() {
    // Cleared before the reset so the boot output that follows stays out of the stream; the serial
    // listener sets it back when "Setup finished" arrives.
    this.iwmReady.set(false);
    try {
      if (gpioController == null) {
        gpioController = GpioFactory.getInstance();
      }
      try{
        logger.info("Rebooting iWattMeter hardware, please wait...");
        switchOffOnPower(gpioController);
        logger.info("Rebooting iWattMeter hardware done");
      } catch (InterruptedException e) {
        // If interrupted, the power cycle may stop midway and iwmReady remains false.
        logger.debug("InterruptedException catched.");
      }
    } catch (IllegalArgumentException ex) {
      // An IllegalArgumentException from the GPIO setup ends up here; iwmReady also remains false
      // in this case.
      logger.error("Hardware support not found");
    }
  }

  public void initializeHW() {
    // Any mode of 0 or above skips the reset, the listener and the port entirely, and reports the
    // device ready at once.
    if (mockMode >= 0) {
      showBootloader = true;
      logger.info("MOCK: iWattMeter reboot finished");
      iwmReady.set(true);
      return;
    }

    rebootIWattMeterHW();

    // The listener is registered before the port is opened, so the first bytes after the reset
    // reach it.
    serial.addListener(new SerialDataEventListener() {
      @Override
      public void dataReceived(SerialDataEvent event) {
        try {
          String payload = event.getAsciiString();

          // IWM is not ready yet, wait for the bootloader output to finish
          if (!iwmReady.get()) {
            // Text that arrives during the reset is never appended. The chunk containing "Setup
            // finished" ends the boot phase but is itself dropped; only later chunks reach
            // appendToStream.
            if (payload.contains("Copyright"))
              showBootloader=true;
            if (payload.contains("Setup finished")) {
              iwmReady.set(true);
              logger.info("iWattMeter reboot finished");
            }
            if (showBootloader) {
              logger.debug(payload);
            }
          } else {
            appendToStream(payload);
          }
        } catch (java.io.IOException ex) {
          logger.warn("Unable to read data from serial port.", ex);
        }
      }
    });

    // Must run before the config is built, since it sets devTTYSx.
    detectSerialDevice();

    config = new SerialConfig();
    try {
      logger.info("About to connect to devTTYSx: " + devTTYSx);
      // 115200 baud, 8 data bits, no parity, one stop bit and no flow control.
      config.device(devTTYSx)
              .baud(Baud._115200)
              .dataBits(DataBits._8)
              .parity(Parity.NONE)
              .stopBits(StopBits._1)
              .flowControl(FlowControl.NONE);

      logger.info("Connecting to serial device: " + config.toString());
      serial.open(config);
      logger.info("Serial port opened, readData: " + readData.get() + " iwmReady: " + iwmReady.get());
    } catch (IOException ex) {
      // A failed open is only logged; construction still completes.
      logger.error("Serial setup failed: ", ex);
    }
  }

  /**
   * detect Image model and OS INFO
   */
  public void detectSerialDevice() {
    try {
      // Raspbian GNU/Linux 9 (stretch)
      // PRETTY_NAME="Raspbian GNU/Linux 9 (stretch)"
      // Armbian 5.38.170117 stretch
      // PRETTY_NAME="Armbian 5.38.170117 stretch"


      String regex = "(?<id>(?<=^ID=)\\w+)|(?<name>(?<=^PRETTY_NAME=\")[.[^\"]]+)";
      String osId = null;
      String osName = null;
      Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
      Matcher matcher = pattern.matcher(FileUtils.readFileToString(new File(PATH_OS_RELEASE), "UTF-8"));
      // With MULTILINE, ^ anchors each lookbehind to a line start, so a line "ID=raspbian" fills
      // the id group with "raspbian" while "VERSION_ID=9" does not match. The name group takes
      // everything between PRETTY_NAME=" and the next quote. If several lines match, the last one
      // wins, and both values are only logged.
      while (matcher.find()) {
        if (matcher.group("id") != null) {
          osId = matcher.group("id");
        }
        if (matcher.group("name") != null) {
          osName = matcher.group("name");
        }
      }

      // trim() removes leading and trailing characters up to and including space, NUL among them,
      // before the exact board-name comparison below.
      String boardModel = FileUtils.readFileToString(new File(PATH_BOARD_MODEL), "UTF-8").trim();
      logger.info("Detected iWC HW board: " + boardModel);
      logger.info("Detected iWC OS ID: " + osId + ", NAME: " + osName);

      switch (boardModel) {
        case DEV_RASPBERRY_PI_ZERO:
          devTTYSx = DEV_TTY_S0;
          break;
        case DEV_BANANA_PI_ZERO:
          devTTYSx = DEV_TTY_S3;
          break;
        default:
          // An unknown board, like an unreadable file, is caught below and only logged; devTTYSx
          // then keeps its previous value, /dev/ttyS0 on a new driver.
          throw new RuntimeException("Unsupported iWC HW board model: " + boardModel);
      }
    } catch (Exception ex) {
      logger.error("Error detecting iWC HW board model and OS info, cause: ", ex);
    }
    logger.info("Selected iWC serial device: " + devTTYSx);
  }

  public void serialWrite(char command) throws InterruptedException {
    this.serialWrite(command, null, false);
  }

  public void serialWrite(char command, String data, boolean setMode) throws InterruptedException {
    // Cast to byte so that non-printing command characters appear as numbers in the log.
    logger.debug("Serial write: command: " + (byte) command + " data: " + data + " setMode: " + setMode);

    // Any mock mode other than DISABLED answers locally, including after real hardware was
    // initialized and setMockMode was called.
    if (mockMode != MOCK_MODE_DISABLED) {
      createMockResponse(command, data);
      // mockMode not engaged, do real job
    } else {
      try {
        if (setMode) {
          // The setup prefix is sent one byte at a time with a 300 ms pause after each byte, about
          // 900 ms for its three characters.
          byte[] dataBytes = COMMAND_SET_MODE.getBytes();
          for (int i = 0; i < dataBytes.length; i++) {
            serial.write(new byte[]{dataBytes[i]});
            Thread.sleep(300);
          }
        }
        serial.write(new char[]{command});
        if (data != null) {
          // some pause, if you send data, wait 1000ms and write data
          Thread.sleep(1000);
          // Data bytes use the platform default charset, are sent back to back and end with a
          // newline.
          byte[] dataBytes = data.getBytes();
          for (int i = 0; i < dataBytes.length; i++) {
            serial.write(new byte[]{dataBytes[i]});
          }
          serial.write(new byte[]{'\n'});
        }
      } catch (IllegalStateException | IOException ex) {
        // Port errors are logged and not rethrown; only InterruptedException reaches the caller.
        logger.error("Serial data send failed: ", ex);
      }
    }
  }

  /**
   * Synchronized because it is called from the serial listener's thread and, in mock mode, from
   * the thread calling serialWrite.
   */
  private synchronized void appendToStream(String payload) {
    stream.append(payload);
    // strip trailing line break characters
    while (stream.length() > 0 && (stream.charAt(stream.length() - 1) == '\n' || stream.charAt(stream.length() - 1) == '\r')) {
      stream.deleteCharAt(stream.length() - 1);
    }
    // check if we got closing curly brace or its too long stream
    if ((stream.length() > 0 && stream.charAt(stream.length() - 1) == '}') || stream.length() > MAX_STREAM_LENGTH) {
      // TRIGGER PROPERTY CHANGE
      support.firePropertyChange("stream", "", stream.toString());
      // The buffer is cleared only after a flush. Appending "{\"a\":1}\r\n" strips the buffer down
      // to a trailing '}', which fires an event and empties it; appending "abc" leaves it waiting
      // for more. Everything before the final '}' goes out in the same event, so several messages
      // arrive as one string. PropertyChangeSupport skips events whose old and new values are
      // equal; the buffer is never empty at this point, so "" as the old value lets each flush
      // through.
      stream.setLength(0);
    }
  }

  /**
   * Each flushed frame reaches listeners as a "stream" PropertyChangeEvent whose new value is the
   * frame text.
   */
  public void addPropertyChangeListener(PropertyChangeListener pcl) {
    support.addPropertyChangeListener(pcl);
  }

  public void removePropertyChangeListener(PropertyChangeListener pcl) {
    support.removePropertyChangeListener(pcl);
  }

  /**
   * Dispatch is first on the configured mockMode; the command picks a variant only in the CT
   * status and CT type modes, and modes without a case only log.
   */
  public void createMockResponse(char command, String data) {
    logger.debug("MOCK: create response: command: " + command + " data: " + data);
    switch (mockMode) {
      case MOCK_MODE_POWER:
        createMockResponsePower();
        break;
      case MOCK_MODE_WIFI_MQTT:
        createMockResponseWiFiMqtt(data);
        break;
      case MOCK_MODE_CT_STATUS:
        switch (command) {
          case COMMAND_CT_STATUS_L1_N:
            createMockResponseCTStatus("L1", "-");
            break;
          case COMMAND_CT_STATUS_L1_P:
            createMockResponseCTStatus("L1", "+");
            break;
          case COMMAND_CT_STATUS_L2_N:
            createMockResponseCTStatus("L2", "-");
            break;
          case COMMAND_CT_STATUS_L2_P:
            createMockResponseCTStatus("L2", "+");
            break;
          case COMMAND_CT_STATUS_L3_N:
            createMockResponseCTStatus("L3", "-");
            break;
          case COMMAND_CT_STATUS_L3_P:
            createMockResponseCTStatus("L3", "+");
            break;
          case COMMAND_CT_STATUS_N_N:
            createMockResponseCTStatus("N", "-");
            break;
          case COMMAND_CT_STATUS_N_P:
            createMockResponseCTStatus("N", "+");
            break;
          default:
            logger.debug("MOCK: unsupported command: " + (byte) command);
        }
        break;
      case MOCK_MODE_CT_TYPE:
        switch (command) {
          case COMMAND_CT_TYPE_50A:
            createMockResponseCTType("50");
            break;
          case COMMAND_CT_TYPE_100A:
            createMockResponseCTType("100");
            break;
          case COMMAND_CT_TYPE_250A:
            createMockResponseCTType("250");
            break;
          case COMMAND_CT_TYPE_300A:
            createMockResponseCTType("300");
            break;
          case COMMAND_CT_TYPE_400A:
            createMockResponseCTType("400");
            break;
          case COMMAND_CT_TYPE_500A:
            createMockResponseCTType("500");
            break;
          default:
            logger.debug("MOCK: unsupported command: " + (byte) command);
        }
        break;
      case MOCK_MODE_CT_MULTIPLY:
        createMockResponseCTMultiply(data);
        break;
      case MOCK_MODE_INFO:
        createMockResponseInfo();
        break;
      default:
        logger.debug("MOCK: unsupported mode: " + mockMode);
        break;

    }
  }

  private void createMockResponsePower() {
    // POWER message test
    String payload = "P/240AC4D2CE90 {\"cid\":\"PW3P\",\"ts\":0,\"m\":METERID,\"w\":[344619,254045,356995],\"var\":[-85318,-30471,-54946],\"va\":[358699,256410,369487],\"cp\":[-96075,-99078,-96619],\"u\":[24038,23768,24089],\"i\":[595,430,613]}";

    // DIAG message periodic every 40x, towards the end of the string...
    if (mockCounter++ % 40 == 0) {
      // mockCounter is post-incremented, so the DIAG message is added on the 1st, 41st, 81st call
      // and so on; the combined text ends in '}' plus CRLF and reaches listeners as one event.
      payload += "D/240AC4D2CE90 {\"cid\":\"DIAG0\",\"ts\":0,\"m\":METERID,\"ut\":\"13644\",\"t\":53,\"rc\":\"6555d\",\"ver\":300,\"msg\":\"ds:0\",\"bt\":1612958375000,\"st\":\"ENVIRONMENT\",\"ip\":\"IPADDR\",\"rssi\":\"0\"}\r\n";
    } else {
      payload += "\r\n";
    }

    this.appendToStream(payload);
  }

  public void createMockResponseWiFiMqtt(String data) {
    // Echoes data twice inside fixed text, and a null data is concatenated as "null". Only the
    // closing JSON line ends in '}', so the whole text is delivered as one event.
    String payload = "Wi-Fi and MQTT test, waiting for data\n"
            + data + "\n"
            + "Testing WiFi and Mqtt...\n"
            + "Buffer:\n"
            + data + "\n"
            + "Decoded result:\n"
            + "aquarius\n"
            + "test-wifi-pass\n"
            + "\n"
            + "m23.cloudmqtt.com\n"
            + "24305\n"
            + "somemqttuser\n"
            + "{\"wifi\":0,\"mqtt\":0}\n";
    this.appendToStream(payload);

  }

  private void createMockResponseCTStatus(String phase, String direction) {
    // Phase L2 with "-" yields {"action":"CT Direction:  L2(-) OK"}, which is complete on its own
    // and flushes immediately.
    String payload = "{\"action\":\"CT Direction:  " + phase + "(" + direction + ") OK\"}";
    this.appendToStream(payload);

  }

  private void createMockResponseCTType(String type) {
    // Type "250", for example, names ade7878_config_250a.ini in the reply.
    String payload = "{\"action\":\"Setting CT config file: ade7878_config_" + type + "a.ini OK\"}";
    this.appendToStream(payload);
  }

  public void createMockResponseCTMultiply(String data) {
    // Like the Wi-Fi reply, the text ends with a JSON line and a newline, so appendToStream
    // flushes it as a single event.
    String payload = "CT Multiply, waiting for data\n"
            + data + "\n"
            + "Data buffer: 10\n"
            + "\n"
            + "Response:\n"
            + "{\"action\":\"CT Multiply: " + data + " OK\"}\n";
    this.appendToStream(payload);

  }

  private void createMockResponseInfo() {
    // CRLFs inside the object are kept and only the trailing ones are stripped, so the multi-line
    // JSON arrives as one event ending in '}'.
    String payload = "{\r\n"
            + "  \"productName\":\"iWattMeter\",\r\n"
            + "  \"version\":\"3.2.2\",\r\n"
            + "  \"copyright\":\"Copyright (c) 2018-2022, Examplia Ltd. All rights reserved.\",\r\n"
            + "  \"warning\":\"WARNING: Unauthorized use of API voids the product warranty.\",\r\n"
            + "  \"mac\":\"943CC601E6BC\",\r\n"
            + "  \"deviceId\":\"01E6BC\",\r\n"
            + "  \"meterId\":0,\r\n"
            + "  \"chipTemperature\":53,\r\n"
            + "  \"chipFreeHeap\":244508,\r\n"
            + "  \"chipMaxFreeBlock\":113792,\r\n"
            + "  \"readingValues\":\"yes\",\r\n"
            + "  \"readingsPerMinute\":240,\r\n"
            + "  \"chipReadCount\":1,\r\n"
            + "  \"sentPerSecond\":0,\r\n"
            + "  \"coeffWatt\":[3.57,3.57,3.57],\r\n"
            + "  \"coeffWatt100\":[0.04,0.04,0.04],\r\n"
            + "  \"ctConfig\":\"50A_0.33V\",\r\n"
            + "  \"ctDirection\":[1,1,1,1],\r\n"
            + "  \"ctMultiply\":\"1.00\",\r\n"
            // BUG! PCB version should be interger!
            + "  \"iWattControllerPCB\":\"true\",\r\n"
            + "  \"timestamp\":0,\r\n"
            + "  \"datetime\":\"0001-01-01 00:00:00\",\r\n"
            + "  \"upTime\":\"0 days 00:03:58\"\r\n"
            + "}\r\n";
    this.appendToStream(payload);

  }

  /**
   * Changes only how serialWrite answers; the hardware setup done or skipped at construction stays
   * as it was.
   */
  public void setMockMode(int mockMode) {
    logger.warn("MOCK: setting mockMode: " + mockMode);
    this.mockMode = mockMode;
  }

  public boolean isIwmReady() {
    return iwmReady.get();
  }

  /**
   * Empties any partial frame and marks the device ready without waiting for "Setup finished".
   */
  public void resetIwmReady() {
    if (stream != null) {
      stream.setLength(0);
    }
    iwmReady.set(true);
  }

}
