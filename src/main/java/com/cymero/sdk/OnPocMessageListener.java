/*
 * Callbacks through which POC acknowledgements, network, RTC, SIM, GPS, wakelock and TCP/UDP
 * requests, and player meter gain reach an implementer.
 */
package com.cymero.sdk;

public interface OnPocMessageListener {

    void onPocAck(String payload);

    void setNetOn(boolean netOn);

    void armRtc(int seconds);

    void simRequest(int value);

    void gpsRequest(boolean start);

    void wakelockRequest(int val);

    void tcpRequest(int type, byte[] data, int len);

    void udpRequest(int type, byte[] data, int len);

    void playerMeter(int gain);
}
