package com.zensadex.velbevo.interfaces;

import org.json.JSONObject;

/**
 * Receives the webhook reply already parsed into an org.json JSONObject.
 */
public interface Webhook {

    /**
     * <p>Called with the JSON response of a webhook:</p>
     * <pre>
     * <code>
     * public class PostEvents implements Webhook {
     *      public void onWebHookResponse(JSONObject response) {
     *          // handle the response
     *      }
     *
     * }
     * </code>
     * </pre>
     */
    void onWebHookResponse(JSONObject response);
}
