/*
 * Stand-in server part: answers BOOT requests with the messages of data/boot.json still pending
 * at the device's time (the request's "ts"), each {id, title, body, date}.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

final class BootHandler implements StubServer.Handler
{
    @Override
    public JSONObject handle(StubServer server, String apiKey, JSONObject ids, JSONObject request) throws Exception
    {
        JSONArray messages = server.data().getJSONObject("boot").getJSONArray("messages");
        JSONArray pending = new JSONArray();
        for (int i = 0; i < messages.length(); i++) {
            if (messages.getJSONObject(i).getLong("date") > request.getLong("ts")) {
                pending.put(messages.getJSONObject(i));
            }
        }
        return new JSONObject().put("messages", pending);
    }
}
