package com.cymero.sdk.entity;

/**
 * 设备监听
 */
public interface OnDeviceListener {

    void onAirplaneMode(boolean isAirplaneModeOn);

    /**
     * Function: 获得 GPS 事件请求。
     * GPS 位置事件请求告知本机解析GPS定位信息，通过电子地图软件的接口方法发送给GPS。
     *
     * @param on need GPS data
     */
    void onGpsRequest(boolean on);

    /**
     * @param vol volumn
     */
    void onPlayerMeter(int vol);

    /**
     * @param ok TTS is ready
     */
    void onTtsState(boolean ok);

    /**
     * 通知当前自己的视频监控状态
     * <v><ab>switch</ab><data>0 --- close 1 --- open</data>
     * <data>device id,connected devices, |,delimiter</data></v>"
     */
    void onVideoMonitorControl(boolean on, String pName);

    /**
     * GPS定时器上报状态通知
     *
     * @param flag 上报结果, 取值TRUE/FALSE
     * @param ts   定时器间隔
     */
    void onGpsReportControl(boolean flag, int ts);

}
