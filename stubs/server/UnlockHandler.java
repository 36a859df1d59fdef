/*
 * Stand-in for the SDK's server, unlock part: automatic offers in the start report, codes,
 * conditions checks and restore, answered from stubs/server/data/unlock.json and the request.
 * A condition is {"condition": name, "offer" or "code": what it unlocks}, met when the data's
 * "conditions" says true. An install gets an automatic offer once.
 */
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UnlockHandler implements StubServer.Handler
{
    /**
     * Offers each install unlocked with codes
     */
    private final Map<String, List<JSONObject>> redeemed = new HashMap<>();

    /**
     * Automatic offers given, as "install id/reference"
     */
    private final Set<String> given = new HashSet<>();

    @Override
    public synchronized JSONObject handle(StubServer server, String apiKey, JSONObject ids, JSONObject request) throws Exception
    {
        JSONObject data = server.data().getJSONObject("unlock");
        String install = ids.getString("installId");
        JSONObject reply = new JSONObject();
        switch (request.getString("type")) {
            case "START": {
                JSONArray offers = new JSONArray();
                JSONArray next = new JSONArray();
                JSONArray automatic = data.getJSONArray("automaticOffers");
                for (int i = 0; i < automatic.length(); i++) {
                    JSONObject offer = automatic.getJSONObject(i);
                    String reference = offer.getString("reference");
                    JSONArray conditions = offer.optJSONArray("conditions");
                    if (given.contains(install + "/" + reference)) {
                        continue;
                    } else if (conditions == null) {
                        given.add(install + "/" + reference);
                        offers.put(offer);
                    } else {
                        for (int j = 0; j < conditions.length(); j++) {
                            next.put(new JSONObject().put("condition", conditions.getString(j)).put("offer", reference));
                        }
                    }
                }
                return reply.put("offers", offers).put("nextRequests", next);
            }
            case "CODE": {
                String code = request.getString("code");
                JSONObject entry = data.getJSONObject("codes").optJSONObject(code);
                if (entry == null || entry.has("error")) {
                    return reply.put("status", "INVALID").put("error", entry == null ? data.getJSONObject("unknownCode") : entry.getJSONObject("error"));
                }
                JSONArray conditions = entry.optJSONArray("conditions");
                if (conditions == null) {
                    return unlock(install, entry, reply);
                }
                JSONArray sent = new JSONArray();
                for (int j = 0; j < conditions.length(); j++) {
                    sent.put(new JSONObject().put("condition", conditions.getString(j)).put("code", code));
                }
                return reply.put("status", "CONDITIONAL").put("conditions", sent);
            }
            case "CONDITIONAL_CODE": {
                JSONObject entry = data.getJSONObject("codes").optJSONObject(request.getString("code"));
                if (entry == null || !entry.has("contents")) {
                    return reply.put("status", "INVALID").put("error", data.getJSONObject("unknownCode"));
                }
                Set<String> unmet = unmet(data, request.getJSONArray("conditions"), "code");
                if (!unmet.isEmpty() && !request.optBoolean("force")) {
                    return reply.put("status", "INVALID").put("error", data.getJSONObject("mismatch"));
                }
                return unlock(install, entry, reply);
            }
            case "CONDITIONAL": {
                JSONArray conditions = request.getJSONArray("conditions");
                Set<String> unmet = unmet(data, conditions, "offer");
                Set<String> checked = new HashSet<>();
                for (int i = 0; i < conditions.length(); i++) {
                    checked.add(conditions.getJSONObject(i).getString("offer"));
                }
                JSONArray contents = new JSONArray();
                JSONArray automatic = data.getJSONArray("automaticOffers");
                for (int i = 0; i < automatic.length(); i++) {
                    String reference = automatic.getJSONObject(i).getString("reference");
                    if (checked.contains(reference) && !unmet.contains(reference) && given.add(install + "/" + reference)) {
                        contents.put(automatic.getJSONObject(i));
                    }
                }
                return reply.put("contents", contents);
            }
            case "RESTORE": {
                Set<String> features = new LinkedHashSet<>();
                Set<String> resources = new LinkedHashSet<>();
                List<JSONObject> offers = redeemed.containsKey(install) ? redeemed.get(install) : new ArrayList<JSONObject>();
                for (JSONObject offer : offers) {
                    addKeys(features, offer.optJSONObject("features"));
                    addKeys(resources, offer.optJSONObject("resources"));
                }
                return reply.put("features", new JSONArray(features)).put("resources", new JSONArray(resources));
            }
            default:
                throw new IllegalArgumentException("Not an unlock request: " + request);
        }
    }

    /**
     * @return what ("offer" or "code" of the conditions) has a condition the data says is not met
     */
    private static Set<String> unmet(JSONObject data, JSONArray conditions, String target) throws Exception
    {
        Set<String> unmet = new HashSet<>();
        for (int i = 0; i < conditions.length(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            if (!data.getJSONObject("conditions").optBoolean(condition.getString("condition"))) {
                unmet.add(condition.getString(target));
            }
        }
        return unmet;
    }

    /**
     * Record the code's offers as unlocked by the install and answer them
     */
    private JSONObject unlock(String install, JSONObject entry, JSONObject reply) throws Exception
    {
        JSONArray contents = entry.getJSONArray("contents");
        if (!redeemed.containsKey(install)) {
            redeemed.put(install, new ArrayList<JSONObject>());
        }
        for (int i = 0; i < contents.length(); i++) {
            redeemed.get(install).add(contents.getJSONObject(i));
        }
        return reply.put("status", "SUCCESS").put("contents", contents);
    }

    private static void addKeys(Set<String> set, JSONObject json)
    {
        for (Iterator<String> keys = json == null ? null : json.keys(); keys != null && keys.hasNext(); ) {
            set.add(keys.next());
        }
    }
}
