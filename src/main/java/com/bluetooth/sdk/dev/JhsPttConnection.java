/*
 * Drives a PTT handset over a GAIA link on an SPP socket and turns its packets into PttConnection
 * callbacks. The constructor or waitConnection opens the link with sHandler as its receive
 * handler, so connect, disconnect, error and received-command messages are all handled on that
 * handler's thread. After the connected message it waits 1 s, then InitiateGaiaLink queries
 * battery and serial number, turns RF off, registers for USER_ACTION events and sets the volume.
 * The acknowledgement of that registration reports the device as connected 500 ms later. Press,
 * hold and release actions go through two delayed messages and two flags, which turn PTT on and
 * off and hold a wake lock while it is on.
 */
package com.bluetooth.sdk.dev;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.bluetooth.sdk.entity.G711;
import com.csr.gaia.Gaia;
import com.csr.gaia.GaiaCommand;
import com.csr.gaia.GaiaLink;

import java.io.IOException;

public class JhsPttConnection extends PttConnection {
	private static final String TAG = "j.handset";
	private static final String CSR = "csr.GAIA";

	/**
	 * Delay from the connected message to InitiateGaiaLink; TIME_CONREP_AFTER_GAIA is the delay
	 * from the registration acknowledgement to reporting state 1.
	 */
	private static final int TIME_SETGAIA_AFTER_CON = 1000;
	private static final int TIME_CONREP_AFTER_GAIA = 500;

	/**
	 * PTT_REL_LOST_DELAY is the guard armed on a press and PTT_PRESS_MAX_TIME the guard re-armed
	 * on each still-held action; if either expires, PTT is forced off.
	 */
	private static final int PTT_PRESS_MAX_TIME = 60000; // ms
	private static final int PTT_REL_LOST_DELAY = 20000; // ms
	/**
	 * Last module serial number, kept as an unsigned 32-bit value in a long.
	 */
	private long jPttSN = 0;

	
	private GaiaLink gaiaLink = null;
	private InitiateGaiaLink initGaiaLink = null;
	/**
	 * Set only by the connected message and cleared on disconnect or link error; InitiateGaiaLink
	 * and the async query methods send nothing while it is false.
	 */
	private boolean gaiaConnected = false;
	/**
	 * True while an EvPttConfirmTimeout message is queued, so a release knows to cancel it and a
	 * still-held action knows to re-arm it.
	 */
	private boolean pttGuardRunning = false;

	private static final int EvPttConfirmTimeout = 11201;
	private static final int EvPttReleaseTimeout = 11203;

	private GaiaCommand mCommand;
	
	
	private static int PTT_STICKY_TIME = 250;
	/**
	 * Per connection. It is true from a PTT release until EvPttReleaseTimeout fires or a new press
	 * cancels it.
	 */
	private boolean bPttRelPending = false; // PTT released after
													// pressed, but sticky...

	@Override
	public int getPttType() {
		return BleType.BLE_DALROVO;
	}

	/**
	 * Runs on sHandler after the connect delay, so it rechecks the link in case a disconnect or
	 * error was handled during that delay.
	 */
	public class InitiateGaiaLink implements Runnable {
		@Override
		public void run() {
			// Any IOException or NullPointerException skips the remaining commands and is
			// handled as a link error, which drops the link and reports -1.
			if (gaiaLink != null && gaiaConnected) {
				try {

					// vendor 0x0A: battery level, module SN, RF off
					gaiaLink.sendCommand(10, 0x302);
					gaiaLink.sendCommand(10, 0x303);
					gaiaLink.sendCommand(10, 0x20D, disableRfArgs());
					
					
					// Its acknowledgement, command 0x4001, is what leads to the connected report
					// in handleTheUnhandled; if an earlier send throws, registration is skipped
					// and -1 is reported instead.
					gaiaLink.registerNotification(Gaia.EventId.USER_ACTION);

					
					// default volume
					gaiaLink.sendCommand(10, 0x103, defaultVolArgs());
				
				}catch (IOException | NullPointerException ex) {
					sHandler.obtainMessage(11105, ex).sendToTarget();
				}

			}
		}
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * every branch below and every posted Runnable runs there, and the PTT flags are only changed
	 * from that thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler sHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			final int what = msg.what;
			if (what == 11101) { // command received
				handleTheUnhandled((GaiaCommand) msg.obj); 
			} else if (what == 11103) { // connected
				Log.i(CSR, "GAIA connected");
				gaiaConnected = true;

				// A reconnect cancels any initialisation still waiting, so at most one
				// InitiateGaiaLink is pending.
				if (initGaiaLink != null) {
					sHandler.removeCallbacks(initGaiaLink);
					initGaiaLink = null;
				}
				initGaiaLink = new InitiateGaiaLink();
				sHandler.postDelayed(initGaiaLink, TIME_SETGAIA_AFTER_CON);

			} else if (what == 11109) { // disconnected
				Log.e(CSR, "GAIA dis-connected");
				
				if (gaiaLink != null) {
					try {
						gaiaLink.disconnect();
					} catch (IOException e) {
						Log.e(CSR, "Disconnect failed: " + e.getMessage());
					} finally {
						gaiaConnected = false;
						gaiaLink = null;
					}
					
				}
				// State 0 is reported whether or not a link was still held.
				onPttDeviceChange(0, bltName);

			} else if (what == 11105) { // link error
				String error = "GAIA error: " + ((Exception) msg.obj).toString();
				Log.e(CSR, error);
				// Only an error while a link exists reports -1; later errors find gaiaLink null
				// and are only logged. The link is dropped without calling disconnect.
				if (gaiaLink != null) {
					gaiaConnected = false;
					gaiaLink = null;
					onPttDeviceChange(-1, bltName);
				}
			} else if (what == EvPttConfirmTimeout) {
				// No release or still-held action came in time: PTT is forced off and the wake
				// lock freed, without touching bPttRelPending.
				pttGuardRunning = false;
				Log.e(TAG, "EvPttConfirmTimeout relese PTT.");
				onPttStatusChange(0);
				releasePttWakeLock();
			} else if (what == EvPttReleaseTimeout) {
				// Turns PTT off only if no press came after the release; a press clears the flag.
				if (bPttRelPending) {
					bPttRelPending = false;
					onPttStatusChange(0);
					releasePttWakeLock();
				}
			} 
		}
	};

	/**
	 * Decodes one received GAIA packet. Successful acknowledgements update battery, serial number
	 * and connected state, failed ones are only logged, and 0x4003 event notifications drive the
	 * PTT logic and are acknowledged back; other non-acknowledgement commands are ignored.
	 */
	private void handleTheUnhandled(GaiaCommand received) {
		mCommand = received;
		Gaia.Status status = mCommand.getStatus();
		int command = mCommand.getCommand();

		if (mCommand.isAcknowledgement()) {
			if (status == Gaia.Status.SUCCESS) {
				Log.d(CSR,
						Integer.toHexString(mCommand.getVendorId()) + ":"
								+ Integer.toHexString(mCommand.getCommandId())
								+ " = " + mCommand.getPayload().length);
				switch (command) {
				case 0x302: // battery level

					if (mCommand.getByte(0) == 0) { // status is OK
						// Big-endian 16-bit value from payload bytes 1 and 2: bytes 0x0F, 0x6E
						// give 3950. The 0xff masks stop bytes of 0x80 or more from
						// sign-extending.
						mBattery = (mCommand.getByte(1) & 0xff) << 8
								| (mCommand.getByte(2) & 0xFF);
						Log.i(CSR, "get battery level:" + mBattery);
						onBatteryLevel(mBattery);
					} else // error status
						mBattery = 0;
					break;
				case 0x303: { // module serial number

					int supportHiByte = 0;
					final byte[] payload = mCommand.getPayload();
					// Bytes 5 to 10 are read below, so a shorter payload would index past the end.
					if (payload == null || payload.length < 11) {
						Log.e(CSR, "module serial number payload too short: "
								+ (payload == null ? 0 : payload.length));
						break;
					}

					supportHiByte = (payload[5] & 0xFF) << 8;
					supportHiByte |= (payload[6] & 0xFF);

					// Bytes 7 to 10 as a big-endian 32-bit number; the long cast sign-extends the
					// int and the mask undoes that, so bytes 80 00 00 01 give 2147483649, not a
					// negative value.
					jPttSN = ((long) ((payload[7] & 0xFF) << 24
							| (payload[8] & 0xFF) << 16 | (payload[9] & 0xFF) << 8 | (payload[10] & 0xFF) << 0)) & 0xffffffffL;
					// With bytes 5 and 6 both zero the serial number is reported at once;
					// otherwise bytes 5 to 10 are copied and passed with the payload to G711.l2u,
					// and the number is reported only when that call returns 0.
					if (supportHiByte == 0) {
						onJhsSerialNumber(bltPttAddr, jPttSN);
					} else {
						byte[] nB_6SN = new byte[6];
						for (int i = 0; i < nB_6SN.length; i++) {
							nB_6SN[i] = payload[i + 5];
						}

						G711 g = new G711();
						if (g.l2u(nB_6SN, 0, 6, payload, 6) == 0) {
							onJhsSerialNumber(bltPttAddr, jPttSN);
						}
					}
				}
					break;
				case 0x4001: // register notification
					Log.d(CSR, "Register notification successfully");
					// The delayed report checks gaiaConnected again, so a disconnect within the
					// 500 ms suppresses state 1.
					sHandler.postDelayed(new Runnable(){
						@Override
						public void run() {
							if (gaiaConnected)
								onPttDeviceChange(1, bltName);
							
						}}, TIME_CONREP_AFTER_GAIA);
					
					break;
				default: {
					final byte[] payload = mCommand.getPayload();

					for (int i = 0; i < mCommand.getPayload().length; i++) {
						Log.i(CSR, command + "[" + i + "] = " + payload[i]);
					}
				}
					break;
				}
			} else {
				Log.e(CSR,
						"Error from remote device: command_id=" + command
								+ ",status=" + Gaia.statusText(status));
			}

		} else { // false == mCommand.isAcknowledgement()
			if (command == 0x4003) { // event notification
				Gaia.EventId eventId = mCommand.getEventId();
				Log.d(CSR, "Event " + eventId.toString());

				switch (eventId) {
				case USER_ACTION:

					// The action code is the 16-bit value at payload offset 1.
					int action = mCommand.getShort(1);
					Log.d(CSR, String.format("USER ACTION 0x%04X --> %s", action, ""));

					// a press shortly after a release continues the same
					// PTT session.
					if (action == 0x60C0) { // PTT press
						// A re-press while a release is pending continues the session. There is no
						// new status and no new wake lock, but the 20 s guard the release removed
						// is armed again.
						if (bPttRelPending) {
							bPttRelPending = false;
							sHandler.removeMessages(EvPttReleaseTimeout);
							pttGuardRunning = true;
							sHandler.sendEmptyMessageDelayed(
									EvPttConfirmTimeout, PTT_REL_LOST_DELAY);
						} else {
							// Fresh press: take the wake lock, report PTT on and start the 20 s
							// guard.
							acquirePttWakeLock();
							onPttStatusChange(1);
							pttGuardRunning = true;
							sHandler.sendEmptyMessageDelayed(
									EvPttConfirmTimeout, PTT_REL_LOST_DELAY);
						}
					} else if (action == 0x60C1) { // PTT release
						// delay the release so a quick re-press keeps the PTT on
						{
							// PTT stays on for now; the EvPttReleaseTimeout branch turns it off
							// 250 ms later unless a press clears bPttRelPending first.
							bPttRelPending = true;
							sHandler.sendEmptyMessageDelayed(
									EvPttReleaseTimeout, PTT_STICKY_TIME);
						}
						// The guard is dropped because the release timer now turns PTT off.
						if (pttGuardRunning) {
							pttGuardRunning = false;
							sHandler.removeMessages(EvPttConfirmTimeout);
						}
					} else if (action == 0x60C2) { // PTT still held
						// Each still-held action pushes the guard out to 60 s, but only while one
						// is running; after a release or a guard timeout it is ignored.
						if (pttGuardRunning) {
							sHandler.removeMessages(EvPttConfirmTimeout);
							sHandler.sendEmptyMessageDelayed(
									EvPttConfirmTimeout, PTT_PRESS_MAX_TIME);
						}
					} else if (action == 0x60C7) { // function key 1
						onMiscEvent(MiscEvent.FuncKey1, 1);
					} else if (action == 0x60C3
							|| action == 0x60C4) { // function key 2
						onMiscEvent(MiscEvent.FuncKey2, 1);
					} else if (action == 0x6024) {
						// Actions 0x6024 and 0x601C are passed on as device states 2 and 3.
						onPttDeviceChange(2, bltName);
					} else if (action == 0x601C) {
						onPttDeviceChange(3, bltName);
					} else if (action == 0x600B
							|| action == 0x600C) { // volume keys
						onMiscEvent(MiscEvent.VolumeKey,
								action == 0x600B ? 1 : 0);
					}
					break;
				case CHARGER_CONNECTION:
					onMiscEvent(MiscEvent.Charger,
							mCommand.getBoolean() ? 1 : 0);
					if (mCommand.getBoolean()) {
						Log.i(CSR, "Charger connected");
					} else {
						Log.i(CSR, "Charger disconnected");
					}
					break;
				case DEBUG_MESSAGE:
					Log.d(CSR, "DEBUG_MESSAGE : "
							+ new String(mCommand.getPayload()));
					break;
				case DEVICE_STATE_CHANGED:
					Log.d(CSR, "current state : "
							+ new String(mCommand.getPayload()));
					break;
				case KEY:
					Log.d(CSR, "Key Event " + eventId.toString());
					break;
				default:
					Log.d(CSR, "Event " + eventId.toString());
					break;
				}
				// Every event notification, handled or not, is acknowledged with SUCCESS and the
				// ordinal of its event id.
				sendAcknowledgement(mCommand, Gaia.Status.SUCCESS, eventId);
			}
		}
	}

	/**
	 * Last battery value from a 0x302 acknowledgement; an error status sets it to 0 without
	 * calling onBatteryLevel.
	 */
	private int mBattery = 0;

	private byte[] defaultVolArgs() {
		return new byte[] { 0x12, 0xE, 12 };
	}

	/**
	 * Starts from a fresh enableRfArgs array and moves the 0xA from index 1 to index 3; each call
	 * builds a new array literal, so these edits never reach later enable commands.
	 */
	private byte[] disableRfArgs() {
		byte[] dA = enableRfArgs();
		dA[1] = 0;
		dA[3] = 0xA;
		return dA;
	}

	/**
	 * Same as enableRfArgs except the last byte is 0x2; sent for MIC_ON_NM.
	 */
	private byte[] enableRfArgs2() {
		byte[] eA = enableRfArgs();
		eA[12] = 0x2;
		return eA;
	}

	private byte[] enableRfArgs() {
		byte[] dA = { 0, 0xA, 0, (byte) 0, (byte) 0,
				(byte) 0, (byte) 0, 0, 0, 0, 0x07, 0x0F, 0x04 };
		return dA;
	}

	/**
	 * Differs from enableRfArgs only in its last byte; unmuteAmpArgs moves the 0xA the same way
	 * disableRfArgs does.
	 */
	private byte[] muteAmpArgs() {
		byte[] dA = { 0, 0xA, 0, 0, 0, 0, 0, 0, 0, 0, 0x07, 0x0F, 0x01 };
		return dA;
	}

	private byte[] unmuteAmpArgs() {
		byte[] dA = muteAmpArgs();
		dA[1] = 0;
		dA[3] = 0xA;
		return dA;
	}

	/**
	 * Maps one op code to a vendor 0x0A command. Ops with no branch, such as BEEP or RX_LED_ON,
	 * send nothing, and asyncResetDevice still returns true for them.
	 */
	private void gaiaIssueMiscCmd(final int op)
			throws IOException {
		if (op == CHIP_RESET) {
			gaiaLink.sendCommand(10, 0x202);
		} else if (op == MUTE_AMP) // mute amp only, power keeps on
		{
			gaiaLink.sendCommand(10, 0x20D, muteAmpArgs());
		} else if (op == UNMUTE_AMP) {
			gaiaLink.sendCommand(10, 0x20D, unmuteAmpArgs());
		} else if (op == MIC_ON) {
			gaiaLink.sendCommand(10, 0x20D, enableRfArgs());
		} else if (op == MIC_ON_NM) {
			gaiaLink.sendCommand(10, 0x20D, enableRfArgs2());
		} else if (op == MIC_OFF) {
			gaiaLink.sendCommand(10, 0x20D, disableRfArgs());
		} else if (op == PLAY_TONE) {
			// tones are sent through gaiaPlayTone
		} else if (op == POWER_OFF) {
			gaiaLink.sendCommand(10, 0x204);
		}
	}

	private void gaiaPlayTone(final int id) throws IOException {
		Log.i(TAG, "bluetooth tone:" + id);

		final int[] a = { id };
		gaiaLink.sendCommand(10, 0x209, a);
	}

	/**
	 * true only means connect returned without IOException; gaiaConnected is set only when the
	 * connected message is handled.
	 */
	private boolean connectSpp(String sppAddr) {
		try {
			gaiaLink.connect(sppAddr);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	
	public JhsPttConnection(String bluetoothPttAddr,
			Context context, Handler handler, OnDeviceChangedListener listener, String name) {
		super(bluetoothPttAddr,  context, handler,listener, name);

		// With a null address no link is created here; waitConnection can build one later.
		if (bltPttAddr != null) {
			Log.i(TAG, "initiate J-PTT");
			gaiaLink = new GaiaLink();
			gaiaLink.setReceiveHandler(sHandler);
			gaiaLink.setLogHandler(null);
			gaiaLink.setDataConnectionListener(null);
			// On failure -1 is reported and the link dropped, so the async methods return false.
			if (connectSpp(bltPttAddr) == false) {
				onPttDeviceChange(-1, bltName); 
				gaiaLink = null;
			}

		}
	}

	/**
	 * Only sends the query; the value comes back later through the 0x302 acknowledgement and
	 * onBatteryLevel. false means no connected link or a failed send.
	 */
	@Override
	public boolean asyncGetBattery() {
		if (gaiaLink != null && gaiaConnected) {
			try {
				gaiaLink.sendCommand(10, 0x302);
			} catch (IOException e) {
				Log.e(CSR, "get gaia battery failed: " + e.getMessage());
				return false;
			} catch (NullPointerException ex) {
				Log.e(CSR, "pttGaia is null pointer-4.");
				return false;
			}
			return true;

		}
		return false;
	}

	/**
	 * The serial number arrives later through the 0x303 acknowledgement.
	 */
	@Override
	public boolean asyncGetModuleSN() {
		if (gaiaLink != null && gaiaConnected) {
			try {
				gaiaLink.sendCommand(10, 0x303);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (NullPointerException ex) {
				Log.e(CSR, "pttGaia is null pointer-2.");
				return false;
			}
			return true;

		}

		return false;
	}

	@Override
	public boolean asyncResetDevice(int op) {

		if (gaiaLink != null && gaiaConnected) {
			try {
				// Op 0x40000005 has the PLAY_TONE bit and plays tone 5 from the low 8 bits; an op
				// without the bit goes to gaiaIssueMiscCmd as a plain op code.
				if ((op & PLAY_TONE) > 0) {

					gaiaPlayTone(op & 0xff);

				} else
					gaiaIssueMiscCmd(op);

			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (NullPointerException ex) {
				Log.e(CSR, "pttGaia is null pointer-3.");
			return false;
			}

			return true;
		} else {
			return false;
		}
	}

	@Override
	public void close() {
		// gaiaLink is cleared even if disconnect throws, so the async methods return false
		// afterwards.
		if (gaiaLink != null) {
			try {
				gaiaLink.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				gaiaLink = null;
			}

		}
	}

	@Override
	public boolean waitConnection(BluetoothDevice device) {
		
		// A null device keeps the address from the constructor or an earlier call.
		if(device != null) bltPttAddr = device.getAddress();
		
		// A link is built only when none exists, as after close, a link error or a failed connect;
		// an existing link is reconnected as it is.
		if (gaiaLink == null) {
			gaiaLink = new GaiaLink();
			gaiaLink.setReceiveHandler(sHandler);
			gaiaLink.setLogHandler(null);
			gaiaLink.setDataConnectionListener(null);
		}
		
		return connectSpp(bltPttAddr);
	}

	private void sendAcknowledgement(GaiaCommand mCommand, Gaia.Status success,
			Gaia.EventId eventId) {
		sendAcknowledgement(mCommand, success, new int[] { eventId.ordinal() });

	}

	/**
	 * Failures to acknowledge are only logged, so event handling goes on.
	 */
	private void sendAcknowledgement(GaiaCommand mCommand, Gaia.Status success,
			int... ints) {
		try {
			gaiaLink.sendAcknowledgement(mCommand, success, ints);
		} catch (IOException e) {
			// unable to acknowledge, nothing to do
			Log.e(CSR, e.toString());

		} catch (NullPointerException ex) {
			Log.e(CSR, "pttGaia is null pointer-6.");
		}

	}

	/**
	 * Non-null only while PTT is on; acquirePttWakeLock creates and acquires it once, so repeated
	 * presses do not stack acquisitions.
	 */
	private PowerManager.WakeLock wL4PttPressed = null;

	private void acquirePttWakeLock() {
		PowerManager pm = (PowerManager) mContext
				.getSystemService(Context.POWER_SERVICE);

		if (wL4PttPressed == null) {
			wL4PttPressed = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"Algebra.PTT.Pressed");
			wL4PttPressed.acquire();
		}
	}

	private void releasePttWakeLock() {
		if (wL4PttPressed != null && wL4PttPressed.isHeld()) {
			wL4PttPressed.release();
		}
		wL4PttPressed = null;
	}
}
