/*
 * Receives the WebSocket client's callbacks for a request that DMSClient built. Connect errors,
 * read timeouts, submit errors and disconnects all lead to DMSClient.handleDisconnect, responses
 * go to DMSClient.HandleResponse, and the other events are only logged. The reconnecting callbacks
 * and onResponse lock on this handler; DMSClient creates a new handler for each request, so the
 * lock orders callbacks of one request only.
 */
package com.calvodex.eum.agent.commframework;

import com.adventnet.wms.nioclient.http.HttpRequestEventListener;
import com.adventnet.wms.nioclient.http.HttpRequestWrapper;
import com.zoho.agent.logger.ZDBLoggerUtil;

import java.util.Date;

public class DMSEventHandler implements HttpRequestEventListener {

    private static final String MODULE = "SYSOUT";

    @Override
    public void onConnectError(HttpRequestWrapper req){
        ZDBLoggerUtil.logErrorMessage(MODULE,"[ WMS ] [ ON CONNECT ERROR ] "+req);
        synchronized (this)
        {
            DMSClient.handleDisconnect();
        }

    }
    @Override
    public void onReadTimeout(HttpRequestWrapper req){
        ZDBLoggerUtil.logErrorMessage(MODULE,"[ WMS ] [ ON READ TIMEOUT ] "+req);
        synchronized (this)
        {
            DMSClient.handleDisconnect();
        }

    }
    @Override
    public void onConnect(HttpRequestWrapper req){
        ZDBLoggerUtil.logErrorMessage(MODULE,"[ WMS ] [ ON CONNECT ] "+req);
    }
    @Override
    public void onSubmit(HttpRequestWrapper req){
        ZDBLoggerUtil.logErrorMessage(MODULE,"[ WMS ] [ ON SUBMIT ] "+req);
    }
    @Override
    public void onSubmitError(HttpRequestWrapper req){
        ZDBLoggerUtil.logErrorMessage(MODULE,"[ WMS ] [ ON SUBMIT ERROR ] "+req);
        synchronized (this)
        {
            DMSClient.handleDisconnect();
        }
    }
    @Override
    public void onResponse(HttpRequestWrapper req){
        try
        {
            synchronized (this)
            {
                // The response is read and handled inside the lock, so two responses for this
                // request are processed one after the other, never interleaved.
                String response = req.getResponse().getResponseString();
                ZDBLoggerUtil.logErrorMessage(MODULE,"[ WMS ] [ ON RESPONSE ] , Time : "+System.currentTimeMillis() +" "+new Date()+ " RESPONSE : "+response+ " RESPONSE HEADERS "+req.getResponse().getResponseHeaders());
                DMSClient.HandleResponse(response);
            }
        }
        catch (Exception ex) { ZDBLoggerUtil.logErrorMessage(ex);}

    }
    @Override
    public void onResponseError(HttpRequestWrapper req){
        // A response error is only logged; it does not trigger a reconnect.
        ZDBLoggerUtil.logErrorMessage(MODULE,"[ WMS ] [ ON RESPONSE ERROR ]  , "+req.getResponse().getResponseString());
    }

    @Override
    public void onWriteRefill(HttpRequestWrapper httpRequestWrapper) {
        ZDBLoggerUtil.logErrorMessage(MODULE,"[ WMS ] [ onWriteRefill ]  , "+httpRequestWrapper);
    }

    @Override
    public void onDisconnect(HttpRequestWrapper httpRequestWrapper, int errorCode) {
        // The error code is only logged; every disconnect leads to the same reconnect path.
        ZDBLoggerUtil.logErrorMessage(MODULE,"[ WMS ] [ ON DISCONNECT ] "+httpRequestWrapper +" Error Code :: "+errorCode);
        synchronized (this)
        {
            DMSClient.handleDisconnect();
        }

    }

    @Override
    public void onPingSent(HttpRequestWrapper httpRequestWrapper) {
        ZDBLoggerUtil.logErrorMessage(MODULE,"[ WMS ] [ onPingSent ]  , "+httpRequestWrapper);
    }

    @Override
    public void onPongReceived(HttpRequestWrapper httpRequestWrapper, byte[] bytes) {
        // The pong payload is turned into text with the platform default charset.
        ZDBLoggerUtil.logErrorMessage(MODULE,"[ WMS ] [ onPongReceived ]  , "+httpRequestWrapper+ " bytes :: "+ new String(bytes));
    }

    @Override
    public void onWSUpgrade(HttpRequestWrapper httpRequestWrapper) {
        ZDBLoggerUtil.logErrorMessage(MODULE,"[ WMS ] [ onWSUpgrade ]  , "+httpRequestWrapper);
    }
}
