// Stand-in for the server-push client library's connection callbacks.
package com.adventnet.wms.nioclient.http;

public interface HttpRequestEventListener {

	void onConnectError(HttpRequestWrapper req);

	void onReadTimeout(HttpRequestWrapper req);

	void onConnect(HttpRequestWrapper req);

	void onSubmit(HttpRequestWrapper req);

	void onSubmitError(HttpRequestWrapper req);

	void onResponse(HttpRequestWrapper req);

	void onResponseError(HttpRequestWrapper req);

	void onWriteRefill(HttpRequestWrapper req);

	void onDisconnect(HttpRequestWrapper req, int errorCode);

	void onPingSent(HttpRequestWrapper req);

	void onPongReceived(HttpRequestWrapper req, byte[] data);

	void onWSUpgrade(HttpRequestWrapper req);
}
