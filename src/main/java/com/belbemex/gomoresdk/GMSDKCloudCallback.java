/*
 * Outcome of checkSecret: status 0, another server status, or no usable reply.
 */
package com.belbemex.gomoresdk;

interface GMSDKCloudCallback {
    void success();
    void statusError(int statusCode);
    void fail();
}
