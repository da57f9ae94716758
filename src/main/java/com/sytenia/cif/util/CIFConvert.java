/*
 * Returns a Jettison JSONObject as a string-keyed Map through toMap, with the unchecked conversion
 * warning suppressed.
 */
package com.sytenia.cif.util;

import java.util.Map;

import org.codehaus.jettison.json.JSONObject;

public final class CIFConvert {

    @SuppressWarnings("unchecked")
    public static Map<String, Object> fromJson(final JSONObject json) {
        return json.toMap();
    }
}
