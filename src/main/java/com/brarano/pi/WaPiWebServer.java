/*
 * Runs an embedded HTTP server on its own thread. A local client uses it to register Wi-Fi and
 * MQTT settings, test them on the attached meter, and read or change the meter's
 * current-transformer settings. Handlers share state through outer fields: /connect fills
 * wiFiConnectDTO and comitupConnectUrl, /meterMqtt fills mqttConfigDTO and writes config, and
 * /testConnect and /reset read those fields later. For this reason /reset answers 400 until a
 * /connect has run. Every hardware call goes through the IWattMeterSerialReader singleton, pausing
 * power reading with setReadPowerData(false) while the command runs and resuming it afterwards. A
 * successful /reset passes the stored credentials to ComitUpService and raises the senderMode flag
 * that other threads poll through isSenderMode.
 */
package com.brarano.pi;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.brarano.base.persistence.MeterType;
import com.brarano.base.spring.Cryptography;
import com.brarano.base.spring.WaLogger;
import com.brarano.base.spring.monitor.Monitor;
import com.brarano.base.spring.pv.WaPiMessage;
import com.brarano.pi.http.FormDataHandler;
import com.brarano.pi.http.ParameterFilter;
import com.brarano.pi.http.RequestHandler;
import com.brarano.pi.pv.IWattMeterSerialReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang3.StringUtils;

/**
 * Server for configuration and status checking
 * <p>
 * Creates a HTTP server that listens on a specified port.
 */
public class WaPiWebServer extends Thread {

	/**
	 * Binds the configured port with the system default backlog (0), maps each path to its handler
	 * and starts serving. ParameterFilter is attached to /connect, /meterMqtt, /ctDirection,
	 * /ctType, /ctMultiply and /api/status. Handlers that read the "parameters" attribute on other
	 * paths get null and must parse the body themselves, as /api/mqtt does.
	 */
	@Override
	public void run() {
		try {
			this.server = HttpServer.create(new InetSocketAddress(this.port), 0);

			HttpContext context = server.createContext("/",
					new RootHandler());

			context = server.createContext("/connect", new ConnectHandler());
			context.getFilters().add(new ParameterFilter());

			context = server.createContext("/testConnect", new TestConnectHandler());

			context = server.createContext("/wifiList", new WiFiListHandler());

			context = server.createContext("/reset", new ResetHandler());

			context = server.createContext("/status", new StatusHandler());

			context = server.createContext("/messages", new MessagesHandler());

			context = server.createContext("/meterMqtt", new MeterMqttHandler());
			context.getFilters().add(new ParameterFilter());

			context = server.createContext("/ctDirection", new CTDirectionHandler());
			context.getFilters().add(new ParameterFilter());

			context = server.createContext("/ctType", new CTTypeHandler());
			context.getFilters().add(new ParameterFilter());

			context = server.createContext("/ctMultiply", new CTMultiplyHandler());
			context.getFilters().add(new ParameterFilter());

			context = server.createContext("/powerOffOn", new PowerOffOnHandler());

			context = server.createContext("/api/status", new GoEHandler());
			context.getFilters().add(new ParameterFilter());

			context = server.createContext("/api/mqtt", new GoEMqttHandler());

			// With a null executor every exchange runs on the single thread the server starts. A
			// hardware command that blocks for seconds therefore delays all other requests until
			// it returns.
			server.setExecutor(null); // creates a default executor
			server.start();

			logger.info("server running forever...");

			// The HttpServer serves on its own thread, so this loop only keeps run() alive, waking
			// every 5 seconds to check that the server field is still set.
			while(server != null) {
				// Calls the static Thread.sleep through the instance; only the current thread
				// sleeps.
				this.sleep(5000);
			}
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
	}
	private static final boolean COMITUP_MODE = true;
	private static final boolean MOCK_COMMANDS = false;
	/**
	 * Written by ResetHandler on the server thread and read by other threads through isSenderMode;
	 * the AtomicBoolean makes that write visible without locking.
	 */
	private AtomicBoolean senderMode = new AtomicBoolean(false);

	public final static WaLogger logger = new WaLogger(WaPiWebServer.class);
	private int port;
	private WaPiConfig config;
	/**
	 * When true, /reset and /wifiList never call ComitUpService: /reset only logs, and /wifiList
	 * answers with two fixed sample access points.
	 */
	boolean mockComitup;
	private ComitUpService comitUpService;
	/**
	 * Set by run(); stays null until the thread has been started and binding has succeeded.
	 */
	private HttpServer server = null;

	/**
	 * Only stores its arguments; nothing is bound until start() makes the thread execute run().
	 */
	public WaPiWebServer(WaPiConfig config, int port, boolean mockComitup, ComitUpService comitUpService) {
		this.port = port;
		this.config = config;
		this.mockComitup = mockComitup;
		this.comitUpService = comitUpService;
		this.senderMode = new AtomicBoolean(false);
	}

	/* DTOs */
	public class ResponseDTO {
		public int id;
		public String message;

		public ResponseDTO(String message) {
			this.message = message;
		}

		public ResponseDTO(int id, String message) {
			this.id = id;
			this.message = message;
		}
	}

	/**
	 * Null until the first /connect stores the local connect URL; /reset and /wifiList build a
	 * PostMethod from it.
	 */
	private String comitupConnectUrl = null;

	public class WiFiConnectDTO {
		public String wifiSsid = "";
		public String wifiPassword = "";
	}

	/**
	 * Holds the last Wi-Fi credentials from /connect for /testConnect and /reset; null means no
	 * /connect has happened since start.
	 */
	WiFiConnectDTO wiFiConnectDTO = null;

	/* HTTP Handlers */
	public class ConnectHandler extends FormDataHandler {

		/**
		 * Receives the already split multipart parts from FormDataHandler. Every header is logged
		 * before ssid and password are read, either from those parts or from the "parameters" map
		 * that ParameterFilter puts on the exchange. Any exception ends in a 500 reply carrying
		 * the exception message.
		 */
		@Override
		public void handle(HttpExchange exchange, List<MultiPart> parts) throws IOException {
			try {
				Headers headers = exchange.getRequestHeaders();

				comitupConnectUrl = "http://localhost/connect";
				// The object is replaced before the parameters are checked, so a request rejected
				// below still leaves a non-null DTO with empty ssid and password.
				wiFiConnectDTO = new WiFiConnectDTO();

				// Trace Method and received data 
				logger.info("POST /connect called");

				if (parts != null) {
					for (MultiPart part : parts) {
						logger.info("   body.part: type={} name={}", part.contentType, part.name);
					}
				}
				
				for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
					logger.info("   header: " + entry.toString());
				}
				logger.info(" header: done");

				// get parameters from either multipart/form-data or x-www-form-urlencoded
				Map<String, Object> params = (Map<String, Object>)exchange.getAttribute("parameters");
				if (params != null) {
					logger.info(" parameters: {}", params.keySet().size());
					for (String key : params.keySet()) {
						logger.info("   parameter: {}", key);
					}
				}

				// Headers.get returns null for an absent header, so a request without Content-Type
				// throws here and the catch answers 500.
				String contentType = headers.get("Content-Type").get(0);
				logger.info(" parameters: contentType={}", contentType);
				
				// The Content-Type decides the source: "multipart/form-data; boundary=x" looks in
				// the parts, while "application/x-www-form-urlencoded" looks in params. A
				// non-multipart request with no parameters attribute throws on the null map and
				// gets a 500 reply.
				String ssid = contentType.contains("multipart/form-data") ? findPart(parts, "ssid") : (String)params.get("ssid");
				logger.info(" parameters: ssid={}", ssid);
				
				String password = contentType.contains("multipart/form-data") ? findPart(parts, "password") : (String)params.get("password");
				
				// ssid is checked first, so a request missing both values reports "ssid".
				if (ssid == null || password == null) {
					String paramName = ssid == null ? "ssid" : "password";
					logger.error("error: missing parameter: " + paramName);
					respond(exchange, new ResponseDTO("error: missing parameter: " + paramName), 400);
				} else {
					wiFiConnectDTO.wifiSsid = ssid;
					wiFiConnectDTO.wifiPassword = password;
					logger.info("POST /connect OK, credentials stored");
					respond(exchange, new ResponseDTO("ok"), 200);
				}
			} catch (Exception e) {
				logger.error("Error   {} {}", e.getMessage(), e.toString());
				respond(exchange, new ResponseDTO(e.getMessage()), 500);
			}
		}
		/**
		 * Returns the value of the first part whose name matches exactly; null when parts is null
		 * or nothing matches, which the caller reports as a missing parameter.
		 */
		private String findPart(List<MultiPart> parts, String name) {
			if (parts != null) {
				for (MultiPart part : parts) {
					if (part.name.equals(name)) {
						return part.value;
					}
				}				
			}
			return null;
		}
	}

	/**
	 * Splits on '&' and then on '='; only the text between the first and second '=' is kept, and
	 * values are not URL-decoded. Example: "a=1&b&c=x=y" gives {a=1, b="", c=x}; a repeated key
	 * keeps its last value. An empty string gives {""=""}, and a null query throws.
	 */
	public static Map<String, String> queryToMap(String query) {
		Map<String, String> result = new HashMap<String, String>();
		for (String param : query.split("&")) {
			String pair[] = param.split("=");
			if (pair.length > 1) {
				result.put(pair[0], pair[1]);
			} else {
				result.put(pair[0], "");
			}
		}
		return result;
	}

	/**
	 * Sends candidate Wi-Fi and MQTT settings to the meter with the 'w' command and turns the
	 * meter's two result codes into one of the TEST_RESULT_* codes with a message.
	 */
	public class TestConnectHandler extends RequestHandler {
		/**
		 * Indexed by the TEST_RESULT_* constants below, so the order of the texts must stay
		 * aligned with codes 0 to 7. The last entry is a prefix that gets a description appended.
		 */
		public final String[] TEST_RESULT_CODE_MESSAGES = {"ok",
			"can't connect to wifi: invalid ssid or password",
			"can't connect to mqtt broker: mqtt host or port error",
			"can't connect to mqtt broker: mqtt user or password error",
			"can't connect to mqtt broker: plain text protocol used on secure protocol port",
			"can't connect to hardware: invalid parameter list",
			"timeout checking wifi and mqtt connection",
			"unknown error: "};

		public static final int TEST_RESULT_OK = 0;
		public static final int TEST_RESULT_WIFI_ERROR = 1;
		public static final int TEST_RESULT_MQTT_HOST_ERROR = 2;
		public static final int TEST_RESULT_MQTT_USER_ERROR = 3;
		public static final int TEST_RESULT_MQTT_PROTOCOL_ERROR = 4;
		public static final int TEST_RESULT_MQTT_PARAMETER_ERROR = 5;
		public static final int TEST_RESULT_TIMEOUT = 6;
		public static final int TEST_RESULT_UNKNOWN_ERROR = 7;

		public static final int NO_ERROR = 0;
		public static final int ERROR_CONNECTION = 1;
		public static final int ERROR_LOGIN = 2;
		public static final int ERROR_PROTOCOL = 3;
		public static final int ERROR_UNKNOWN = 4;
		public static final int ERROR_PARAMETER = 5;
		public static final int ERROR_NOT_TESTED = 6;

		public static final int MAX_COMMAND_TIMEOUT = 60; //seconds

		/**
		 * JSON reply of /testConnect. The outcome is carried in code and message, while the HTTP
		 * status is 200 in every branch.
		 */
		public class TestConnectDTO {
			public long code;
			public String message;

			public TestConnectDTO(long code, String message) {
				this.code = code;
				this.message = message;
			}
		}

		/**
		 * The newline-separated settings are sent as the 'w' command's data in base32 text.
		 */
		private final Base32 base32  = new Base32();

		/**
		 * Values are taken in this order of precedence: empty defaults, then the stored /connect
		 * and /meterMqtt DTOs, then the query string. When any query string is present, all nine
		 * fields are overwritten, with "" for absent names. For example, "?wifiSsid=x" clears the
		 * stored broker and yields code 7.
		 */
		@Override 
		public void handleGet(HttpExchange exchange) throws IOException {

			logger.info("GET /testConnect called");

			Map<String, String> params = new HashMap<String, String>();
			String wifiSsid = "";
			String wifiPassword = "";
			String ipAddrData = "";
			String mqttBroker = "";
			String mqttPort = "";
			String mqttUser = "";
			String mqttPassword = "";
			String mqttIsSecure = "";
			// Epoch seconds with "000" appended, i.e. milliseconds at whole-second resolution:
			// 1234567890 becomes "1234567890000".
			String timeStamp = Long.toString(Instant.now().getEpochSecond()) + "000";
			String meterId = "0";

			if (wiFiConnectDTO != null) {
				logger.info("Reading wifi data from wiFiConnectDTO");
				wifiSsid = wiFiConnectDTO.wifiSsid;
				wifiPassword = wiFiConnectDTO.wifiPassword;
			}

			if (mqttConfigDTO != null) {
				//get data from meterMqtt
				logger.info("Reading mqtt data from mqttConfigDTO");
				mqttBroker = mqttConfigDTO.mqttBroker;
				mqttPort = String.valueOf(mqttConfigDTO.mqttPort);
				mqttUser = mqttConfigDTO.mqttUser;
				mqttPassword = mqttConfigDTO.mqttPassword;

				meterId = Long.toString(mqttConfigDTO.meterId);

				// If Cryptography cannot be created or decrypt throws, the error is logged and
				// mqttPassword keeps the text read from mqttConfigDTO.
				try {
					Cryptography cryptography = new Cryptography();
					mqttPassword = cryptography.decrypt(mqttPassword);
				} catch (Exception ex) {
					logger.error("Unable to instantiate Cryptography, reason: " + ex.toString());
				}
			}

			if (exchange.getRequestURI() != null && exchange.getRequestURI().getQuery() != null) {
				params = queryToMap(exchange.getRequestURI().getQuery());

				if (params != null) {
					wifiSsid = StringUtils.defaultString(params.get("wifiSsid"));
					wifiPassword = StringUtils.defaultString(params.get("wifiPassword"));

					ipAddrData = StringUtils.defaultString(params.get("ipAddrData"));

					mqttBroker = StringUtils.defaultString(params.get("mqttBroker"));
					mqttPort = StringUtils.defaultString(params.get("mqttPort"));
					mqttUser = StringUtils.defaultString(params.get("mqttUser"));
					mqttPassword = StringUtils.defaultString(params.get("mqttPassword"));
					mqttIsSecure = StringUtils.defaultString(params.get("mqttIsSecure"));
					meterId = StringUtils.defaultString(params.get("meterId"));
				}
			}

			// When no flag was given, the port string decides: "8883" or "8884" gives "1",
			// anything else ("1883", "" or " 8883") gives "0".
			if (mqttIsSecure.isEmpty()) {
				if ("8883".equals(mqttPort) || "8884".equals(mqttPort)) {
					mqttIsSecure = "1";
				} else {
					mqttIsSecure = "0";
				}
			}

			int code = TEST_RESULT_OK;
			String message = null;

			// Missing input never reaches the hardware: the reply is code 7 with the reason
			// appended, still with HTTP 200.
			if (wifiSsid.isEmpty() || mqttBroker.isEmpty()) {
				code = TEST_RESULT_UNKNOWN_ERROR;
				message = TEST_RESULT_CODE_MESSAGES[code] + " missing Wi-Fi or MQTT parameters";

				logger.info("GET /testConnect returns code={} message={}", code, message);
				respond(exchange, new TestConnectDTO(code, message), 200);
			} else {
				// The meter gets one value per line, base32 encoded.
				//
				//Wifi code:  0=connected, 1=invalid password, 2=No AP found
				//MQTT code:  0=connected, 1=Invalid Host parameter specified, 2=Invalid authorization parameters, 3=Plain text protocol on TLS/SSL port
				String errorDescription = "";

				// Ten fields in fixed order, each ended by "\n". For example:
				// "home\npw\n\nbroker\n1883\nuser\nsecret\n0\n1234567890000\n0\n".
				StringBuilder sb = new StringBuilder();
				sb.append(wifiSsid).append("\n").append(wifiPassword).append("\n").append(ipAddrData).append("\n").append(mqttBroker).append("\n");
				sb.append(mqttPort).append("\n").append(mqttUser).append("\n").append(mqttPassword).append("\n").append(mqttIsSecure).append("\n");
				sb.append(timeStamp).append("\n").append(meterId).append("\n");

				IWattMeterSerialReader iwmReader = IWattMeterSerialReader.getInstance();
				iwmReader.setReadPowerData(false);

				String data = base32.encodeToString(sb.toString().getBytes("UTF-8"));
				String commandData = iwmReader.sendCommand('w', data, true, true);

				logger.debug("sendCommand commandData: " + commandData);
				// A timeout flag on the reader or a null reply both give code 6, with no
				// description appended.
				if (iwmReader.isCommandTimeout() ||
					commandData == null) {
					//failure
					code = TEST_RESULT_TIMEOUT;
				} else {
					try {
						// Only the last {...} of the reply is parsed, so log text printed before
						// the JSON object is skipped. A reply with no object throws
						// JsonSyntaxException and lands in the catch below.
						String commandDataJson = getCommandDataJson(commandData);
						logger.info("sendCommand commandDataJson:" + commandDataJson);

						Gson gson = new Gson();
						WiFiTestResult wifiTestResult = gson.fromJson(commandDataJson, WiFiTestResult.class);

						// The Wi-Fi code wins over the MQTT code. wifi 1 or 2 gives code 1
						// whatever mqtt says; mqtt 1, 2, 3 and 5 map to codes 2, 3, 4 and 5. Any
						// other pair gives code 7, e.g. wifi 0 with mqtt 4, or wifi 3 with mqtt 0.
						if (wifiTestResult.wifi == 0 && wifiTestResult.mqtt == 0) {
							code = TEST_RESULT_OK;
						} else if (wifiTestResult.wifi == 1 || wifiTestResult.wifi == 2) {
							code = TEST_RESULT_WIFI_ERROR;
						} else {
							if (wifiTestResult.mqtt == 1) {
								code = TEST_RESULT_MQTT_HOST_ERROR;
							} else if (wifiTestResult.mqtt == 2) {
								code = TEST_RESULT_MQTT_USER_ERROR;
							} else if (wifiTestResult.mqtt == 3) {
								code = TEST_RESULT_MQTT_PROTOCOL_ERROR;
							} else if (wifiTestResult.mqtt == 5) {
								code = TEST_RESULT_MQTT_PARAMETER_ERROR;
							} else {
								// Only this unknown-code branch and the parse-error branch fill
								// errorDescription, so only code 7 carries extra text.
								errorDescription = iwmReader.getError();
								code = TEST_RESULT_UNKNOWN_ERROR;
							}
						}
					} catch (JsonSyntaxException ex) {
						errorDescription = "Unable to parse command data";
						logger.error(errorDescription + ": " + commandData, ex); 
						code = TEST_RESULT_UNKNOWN_ERROR;
					}
				}

				// Example: code 3 gives "can't connect to mqtt broker: mqtt user or password
				// error"; code 7 gives "unknown error: " followed by the description.
				message = TEST_RESULT_CODE_MESSAGES[code];
				if (code == TEST_RESULT_UNKNOWN_ERROR) {
					message += errorDescription;
				}

				iwmReader.setReadPowerData(true);

				logger.info("GET /testConnect returns code={} message={}", code, message);
				respond(exchange, new TestConnectDTO(code, message), 200);
			}
		}

		/**
		 * Gson target for the meter's reply. Absent fields stay at int 0, so "{}" reads as both
		 * connected.
		 */
		private class WiFiTestResult {
			public int wifi;
			public int mqtt;
		}

		/**
		 * Overrides the outer static queryToMap within this handler. It differs only in returning
		 * null for a null query instead of throwing.
		 */
		public Map<String, String> queryToMap(String query) {
			if(query == null) {
				return null;
			}
			Map<String, String> result = new HashMap<String, String>();
			for(String param : query.split("&")) {
				String entry[] = param.split("=");
				if(entry.length > 1) {
					result.put(entry[0], entry[1]);
				}else{
					result.put(entry[0], "");
				}
			}
			return result;
		}

	}

	/**
	 * Replaced at the start of each POST /meterMqtt. Fields whose parameter was not sent keep
	 * their defaults ("" or 0), and /testConnect then reads them.
	 */
	MQTTConfigDTO mqttConfigDTO = null;
	public class MQTTConfigDTO {
		public String mqttSystem = "";
		public String mqttBroker = "";
		public long mqttPort = 0;
		public String mqttUser = "";
		public String mqttPassword = "";
		public long meterId = 0;
	}
	PVInverterTypeDTO pvInverterTypeDTO = null;
	public class PVInverterTypeDTO {
		public long pvInverterInterval = 0;
		public long pvInverterInterval2 = 0;
		public String pvInverterType = "";
		public String pvInverterHost = "";
		public String pvInverterUser = "";
		public String pvInverterPass = "";
		public String pvInverterType2 = "";
		public String pvInverterHost2 = "";
		public String pvInverterUser2 = "";
		public String pvInverterPass2 = "";
		public String loxoneAccess = "";
	}

	/**
	 * Receives the MQTT broker, meter identity and access settings, applies them to config and the
	 * local broker files, and optionally changes the pi user's password.
	 */
	public class MeterMqttHandler extends RequestHandler {
		@Override
		public void handleGet(HttpExchange exchange) throws Exception {
			logger.info("GET /meterMqtt NOT IMPLEMENTED");
		}

		/**
		 * Parameters come from the filter's attribute or, if that is null, from the body parsed
		 * with the outer queryToMap. Each known key updates config at once, and unknown keys are
		 * ignored. A non-numeric mqttPort or meterId, or an unknown meterType, throws out of this
		 * method after the keys already visited were applied but before store(). HashMap order
		 * decides which keys those were.
		 */
		@Override
		public void handlePost(HttpExchange exchange) throws Exception {
			logger.info("POST /meterMqtt called");
			// The hub password goes only to config and to the local broker user created below,
			// never into mqttConfigDTO.
			String mqttPasswordIOTHub = "";
			String newPiPassword = "";

			mqttConfigDTO = new MQTTConfigDTO();

			// get parameters from either multipart/form-data or x-www-form-urlencoded
			Map<String, String> params = (Map<String, String>)exchange.getAttribute("parameters");
			if (params == null) {
				String payloadrequest = getStringFromInputStream(exchange.getRequestBody());   
				logger.info(" payloadrequest: {} characters", payloadrequest.length());
				// An empty body parses to {""=""}, which is non-null, so that request still runs
				// store() and the broker update with an empty user and answers ok.
				params = queryToMap(payloadrequest);
			}

			String query = exchange.getRequestURI().getQuery();   
			logger.info(" query: {}", query);

			if (params != null) {
				logger.info(" parameters: {}", params.keySet().size());

				for (String key : params.keySet()) {
					logger.info("   parameter: {}", key);
					switch (key) {
						case "mqttSystem":
							mqttConfigDTO.mqttSystem = params.get(key);
							config.setEnvironment(mqttConfigDTO.mqttSystem);
							break;
						case "mqttBroker":
							mqttConfigDTO.mqttBroker = params.get(key);
							config.setMqttBroker(mqttConfigDTO.mqttBroker);
							break;
						case "mqttPort":
							mqttConfigDTO.mqttPort = Long.parseLong(params.get(key));
							config.setMqttPort(mqttConfigDTO.mqttPort);
							break;
						case "mqttUser":
							mqttConfigDTO.mqttUser = params.get(key);
							config.setMqttUser(mqttConfigDTO.mqttUser);
							break;
						case "mqttPasswordIotHub":
							mqttPasswordIOTHub = params.get(key);
							config.setMqttPasswordIotHub(mqttPasswordIOTHub);
							break;
						case "mqttPassword":
							mqttConfigDTO.mqttPassword = params.get(key);
							config.setMqttPassword(mqttConfigDTO.mqttPassword );
							break;
						case "meterId":
							mqttConfigDTO.meterId = Long.parseLong(params.get(key));
							config.setMeterId(mqttConfigDTO.meterId);
							break;
						case "meterType":
							config.setMeterType(MeterType.valueOf(params.get(key)));
							break;
						case "apiKey":
							config.setApiKey(params.get(key));
							break;
						case "meterAccess":
							newPiPassword = params.get(key);
							break;
					}
				}
				config.store();

				// The local broker user is the MQTT user paired with the hub password, not with
				// mqttPassword; without an mqttUser parameter the user name is "".
				configLocalMqtt(mqttConfigDTO.mqttUser, mqttPasswordIOTHub);

				logger.info("new meterMqtt config stored");

				// The password is changed only when meterAccess was sent with a non-empty value.
				if (newPiPassword == null || newPiPassword.isEmpty()) {
					logger.info("Parameter 'meterAccess' is null or empty!");
				} else {
					changeDefaultPiPassword(newPiPassword);
					logger.info("Default user password changed.");
				}

				respond(exchange, new ResponseDTO("ok"), 200);
			} else {
				logger.error("cant extract parameters");
				respond(exchange, new ResponseDTO("cant extract parameters"), 400);
			}
		}

		/**
		 * Steps in order: write the user and password into the broker's password file, then drop
		 * blank lines and convert the file in place with mosquitto_passwd -U. Next, disable
		 * anonymous access in the broker config and point it at that file, then restart the
		 * broker. For one meter type, the same credentials are also written to its own config and
		 * its reader process is restarted. Each waitFor blocks the request thread, and non-zero
		 * exit codes are only printed, so later steps still run.
		 */
		private void configLocalMqtt(String mqttUser, String mqttPassword) throws Exception
		{
			WaPiConfUtil cfgMosquitto = new WaPiConfUtil("/etc/mosquitto/passwordfile", ":");

			cfgMosquitto.setValue(mqttUser, mqttPassword);
			cfgMosquitto.save();

			Process p = Runtime.getRuntime().exec(new String[]{
				"/bin/bash",
				"-c",
				"sudo sed -i '/^$/d' /etc/mosquitto/passwordfile && sudo mosquitto_passwd -U /etc/mosquitto/passwordfile"
			});

			// The conversion must finish before the restart below, so the broker loads the
			// converted file.
			int exitVal = p.waitFor();
			System.out.println("mosquitto_passwd rc=" + exitVal);

			cfgMosquitto = new WaPiConfUtil("/etc/mosquitto/mosquitto.conf", " ");
			cfgMosquitto.setValue("allow_anonymous", "false");
			cfgMosquitto.setValue("password_file", "/etc/mosquitto/passwordfile");
			cfgMosquitto.save();

			p = Runtime.getRuntime().exec(new String[]{
				"/bin/bash",
				"-c",
				"sudo systemctl restart mosquitto.service"
			});

			exitVal = p.waitFor();
			System.out.println("Restart mosquitto.service rc=" + exitVal);

			// Only this meter type keeps its own copy of the broker credentials, which is updated
			// here.
			if (config.getMeterType() == MeterType.SmartPi) {
				//smartpi conf
				WaPiConfUtil cfgSmartPi = new WaPiConfUtil("/etc/smartpi", "=");
				cfgSmartPi.setValue("mqtt_username", mqttUser);
				cfgSmartPi.setValue("mqtt_password", mqttPassword);
				cfgSmartPi.save();

				// The reader process is stopped before its service is restarted.
				p = Runtime.getRuntime().exec(new String[]{
					"/bin/bash",
					"-c",
					"sudo pkill smartpireadout"
				});
				exitVal = p.waitFor();
				System.out.println("pkill smartpireadout rc=" + exitVal);

				p = Runtime.getRuntime().exec(new String[]{
					"/bin/bash",
					"-c",
					"sudo systemctl restart smartpi.service"
				});

				exitVal = p.waitFor();
				System.out.println("Restart smartpi.service rc=" + exitVal);
			}
		}

		private void changeDefaultPiPassword (String newPassword) throws Exception {
			// chpasswd takes one user:password a line: a line break would start another user's line
			if (newPassword.contains("\n") || newPassword.contains("\r")) {
				throw new IllegalArgumentException("meterAccess must not contain a line break");
			}
			// the password is passed via stdin so it never reaches a shell
			Process p = Runtime.getRuntime().exec(new String[]{
				"chpasswd"
			});
			// Closing stdin through try-with-resources ends chpasswd's input; waiting for the
			// process while stdin is still open could block both sides.
			try (OutputStream stdin = p.getOutputStream()) {
				stdin.write(("pi:" + newPassword + "\n").getBytes("UTF-8"));
			}
			// A non-zero exit code is only printed; the caller still logs the change and answers
			// ok.
			int exitVal = p.waitFor();
			System.out.println("chpasswd command rc=" + exitVal);
		}
	}

	/**
	 * Lines are joined without separators, using the platform default charset. A body "a=1\nb=2"
	 * becomes "a=1b=2", which queryToMap reads as the single pair a="1b". On an IOException the
	 * text read so far is returned.
	 */
	private String getStringFromInputStream(InputStream inputStream) {
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		try {
			br = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Answers every GET with a fixed plain-text line.
	 */
	public class RootHandler extends RequestHandler {
		@Override
		public void handleGet(HttpExchange exchange) throws Exception {
			logger.info("GET / called");
			byte[] response = "Watt Analytics - SmartPi REST APIs!".getBytes("UTF-8");
			exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
			// The length is taken from the UTF-8 bytes, not the string, so the announced
			// Content-Length matches what is written.
			exchange.sendResponseHeaders(200, response.length);
			OutputStream out = exchange.getResponseBody();
			out.write(response);
			out.close();
		}
	}

	/**
	 * Replies first, then hands the stored credentials to ComitUpService and switches to sender
	 * mode.
	 */
	public class ResetHandler extends RequestHandler {
		@Override
		public void handleGet(HttpExchange exchange) throws Exception {
			logger.info("GET /reset called");

			if (wiFiConnectDTO == null) { // no /connect yet: nothing to connect to
				respond(exchange, new ResponseDTO("error: missing parameter: ssid"), 400);
				return;
			}
			// The reply goes out before the connection attempt because joining the other network
			// can cut the link this client is using.
			respond(exchange, new ResponseDTO("ok"), 200);

			// give the web front end some time to process this -> otherwise network connection is lost 
			// before this call has returned

			logger.info("   sent OK back to caller, wait 1 second to make sure the response is delivered before the network is cut");
			Thread.sleep(1000);

			// The PostMethod is only used for its URI in the mock log line; no request is executed
			// here.
			HttpClient httpClient = new HttpClient(new MultiThreadedHttpConnectionManager());
			httpClient.getHttpConnectionManager().getParams().setSoTimeout(2000);
			PostMethod httpPost = new PostMethod(comitupConnectUrl);

			if (mockComitup) {
				logger.info("   mock: " + httpPost.getURI().toString());
			} else {
				try {
					logger.info("connecting via dbus ");
					// Exceptions from connect are logged and ignored, so sender mode is set
					// whether or not the connection succeeded, and also in mock mode.
					comitUpService.connect(wiFiConnectDTO.wifiSsid, wiFiConnectDTO.wifiPassword);
				} catch (Exception e) {
					logger.error("   " + e.getMessage() + " as expected");
				}
			}
			logger.info("REGISTRATION FINISHED: wa-pi.service will switch to sender mode");
			logger.info("Server keeps running...");
			senderMode.set(true);
		}
	}

	/**
	 * Lists visible access points through ComitUpService, or two fixed samples when mockComitup is
	 * set.
	 */
	public class WiFiListHandler extends RequestHandler {
		public class WiFiListDTO {
			public Map<String, String>[] wifiList;
			public WiFiListDTO(Map<String, String>[] wifiList) {
				this.wifiList = wifiList;
			}
		}
		@Override
		public void handleGet(HttpExchange exchange) throws Exception {
			logger.info("GET /wifiList called");

			// Stays null if the service throws, and the reply then carries "wifiList": null.
			Map<String, String>[] accessPoints = null;

			HttpClient httpClient = new HttpClient(new MultiThreadedHttpConnectionManager());
			httpClient.getHttpConnectionManager().getParams().setSoTimeout(2000);
			PostMethod httpPost = new PostMethod(comitupConnectUrl);

			if (mockComitup) {
				logger.info("   comitup mock httpPost: " + httpPost.getURI().toString());

				// A raw HashMap array is used because Java cannot create an array of a generic
				// type.
				accessPoints = new HashMap[2];

				HashMap<String,String> hm0 = new HashMap<String,String>();
				hm0.put("ssid", "my wifi0");
				hm0.put("strength", "100");
				hm0.put("security", "encrypted");
				accessPoints[0] = hm0;

				HashMap<String,String> hm1 = new HashMap<String,String>();
				hm1.put("ssid", "my wifi1");
				hm1.put("strength", "46.0");
				hm1.put("security", "unencrypted");
				accessPoints[1] = hm1;
			} else {
				try {
					logger.info("listing access points via dbus");
					accessPoints = comitUpService.accessPoints();
				} catch (Exception e) {
					logger.error("   " + e.getMessage() + " as expected");
				}
			}

			try {
				respond(exchange, new WiFiListDTO(accessPoints), 200);
			} catch (Exception e) {
				logger.error("   " + e.getMessage() + " as expected");
			}
		}
	}

	/**
	 * Reports product name, build version, MAC address and the latest status message.
	 */
	public class StatusHandler extends RequestHandler {
		public class StatusDTO {
			public String productName;
			public String version;
			public String mac;
			public WaPiMessage message;

			// Constructor
			public StatusDTO(String productName, long version, String macAddress, WaPiMessage message) {
				this.productName = productName;
				// The numeric version is sent as a string.
				this.version = Long.toString(version);
				this.mac = macAddress;
				this.message = message;
			}
		}

		@Override
		public void handleGet(HttpExchange exchange) throws Exception {
			logger.info("GET /status called");
			WaPiMessage msg = WaPiStatusService.getLatestMessage();
			respond(exchange, new StatusDTO(config.getProductName(), Monitor.getVersion(this.getClass()), config.getMacAddress(), msg), 200);
		}
	}

	/**
	 * GET returns the stored status messages; DELETE clears them and answers with the text
	 * "deleted".
	 */
	public class MessagesHandler extends RequestHandler {
		@Override
		public void handleGet(HttpExchange exchange) throws Exception {
			logger.info("GET /messages called");
			List<WaPiMessage> msgs = WaPiStatusService.getMessages();
			respond(exchange, msgs, 200);
		}

		@Override
		public void handleDelete(HttpExchange exchange) throws Exception {
			logger.info("DELETE /messages called");
			WaPiStatusService.clearMessages();
			respond(exchange, "deleted", 200);
		}	
	}

	//
	// This class is used to extract data from the returned json string
	//
	private class DeviceInfoResult {
		public String productName;
		public String version;
		public String copyright;
		public String warning;
		public String mac;
		public String deviceId;
		public Long meterId;
		public Integer chipTemperature;
		public Integer chipFreeHeap;
		public Integer chipMaxFreeBlock;
		public String readingValues;
		public Integer readingsPerMinute;
		public Integer chipReadCount;
		public Integer sentPerSecond;
		public Double[] coeffWatt;
		public Double[] coeffWatt100;
		public String ctConfig;
		public Double[] ctDirection;
		public String ctMultiply;
		public Boolean iWattControllerPCB;
		public Long timestamp;
		public String datetime;
		public String upTime;
	}

	/**
	 * Reads and sets the direction of each CT line (L1, L2, L3, N). The CT_STATUS_* values are
	 * used both as direction values and as ResponseDTO ids.
	 */
	public class CTDirectionHandler extends RequestHandler {

		public static final int MAX_COMMAND_TIMEOUT = 5; //seconds
		public static final int CT_STATUS_POSITIVE = 1;
		public static final int CT_STATUS_UNKNOWN = 0;
		public static final int CT_STATUS_NEGATIVE = -1;
		public static final int CT_STATUS_TIMEOUT = -2;

		public class CTStatusDTO {
			public int ctDirectionL1; //positive or negative
			public int ctDirectionL2;
			public int ctDirectionL3;
			public int ctDirectionN;

			public CTStatusDTO() {
				this(0, 0, 0, 0);
			}
			public CTStatusDTO(int ctDirectionL1, int ctDirectionL2, int ctDirectionL3, int ctDirectionN) {
				this.ctDirectionL1 = ctDirectionL1;
				this.ctDirectionL2 = ctDirectionL2;
				this.ctDirectionL3 = ctDirectionL3;
				this.ctDirectionN = ctDirectionN;
			}

			public String toString() {
				return "CT Direction L1: " + ctDirectionL1 + " L2: " + ctDirectionL2 + " L3: " + ctDirectionL3 + " N: " + ctDirectionN;
			}
		}

		@Override
		public void handleGet(HttpExchange exchange) throws Exception {
			logger.info("GET /ctDirection called");

			CTStatusDTO statusDTO = readCTDirection();

			respond(exchange, statusDTO, 200);
		}

		/**
		 * Parses the whole 'i' reply as JSON. The four directions are copied only when the array
		 * has exactly four entries; otherwise all stay 0 (unknown). intValue truncates, so 1.0
		 * gives 1, -1.0 gives -1 and 0.7 gives 0.
		 */
		private CTStatusDTO readCTDirection() {
			CTStatusDTO statusDTO = new CTStatusDTO();

			IWattMeterSerialReader iwmReader = IWattMeterSerialReader.getInstance();
			iwmReader.setReadPowerData(false);

			char command = 'i'; //'i' returns current configuration
			String commandData = iwmReader.sendCommand(command, command + "", true, false);
			if (!iwmReader.isCommandTimeout() &&
				commandData != null) {
				try {
					Gson gson = new Gson();
					DeviceInfoResult result = gson.fromJson(commandData, DeviceInfoResult.class);
					logger.info("sendCommand command: " + command + " result: " + result.ctDirection);

					if (result.ctDirection != null && result.ctDirection.length == 4) {
						statusDTO.ctDirectionL1 = result.ctDirection[0].intValue();
						statusDTO.ctDirectionL2 = result.ctDirection[1].intValue();
						statusDTO.ctDirectionL3 = result.ctDirection[2].intValue();
						statusDTO.ctDirectionN = result.ctDirection[3].intValue();
					}
				} catch (JsonSyntaxException ex) {
					logger.error("Unable to parse command data: " + commandData, ex); 
				}
			}

			iwmReader.setReadPowerData(true);

			return statusDTO;
		}

		/**
		 * Sets each line given as 1 or -1 with its own command character. Any other value, or an
		 * absent one, skips that line. The parameters attribute must be present, and a non-numeric
		 * value makes Integer.valueOf throw before any command is sent.
		 */
		@Override
		public void handlePost(HttpExchange exchange) throws Exception {
			logger.info("POST /ctDirection called");

			CTStatusDTO setCTStatusDTO = new CTStatusDTO();
			// get parameters from x-www-form-urlencoded
			Map<String, Object> params = (Map<String, Object>)exchange.getAttribute("parameters");
			for (String key : params.keySet()) {
				logger.info("   parameter: {}={}", key, params.get(key));
				switch (key) {
					case "ctDirectionL1":
						setCTStatusDTO.ctDirectionL1 = Integer.valueOf((String)params.get(key));
						break;
					case "ctDirectionL2":
						setCTStatusDTO.ctDirectionL2 = Integer.valueOf((String)params.get(key));
						break;
					case "ctDirectionL3":
						setCTStatusDTO.ctDirectionL3 = Integer.valueOf((String)params.get(key));
						break;
					case "ctDirectionN":
						setCTStatusDTO.ctDirectionN = Integer.valueOf((String)params.get(key));
						break;
				}
			}

			logger.info("attempt to set ctDirection configuration: " + setCTStatusDTO.toString());

			CTStatusDTO resCTStatusDTO = new CTStatusDTO();

			if (isCTDirectionStatusValid(setCTStatusDTO.ctDirectionL1)) {
				// Only the L1 command passes true as third argument, and only N passes true for
				// restoring power reading. Each line is a separate round trip: for example, L1=1
				// and N=-1 send '[' and then ','.
				resCTStatusDTO.ctDirectionL1 = sendCTStatusCommand(setCTStatusDTO.ctDirectionL1 == CT_STATUS_POSITIVE ? '[' : ']', true, false);
			}
			if (isCTDirectionStatusValid(setCTStatusDTO.ctDirectionL2)) {
				resCTStatusDTO.ctDirectionL2 = sendCTStatusCommand(setCTStatusDTO.ctDirectionL2 == CT_STATUS_POSITIVE ? ';' : ':', false, false);
			}
			if (isCTDirectionStatusValid(setCTStatusDTO.ctDirectionL3)) {
				resCTStatusDTO.ctDirectionL3 = sendCTStatusCommand(setCTStatusDTO.ctDirectionL3 == CT_STATUS_POSITIVE ? '|' : '_', false, false);
			}
			if (isCTDirectionStatusValid(setCTStatusDTO.ctDirectionN)) {
				resCTStatusDTO.ctDirectionN = sendCTStatusCommand(setCTStatusDTO.ctDirectionN == CT_STATUS_POSITIVE ? '!' : ',', false, true);
			}

			// only N restores power reading itself
			IWattMeterSerialReader.getInstance().setReadPowerData(true);

			logger.info("new ctDirection configuration set, result: " + resCTStatusDTO.toString());

			// the result of L1, or of the first line set when L1 is not
			int result = resCTStatusDTO.ctDirectionL1;
			if (!isCTDirectionStatusValid(setCTStatusDTO.ctDirectionL1)) {
				result = isCTDirectionStatusValid(setCTStatusDTO.ctDirectionL2) ? resCTStatusDTO.ctDirectionL2
						: isCTDirectionStatusValid(setCTStatusDTO.ctDirectionL3) ? resCTStatusDTO.ctDirectionL3 : resCTStatusDTO.ctDirectionN;
			}
			if (result == CT_STATUS_TIMEOUT) {
				respond(exchange, new ResponseDTO(CT_STATUS_TIMEOUT, "timeout"), 200);
			} else if (result == CT_STATUS_UNKNOWN) {
				respond(exchange, new ResponseDTO(CT_STATUS_UNKNOWN, "unknown parameter"), 200);
			} else {
				respond(exchange, new ResponseDTO("ok"), 200);
			}
		}

		/**
		 * Only 1 and -1 count as requested directions; 0, -2 and every other integer do not.
		 */
		private boolean isCTDirectionStatusValid(int ctDirection) {
			return ctDirection == CT_STATUS_POSITIVE ||
					ctDirection == CT_STATUS_NEGATIVE;
		}

		private class CTDirectionResult {
			public String action;
		}

		/**
		 * Sends one direction command and reads the reply's "action" text: it must contain "OK"
		 * and then "(+)" for 1 or "(-)" for -1. For example, "L1 OK (+)" gives 1. Any other text,
		 * a missing action or unparsable JSON gives 0, and a timeout or null reply gives -2.
		 */
		public int sendCTStatusCommand(char command, boolean rebootIWM, boolean restoreReadPowerData) {
			logger.info("sendCommand command: " + command);

			IWattMeterSerialReader iwmReader = IWattMeterSerialReader.getInstance();
			iwmReader.setReadPowerData(false);

			// The whole reply is parsed, not the last {...}, so extra text around the JSON makes
			// Gson throw.
			String commandData = iwmReader.sendCommand(command, command + "", rebootIWM, true);
			int cmdResult = CT_STATUS_UNKNOWN;

			if (iwmReader.isCommandTimeout() ||
				commandData == null) {
				cmdResult = CT_STATUS_TIMEOUT;
			} else {

				try {
					Gson gson = new Gson();
					CTDirectionResult result = gson.fromJson(commandData, CTDirectionResult.class);
					logger.info("sendCommand command: " + command + " result: " + result.action);

					if (result.action != null) {
						if (result.action.contains("OK")) {
							if (result.action.contains("(+)")) {
								cmdResult = CT_STATUS_POSITIVE;
							} else if (result.action.contains("(-)")) {
								cmdResult = CT_STATUS_NEGATIVE;
							} else {
								logger.error("result from sendCommand is neither positive nor negative");
							}
						} else {
							logger.error("result from sendCommand is NOT OK");
						}
					}
				} catch (JsonSyntaxException ex) {
					logger.error("Unable to parse command data: " + commandData, ex); 
					cmdResult = CT_STATUS_UNKNOWN;
				}
			}
			// With false, reading stays paused so the next line's command follows without power
			// data in between; handlePost resumes it at the end.
			iwmReader.setReadPowerData(restoreReadPowerData);

			return cmdResult;
		}
	}

	/**
	 * Reads and sets the CT rating. Codes 0 to 6 each map to one command character in handlePost,
	 * -1 means unknown and -2 timeout.
	 */
	public class CTTypeHandler extends RequestHandler {

		public static final int MAX_COMMAND_TIMEOUT = 5; //seconds
		public static final int CT_TYPE_UNKNOWN = -1;
		public static final int CT_TYPE_TIMEOUT = -2;
		public static final int CT_TYPE_50A = 0;
		public static final int CT_TYPE_100A = 1;
		public static final int CT_TYPE_250A = 2;
		public static final int CT_TYPE_300A = 3;
		public static final int CT_TYPE_400A = 4;
		public static final int CT_TYPE_500A = 5;
		public static final int CT_TYPE_30A = 6;

		public class CTTypeDTO {
			public int ctType = CT_TYPE_UNKNOWN;
			public String ctConfig = "";

			/**
			 * The first match wins, and tests run in an order that keeps overlapping names apart.
			 * "50a" needs a "50a_" prefix or a "_50a" part, because "250a" and "500a" contain
			 * "50a". "30a" is tested last, because "300a" contains it. Examples: "CT_250A" gives
			 * 2, "50A_x" gives 0, "30A" gives 6. A null or unmatched text gives -1.
			 */
			public void updateCTType(String ctConfig) {
				this.ctConfig = ctConfig;

				if (StringUtils.startsWithIgnoreCase(ctConfig, "50a_") || StringUtils.containsIgnoreCase(ctConfig, "_50a")) {
					ctType = CT_TYPE_50A;
				} else if (StringUtils.containsIgnoreCase(ctConfig, "100a")) {
					ctType = CT_TYPE_100A;
				} else if (StringUtils.containsIgnoreCase(ctConfig, "250a")) {
					ctType = CT_TYPE_250A;
				} else if (StringUtils.containsIgnoreCase(ctConfig, "300a")) {
					ctType = CT_TYPE_300A;
				} else if (StringUtils.containsIgnoreCase(ctConfig, "400a")) {
					ctType = CT_TYPE_400A;
				} else if (StringUtils.containsIgnoreCase(ctConfig, "500a")) {
					ctType = CT_TYPE_500A;
				} else if (StringUtils.containsIgnoreCase(ctConfig, "30a")) {
					ctType = CT_TYPE_30A;
				} else {
					ctType = CT_TYPE_UNKNOWN;
				}
			}

			public String toString() {
				return "CT Type: " + ctType + " CT Config: " + ctConfig;
			}
		}

		@Override
		public void handleGet(HttpExchange exchange) throws Exception {
			logger.info("GET /ctType called");

			CTTypeDTO ctTypeDTO = readCTType();

			respond(exchange, ctTypeDTO, 200);
		}

		/**
		 * Same 'i' round trip as readCTDirection, but maps the ctConfig text; a timeout leaves the
		 * type at -1.
		 */
		private CTTypeDTO readCTType() {
			CTTypeDTO ctTypeDTO = new CTTypeDTO();
			IWattMeterSerialReader iwmReader = IWattMeterSerialReader.getInstance();
			iwmReader.setReadPowerData(false);

			char command = 'i'; //'i' returns current configuration
			String commandData = iwmReader.sendCommand(command, command + "", true, false);
			if (!iwmReader.isCommandTimeout() &&
				commandData != null) {
				try {
					Gson gson = new Gson();
					DeviceInfoResult result = gson.fromJson(commandData, DeviceInfoResult.class);
					logger.info("sendCommand command: " + command + " result: " + result.ctConfig);
					ctTypeDTO.updateCTType(result.ctConfig);
				} catch (JsonSyntaxException ex) {
					logger.error("Unable to parse command data: " + commandData, ex); 
				}
			}

			iwmReader.setReadPowerData(true);

			return ctTypeDTO;
		}

		/**
		 * The parameters attribute must be present. A ctType outside 0 to 6, or none at all,
		 * leaves command as ' ', so nothing is sent and the reply is "unknown parameter".
		 */
		@Override
		public void handlePost(HttpExchange exchange) throws Exception {
			logger.info("POST /ctType called");

			CTTypeDTO setCTTypeDTO = new CTTypeDTO();
			// get parameters from x-www-form-urlencoded
			Map<String, Object> params = (Map<String, Object>)exchange.getAttribute("parameters");
			for (String key : params.keySet()) {
				logger.info("   parameter: {}={}", key, params.get(key));
				switch (key) {
					case "ctType":
						setCTTypeDTO.ctType = Integer.valueOf((String)params.get(key));
						break;
				}
			}

			logger.info("attempt to set ctType configuration: " + setCTTypeDTO.toString());

			CTTypeDTO resCTTypeDTO = new CTTypeDTO();

			char command = ' ';
			switch (setCTTypeDTO.ctType) {
				case CT_TYPE_50A:
					command = '&';
					break;
				case CT_TYPE_100A:
					command = '*';
					break;
				case CT_TYPE_250A:
					command = '(';
					break;
				case CT_TYPE_300A:
					command = ')';
					break;
				case CT_TYPE_400A:
					command = '-';
					break;
				case CT_TYPE_500A:
					command = '=';
					break;
				case CT_TYPE_30A:
					command = '/';
					break;
			}
			if (command != ' ') {
				resCTTypeDTO = sendCTTypeCommand(command, true);
			}

			logger.info("new ctType set, result: " + resCTTypeDTO.toString());

			if (resCTTypeDTO.ctType == CT_TYPE_TIMEOUT) {
				respond(exchange, new ResponseDTO(CT_TYPE_TIMEOUT, "timeout"), 200);
			} else if (resCTTypeDTO.ctType == CT_TYPE_UNKNOWN) {
				respond(exchange, new ResponseDTO(CT_TYPE_UNKNOWN, "unknown parameter"), 200);
			} else {
				respond(exchange, new ResponseDTO("ok"), 200);
			}
		}

		private class CTTypeResult {
			public String action;
		}

		/**
		 * The type is derived from the reply's action text, not from the requested code. For
		 * example, an action of "OK 100A" gives 1, an action without "OK" leaves -1, and a timeout
		 * gives -2.
		 */
		public CTTypeDTO sendCTTypeCommand(char command, boolean rebootIWM) {
			logger.info("sendCommand command: " + command);

			IWattMeterSerialReader iwmReader = IWattMeterSerialReader.getInstance();
			iwmReader.setReadPowerData(false);

			String commandData = iwmReader.sendCommand(command, command + "", rebootIWM, true);
			CTTypeDTO resCTTypeDTO = new CTTypeDTO();
			resCTTypeDTO.ctType = CT_TYPE_UNKNOWN;

			if (iwmReader.isCommandTimeout() ||
				commandData == null) {
				resCTTypeDTO.ctType = CT_TYPE_TIMEOUT;
			} else {

				try {
					Gson gson = new Gson();
					CTTypeResult result = gson.fromJson(commandData, CTTypeResult.class);
					logger.info("sendCommand command: " + command + " result: " + result.action);

					if (result.action != null) {
						if (result.action.contains("OK")) {
							resCTTypeDTO.updateCTType(result.action);
						} else {
							logger.error("result from sendCommand is NOT OK");
						}
					}
				} catch (JsonSyntaxException ex) {
					logger.error("Unable to parse command data: " + commandData, ex); 
					resCTTypeDTO.ctType = CT_TYPE_UNKNOWN;
				}
			}
			iwmReader.setReadPowerData(true);

			return resCTTypeDTO;
		}
	}

	/**
	 * Reads and sets the CT multiplier. 0.0 means "could not parse", the magnitude limit is
	 * 100000, and -2 marks a timeout in the same float field.
	 */
	public class CTMultiplyHandler extends RequestHandler {

		public static final int MAX_COMMAND_TIMEOUT = 5; //seconds
		public static final float CT_MULTIPLY_UNKNOWN = 0.0f;
		public static final float CT_MULTIPLY_MAX = 100000.0f;
		public static final int CT_MULTIPLY_TIMEOUT = -2;
		public static final String UNSUPPORTED_VALUE_MSG = "error: unsupported CT multiply value";
		public static final int UNSUPPORTED_VALUE_ID = 1;

		public class CTMultiplyDTO {
			public float ctMultiply = CT_MULTIPLY_UNKNOWN; //positive or negative

			/**
			 * The value is reset to 0 first, so a failed parse leaves 0. For example, "2.5" gives
			 * 2.5, while "abc" and null give 0.
			 */
			public void updateCTMultiply(String ctMultiplyValue) {
				ctMultiply = CT_MULTIPLY_UNKNOWN;
				try {
					ctMultiply = Float.parseFloat(ctMultiplyValue);
				} catch (NumberFormatException | NullPointerException ex) {
					logger.error("Unable to parse CT multiply value: " + ctMultiplyValue, ex);
				}
			}

			public String toString() {
				return "CT multiply: " + ctMultiply;
			}
		}

		@Override
		public void handleGet(HttpExchange exchange) throws Exception {
			logger.info("GET /ctMultiply called");

			CTMultiplyDTO ctMultiplyDTO = readCTMultiply();

			respond(exchange, ctMultiplyDTO, 200);
		}

		private CTMultiplyDTO readCTMultiply() {
			CTMultiplyDTO ctMultiplyDTO = new CTMultiplyDTO();
			IWattMeterSerialReader iwmReader = IWattMeterSerialReader.getInstance();
			iwmReader.setReadPowerData(false);

			char command = 'i'; //'i' returns current configuration
			String commandData = iwmReader.sendCommand(command, command + "", true, false);
			if (!iwmReader.isCommandTimeout() &&
				commandData != null) {
				try {
					Gson gson = new Gson();
					DeviceInfoResult result = gson.fromJson(commandData, DeviceInfoResult.class);
					logger.info("sendCommand command: " + command + " result: " + result.ctMultiply);

					ctMultiplyDTO.updateCTMultiply(result.ctMultiply);
				} catch (JsonSyntaxException ex) {
					logger.error("Unable to parse command data: " + commandData, ex); 
				}
			}

			iwmReader.setReadPowerData(true);

			return ctMultiplyDTO;
		}

		@Override
		public void handlePost(HttpExchange exchange) throws Exception {
			logger.info("POST /ctMultiply called");

			CTMultiplyDTO setCTMultiplyDTO = new CTMultiplyDTO();
			// get parameters from x-www-form-urlencoded
			Map<String, Object> params = (Map<String, Object>)exchange.getAttribute("parameters");
			for (String key : params.keySet()) {
				logger.info("   parameter: {}={}", key, params.get(key));
				switch (key) {
					case "ctMultiply":
						setCTMultiplyDTO.updateCTMultiply((String)params.get(key));
						break;
				}
			}

			// Rejected before any command: 0, anything unparsable and any magnitude above 100000,
			// e.g. -150000. Negative values within the limit are sent.
			if (setCTMultiplyDTO.ctMultiply == CT_MULTIPLY_UNKNOWN ||
				Math.abs(setCTMultiplyDTO.ctMultiply) > CT_MULTIPLY_MAX) {
				//unsupported value
				respond(exchange, new ResponseDTO(UNSUPPORTED_VALUE_ID, UNSUPPORTED_VALUE_MSG), 200);
				return;
			}

			logger.info("attempt to set ctMultiply value: " + setCTMultiplyDTO.toString());

			CTMultiplyDTO retCTMultiplyDTO = sendCTMultiplyCommand(setCTMultiplyDTO);

			logger.info("new ctMultiply set, result: " + retCTMultiplyDTO.toString());

			// The float -2.0f equals the int constant -2, so this test matches the value set on
			// timeout.
			if (retCTMultiplyDTO.ctMultiply == CT_MULTIPLY_TIMEOUT) {
				respond(exchange, new ResponseDTO(CT_MULTIPLY_TIMEOUT, "timeout"), 200);
			} else if (retCTMultiplyDTO.ctMultiply == CT_MULTIPLY_UNKNOWN) {
				respond(exchange, new ResponseDTO(UNSUPPORTED_VALUE_ID, UNSUPPORTED_VALUE_MSG), 200);
			} else {
				respond(exchange, new ResponseDTO("ok"), 200);
			}
		}

		private class CTMultiplyResult {
			public String action;
		}

		public CTMultiplyDTO sendCTMultiplyCommand(CTMultiplyDTO ctMultiplyDTO) {
			IWattMeterSerialReader iwmReader = IWattMeterSerialReader.getInstance();
			iwmReader.setReadPowerData(false);

			char command = 'm';
			logger.info("sendCommand command: " + command + " data: " + ctMultiplyDTO.ctMultiply);

			// The float's string form is the data, e.g. 2.5f is sent as "2.5" and 100000f as
			// "100000.0".
			String commandData = iwmReader.sendCommand(command, ctMultiplyDTO.ctMultiply + "", true, true);
			CTMultiplyDTO resCTMultiplyDTO = new CTMultiplyDTO();

			if (iwmReader.isCommandTimeout() ||
				commandData == null) {
				resCTMultiplyDTO.ctMultiply = CT_MULTIPLY_TIMEOUT;
			} else {

				try {
					String commandDataJson = getCommandDataJson(commandData);

					Gson gson = new Gson();
					CTMultiplyResult result = gson.fromJson(commandDataJson, CTMultiplyResult.class);
					logger.info("sendCommand command: " + command + " result: " + result.action);

					if (result.action != null) {
						// The value is the text between the first ':' and the first "OK". For
						// example, "multiply: 2.5 OK" gives " 2.5 ", trimmed to 2.5. Without a ':'
						// before "OK" the value stays 0, and handlePost reports it as unsupported.
						int okPos = result.action.indexOf("OK");
						if (okPos != -1) {
							int beginPos = result.action.indexOf(":");
							if (beginPos != -1 && beginPos < okPos) {
								String value = result.action.substring(beginPos+1, okPos);
								resCTMultiplyDTO.updateCTMultiply(value.trim());
							}
						} else {
							logger.error("result from sendCommand is NOT OK");
						}
					}
				} catch (JsonSyntaxException ex) {
					logger.error("Unable to parse command data: " + commandData, ex); 
					resCTMultiplyDTO.ctMultiply = CT_MULTIPLY_UNKNOWN;
				}
			}
			iwmReader.setReadPowerData(true);

			return resCTMultiplyDTO;
		}
	}

	/**
	 * Asks the reader to switch the meter off and on and reports whether it completed.
	 */
	public class PowerOffOnHandler extends RequestHandler {

		public static final int MAX_COMMAND_TIMEOUT = 20; //seconds

		public class PowerOffOnDTO {
			public int status = -1;
			public String message = "error: unknown status";

			/**
			 * Only 0 (ok) and -2 (timeout) are kept; any other status is stored as -1 with the
			 * unknown-status message.
			 */
			public void setStatus(int newStatus) {
				status = newStatus;
				switch (status) {
					case -2:
						message = "error: timeout";
						break;
					case 0:
						message = "ok";
						break;
					default:
						status = -1;
						message = "error: unknown status";
						break;
				}
			}

			public String toString() {
				return "Power Off On status: " + status;
			}

		}

		public PowerOffOnHandler() {

		}

		@Override
		public void handleGet(HttpExchange exchange) throws Exception {
			logger.info("GET /powerOffOn called");

			PowerOffOnDTO powerOffOnDTO = sendPowerOffOn();

			respond(exchange, powerOffOnDTO, 200);
		}

		private PowerOffOnDTO sendPowerOffOn() {
			PowerOffOnDTO powerOffOnDTO = new PowerOffOnDTO();

			IWattMeterSerialReader iwmReader = IWattMeterSerialReader.getInstance();
			iwmReader.setReadPowerData(false);

			int status = iwmReader.sendPowerOffOn();
			// The timeout flag takes precedence over whatever status sendPowerOffOn returned.
			if (iwmReader.isCommandTimeout()) {
				powerOffOnDTO.setStatus(-2);
			} else {
				powerOffOnDTO.setStatus(status);
			}
			iwmReader.setReadPowerData(true);

			return powerOffOnDTO;
		}
	}

	//
	// go-e charger API
	//
	public class GoEHandler extends RequestHandler {
		public class GoEDTO {
			public boolean alw = false;
			public int car = 3;
			public int eto = 22;
			public int amp = 6;

			public GoEDTO() {
			}
		}

		/**
		 * Limits logging to the first five calls. The counter keeps decreasing afterwards, and
		 * after about 2^31 more calls it wraps to a positive value and logging resumes.
		 */
		private int counter = 5;

		@Override
		public void handleGet(HttpExchange exchange) throws Exception {
			if (counter-- > 0) {
				logger.info("GET /api/status called");
			}

			respond(exchange, new GoEDTO(), 200);
		}
	}

	/**
	 * Accepts parameters but only logs how many arrived, and always answers with an empty string.
	 */
	public class GoEMqttHandler extends RequestHandler {
		@Override
		public void handleGet(HttpExchange exchange) throws Exception {
			logger.info("GET /api/mqtt called");

			Map<String, String> params = (Map<String, String>)exchange.getAttribute("parameters");
			// This context has no ParameterFilter, so the attribute is normally null and the body
			// is parsed instead. Because the body text is never null, params is non-null, and an
			// empty body yields {""=""} of size 1.
			if (params == null) {
				String payloadrequest = getStringFromInputStream(exchange.getRequestBody());   
				logger.info(" payloadrequest: {}", payloadrequest);
				params = queryToMap(payloadrequest);
			}

			if (params.size() > 0) {
				logger.info("GET /api/mqtt params: {}", params.size());
			}

			respond(exchange, "", 200);
		}

		/**
		 * Same splitting as the outer static queryToMap, but returns null for a null query.
		 */
		public Map<String, String> queryToMap(String query) {
			if(query == null) {
				return null;
			}
			Map<String, String> result = new HashMap<String, String>();
			for(String param : query.split("&")) {
				String entry[] = param.split("=");
				if(entry.length > 1) {
					result.put(entry[0], entry[1]);
				}else{
					result.put(entry[0], "");
				}
			}
			return result;
		}
	}

	/**
	 * Takes the text from the last '{' through the last '}', so a reply such as "ack {"action":"m:
	 * 2 OK"}" yields just the object. Used by the 'w' and 'm' replies only.
	 */
	private String getCommandDataJson(String commandData) {
		int begin = commandData.lastIndexOf('{');
		String commandDataJson = "";
		if (begin != -1) {
			int endPos = commandData.lastIndexOf('}');
			if (endPos != -1) {
				commandDataJson = commandData.substring(begin, endPos + 1);
			}
		}
		// Gson would read an empty text as null: a reply without a JSON object takes the parse-error path
		if (commandDataJson.isEmpty()) {
			throw new JsonSyntaxException("no JSON object in: " + commandData);
		}

		return commandDataJson;
	}

	/**
	 * Becomes true after a /reset; polled from outside the server thread.
	 */
	public boolean isSenderMode() {
		return senderMode.get();
	}

	/**
	 * Lets the owner clear or set the flag; the AtomicBoolean makes the new value visible to the
	 * server thread.
	 */
	public void setSenderMode(boolean newValue) {
		senderMode.set(newValue);
	}
}
