/*
 * Result of an HttpUtils request: the reply text on success, or a detail-free signal that the
 * network failed.
 */
package com.torranix.tsgd.utils;

public interface HttpCallback {

    void onSuccess(String result);

    void onNetworkError();
}
