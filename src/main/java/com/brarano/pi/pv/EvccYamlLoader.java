/*
 * Downloads a configuration YAML for a meter from the backend REST API, writes it to ./evcc.yaml,
 * moves it to /etc with sudo and restarts the systemd service, stopping at the first step that
 * fails. Each step reports progress as STARTING and failures as ERROR through WaPiStatusService.
 * Shell commands run through bash and count as successful only with exit code 0.
 */
package com.brarano.pi.pv;

import com.brarano.base.spring.WaLogger;
import com.brarano.base.spring.pv.WaPiStatus;
import com.brarano.base.spring.rest.WaWebBackRestAccess;
import com.brarano.pi.WaPiConfig;
import com.brarano.pi.WaPiStatusService;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;

/**
 * Diese Klase kopiert per API das evcc.yaml von waWebBack auf den Pi.<br>
 *
 */
public class EvccYamlLoader {
    private static final WaLogger logger = new WaLogger(EvccYamlLoader.class);

    /**
     * Returns true only if download, write, move and restart all succeed; e.g. a non-200 response
     * yields null, so nothing is written and false is returned.
     */
    public static boolean reloadEvccConfiguration(WaPiConfig config, long meter) {
        WebBackEvccApi api = new WebBackEvccApi();
        String yaml = api.readEvccYaml(config, meter);
        if (yaml != null) {
            if (writeStringToFile(yaml, "./evcc.yaml")) {
                if (runCommand("sudo mv ./evcc.yaml /etc/evcc.yaml")) {
                    return reloadEvccService();
                }
            }
        }
        return false;
    }

    private static boolean reloadEvccService() {
        try {
            reportStatus("reload Service ", false);
            return runCommand("sudo systemctl restart evcc.service");
        } catch (Exception e) {
            reportStatus("write evcc.service failed: " + e.getMessage(), true);
            return false;
        }
    }

    public static boolean stopEvccService() {
        try {
            reportStatus("reload Service ", false);
            return runCommand("sudo systemctl stop evcc.service");
        } catch (Exception e) {
            reportStatus("write evcc.service failed: " + e.getMessage(), true);
            return false;
        }
    }

    private static boolean runCommand(String command) {
        try {
            // bash -c lets the string hold a full shell line; waitFor blocks until the process
            // exits.
            Process p = Runtime.getRuntime().exec(new String[] { "/bin/bash", "-c", command });
            int exitVal = p.waitFor();
            // The exit code is reported either way, e.g. "sudo systemctl restart evcc.service
            // rc=0" as STARTING and any nonzero code as ERROR.
            reportStatus(command + " rc=" + exitVal, exitVal != 0);
            return exitVal == 0;
        } catch (Exception e) {
            reportStatus(command + " failed: " + e.getMessage(), true);
            return false;
        }
    }

    @SuppressWarnings("serial")
	private static class WebBackEvccApi extends WaWebBackRestAccess {

		/**
		 * @param meter zu konfigurierender Home 4 me Smart Meter
		 * @return null if error, else evcc.yaml Config file as string
		 */
        public String readEvccYaml(WaPiConfig config, long meter) {
            reportStatus("load configuration", false);
            String url = getWebBackHost(config.getEnvironment()) + "/api/meter/" + meter + "/evccYaml";
            HttpMethod httpGet = new GetMethod(url);
            try {
				// The config's API key is set before the auth token is read for the header.
				setApiKey(config.getApiKey());
				httpGet.setRequestHeader("X-Auth-Token", getAuthToken());

				httpClient.executeMethod(httpGet);
            	if (httpGet.getStatusCode() == 200) {
                    String yaml = IOUtils.toString(httpGet.getResponseBodyAsStream(), StandardCharsets.UTF_8.name());
                    logger.debug("getEvccYaml: {}", yaml);
                    // On success the connection is released before returning; failure paths
                    // release it after the try.
                    httpGet.releaseConnection();
                    return yaml;
				} else {
					reportStatus("GET "+url+" failed: status="+ httpGet.getStatusCode(), true);
					
				}
			} catch (Exception e) {
				reportStatus("GET "+url+" failed: " + e.getMessage(), true);
			}
            httpGet.releaseConnection();
            return null;
        }
    }


    /**
     * Overwrites the file, using FileWriter's platform default charset.
     */
    private static boolean writeStringToFile(String content, String fileName) {
        try {
            reportStatus("write " + fileName, false);
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileName))) {
                writer.write(content);
            }
            return true;
        } catch (IOException e) {
            reportStatus("write " + fileName + " failed: " + e.getMessage(), true);
            return false;
        }
    }

    /**
     * Successful steps report STARTING, so after a full reload the status stays STARTING with the
     * last command's text.
     */
    private static void reportStatus(String status, boolean error) {
        if (error) {
            WaPiStatusService.setStatus(WaPiStatus.ERROR, status);
        } else {
            WaPiStatusService.setStatus(WaPiStatus.STARTING, status);
        }
    }

}
