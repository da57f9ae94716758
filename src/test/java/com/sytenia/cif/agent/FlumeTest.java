/*
 * Runs Flume against the in-process manager stub. Setup points manager.url at the stub, each test
 * builds a fresh Flume through CIFInjector, and the assertions check what reached the stub's
 * static STORE. STORE is shared by every test in the run, so entries one test writes stay for
 * later ones.
 */
package com.sytenia.cif.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sytenia.cif.guice.inject.CIFInjector;

import java.util.Set;

import manager.ManagerStub;
import org.apache.flume.FlumeException;
import org.apache.http.auth.AuthenticationException;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class FlumeTest {

    /**
     * This path only matches requests if Flume trims " Cluster 1 " and percent-encodes the inner
     * space to give CLUSTER's Cluster%201.
     */
    private static final String CONFIG = ManagerStub.CLUSTER + "/services/flume/roles/flume-AGENT-1/config";

    @BeforeClass
    public static void startManager() throws Exception {
        // Port 0 makes the stub take a free port. The system property wins over manager.properties
        // only because CIFInjector replaces keys that file already holds, so the file must define
        // manager.url.
        System.setProperty("manager.url", "http://localhost:" + ManagerStub.start(0).getAddress().getPort() + "/api/v10");
    }

    private static Flume flume(final String... keysAndValues) throws Exception {
        Flume flume = (Flume) CIFInjector.createInstance(Flume.class);
        flume.setCluster(" Cluster 1 ");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            flume.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return flume;
    }

    @Test
    public void updateFlumeAgentPutsEachPropertyOnItsOwnLineUnlessAValueHasAQuoteOrThereIsNoAgent() throws Exception {
        flume("sinks", "sink1", "channel.type", "memory").updateFlumeAgent();
        // Removing the entry both reads it and clears it, so the check after the failing call sees
        // only what that call wrote.
        JSONObject item = new JSONObject(new String(ManagerStub.STORE.remove(CONFIG)))
                .getJSONArray("items").getJSONObject(0);
        assertEquals("agent_config_file", item.getString("name"));
        // The values are compared as sets because the test does not rely on the order of the
        // lines.
        assertEquals(Set.of("sinks=sink1", "channel.type=memory"), Set.of(item.getString("value").split("\n")));

        assertThrows(JSONException.class, flume("sinks", "a\"b")::updateFlumeAgent);
        // A value containing a quote must fail before any configuration is sent.
        assertFalse(ManagerStub.STORE.containsKey(CONFIG));

        // An empty role list leaves no agent role, and Flume must then throw; this overwrite stays
        // in STORE for the rest of the run.
        ManagerStub.STORE.put(ManagerStub.CLUSTER + "/services/flume/roles", "{\"items\":[]}".getBytes());
        assertThrows(FlumeException.class, flume()::updateFlumeAgent);
    }

    @Test
    public void refreshPostsTheRefreshCommandWithTheRightPasswordOnly() throws Exception {
        // The stub answers a wrong login with 401, which CIFRestClient turns into
        // AuthenticationException.
        System.setProperty("manager.password", "wrong");
        assertThrows(AuthenticationException.class, flume()::refresh);
        // With the property cleared, manager.properties must supply admin/admin, the only login
        // the stub accepts.
        System.clearProperty("manager.password");
        flume().refresh();
        // The stub stores each POST body under its path, so the key proves the refresh request was
        // sent.
        assertTrue(ManagerStub.STORE.containsKey(ManagerStub.CLUSTER + "/commands/refresh"));
    }

    @Test
    public void embeddedAgentStartsAndStopsButNotWithoutSinks() throws Exception {
        // A configuration with no sinks must be rejected by start.
        assertThrows(FlumeException.class, flume("channel.type", "memory")::start);
        CIFAgent agent = flume("channel.type", "memory", "sinks", "sink1", "sink1.type", "avro",
                "sink1.hostname", "localhost", "sink1.port", "41414", "processor.type", "default");
        agent.start();
        agent.stop();
    }
}
