/*
 * Stand-in server part for the ads: answers PLACEMENT requests from data/ads.json (the ads, the
 * placements of each format with their rules, the module type rules, the bundles to test) and
 * acknowledges IMPRESSION requests with the number of events received. Each ad's resource is a
 * zip of the image files its content names, built from the PNGs in stubs/server/art (one colour
 * per role: icon, creative, screenshot) and served by the server; the reply gives its url and md5.
 * An ad with a creative also gets the declination without it.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdsHandler implements StubServer.Handler
{
    /**
     * Resource types: all the ad's files, or all but the creatives
     */
    private static final int RESOURCE_ALL = 0xff;

    private static final int RESOURCE_NO_CREATIVE = 0xfe;

    @Override
    public JSONObject handle(StubServer server, String apiKey, JSONObject ids, JSONObject request) throws Exception
    {
        if ("IMPRESSION".equals(request.getString("type"))) {
            JSONObject evts = request.getJSONObject("evts");
            int count = (evts.has("new") ? evts.getJSONArray("new").length() : 0) + (evts.has("old") ? evts.getJSONArray("old").length() : 0);
            return new JSONObject().put("ack", count);
        }

        JSONObject data = server.data().getJSONObject("ads");
        JSONArray modules = new JSONArray();
        JSONArray source = data.getJSONArray("modules");
        for (int i = 0; i < source.length(); i++) {
            JSONObject module = new JSONObject(source.getJSONObject(i).toString());
            String id = module.getString("id");
            // A wrong md5 in the data is kept, to check the SDK refuses the file
            String md5 = (String) module.remove("md5");
            byte[] all = zip(module.getJSONObject("content"), true);
            byte[] noCreative = zip(module.getJSONObject("content"), false);
            JSONArray resources = new JSONArray().put(resource(server, "/res/" + id + ".zip", RESOURCE_ALL, all, md5));
            if (!Arrays.equals(all, noCreative)) {
                resources.put(resource(server, "/res/" + id + "-nocreative.zip", RESOURCE_NO_CREATIVE, noCreative, md5));
            }
            module.put("viewableId", "v-" + id);
            module.put("resources", resources);
            modules.put(module);
        }

        // Every format is answered, the one asked first: the SDK replaces all its ads with the reply
        JSONObject formatsData = data.getJSONObject("formats");
        JSONArray formats = new JSONArray();
        String asked = request.optString("format");
        if (formatsData.has(asked)) {
            formats.put(new JSONObject().put("code", asked).put("placements", formatsData.getJSONArray(asked)));
        }
        for (Iterator<String> it = formatsData.keys(); it.hasNext(); ) {
            String code = it.next();
            if (!code.equals(asked)) {
                formats.put(new JSONObject().put("code", code).put("placements", formatsData.getJSONArray(code)));
            }
        }

        return new JSONObject()
                .put("modules", modules)
                .put("formats", formats)
                .put("moduleRules", data.getJSONArray("moduleRules"))
                .put("bundles", data.getJSONArray("bundles"));
    }

    /**
     * Serve a declination and describe it, with its real md5 unless another is given
     */
    private static JSONObject resource(StubServer server, String path, int type, byte[] zip, String md5) throws Exception
    {
        server.serve(path, zip);
        return new JSONObject().put("type", type).put("url", server.url(path)).put("md5", md5 != null ? md5 : md5(zip));
    }

    /**
     * Zip the image files the content names, each from the PNG of its role (the key without digits)
     */
    private static byte[] zip(JSONObject content, boolean withCreatives) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (Iterator<String> it = content.keys(); it.hasNext(); ) {
            String key = it.next();
            String file = content.optString(key);
            if (file.endsWith(".png") && (withCreatives || !key.startsWith("creative"))) {
                ZipEntry entry = new ZipEntry(file);
                // A fixed date, so the same ad always gives the same md5
                entry.setTime(315532800000L);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(Paths.get("stubs/server/art", key.replaceAll("[0-9]+$", "") + ".png")));
                zip.closeEntry();
            }
        }
        zip.close();
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) throws Exception
    {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
