package com.batch.android.webservice;

import android.content.Context;
import android.content.res.Configuration;

import com.batch.android.core.ScreenInfo;
import com.batch.android.core.ScreenKey;
import com.batch.android.ads.AdType;
import com.batch.android.core.BundleHelper;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for placements, carrying screen metrics, bundles to test, placement name, reload flag,
 * ad format and SDK state.
 */
public class PlacementWebservice extends Request {
    //===========================================
    // Fields
    //===========================================

    /**
     * List of Bundles to test
     */
    private List<String> bundles;

    /**
     * Placement name, may be null
     */
    private String placement;

    /**
     * If it's an auto reload or not
     */
    private boolean auto;

    /**
     * Current state of SDK
     */
    private JSONObject state;

    /**
     * Ad format
     */
    private AdType format;

    //===========================================
    // Constructor
    //===========================================

    /**
     * Create a new placement webservice
     *
     * @param context
     * @param bundlesToTest
     * @param placement
     * @param currentState
     * @param auto
     * @param format
     */
    public PlacementWebservice(Context context, List<String> bundlesToTest, String placement, JSONObject currentState, boolean auto, AdType format) {
        // bundlesToTest, currentState and format must be non-null; placement may be null.
        super(context, ResponseType.PLACEMENT);
        if (bundlesToTest == null) {
            throw new NullPointerException("bundlesToTest==null");
        }

        if (currentState == null) {
            throw new NullPointerException("currentState==null");
        }

        if (format == null) {
            throw new NullPointerException("format==null");
        }

        // The bundle list and state object are stored by reference, so caller changes before
        // toJson show up in the request.
        this.bundles = bundlesToTest;
        this.placement = placement;
        this.auto = auto;
        this.state = currentState;
        this.format = format;
    }

    //===========================================
    // Overrides
    //===========================================

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();

        json.put(ScreenKey.SCREEN_WIDTH.key, ScreenInfo.getScreenWidth(getContext()));
        json.put(ScreenKey.SCREEN_HEIGHT.key, ScreenInfo.getScreenHeight(getContext()));

        int screenOrientation = ScreenInfo.getScreenOrientation(getContext());
        // An undefined orientation omits the key; landscape is sent as "L" and any other as "P".
        if (screenOrientation != Configuration.ORIENTATION_UNDEFINED) {
            json.put(ScreenKey.SCREEN_ORIENTATION.key, screenOrientation == Configuration.ORIENTATION_LANDSCAPE ? "L" : "P");
        }

        Float density = ScreenInfo.getScreenDensity(getContext());
        // A missing density is sent as 0.0 rather than left out.
        json.put(ScreenKey.SCREEN_DENSITY.key, density != null ? density : 0.0);

        // With an empty bundle list the "bundles" key is omitted entirely.
        if (!bundles.isEmpty()) {
            JSONArray bundlesArray = new JSONArray();

            Iterator<String> i = bundles.iterator();
            while (i.hasNext()) {
                String bundleName = i.next();

                // Build bundle informations
                JSONObject bundle = new JSONObject();
                bundle.put("b", bundleName);

                // Each entry pairs the bundle name "b" with whether it is installed as "i".
                bundle.put("i", BundleHelper.isInstalled(bundleName, getContext()));

                bundlesArray.put(bundle);
            }

            json.put("bundles", bundlesArray);
        }

        // A null placement is sent as JSON null so the "plt" key is always present.
        json.put("plt", placement != null ? placement : JSONObject.NULL);
        json.put("auto", auto);
        json.put("format", format.toString());
        json.put("state", state);

        return json;
    }
}
