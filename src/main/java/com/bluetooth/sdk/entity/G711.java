/*
 * Loads the g711-codec native library when the class initializes and exposes two native buffer
 * conversions.
 */
package com.bluetooth.sdk.entity;

public  class G711 {
	static {
        System.loadLibrary("g711-codec");
    }
	public   native int l2u(byte[] mlaw_buf,int mlaw_offset,int n,byte[] alaw_buf,int alaw_offset);
	public   native int u2l(byte[] mlaw_buf,int mlaw_offset,int n,byte[] alaw_buf,int alaw_offset);
}
