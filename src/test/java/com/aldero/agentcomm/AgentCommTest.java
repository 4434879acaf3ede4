package com.aldero.agentcomm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldero.agent.DeviceManager;
import com.aldero.agent.TopologyManager;
import com.aldero.agentcomm.model.DeviceInfo;
import com.aldero.osgiagent.impl.AgentOsgiGlobals;
import com.ge.dspmicro.httpclient.api.HttpClientFactoryStandIn;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AgentCommTest {
    /**
     * The server runs on loopback at a free port; comm() reads the port back.
     */
    private HttpServer server;
    /** Path and body of each request, announcements answered with UUID u-1, u-2, ...; the session
     *  cookie comes in a second Set-Cookie header. */
    private final List<String[]> requests = new CopyOnWriteArrayList<>();
    private volatile String session = "s1";
    private final DeviceInfo gw = new DeviceInfo("gw-1", "Gateway Zürich", 0x80173, 14);
    private final DeviceStatus status = new DeviceStatus(gw, true);
    private List<DeviceStatus> devices;

    @BeforeEach
    void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            requests.add(new String[] {path, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            // The session cookie comes second, so the client must look past the first Set-Cookie
            // header to see it.
            ex.getResponseHeaders().add("Set-Cookie", "__VCAP_ID__=v1");
            ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session);
            // The count includes this request, so the first announcement answers u-1 and the
            // second u-2.
            long n = requests.stream().filter(r -> r[0].endsWith("announcement")).count();
            byte[] body = ("{\"uuid_list\":[{\"did\":\"gw-1\",\"uuid\":\"u-" + n + "\"}]}").getBytes(StandardCharsets.UTF_8);
            if (path.endsWith("announcement")) {
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            } else {
                // A length of -1 sends 204 with no body.
                ex.sendResponseHeaders(204, -1);
            }
            ex.close();
        });
        server.start();
        // These globals point AgentComm at a plain HTTP client with a 5 timeout; stop() resets
        // them.
        AgentOsgiGlobals.getInstance().useGeHttpClientWithoutTokens = true;
        AgentOsgiGlobals.getInstance().httpClientNoUaa = new HttpClientFactoryStandIn().createHttpClient();
        AgentOsgiGlobals.getInstance().httpConnectionTimeout = 5;
        DeviceManager.getInstance().add(status);
        // This is taken after add, so the list includes the gateway.
        devices = DeviceManager.getInstance().getDevices();
    }

    @AfterEach
    void stop() {
        server.stop(0);
        AgentOsgiGlobals.getInstance().httpClientNoUaa = null;
        AgentOsgiGlobals.getInstance().useGeHttpClientWithoutTokens = false;
        DeviceManager.deinit();
        // Both singletons are cleared so that in-sync flags and UUIDs do not carry into the next
        // test.
        TopologyManager.deinit();
    }

    private AgentComm comm(AgentSettings settings) throws AgentException {
        settings.setServerHost("127.0.0.1");
        settings.setServerPort(server.getAddress().getPort());
        settings.setActivationCode("ACT-1");
        return new AgentComm(AgentMode.CONCENTRATOR, gw, settings);
    }

    @Test
    void periodicSyncKeepsItsScheduleAndOnDemandSendsOnlyWhileReachable() throws Exception {
        AgentSettings settings = new AgentSettings();
        AgentComm comm = comm(settings);
        assertTrue(comm.isReadyToSendSyncStatus());
        comm.sendSynchronousStatus(devices);
        long next = comm.getMillisToNextSyncStatus();
        assertFalse(comm.isReadyToSendSyncStatus());
        // The default schedule puts the next sync 25 to 30 s away.
        assertTrue(next > 25000 && next <= 30000, "next in " + next);
        // a forced sync in between keeps the schedule
        comm.sendSynchronousStatus(devices);
        // A forced sync does not push the next one further out.
        assertTrue(comm.getMillisToNextSyncStatus() <= next);
        // a shorter interval (set_parameters 50) takes effect from now, not after the old period
        settings.setSyncMsgInterval(2);
        comm.sendSynchronousStatus(devices);
        // The new 2 s interval counts from this send.
        assertTrue(comm.getMillisToNextSyncStatus() <= 2000);

        // on demand: only while the reachability time lasts, reporting the seconds left as interval
        settings.enableOnDemandReporting();
        // In on-demand mode, the periodic timer never reports ready.
        assertFalse(comm.isReadyToSendSyncStatus());
        int sent = requests.size();
        // With no reachability time set, the send throws and nothing reaches the server.
        assertThrows(AgentException.class, () -> comm.sendSynchronousStatus(devices));
        assertEquals(sent, requests.size());
        // 5000 ms ahead is reported as the seconds left, so the expected interval is 5.
        settings.setReachabilityExpirationTime(System.currentTimeMillis() + 5000);
        comm.sendSynchronousStatus(devices);
        String[] last = requests.get(requests.size() - 1);
        // The path carries the UUID the announcement assigned.
        assertEquals("/8/devices/u-1/statusA", last[0]);
        assertEquals(5, new JSONArray(last[1]).getJSONObject(0).getJSONObject("status").getInt("interval"));
    }

    @Test
    void changedSessionCookieClearsUuidsAndInSyncFlagsSoTheGatewayIsAnnouncedAgain() throws Exception {
        AgentComm comm = comm(new AgentSettings());
        comm.sendSynchronousStatus(devices);
        assertEquals("u-1", gw.getUUID());
        // The server decodes the body as UTF-8, so this checks the non-ASCII name survives.
        assertTrue(requests.get(0)[1].contains("\"name\":\"Gateway Zürich\""), requests.get(0)[1]);
        status.setConfigInSync(true);
        status.setRegistrationInSync(true);
        TopologyManager.getInstance().setTopologyInSync(true);
        TopologyManager.getInstance().setInitialTopologySent(true);
        // the cookie first adopted, then repeated: nothing changes
        comm.sendSynchronousStatus(devices);
        assertEquals("u-1", gw.getUUID());
        assertTrue(status.getConfigInSync() && status.getRegistrationInSync());

        // A new cookie value triggers the reset.
        session = "s2";
        comm.sendSynchronousStatus(devices);
        assertNull(gw.getUUID());
        assertFalse(status.getConfigInSync() || status.getRegistrationInSync());
        assertFalse(TopologyManager.getInstance().isTopologyInSync() || TopologyManager.getInstance().isInitialTopologySent());
        // With the UUID cleared, this sync announces again and gets u-2.
        comm.sendSynchronousStatus(devices);
        assertEquals("u-2", gw.getUUID());
        assertEquals(2, requests.stream().filter(r -> r[0].endsWith("announcement")).count());
    }
}
