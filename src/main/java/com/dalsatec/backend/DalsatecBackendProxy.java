package com.dalsatec.backend;

import org.json.JSONObject;

/**
 * Interface of the Dalsatec back-end host: it loads back-end proxies and calls them with a JSON input.
 */
public interface DalsatecBackendProxy
{
   /**
    * Callers pass request fields as JSON and receive JSON back.
    */
   JSONObject callBackend(JSONObject input);
}
