/*
 * Callback that RequestTask invokes on the main thread once its request ends.
 */
package com.evmelin.wclm1013.request;

public interface RequestTaskInterface {
    // The answer's text, or null when the request failed.
    void postExecute(String result);
}
