/*
 * Wraps a single BlueMan behind a lazily created singleton and turns its messages into EventBus
 * posts for the application. BlueMan reports events through serviceHandler. handleMessage accepts
 * only messages tagged Event.EvIM in arg1 and passes what, arg2 and obj to processImMsg.
 * processImMsg logs them and posts EventMessage code 2054 for PTT press and release and 2052 for
 * BLE status. Scan results are posted as 2051 carrying the BluetoothDevice. close() tears the
 * chain down and clears the singleton, so the next getInstance() builds a fresh BlueMan.
 */
package com.bluetooth.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bluetooth.sdk.dev.BlueMan;
import com.bluetooth.sdk.dev.PttConnection;
import com.bluetooth.sdk.entity.Constant;
import com.bluetooth.sdk.entity.Event;
import com.dalrovo.activity.TL_MainApplication;

import app.core.EventMessage;

import org.greenrobot.eventbus.EventBus;

// It encapsulate all all bluetooth operation functions and events
public class Controller {
	public static final String TAG = "Controller##";
	private static Controller instance = null;
	private BlueMan blueMan = null;
	/**
	 * Records whether a PTT press has already been reported, so that only a down after an up, or
	 * an up after a down, is forwarded.
	 */
	private boolean pttPressConfirmed = false;
	private long bltModuleID = 0;
	private String bltAddress = null;

	/**
	 * handle event else where, and received message from service
	 * when some event happens.
	 */
	private Handler serviceHandler = new ServiceHandler();

	private class ServiceHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages of any other event type are logged and dropped.
			if (msg.arg1 != Event.EvIM) {
				Log.i(TAG, "Event type " + msg.arg1 + " error sent to serviceHandler. what:" + msg.what);
				return;
			}
			processImMsg(msg.what, msg.arg2, msg.obj);
		}
	}

	/**
	 *
	 * @param what		: event id
	 * @param event 	: event parameter
	 * @param param1    : extra data, e.g. the battery level value.
	 */
	private void processImMsg(int what, int event, Object param1) {
		switch(what) {
			case Event.EvPTTSTATECHANGE:
				// Only real state changes are forwarded, with 1 meaning pressed and 0 released. A
				// repeated down while already down, an up with no down before it, or any other
				// value falls to the else branch and is only logged.
				if (event == 1 && !pttPressConfirmed) {
					Log.i(TAG, "bluetooth ptt down");
					pttPressConfirmed = true;
					EventBus.getDefault().post(new EventMessage(2054, event, 0,null));
				}
				else if (event == 0 && pttPressConfirmed) {
					Log.i(TAG, "bluetooth ptt up");
					pttPressConfirmed = false;
					EventBus.getDefault().post(new EventMessage(2054, event, 0,null));
				}
				else {
					Log.i(TAG, "EvPTTSTATECHANGE " + event + ", received. error PttConfirmed:" + pttPressConfirmed);
				}
				break;

			case Event.EvBLESTATUS:
				Log.i(TAG, "EvBLESTATUS:" + event);
				EventBus.getDefault().post(new EventMessage(2052, event, 0,null));
				break;
			case Event.EvACLCONNECTIVITY:
				Log.i(TAG, "EvACLCONNECTIVITY:" + event);
				break;
			case Event.EvHFPCONNECTED:
				Log.i(TAG, "EvHFPCONNECTED:" + event);
				break;
			case Event.EvBLTBATTERYLEVEL:
				Log.i(TAG, "EvBLTBATTERYLEVEL:" + event);
				// The level is read from param1, which must be an Integer, not from event. Below
				// PttConnection.BLT_LOW_BATTERY the device is sent the POWER_OFF SPP command.
				if ((Integer) param1 < PttConnection.BLT_LOW_BATTERY) {
					blueMan.asyncSppCommand(PttConnection.POWER_OFF);
				}
				break;
			case Event.EvGAIASTATUS:
				Log.i(TAG, "EvGAIASTATUS:" + event);
				break;
			case Event.EvTLPTTDEACTIVED:
				Log.i(TAG, "EvTLPTTDEACTIVED:" + event);
                // Deactivation forgets the remembered device address and module id together.
                if (bltAddress != null) {
                    bltAddress = null;
					bltModuleID = 0;
                }
                break;
			case Event.EvTLPTTWORKING:
				Log.i(TAG, "EvTLPTTWORKING:" + event);
				break;
			case Event.EvBLTMODULEID:
				Log.i(TAG, "EvBLTMODULEID:" + event);
				break;
			default:
				Log.i(TAG, "event:"+what + " param:" + event);
		}
	}

	private Controller() {
		// serviceHandler is assigned by its field initializer before this body runs, so BlueMan
		// receives a live handler.
		blueMan = new BlueMan(TL_MainApplication.getInstance().getBaseContext(), serviceHandler);
	}

	/**
	 * Lazily creates the single instance. After close() the next call builds a new Controller and
	 * BlueMan.
	 */
	static public Controller getInstance() {
		if (instance == null) {
			instance = new Controller();
		}
		return instance;
	}

	/**
	 * 	Start scanning BLE device, stop scanning when scanning timeout. Only scan BLE PTT device.
	 *
	 *	@return
	 * 		true - ok
	 * 		false - scanning not started.
	 **/
	public boolean bleStartScan() {
		if (blueMan != null) {
			Log.i(TAG, "bleStartScan");
			return blueMan.startScanner(new BlueMan.OnBleScanListener() {
				@Override
				public void onBleDeviceFound(String name, BluetoothDevice device) {
					Log.i(TAG, "onBleDeviceFound name:" + name);
					EventBus.getDefault().post(new EventMessage(2051, 0/*param/status*/, 0,
							device));
				}
			});
		}
		return false;
	}

	public void bleStopScan() {
		if (blueMan != null) {
			blueMan.stopBle();
		}
	}

	public void close() {
		if (instance != null) {
			instance.bleStopScan();
			instance.setBleOn(null, false);
			if (blueMan != null) {
				blueMan.release();
				blueMan = null;
			}
			// Queued messages are dropped after BlueMan is released, so pending events cannot
			// reach processImMsg once blueMan is null.
			serviceHandler.removeCallbacksAndMessages(null);
			serviceHandler = null;
			instance = null;
		}
	}

	/**
	 * Get BLE status.
	 */
	public int getBleStatus() {
		if (blueMan != null) {
			return blueMan.getBleStatus();
		}
		return Constant.BLE_NONE;
	}

	public BluetoothDevice getCurrentHfpDevice() {
		return blueMan.getCurrentHfpDevice();
	}

	public boolean isSppConnected() {
		return blueMan.isSppConnected();
	}

	public boolean setBleOn(String bleAddress, boolean isOn) {
		boolean rc = true;

		if (isOn) {
			// Turning on returns connectDevice's result, or false without a BlueMan. Turning off
			// stops BLE and always returns true.
			rc = blueMan == null? false : blueMan.connectDevice(bleAddress);
		} else {
			if (blueMan != null) {
				blueMan.stopBle();
			}
		}
		return rc;
	}

	public boolean setBltPttOn(boolean isOn) {
		// Only the switch-on path reports setBltSppOn's result; switching off always returns
		// false.
		if (isOn) {
			return blueMan.setBltSppOn(true);
		}
		blueMan.setBltSppOn(false);
		return false;
	}

	public void setScreenOn(boolean isOn) {
		blueMan.setScreenOn(isOn);
	}
}
