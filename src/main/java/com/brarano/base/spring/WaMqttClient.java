/*
 * Wraps one Paho MqttClient per instance to publish events as JSON and to receive events from one
 * subscribed topic, handing them to a Subscriber. Two lazily built singletons, a main client and a
 * monitoring client, register their ids in a static map, and a second instance with an id already
 * held fails to construct until close() frees the id. The constructor turns a URI into connection
 * options and, when asked, connects at once; otherwise setCallbackAndConnect must run before send
 * or subscribe. Sending and connectionLost both fall back on reconnect(), which re-subscribes the
 * stored topic, and sends that carry an Event also notify the EventListeners.
 */
package com.brarano.base.spring;

import com.brarano.base.event.Event;
import com.brarano.base.event.EventFactory;
import com.brarano.base.event.EventListener;
import com.brarano.base.event.PowerAddonEvent;
import com.brarano.base.persistence.MeterType;
import com.brarano.base.persistence.definition.IMeter;
import com.brarano.base.util.WseRuntimeException;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class WaMqttClient implements MqttCallback, IWaMqttClient {

	public static final WaLogger logger = new WaLogger(WaMqttClient.class);
	/**
	 * One message object is reused by every send; its payload is overwritten inside the
	 * synchronized sendInternal, and the retry re-publishes whatever payload it holds.
	 */
	private MqttMessage message;
	private Subscriber subscriber = null;

	private String subscriptionTopic = null;
	private final int qos = 1; // "at least once"

	//don't make static, because each instance needs his own connection
	private MqttClient client;
	
	private String clientId, host;
	private MqttConnectOptions conOpt;
	/**
	 * Kept so reconnect() can install the same callback again before connecting.
	 */
	private MqttCallback callback;

	/**
	 * Notified after each send that carries an Event, whether or not the publish succeeded.
	 */
	private List<EventListener> eventListeners = new ArrayList<>();

	public static interface Subscriber {
		void eventArrived(String topic, Event event);
	}

	/**
	 * Topic prefix; send(Topic, Event) appends "/" and the meter, so POWER with meter 12 gives
	 * "P/12".
	 */
	public static enum Topic {
		POWER("P"), DIAG("D"),
		METER("M")
		;
		private String name;

		Topic(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

	}
	
	//singleton
	private static WaMqttClient mqttClient = null;

	/**
	 * cleanSession is false only for the STORM system type in prod or staging, so there the broker
	 * keeps the subscription and queued QoS 1 messages across reconnects.
	 */
	public static synchronized WaMqttClient getMqttClient() {
		if (mqttClient == null) {
			boolean cleanSession = true;		
			
			// storm keeps a persistent session in production and staging
			if (WaConfig.get().isProdEnvironment() || WaConfig.get().isStagingEnvironment()) {
				if (WaConfig.get().getSystemType().equals(WaConfig.SystemType.STORM)) {
					cleanSession = false;
				}
			}
			mqttClient = new WaMqttClient(WaConfig.get().getSystemName(), WaConfig.get().getMqttUrl(), cleanSession,
					true);
		}
		return mqttClient;
	}

	/**
	 * Compares identity, so closing an instance that is no longer a singleton leaves the current
	 * singletons in place.
	 */
	private static synchronized void killMqttClient(WaMqttClient closed) {
		if (mqttClient == closed) {
			mqttClient = null;
		}
		if (monitoringMqttClient == closed) {
			monitoringMqttClient = null;
		}
	}

	//singleton
	private static WaMqttClient monitoringMqttClient = null;

	/**
	 * The "MON" suffix gives the monitoring client an id distinct from the main client's, so both
	 * can be registered at once; it always uses a clean session.
	 */
	public static synchronized WaMqttClient getMonitoringMqttClient() {
		if (monitoringMqttClient == null) {
			monitoringMqttClient = new WaMqttClient(WaConfig.get().getSystemName() + "MON", WaConfig.get().getMqttUrl(),
					true, true);
		}
		return monitoringMqttClient;
	}

	protected WaMqttClient(String clientId, String uriString, boolean cleanSession, boolean doConnect) {
		logger.debug("MQTT-CONNECT called client {} TO {} with cleanSession={}", getClientId(), host);

		message = new MqttMessage();
		message.setQos(qos);
		message.setRetained(false);

		try {

			URI uri = new URI(uriString);

			boolean useSsl = uri.getPort() > 8000 && uri.getPort() < 9000;
			host = String.format((useSsl ? "ssl" : "tcp") + "://%s:%d", uri.getHost(), uri.getPort());
			// getAuth always returns two entries, so both indexes exist; an empty entry means that
			// credential is absent.
			String[] auth = getAuth(uri);
			String username = auth[0];
			String password = auth[1];

			// separate clients per environment
			clientId = clientId + "-" + WaConfig.get().getEnvironment();

			// Ensure unique clientId
			setClientId(clientId);

			logger.debug("MQTT-CONNECT prepare client {} TO {} with cleanSession={}", getClientId(), host);

			conOpt = new MqttConnectOptions();

			conOpt.setCleanSession(cleanSession);
			
			if (useSsl) {
				// Passing nulls to init uses the JRE default key managers, trust managers and
				// random source.
				SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
				sslContext.init(null, null, null);
				conOpt.setSocketFactory(sslContext.getSocketFactory());
			}
			if (username.length() > 0) {
				conOpt.setUserName(username);
			}
			if (password.length() > 0) {
				// The password in the URI is decrypted with Cryptography before it is set.
				Cryptography crypt = new Cryptography();
				String decryptedPwd = crypt.decrypt(password);
				
				conOpt.setPassword(decryptedPwd.toCharArray());
			}

			
			// Automatic reconnect is off, so recovery depends on connectionLost and reconnect
			// below.
			conOpt.setKeepAliveInterval(15);
			conOpt.setConnectionTimeout(10);
			conOpt.setAutomaticReconnect(false);
			// At most 50 QoS 1 publishes may await acknowledgement at once.
			conOpt.setMaxInflight(50);

			logger.warn("MQTT-CONNECT client {} TO {} with cleanSession={}", getClientId(), host, cleanSession);

			// MemoryPersistence keeps in-flight messages only in memory, so they are lost when the
			// process ends.
			client = new MqttClient(host, getClientId(), new MemoryPersistence());
			// With doConnect false the client stays unconnected, and sendInternal then publishes
			// nothing.
			if(doConnect) {
				setCallbackAndConnect(this);
			} 
		} catch (Exception e) {
			logger.error("Create MqttClient failed " + e.toString());
			// Frees the id reserved by setClientId, so a later attempt with the same id is not
			// rejected as a duplicate. An id that a live instance holds stays registered.
			if (clientIds.get(clientId) == this) {
				removeClientId(clientId);
			}
			throw new WseRuntimeException(e);
		}
	}
	
	@Override
	public void setCallbackAndConnect(MqttCallback callback) {
		this.callback = callback;
		client.setCallback(callback);
		
		try {
			client.connect(conOpt);
			logger.debug("MQTT-CONNECT OK client {} TO {}", getClientId(), host);
			
		} catch (Exception e) {
			logger.error("Create MqttClient failed " + e.toString());
			throw new WseRuntimeException(e);
		}	
	}
	
	@Override
	public void addEventListener(EventListener eventListener) {
		eventListeners.add(eventListener);
	}

	/**
	 * Maps each registered id, with environment suffix, to the instance that owns it; entries
	 * leave on close() or on failed construction.
	 */
	private static HashMap<String, WaMqttClient> clientIds = new HashMap<String, WaMqttClient>();

	// ensure that only 1 instance of the same app is running at the same time
	private void setClientId(String clientId) {
			// Throwing here lands in the constructor's catch, which sees that the id belongs to
			// another instance and leaves that entry alone.
			if(clientIds.get(clientId) != null)
				throw new WseRuntimeException("Duplicate WaMqttClient ID=" + clientId);

			clientIds.put(clientId, this);
			this.clientId = clientId;
	}

	private void removeClientId(String clientId) {
		WaMqttClient removed = clientIds.remove(clientId);
		logger.info("removeClientId {}: {}", clientId, removed != null ? "OK" : "FAILED");
	}

	private String getClientId() {
		return clientId;
	}

	public String getMqttUrl() {
		return host;
	}

	/**
	 * When you subscribe to a topic on the Eclipse Paho MQTT client, you also have
	 * to specify the Quality of Service (QOS) level you want for that topic.
	 */
	@Override
	public void subscribe(String topic, Subscriber callback) {
		// Only one subscriber and topic are tracked: a second call replaces both, so only the
		// newest topic is re-subscribed by reconnect and dropped by unsubscribe.
		try {
			subscriber = callback;
			subscriptionTopic = topic;

			logger.info("subscribe {} qos:{}", subscriptionTopic, qos);
			client.subscribe(subscriptionTopic, qos);

			logger.info("subscribe OK");
		} catch (MqttException e) {
			// The subscriber and topic are already stored even when the broker call fails, so
			// reconnect() will retry that topic.
			logger.error("MqttClient: subscribe failed + e.toString()" + e.toString());
		}
	}

	/**
	 * Unsubscribes from the current topic, if any, and drops the subscriber.
	 */
	public void unsubscribe() {
		try {
			// If the broker unsubscribe throws, the catch skips both clearing steps and the topic
			// and subscriber stay set.
			if (subscriptionTopic != null) {
				logger.info("unsubscribe {}", subscriptionTopic);
				client.unsubscribe(subscriptionTopic);
				subscriptionTopic = null;
			}
			subscriber = null;
		} catch (MqttException e) {
			logger.error("MqttClient: subscribe failed + e.toString()" + e.toString());
		}
	}

	/**
	 * Splits "user:pass@host" into {"user", "pass"}, and "user@host" into {"user", ""}. Without
	 * "@", both entries are empty and no credentials are set.
	 */
	private String[] getAuth(URI uri) {
		String authority = uri.getAuthority();
		if (authority.contains("@")) {
			String[] first = authority.split("@");
			String[] auth = first[0].split(":");
			return auth.length > 1 ? auth : new String[] { auth[0], "" };
		}
		return new String[] { "", "" };
	}

	@Override
	public void close() {
		try {
			logger.info("close {}", clientId);
			unsubscribe();
			eventListeners.clear();

			// a client that is not connected is only closed, so that its id is freed as well
			if (client.isConnected()) {
				client.disconnect();
			}
			client.close();
			// If disconnect or close throws, the catch skips this removal and killMqttClient, so
			// the id and singleton stay held.
			clientIds.remove(clientId);

			// Clears the singleton of this instance, so the next getMqttClient() or
			// getMonitoringMqttClient() builds a new client.
			killMqttClient(this);

		} catch (MqttException e) {
			logger.error("MqttClient: close failed " + e.toString());
		}
	}
	
	private void sleep(long mills) {
		try {
			Thread.sleep(mills);
		} catch (InterruptedException ex) {
		    Thread.currentThread().interrupt();
		}
	}

	/**
	 * Consecutive failed reconnects; reset on success, it also scales the delay before each
	 * attempt.
	 */
	private int reconnectFailure = 0;
	private transient boolean reconnectInProgress = false;

	/**
	 * Waits for a parallel re-connect to finish, then re-connects and re-subscribes
	 * if the connection is closed. Throws after more than 3 consecutive failures.
	 */
	public void reconnect() {
		try {
			int waitCount = 0;
			logger.warn("try to re-connect tread: {}", Thread.currentThread().getName());
			// Waits at most 10 times 5 seconds, 50 seconds in all, then proceeds even if the other
			// reconnect is still running.
			while(reconnectInProgress && waitCount < 10) {
				logger.warn("reconnectInProgress: wait 5 sec for parallel re-connect to finish waitCount={} tread={}"
						, waitCount, Thread.currentThread().getName());
				sleep(5000);
				waitCount++;
			}
			// Another thread may have reconnected during the wait; returning here leaves the
			// failure count untouched.
			if (client.isConnected()) {
				logger.warn("reconnecting although connection is open tread: {}", Thread.currentThread().getName());
				return;
			} 
			
			reconnectInProgress = true;
			
			// sleep 5 sec before reconnect and increase for every new try
			long mills = 5000L * (reconnectFailure + 1);
			logger.warn("sleep {} seconds before reconnecting failure={} tread={}"
					, mills / 1000, reconnectFailure, Thread.currentThread().getName());
			// The delay grows linearly: failure counts 0, 1, 2 and 3 give 5, 10, 15 and 20
			// seconds.
			sleep(mills);

			// set callback again
			client.setCallback(this.callback);

			// With a clean session the broker has dropped the subscription, hence the re-subscribe
			// after connecting.
			client.connect(conOpt);
			if (subscriptionTopic != null) {
				client.subscribe(subscriptionTopic, qos);
			}
			logger.info("re-connect OK");

			reconnectFailure = 0; // reset counter after successful reconnect
			reconnectInProgress = false;
		} catch (MqttException e) {
			// Cleared before counting so threads waiting in the loop above can go on.
			reconnectInProgress = false;
			reconnectFailure++;
			logger.error("MqttClient: reconnect failure={} with {} tread: {}"
					, reconnectFailure, e.getMessage(), Thread.currentThread().getName());
			// The fourth consecutive failure throws; earlier failures only log and return, and
			// connectionLost tries again.
			if(reconnectFailure > 3) {
				logger.warn("MqttClient: stop & restart sender after failure={} with {} tread: {}"
						, reconnectFailure, e.getMessage(), Thread.currentThread().getName());
				throw new WseRuntimeException(e);
			}
		}
	}

	@Override
	public String send(String topic, String payload) {
		return sendInternal(topic, payload, null);
	}

	public String send(String topic, Event event) {
		return sendInternal(topic, null, event);
	}

	@Override
	public String send(Topic topic, Event event) {
		String topicStr = topic.getName() + "/" + event.getMeter();
		return sendInternal(topicStr, null, event);
	}

	/**
	 * Synchronized because every call writes the shared message; a non-null payload string takes
	 * precedence over the event's JSON.
	 */
	private synchronized String sendInternal(String topic, String payload, Event event) {
		try {
			// When not connected nothing is published and no error is raised, yet listeners still
			// run and the topic is returned.
			if (client.isConnected()) {
				
				message.setPayload(payload != null ? payload.getBytes() : event.getJson().getBytes());
				client.publish(topic, message);
			}
			 
		} catch (MqttException e) {
			logger.warn("MqttException ReasonCode: " + e.getReasonCode());
			// Only these two reason codes trigger a reconnect and a single re-send of the same
			// message; other failures are logged and the message is dropped.
			if (e.getReasonCode() == MqttException.REASON_CODE_CLIENT_NOT_CONNECTED
					|| e.getReasonCode() == MqttException.REASON_CODE_CONNECTION_LOST) {
				try {
					reconnect();
					String msg = new String(message.getPayload());
					// Only the logged copy has "ERROR" masked as "ERR**"; the payload re-sent
					// below is unchanged.
					msg = msg.replace("ERROR", "ERR**");
					logger.warn("try to re-send: " + msg);
					// If reconnect() gave up it has thrown WseRuntimeException out of send; if it
					// returned after a failed try, this publish fails and is logged below.
					client.publish(topic, message);
					logger.warn("re-send: OK");
				} catch (MqttException e1) {
					logger.error("Can't connect to Mqtt {}", e1.getMessage());
				}
			} else {
				logger.error("MqttException", e);
			}
		}
		if (event != null) {
			for (EventListener el : eventListeners) {
				el.eventArrived(event);
			}
		}
		return topic;
	}

	private static final ObjectMapper mapper = new ObjectMapper();

	@Override
	public void messageArrived(String topic, MqttMessage message) {
		try {
			// Messages arriving while no subscriber is set, or on aliveness or will topics, are
			// logged and dropped.
			if (subscriber != null && !topic.contains("cloudmqtt-aliveness-test") 
					&& !topic.contains("willTopic")) {
				logger.debug("received {} {}", topic, message);
				
				// parseMessage
				String json = message.toString();
				// Any payload containing "DIAG" anywhere, key or value, is rewritten by
				// fixCorruptedDiag before parsing.
				if(json.contains("DIAG")) {
					json = fixCorruptedDiag(json);
				}
				// A payload that is not a JSON object throws here and ends in the catch below.
				Map<String, Object> map = mapper.readValue(json, new TypeReference<Map<String, Object>>() {});

				// decide which handler to activate based on cid
				Event event = EventFactory.createEvent(map);

				// Three outcomes: an unknown event is ignored; on STORM, an event from a meter id
				// of 0 or more whose type is none is dropped unless its cid is ENCH or DIAG, and
				// logged only in prod; anything else goes to the subscriber.
				if (event == null) {
					logger.warn("message ignored {} {}", topic, message);
				} else if(event.getMeter() > -1 
							&& EventFactory.getMeter(event.getMeter()).getType() == MeterType.none
							&& WaConfig.get().getSystemType() == WaConfig.SystemType.STORM
							&& !event.getCid().equals("ENCH")
							&& !event.getCid().equals("DIAG")) {
					// DISALLOW unregistered meters 
					if (WaConfig.get().isProdEnvironment()) {
						logger.error("UNREGISTERED meter sent: " + event.toString());
					}
				} else {
					subscriber.eventArrived(topic, event);

					// A PW3P event from a premium meter is delivered a second time as a PWAD
					// add-on built from the same map with cid overwritten.
					if (event.getCid().equals("PW3P")) {
						IMeter meter = EventFactory.getMeter(event.getMeter());
						
						if (meter.isPremium()) {
							PowerAddonEvent addOn = new PowerAddonEvent("PWAD");
							map.put("cid", "PWAD");
							addOn.setValues(map);
							subscriber.eventArrived(topic, addOn);
						}
					}
				}
			} else {
				logger.warn("message ignored {} {}", topic, message);
			}
		} catch (Exception e) {
			// Every exception is caught here, because Paho shuts the client down when
			// messageArrived throws.
			e.printStackTrace();
			logger.error("Error in topic: " + topic + " message: " + message.toString());
			logger.error("Error while parsing: " + e.toString());
		}
	}
	
	/**
	 * Keeps the first "ts" and renames the second to "dt", then renames the first "temp" and
	 * "uptime": {"ts":1,"ts":2,"temp":5} becomes {"ts":1,"dt":2,"t":5}. Matches are plain
	 * substrings anywhere in the text.
	 */
	private String fixCorruptedDiag(String json) {
		String result = json.replaceFirst("ts", "xxx");
		result = result.replaceFirst("ts", "dt");
		result = result.replaceFirst("xxx", "ts");
		result = result.replaceFirst("temp", "t");
		result = result.replaceFirst("uptime", "ut");
		return result;
	}

	@Override
	public void connectionLost(Throwable e) {
		logger.warn("connectionLost: " + e.getMessage());
		// reconnect() returns after a failed try and throws once it gives up
		while (!client.isConnected()) {
			reconnect();
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		// No action is needed when a QoS 1 publish is acknowledged.
		logger.debug("deliveryComplete");
	}
}
