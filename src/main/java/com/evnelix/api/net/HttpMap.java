package com.evnelix.api.net;

import java.util.HashMap;

/**
 * Builds the parameter map of a GET request. The params are returned as the caller added them.
 */
public class HttpMap {

    public interface Action {
        void addParams(HashMap<String, String> params);
    }

    public static HashMap<String, String> getMapSign(Action action) {
        HashMap<String, String> params = new HashMap<>();
        action.addParams(params);
        return params;
    }
}
