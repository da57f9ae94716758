/*
 * Runs an embedded Flume agent configured from the injected Properties and uses cluster-manager
 * REST clients to find, refresh and reconfigure the cluster's Flume agent role. The Properties
 * object is shared state: start() copies it into the agent's configuration, and updateFlumeAgent()
 * turns it into the agent_config_file text it uploads. The cluster name must be set before
 * refresh() or updateFlumeAgent() builds its URLs. Call start() before stop(), because stop() uses
 * the agent that start() creates.
 */
package com.sytenia.cif.agent;

import com.google.inject.Inject;
import com.sytenia.cif.guice.inject.CIFInjector;
import com.sytenia.cif.rest.CIFRestClient;
import com.sytenia.cif.rest.ManagerRestClient;
import com.sytenia.cif.util.CIFConvert;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.flume.FlumeException;
import org.apache.flume.agent.embedded.EmbeddedAgent;
import org.apache.http.auth.AuthenticationException;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class Flume implements CIFAgent {

    private final Logger LOGGER = Logger.getLogger(this.getClass());
    private Properties props;
    private EmbeddedAgent agent;
    private String cluster;

    @Inject
    public Flume(final Properties props) {
        this.props = props;
    }

    public void setProperty(final String key, final String value) {
        props.setProperty(key, value);
    }

    public String getProperty(final String key) {
        return props.getProperty(key);
    }

    public String getCluster() {
        return cluster;
    }

    public void setCluster(String cluster) {
        // Trims the name and encodes inner spaces so it can sit in a URL path, for example " my
        // cluster " becomes "my%20cluster"; a null argument throws NullPointerException.
        this.cluster = cluster.trim().replace(" ", "%20");
    }

    public void start() {
        // Copies every property, including defaults, into the plain string map that
        // EmbeddedAgent.configure accepts.
        Map<String, String> config = new HashMap<>();
        for (String key : props.stringPropertyNames()) {
            config.put(key, props.getProperty(key));
        }
        // Each call builds a new agent and replaces the reference. Flume requires configure()
        // before start().
        agent = new EmbeddedAgent("flume");
        agent.configure(config);
        agent.start();
    }

    public void stop() {
        // Throws NullPointerException if start() has not run, since agent is only assigned there.
        agent.stop();
    }

    public void refresh() throws IOException, AuthenticationException {
        LOGGER.debug("*** Inside flume Refresh Method *** ");
        CIFRestClient restClient = (CIFRestClient) CIFInjector.createInstance(ManagerRestClient.class);
        // Posts an empty JSON body to the cluster's refresh command and only logs the reply.
        restClient.setEndpoint("/clusters/" + getCluster() + "/commands/refresh");
        String response = restClient.post("", "json");
        LOGGER.debug(response);
    }

    @SuppressWarnings("unused")
    private boolean isAvailable() throws IOException, AuthenticationException, JSONException {
        CIFRestClient rest = (CIFRestClient) CIFInjector.createInstance(ManagerRestClient.class);
        // Returns true as soon as any service listed for the cluster has type FLUME.
        rest.setEndpoint("/clusters/" + getCluster().replace(" ", "%20") + "/services/");
        String response = rest.get();
        JSONObject jsonObj = new JSONObject(response);

        for (int i = 0; i < jsonObj.getJSONArray("items").length(); i++) {
            Map<String, Object> itemMap = CIFConvert.fromJson(jsonObj.getJSONArray("items").getJSONObject(i));
            if (itemMap.get("type").equals("FLUME"))
                return true;
        }
        return false;
    }

    private String prepareFlumeAgentConfig(final String nameSpace, final String datasetName, final String version,
                                           final String spoolDirectory) {
        StringBuilder body = new StringBuilder();
        @SuppressWarnings("unused")
        String hdfsPath = nameSpace + "/" + datasetName + "/" + version;

        Enumeration<?> e = props.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            body.append(key + "=" + props.getProperty(key) + "\\n");
        }
        return body.toString();
    }

    /**
     * Writes each property as key=value followed by a backslash and an n, not a real newline, so
     * the text can sit inside a JSON string literal. For example, a=1 and b=2 give a=1\nb=2\n with
     * literal backslashes. The key order follows the Properties enumeration, which is unspecified.
     */
    private String prepareFlumeAgentConfig() {
        StringBuilder body = new StringBuilder();
        Enumeration<?> e = props.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            body.append(key + "=" + props.getProperty(key) + "\\n");
        }
        return body.toString();
    }

    /**
     * Returns the name of the first item whose "type" equals the given type, or throws
     * FlumeException if none matches. Every item must carry a "type", or equals() fails with a
     * NullPointerException.
     */
    private String getServiceName(String endpoint, String type) throws IOException, AuthenticationException,
            JSONException {
        LOGGER.debug("GetserviceName: Endpoint:" + endpoint);
        CIFRestClient restClient = (CIFRestClient) CIFInjector.createInstance(ManagerRestClient.class);
        restClient.setEndpoint(endpoint);

        String response = restClient.get();
        JSONObject jsonObj = new JSONObject(response);

        for (int i = 0; i < jsonObj.getJSONArray("items").length(); i++) {
            Map<String, Object> itemMap = CIFConvert.fromJson(jsonObj.getJSONArray("items").getJSONObject(i));
            if (itemMap.get("type").equals(type))
                return itemMap.get("name").toString();
        }
        throw new FlumeException("No " + type + " at " + endpoint);
    }

    /**
     * Looks up the FLUME service and then its AGENT role, so for cluster c1, service f1 and role
     * a1 it writes to /clusters/c1/services/f1/roles/a1/config. A FlumeException from either
     * lookup stops the update before anything is sent.
     */
    public void updateFlumeAgent() throws IOException, AuthenticationException, JSONException, FlumeException {
        String flumeServiceName = getServiceName("/clusters/" + getCluster() + "/services/", "FLUME");
        String flumeAgent = getServiceName("/clusters/" + getCluster() + "/services/" + flumeServiceName
                + "/roles", "AGENT");

        String endPoint = "/clusters/" + getCluster() + "/services/" + flumeServiceName
                + "/roles/" + flumeAgent + "/config";
        String body = "{\"items\":[{\"name\":\"agent_config_file\",\"value\":\""
                + prepareFlumeAgentConfig() + "\"}]}";
        LOGGER.debug("Body ==> " + body);

        // Parsing turns each \n escape into a real newline in the value and throws JSONException
        // if the built text is not valid JSON. toString() then serializes it again for the PUT.
        JSONObject jsonObj = new JSONObject(body);
        CIFRestClient restClient = (CIFRestClient) CIFInjector.createInstance(ManagerRestClient.class);
        restClient.setEndpoint(endPoint);
        String response = restClient.put(jsonObj.toString(), "json");
        System.out.println("Flume update Response ==> " + response);
    }
}
