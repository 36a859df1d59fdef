/*
 * Stand-in for the SDK's server, for tests and the example: a small HTTP server on 127.0.0.1
 * that answers the SDK's webservices from the data files in stubs/server/data and from what
 * each request holds, and records every request it gets.
 */
package server;

import android.content.Context;

import com.batch.android.e.ConfigManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer
{
    /**
     * Answers the requests of some types
     */
    public interface Handler
    {
        /**
         * @return the reply part for the request, its "id" is added by the server
         */
        JSONObject handle(StubServer server, String apiKey, JSONObject ids, JSONObject request) throws Exception;
    }

    /**
     * The webservices whose pattern parameter points here
     */
    private static final String[] WEBSERVICES = {"start", "tracking", "impression", "ads", "code", "codecallback", "callback", "restore", "location", "boot"};

    private final HttpServer http;

    private final JSONObject data = new JSONObject();

    private final Map<String, Handler> handlers = new HashMap<>();

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private final List<JSONObject> received = new ArrayList<>();

    private volatile int failure = 0;

    private StubServer() throws Exception
    {
        File[] dataFiles = new File("stubs/server/data").listFiles();
        Arrays.sort(dataFiles);
        for (File file : dataFiles) {
            if (file.getName().endsWith(".json")) {
                JSONObject part = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                for (Iterator<String> keys = part.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.put(key, part.get(key));
                }
            }
        }

        handlers.put("TRACKING", new SessionHandler());
        Handler ads = new AdsHandler();
        handlers.put("PLACEMENT", ads);
        handlers.put("IMPRESSION", ads);
        Handler unlock = new UnlockHandler();
        for (String type : new String[]{"START", "CODE", "CONDITIONAL_CODE", "CONDITIONAL", "RESTORE"}) {
            handlers.put(type, unlock);
        }
        handlers.put("LOCATION", new LocationHandler());
        handlers.put("BOOT", new BootHandler());

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                try {
                    answer(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    reply(exchange, 500, new byte[0]);
                }
            }
        });
        http.start();
    }

    /**
     * Start a server on a free port of 127.0.0.1
     */
    public static StubServer start() throws Exception
    {
        return new StubServer();
    }

    public void stop()
    {
        http.stop(0);
    }

    public int getPort()
    {
        return http.getAddress().getPort();
    }

    /**
     * @return the absolute URL of a path on this server
     */
    public String url(String path)
    {
        return "http://127.0.0.1:" + getPort() + path;
    }

    /**
     * Point the SDK's webservices at this server
     */
    public void pointAt(Context context)
    {
        for (String webservice : WEBSERVICES) {
            ConfigManager.getInstance(context).set("ws." + webservice + ".pattern", url("/ws/%s"), true);
        }
    }

    /**
     * The merged data files
     */
    public JSONObject data()
    {
        return data;
    }

    /**
     * Serve a file at a path, for GET requests
     */
    public void serve(String path, byte[] content)
    {
        files.put(path, content);
    }

    /**
     * Answer every call with this HTTP status, 0 to answer normally again
     */
    public void failWith(int status)
    {
        failure = status;
    }

    /**
     * @return the requests received of a type, each with the "apiKey" and "ids" of its call
     */
    public synchronized List<JSONObject> received(String type)
    {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject request : received) {
            if (type.equals(request.optString("type"))) {
                result.add(request);
            }
        }
        return result;
    }

    private void answer(HttpExchange exchange) throws Exception
    {
        if (failure != 0) {
            reply(exchange, failure, new byte[0]);
            return;
        }

        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(exchange.getRequestMethod())) {
            byte[] file = files.get(path);
            reply(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
            return;
        }

        // POST /ws/<api key>
        String apiKey = path.substring(path.lastIndexOf('/') + 1);
        JSONObject keys = data.getJSONObject("apiKeys");
        if (contains(keys.getJSONArray("deactivated"), apiKey)) {
            reply(exchange, 403, new byte[0]);
            return;
        }
        if (!contains(keys.getJSONArray("valid"), apiKey)) {
            reply(exchange, 401, new byte[0]);
            return;
        }

        JSONObject body = new JSONObject(read(exchange.getRequestBody()));
        JSONObject ids = body.getJSONObject("ids");
        JSONArray rqs = body.getJSONArray("rqs");
        JSONArray rsps = new JSONArray();
        for (int i = 0; i < rqs.length(); i++) {
            JSONObject request = rqs.getJSONObject(i);
            synchronized (this) {
                received.add(new JSONObject(request.toString()).put("apiKey", apiKey).put("ids", ids));
            }
            Handler handler = handlers.get(request.getString("type"));
            JSONObject part = handler.handle(this, apiKey, ids, request);
            rsps.put(part.put("id", request.getString("id")));
        }
        reply(exchange, 200, new JSONObject().put("rsps", rsps).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean contains(JSONArray array, String value)
    {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }
}
