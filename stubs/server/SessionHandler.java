/*
 * Stand-in for the SDK's server (see StubServer): answers the tracking requests. The server
 * records each request; the reply acknowledges the events it held.
 */
package server;

import org.json.JSONObject;

final class SessionHandler implements StubServer.Handler
{
    /**
     * @return {"received": the number of events in the request}
     */
    @Override
    public JSONObject handle(StubServer server, String apiKey, JSONObject ids, JSONObject request) throws Exception
    {
        JSONObject evts = request.getJSONObject("evts");
        int count = 0;
        for (String group : new String[]{"new", "old"}) {
            if (evts.has(group)) {
                count += evts.getJSONArray(group).length();
            }
        }
        return new JSONObject().put("received", count);
    }
}
