/*
 * Receives either the response text or an error message for a request.
 */
package com.ralrotia.core;

public interface RequestCallBack {
    void onRequestSuccess(String response);

    void onRequestError(String msg);
}
