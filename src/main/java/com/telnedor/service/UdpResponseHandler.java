/*
 * Callback base whose success, failure and timeout hooks do nothing.
 */
package com.telnedor.service;

public class UdpResponseHandler {
    public void onSucess() {
    }
    public void onFailure() {
    }
    public void onTimeOut() {
    }
}
