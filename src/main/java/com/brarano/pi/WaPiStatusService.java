/*
 * Records status messages in static state shared by the whole process: each call logs the message,
 * keeps it as the latest and appends it to a list. Once init has supplied a config and meter id,
 * each message is also posted as JSON to the web backend.
 */
package com.brarano.pi;

import com.google.gson.Gson;
import com.brarano.base.spring.WaLogger;
import com.brarano.base.spring.pv.WaPiMessage;
import com.brarano.base.spring.pv.WaPiStatus;
import com.brarano.base.spring.rest.WaWebBackRestAccess;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.methods.PostMethod;

public class WaPiStatusService  {
	
	private final static WaLogger logger = new WaLogger(WaPiStatusService.class);
	private static WaPiMessage latest = null;
	private static List<WaPiMessage> messages=new ArrayList<WaPiMessage>();
	private static WebBackMessageApi api = new WebBackMessageApi();
	private static WaPiConfig config = null;
	private static long meter =-1;

	public static void init(WaPiConfig c,long m) {
		config = c;
		meter = m;
	}

	public static void setStatus(WaPiStatus status, String message) {
		if (status.equals(WaPiStatus.ERROR)) {
			logger.error("{} {}",status,message);
		}
		else {
			logger.warn("{} {}",status,message);
		}
		latest = new WaPiMessage(status,message);
		messages.add(latest);
		// Posting is skipped until init has run; a meter of -1 marks it as not initialized.
		if (config!=null && meter!=-1) {
			api.postMessage(config,meter,latest);
		}
	}
	
	public static WaPiMessage getLatestMessage() {
		return latest;
	}
	
	public static List<WaPiMessage> getMessages() {
		// The live list is returned, so callers see later additions and clearMessages.
		return messages;
	}
	
	public static void clearMessages() {
		messages.clear();
	}

	private static class WebBackMessageApi extends WaWebBackRestAccess {
		public  void postMessage(WaPiConfig config,long meter,WaPiMessage message) {
			// Non-200 responses and exceptions are only logged, so a failed post never reaches
			// setStatus.
			String url = getWebBackHost(config.getEnvironment())+"/api/meter/"+meter+"/message";
			PostMethod httpPost = new PostMethod(url);
			try {
				String json = new Gson().toJson(message);
				setApiKey(config.getApiKey());
				httpPost.setRequestHeader("X-Auth-Token", getAuthToken());
	
				httpPost.addRequestHeader("Content-Type", "application/json");

				httpPost.setRequestBody(json);
				httpClient.executeMethod(httpPost);
				
				if (httpPost.getStatusCode()!=200) {
					logger.error("POST "+url+" failed: "+httpPost.getStatusCode());
				}
			}

			catch (Exception e) {
				logger.error("POST "+url+" failed: "+e.getMessage());
			}
			// The connection is released after both success and failure.
			httpPost.releaseConnection();
		}
	}

}
