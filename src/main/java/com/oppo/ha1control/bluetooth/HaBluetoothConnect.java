/*
 * Owns one RFCOMM link at a time. connect() tears down any earlier worker and starts a
 * ConnectThread that blocks in socket.connect(). On success it hands the socket to connected(),
 * which starts a ConnectedThread that reads until the stream ends. State changes, the device name,
 * every chunk read and every write reach callers only as handler messages. The worker fields and
 * mState are guarded by this object's monitor, and each worker checks that it is still the current
 * one before resetting them, so a superseded thread never resets the state of a newer link.
 */
package com.oppo.ha1control.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The serial (RFCOMM) link to the amplifier. The connect and the reads run on their own threads;
 * every event is reported to the handler with the HaBluetoothService.MESSAGE_ codes.
 */
public class HaBluetoothConnect {
	private static final String TAG = "HaBluetoothConnect";

	// 串口服务(SPP)的UUID
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * These are the only values mState takes; they go out as arg1 of MESSAGE_STATE_CHANGE, and the
	 * tests read 3 as linked and 0 as idle.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final Handler mHandler;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState = STATE_NONE;

	/**
	 * The context is not kept; only the handler is used.
	 */
	public HaBluetoothConnect(Context context, Handler handler) {
		mHandler = handler;
	}

	/**
	 * Reports every call, even when the state does not change, so stop() checks first to avoid a
	 * redundant NONE message.
	 */
	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(HaBluetoothService.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * Ends any connect or link under way, then connects to the device off the main thread.
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		// Calling stop() first keeps at most one worker alive; it may report STATE_NONE just
		// before CONNECTING.
		stop();
		mConnectThread = new ConnectThread(device, secure);
		mConnectThread.start();
		// The thread starts before the state is set, but it applies its result only inside a block
		// synchronized on this object, which waits until connect() returns. So CONNECTING is
		// always reported before CONNECTED or NONE.
		setState(STATE_CONNECTING);
	}

	/**
	 * Runs with the monitor already held by ConnectThread.run. Clearing mConnectThread means a
	 * later stop() will not close the socket now owned by the reader.
	 */
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		mConnectThread = null;
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		// The name goes out before STATE_CONNECTED, so the handler has it by the time it learns
		// the link is up.
		Message msg = mHandler.obtainMessage(HaBluetoothService.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(HaBluetoothService.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(STATE_CONNECTED);
	}

	/**
	 * Ends any connect or link. An open link then reports "Device connection was lost".
	 */
	public synchronized void stop() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		if (mState != STATE_NONE) {
			setState(STATE_NONE);
		}
	}

	/**
	 * The state check and the read of mConnectedThread happen under the lock, but the blocking
	 * write runs outside it, so a slow socket does not hold up connect() or stop(). Writes made
	 * while not connected are dropped without notice.
	 */
	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			if (mState != STATE_CONNECTED) {
				return;
			}
			r = mConnectedThread;
		}
		r.write(out);
	}

	private void sendToast(String text) {
		Message msg = mHandler.obtainMessage(HaBluetoothService.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(HaBluetoothService.TOAST, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private BluetoothSocket mmSocket;

		ConnectThread(BluetoothDevice device, boolean secure) {
			mmDevice = device;
			try {
				// If creating the socket throws, mmSocket stays null; connect() in run() then
				// fails inside its catch-all and is reported as "Unable to connect device".
				mmSocket = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
						: device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
			} catch (IOException e) {
				Log.e(TAG, "create() failed", e);
			}
		}

		@Override
		public void run() {
			// Discovery is cancelled first because a running scan slows an RFCOMM connect.
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
			try {
				mmSocket.connect();
			} catch (Exception e) {
				Log.e(TAG, "connect() failed: " + e);
				cancel();
				synchronized (HaBluetoothConnect.this) {
					// An attempt replaced by connect() or stop() while it blocked returns quietly
					// and leaves the newer state alone.
					if (mConnectThread != this) {
						return;
					}
					mConnectThread = null;
					setState(STATE_NONE);
				}
				sendToast("Unable to connect device");
				return;
			}
			synchronized (HaBluetoothConnect.this) {
				// The socket opened, but this attempt was superseded meanwhile, so the socket is
				// closed instead of handed over.
				if (mConnectThread != this) {
					cancel();
					return;
				}
				connected(mmSocket, mmDevice);
			}
		}

		void cancel() {
			try {
				mmSocket.close();
			} catch (Exception e) {
				Log.e(TAG, "close() failed: " + e);
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private InputStream mmInStream;
		private OutputStream mmOutStream;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			try {
				mmInStream = socket.getInputStream();
				mmOutStream = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "streams not available", e);
			}
		}

		@Override
		public void run() {
			byte[] buffer = new byte[1024];
			try {
				int bytes;
				while ((bytes = mmInStream.read(buffer)) >= 0) {
					// Each chunk is copied out of the reused buffer because the message is handled
					// later on the handler's thread, after the next read may have overwritten it.
					byte[] data = new byte[bytes];
					System.arraycopy(buffer, 0, data, 0, bytes);
					// arg1 is the byte count and obj the copy. Chunks are not split into frames
					// here, so one message may hold part of a reply or several replies.
					mHandler.obtainMessage(HaBluetoothService.MESSAGE_READ, bytes, -1, data).sendToTarget();
				}
			} catch (IOException e) {
				Log.i(TAG, "link ended: " + e);
			}
			// Only the current reader clears mConnectedThread and resets the state.
			synchronized (HaBluetoothConnect.this) {
				if (mConnectedThread == this) {
					mConnectedThread = null;
					setState(STATE_NONE);
				}
			}
			sendToast("Device connection was lost");
		}

		void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
				mmOutStream.flush();
				// The bytes are echoed to the handler only after a successful flush.
				mHandler.obtainMessage(HaBluetoothService.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			} catch (IOException e) {
				Log.e(TAG, "write failed: " + e);
			}
		}

		/** Closes the socket; the read that is waiting on it ends. */
		void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() failed: " + e);
			}
			interrupt();
		}
	}
}
