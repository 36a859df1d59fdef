/*
 * Stand-in server part: answers LOCATION requests with the location configuration of the calling
 * app (its API key) in data/location.json: geofences and beacon filters. An app without one gets
 * an empty configuration.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocationHandler implements StubServer.Handler
{
    @Override
    public JSONObject handle(StubServer server, String apiKey, JSONObject ids, JSONObject request) throws Exception
    {
        JSONObject config = server.data().getJSONObject("location").optJSONObject(apiKey);
        if (config == null) {
            return new JSONObject().put("geofences", new JSONArray()).put("beacons", new JSONArray());
        }
        return new JSONObject(config.toString());
    }
}
