/*
 * Receives a service Response and an extra object once an asynchronous call finishes.
 */
package com.ixlanix.sign.httpservice;

import com.ixlanix.sign.httpservice.response.Response;

public interface HttpServiceCallback {
    void done(Response response, Object auxObj);
}
