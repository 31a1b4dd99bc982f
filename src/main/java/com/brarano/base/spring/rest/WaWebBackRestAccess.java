/*
 * Base for REST clients of the backend. It maps a stage name to a host, logs in with Basic
 * credentials to obtain an access token, and reads power samples for a meter. All requests of one
 * instance go through that instance's pooled HttpClient. The token lives in a static field shared
 * by every instance and thread, so authenticate or setApiKey must run before getCurrentPower,
 * which sends that token as X-Auth-Token.
 */
package com.brarano.base.spring.rest;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brarano.base.spring.WaLogger;
import com.brarano.base.spring.domain.PowerReactive;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public abstract class WaWebBackRestAccess {

    private static final WaLogger logger = new WaLogger(WaWebBackRestAccess.class);

    /**
     * Each instance creates its own pool, so separate instances do not share connections.
     */
    private MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
    protected HttpClient httpClient;

    public static final long SMART_PI_JUNIT = 88L;

    protected WaWebBackRestAccess() {
        // Both limits are 50, so the per-host cap and the total cap coincide: at most 50 requests
        // of this instance hold a connection at once, and further ones wait for a released
        // connection.
        connectionManager.setMaxConnectionsPerHost(50);
        connectionManager.setMaxTotalConnections(50);
        httpClient = new HttpClient(connectionManager);
        logger.debug("setMaxConnectionsPerHost(50)");
    }
    
    /**
     * Resolves the backend host by stage. The exact names DEV, PROD and LOADTEST pick fixed hosts.
     * Any other name starting with DEV, such as DEV2, also gets the local development host on port
     * 8092. Every remaining name, such as TEST, falls to staging. A null stage throws
     * NullPointerException from the switch.
     */
    protected String getWebBackHost(String stage) {
        String host;
        switch (stage) {
            case "DEV":
                host = "http://localhost:8092"; break;
            case "PROD":
                host = "https://backend.example"; break;
            case "LOADTEST":
                host = "http://203.0.113.10:8080"; break;
            default:
                if (stage.startsWith("DEV")) {
                    host = "http://localhost:8092";
                } else {
                    host = "https://backend-staging.example";
                }
        }
        
        return host;
    }
   
    
    /**
     * Uses the same stage mapping as getWebBackHost, but for the streaming host, with local port
     * 8091. It is static, so it needs no instance.
     */
    public static String getStormHost(String stage) {
        String host;
        switch (stage) {
            case "DEV":
                host = "http://localhost:8091"; break;
            case "PROD":
                host = "https://stream.example"; break;
            case "LOADTEST":
                host = "http://203.0.113.11:8080"; break;
            default:
                if (stage.startsWith("DEV")) {
                    host = "http://localhost:8091";
                } else {
                    host = "https://stream-staging.example"; 
                }
        }
        
        return host;
    }
    
    /**
     * Stays null until authenticate succeeds or setApiKey is called; a later call of either
     * replaces the value for every user of the class.
     */
    private static String authToken = null;

    public static String getAuthToken() {
        return authToken;
    }
    
    public static void setApiKey(String apiToken) {
        WaWebBackRestAccess.authToken = apiToken;
    }
    
	
    private static final ObjectMapper mapper = new ObjectMapper();
        
    /**
     * Reads credentials from the properties rest.access.<stage in lower case>.user and .pw, POSTs
     * them as Basic auth to the login path, and stores the access_token of the JSON reply. Any
     * failure throws and leaves the earlier token in place.
     */
    protected void authenticate(String stage) throws Exception {
                
        String userPropName = "rest.access." + stage.toLowerCase() + ".user";
        String pwPropName = "rest.access." + stage.toLowerCase() + ".pw";
        String email = System.getProperty(userPropName);
        String pwd = System.getProperty(pwPropName);
        
        // The environment is read only when both properties are absent. If just one property is
        // set, the other stays null and is sent as the text null.
        if (email == null && pwd == null) {
            // if system properties are empty take environment variables
            email = System.getenv("REST_ACCESS_" + stage.toUpperCase() + "_USER");
            pwd = System.getenv("REST_ACCESS_" + stage.toUpperCase() + "_PW");
        }
        
        Base64 encoder = new Base64();
        // For example, user u and password p give u:p, whose Base64 form follows Basic in the
        // header; getBytes uses the platform default charset.
        String in = email + ":" + pwd;
        String auth = new String(encoder.encode(in.getBytes()));
        
        String url = getWebBackHost(stage) + "/api/auth/login";
        
        PostMethod httpPost = new PostMethod(url);
        httpPost.addRequestHeader("Authorization", "Basic " + auth);
        httpPost.addRequestHeader("Content-Type", "application/json");
        // The login request carries an empty body; the credentials travel only in the header.
        httpPost.setRequestBody("");
        try {
            httpClient.executeMethod(httpPost);

            // Only 200 counts as success; any other status throws before the body is read.
            if (httpPost.getStatusCode() != 200) {
                throw new Exception("HttpError: " + httpPost.getStatusCode());
            }

            String json = httpPost.getResponseBodyAsString();
            if (json == null) {
                throw new Exception("response is empty");
            }

            // The reply must be a JSON object. Because access_token is cast to String, a
            // non-string value throws ClassCastException.
            Map<String, Object> map = mapper.readValue(json, new TypeReference<Map<String, Object>>(){});
            String token = (String) map.get("access_token");

            if (token == null) {
                throw new Exception("access_token is missing");
            } else {
                authToken = token;
            }
        } finally {
            // The connection goes back to the pool of 50 on every path, including failed logins.
            httpPost.releaseConnection();
        }
		
        logger.info("authenticate on stage {}: OK", stage);
    }
    
    
    /**
     * Asks for samples from now minus durationMs with aggregation 1; for example, durationMs 60000
     * gives from = current millis − 60000. It parses the JSON array with Gson and returns the last
     * element. Returns null when the status is not 200 or the array is empty; transport errors
     * propagate as IOException.
     */
    public PowerReactive getCurrentPower(String stage, long meter, long durationMs) throws HttpException, IOException {
        long start = System.currentTimeMillis();
        long from = start - durationMs;
        long aggregation = 1;
                
        HttpMethod httpGet = new GetMethod(getWebBackHost(stage) + "/api/power/meter/" + meter + "?from=" + from + "&aggregation=" + aggregation);
        httpGet.setRequestHeader("X-Auth-Token", getAuthToken());
        httpClient.executeMethod(httpGet);
        
        if (httpGet.getStatusCode() == 200) {
            // The body is read fully into a string before the connection is released, because the
            // stream is read from that connection.
            final String json = IOUtils.toString(httpGet.getResponseBodyAsStream(), StandardCharsets.UTF_8.name());
            httpGet.releaseConnection();            
            
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<PowerReactive>>(){}.getType();
            ArrayList<PowerReactive> array = gson.fromJson(json, type);
            
            // The last entry is taken in the order the server sent the array.
            if (array.size() > 0) {            
                return array.get(array.size() - 1);
            }
        }
        
        httpGet.releaseConnection();
        return null;
    }
    
}
