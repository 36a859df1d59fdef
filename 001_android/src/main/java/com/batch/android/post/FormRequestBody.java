/*
 * Turns a map of string pairs into a form-urlencoded request body. The constructor copies the
 * given map into a HashMap of its own, so later changes to the caller's map don't show up.
 * encodeBody URL-encodes each key and value, joins them into one string and converts it to bytes.
 * getBody and getParams return the internal map itself, so changes made through them alter what
 * encodeBody produces next.
 */
package com.batch.android.post;

import com.batch.android.e.Webservice;
import com.batch.android.core.Strings;

import java.util.HashMap;
import java.util.Map;

public class FormRequestBody implements RequestBody
{
    //===========================================
    // Fields
    //===========================================

    /**
     * Params
     */
    private  Map<String,String> params;

    //===========================================
    // Constructors
    //===========================================

    /**
     * Create a new empty form request body
     */
    public FormRequestBody()
    {
        // A zero-capacity empty map, so encodeBody builds no pairs at all.
        this(new HashMap<String, String>(0));
    }

    /**
     * Create a new body with the param map as content
     * @param param
     */
    public FormRequestBody(Map<String, String> param)
    {
        // The null check comes after this allocation, so a null argument throws
        // NullPointerException instead of yielding an empty body.
        params = new HashMap<>();

        if (param == null)
        {
            throw new NullPointerException("Null params");
        }

        params.putAll(param);
    }

    //===========================================
    // Getters
    //===========================================

    public Map<String, String> getParams()
    {
        return params;
    }

    //===========================================
    // Overrides
    //===========================================

    @Override
    public byte[] encodeBody()
    {
        // The flag puts "&" only between pairs: {a=1, b=2} gives "a=1&b=2". The order follows
        // HashMap iteration, not insertion order.
        boolean firstItem = true;
        StringBuilder finalString = new StringBuilder();

        for (String key : params.keySet())
        {
            if (!firstItem)
            {
                finalString.append("&");
            }
            else
            {
                firstItem = false;
            }

            finalString.append(Webservice.urlEncode(key));
            finalString.append("=");
            finalString.append(Webservice.urlEncode(params.get(key)));
        }

        return Strings.toBytes(finalString.toString());
    }

    @Override
    public String getContentType()
    {
        return "application/x-www-form-urlencoded";
    }

    @Override
    public Object getBody()
    {
        return getParams();
    }
}
