/*
 * Runs a UDP client on its own thread: the constructor starts a SockSender for outgoing packets,
 * and run resolves the host, opens a datagram socket on any free local port and loops receiving
 * datagrams. Outcomes go to TulApi.OnUdpState: SUCCESSFUL once the socket exists, ON with each
 * received payload, and THRD_EXIT when the loop ends without stopUdp. sendData works only after
 * run has created the socket.
 */
package com.cymero.sdk.entity;

import com.cymero.sdk.TulApi;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 *  udp socket client class
 */
public class UdpSock  extends Thread{
	private static final String TAG = "usock";
	
	private SockSender ssender = null;
	private String strAddr = null;
	private InetAddress ipAddr = null;
	private int ipPort = 0;
	private DatagramSocket socket = null;
	private volatile boolean alived = false;
	/**
	 * Reused for every receive, so the array passed in an ON callback is overwritten by the next
	 * datagram, and longer datagrams are cut to 768 bytes.
	 */
	private byte[] rcvBuff = new byte[768];
	
	public UdpSock(String strAddr, int ipPort) {
		this.strAddr = strAddr;
		this.ipPort = ipPort;
		
		try {
			setPriority(Thread.MAX_PRIORITY);
		}catch (Throwable t) {
			t.printStackTrace();
		}
		
		ssender = new SockSender("udp_sender");
		ssender.start();
	}
	
	private void stopSender() {
		try {
			if (ssender != null) {
				if (ssender.isAlive()) {
					SockSender r = ssender;
					if (r != null) {
						r.quit();
					}
				}
				
				ssender = null;
			}
		}catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public void closeUdp() {
		if (null != socket) {
			socket.close();
			socket = null;
		}
		
		stopSender();
	}
	
	public void run() {
		alived = true;
		
		int lport = 0;
		try {
			ipAddr = InetAddress.getByName(strAddr);
			socket = new DatagramSocket();
			lport = socket.getLocalPort();
			socket.setSendBufferSize(1024);
			
			TLLogger.Log().i(TAG, "new UDP socket at port: " + lport);
		} catch (UnknownHostException e) {
			ipAddr = null;
			socket = null;
		}catch(IOException e){
			TLLogger.Log().e(TAG, "make udp socket failed.");
			socket = null;
		}catch(Throwable e){
			TLLogger.Log().e(TAG, "error happened.");
			e.printStackTrace();
			socket = null;
		}
		
		// An unresolved host or a failed socket leaves socket null, so SUCCESSFUL is not reported
		// and the loop below exits at once.
		if (socket != null) {
			TulApi.OnUdpState(Constants.SUCCESSFUL, null, 0);
		}
		
		while (!Thread.currentThread().isInterrupted() && alived) {
			DatagramPacket dpack;
			int olen;
			
			dpack = new DatagramPacket(rcvBuff, rcvBuff.length);
			
			try {
				if (null == socket) {
					break;
				}
				
				// Blocks until a datagram arrives; closing the socket from stopUdp or closeUdp
				// makes this throw IOException, which ends the loop.
				socket.receive(dpack);
			} catch (IOException e) {
				break;
			}
			
			if ((olen = dpack.getLength()) > 0) {
				TulApi.OnUdpState(Constants.ON, dpack.getData(), olen);
			}
		}
		
		if (null != socket) {
			socket.close();
			socket = null;
		}
		
		// stopUdp clears alived before closing the socket, so THRD_EXIT is reported only when the
		// loop ends on its own or through closeUdp.
		if (alived) {
			alived = false;
			TulApi.OnUdpState(Constants.SockThrd.THRD_EXIT, null, 0);
		}
		
		stopSender();
		
		TLLogger.Log().i(TAG, "udp thread exited.");
	}
	
	/**
	 * 发送语音数据
	 * 
	 * @param rawdat - 语音数据
	 * @param olen - 语音数据的长度
	 * @return - 正数表示发送的长度，-1表示发送失败
	 */
	public int sendData(byte[] rawdat, int olen) {
		TLLogger.Log().e(TAG, "sendData olen:  " +  olen);
		if (null != socket) {
			DatagramPacket opack = new DatagramPacket(rawdat, olen);
			opack.setAddress(ipAddr);
			opack.setPort(ipPort);
			
			ssender.sendData(socket, opack);
			
			// Returns the length handed to the sender thread, not a count of bytes actually sent.
			return olen;
		}
		
		return -1;
	}
	
	public void stopUdp() {
		alived = false;
		
		if (null != socket) {
			socket.close();
			socket = null;
		}
		
		interrupt();
		
		stopSender();
	}
}
