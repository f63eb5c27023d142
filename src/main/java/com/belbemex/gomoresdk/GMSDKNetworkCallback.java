/*
 * Result of one POST: non-empty response body, otherwise fail.
 */
package com.belbemex.gomoresdk;

interface GMSDKNetworkCallback {
    void success(String response);
    void fail();
}
