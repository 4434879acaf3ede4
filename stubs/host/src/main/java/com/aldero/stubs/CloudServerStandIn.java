/*
 * Stand-in for the cloud device-management server the agent reports to (it commands other
 * machines and can't be had here): plain HTTP on loopback speaking the agent's protocol. It assigns
 * UUIDs to announced devices, answers status messages with the tasks it was given (from a file,
 * typed JSON lines or addTask), serves task details, prints results, alarms, notifications and
 * command output, and serves package files (with the JSON document of the two-step download).
 */
package com.aldero.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CloudServerStandIn {

    /** One request received: its kind (announcement, statusA, alarms, notifications, task-details,
     *  task-results, output, package, unknown), method, path and body (empty if none). */
    public record Received(String kind, String method, String path, String body) {
    }

    private static final String JSON = "application/json; charset=utf-8";
    private static final Pattern STATUS = Pattern.compile("/8/devices?/([^/]+)/statusA");
    private static final Pattern ASYNC = Pattern.compile("/8/device/[^/]+/(alarms|notifications)");
    private static final Pattern TASK = Pattern.compile("/8/tasks/(\\d+)");
    private static final Pattern PACKAGE = Pattern.compile("/packages/([^/]+)");

    /** A task: its device (DID, UUID or null for any) and the details served on GET. */
    private record Task(int number, String device, JSONObject details) {
    }

    private final int requestedPort;
    private final File packagesDir;
    private final Map<String, String> uuidByDid = new HashMap<>();
    private final Map<Integer, Task> tasks = new HashMap<>();
    private final List<Task> pending = new ArrayList<>();
    private final List<Received> received = new ArrayList<>();
    private final List<Received> unclaimed = new ArrayList<>();
    private int nextTask = 1;
    private HttpServer server;
    private ExecutorService executor;

    /** @param port port on 127.0.0.1, 0 for any free one; @param packagesDir folder of package files, or null */
    public CloudServerStandIn(int port, File packagesDir) {
        this.requestedPort = port;
        this.packagesDir = packagesDir;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Adds a task: {@code command}, its fields, and its device by DID or UUID under {@code device}
     * (none: the next status message of any device). It is handed out once, in the next status
     * message that lists its device.
     * @return the task path, e.g. {@code /8/tasks/3}
     */
    public synchronized String addTask(JSONObject task) {
        JSONObject details = new JSONObject(task.toString());
        Object device = details.remove("device");
        Task t = new Task(nextTask++, device == null ? null : device.toString(), details);
        tasks.put(t.number(), t);
        pending.add(t);
        return "/8/tasks/" + t.number();
    }

    /** The UUID assigned to an announced DID, or null. */
    public synchronized String uuidOf(String did) {
        return uuidByDid.get(did);
    }

    /** All requests received so far, oldest first. */
    public synchronized List<Received> received() {
        return new ArrayList<>(received);
    }

    /**
     * Waits for the oldest received request that matches and was not returned by an earlier await.
     * @return the request, or null after the timeout
     */
    public synchronized Received awaitMessage(Predicate<Received> match, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (Received r : unclaimed) {
                if (match.test(r)) {
                    unclaimed.remove(r);
                    return r;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    /** As {@link #awaitMessage(Predicate, long)}, matching a kind or the start of a path. */
    public Received awaitMessage(String kindOrPath, long timeoutMillis) throws InterruptedException {
        return awaitMessage(r -> r.kind().equals(kindOrPath) || r.path().startsWith(kindOrPath), timeoutMillis);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String body = decode(ex.getRequestBody().readAllBytes());
            Matcher m;
            if (path.equals("/8/device_announcement")) {
                record(ex, "announcement", body);
                respond(ex, 200, announce(new JSONObject(body)));
            } else if ((m = STATUS.matcher(path)).matches()) {
                record(ex, "statusA", body);
                String answer = tasksFor(m.group(1), body);
                respond(ex, answer == null ? 204 : 200, answer);
            } else if ((m = ASYNC.matcher(path)).matches()) {
                record(ex, m.group(1), body);
                respond(ex, 204, null);
            } else if ((m = TASK.matcher(path)).matches()) {
                boolean get = method.equals("GET");
                record(ex, get ? "task-details" : "task-results", body);
                String details = get ? details(Integer.parseInt(m.group(1))) : null;
                respond(ex, get ? (details == null ? 404 : 200) : resultsCode(Integer.parseInt(m.group(1))), details);
            } else if (path.startsWith("/output/")) {
                record(ex, "output", body);
                respond(ex, 204, null);
            } else if ((m = PACKAGE.matcher(path)).matches() && method.equals("GET")) {
                record(ex, "package", body);
                servePackage(ex, m.group(1));
            } else {
                record(ex, "unknown", body);
                respond(ex, 404, null);
            }
        } catch (JSONException | ClassCastException e) {
            System.out.println("  -> 400 " + e);
            ex.sendResponseHeaders(400, -1);
        } finally {
            ex.close();
        }
    }

    private synchronized String announce(JSONObject msg) {
        JSONArray list = new JSONArray();
        JSONArray devices = msg.getJSONArray("device_list");
        for (int i = 0; i < devices.length(); i++) {
            String did = devices.getJSONObject(i).getString("did");
            String uuid = uuidByDid.computeIfAbsent(did, d -> UUID.randomUUID().toString().replace("-", ""));
            list.put(new JSONObject().put("did", did).put("uuid", uuid));
        }
        return new JSONObject().put("uuid_list", list).toString();
    }

    /** The tasks for the devices a status message lists (its path and each status.device_id), or null. */
    private synchronized String tasksFor(String pathUuid, String body) {
        Set<String> uuids = new LinkedHashSet<>();
        uuids.add(pathUuid);
        JSONArray devices = body.trim().startsWith("[") ? new JSONArray(body) : new JSONArray().put(new JSONObject(body));
        for (Object o : devices) {
            JSONObject status = ((JSONObject) o).optJSONObject("status");
            if (status != null && status.has("device_id")) {
                uuids.add(status.getString("device_id"));
            }
        }
        JSONArray list = new JSONArray();
        for (Task t : new ArrayList<>(pending)) {
            String uuid = t.device() == null ? pathUuid : uuidByDid.getOrDefault(t.device(), t.device());
            if (uuids.contains(uuid)) {
                pending.remove(t);
                list.put(new JSONObject().put("task_id", "/8/tasks/" + t.number()).put("device_id", uuid));
            }
        }
        return list.isEmpty() ? null : new JSONObject().put("tasks", list).toString();
    }

    private synchronized String details(int number) {
        Task t = tasks.get(number);
        if (t == null) {
            return null;
        }
        JSONObject d = new JSONObject(t.details().toString());
        if ("exec_command".equals(d.optString("command")) && !d.has("output")) {
            d.put("output", base() + "/output/" + number);
        }
        return d.toString();
    }

    /** The code that answers a task's results: its {@code results_code}, else 204. */
    private synchronized int resultsCode(int number) {
        Task t = tasks.get(number);
        return t == null ? 204 : t.details().optInt("results_code", 204);
    }

    /** A file of the packages folder, or for {@code <file>.json} the two-step download document. */
    private void servePackage(HttpExchange ex, String name) throws IOException {
        File file = packagesDir == null || name.startsWith(".") ? null : new File(packagesDir, name);
        if (file != null && file.isFile()) {
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, file.length());
            Files.copy(file.toPath(), ex.getResponseBody());
            System.out.println("  -> 200 " + file.length() + " bytes");
            return;
        }
        File pkg = file == null || !name.endsWith(".json") ? null : new File(packagesDir, name.substring(0, name.length() - 5));
        if (pkg == null || !pkg.isFile()) {
            respond(ex, 404, null);
            return;
        }
        JSONObject doc = new JSONObject().put("url", base() + "/packages/" + pkg.getName())
                .put("expiresOn", System.currentTimeMillis() + 3600_000L);
        String sig = pkg.getName().replaceFirst("\\.[^.]*$", "") + ".sig";
        if (new File(packagesDir, sig).isFile()) {
            doc.put("signatureUrl", base() + "/packages/" + sig);
        }
        respond(ex, 200, doc.toString());
    }

    private String base() {
        return "http://127.0.0.1:" + getPort();
    }

    private void record(HttpExchange ex, String kind, String body) {
        Received r = new Received(kind, ex.getRequestMethod(), ex.getRequestURI().getPath(), body);
        System.out.println(kind + " " + r.method() + " " + r.path() + " " + body.replace("\n", "\\n"));
        synchronized (this) {
            received.add(r);
            unclaimed.add(r);
            notifyAll();
        }
    }

    private static void respond(HttpExchange ex, int code, String body) throws IOException {
        System.out.println("  -> " + code + (body == null ? "" : " " + body));
        if (body == null) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", JSON);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** UTF-8 where valid, else ISO-8859-1. */
    private static String decode(byte[] bytes) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    /** Arguments: port (default 8095), tasks file (JSON array, optional), packages folder (optional). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
        CloudServerStandIn stand = new CloudServerStandIn(port, args.length > 2 ? new File(args[2]) : null);
        if (args.length > 1) {
            JSONArray list = new JSONArray(Files.readString(new File(args[1]).toPath()));
            for (int i = 0; i < list.length(); i++) {
                System.out.println("task " + stand.addTask(list.getJSONObject(i)) + " " + list.get(i));
            }
        }
        stand.start();
        System.out.println("cloud server stand-in on 127.0.0.1:" + stand.getPort() + "; type a task as a JSON line to add it");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                try {
                    System.out.println("task " + stand.addTask(new JSONObject(line)) + " " + line);
                } catch (JSONException e) {
                    System.out.println("not a task: " + e.getMessage());
                }
            }
        }
    }
}
