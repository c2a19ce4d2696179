// Stand-in for the headphone amplifier (a device, not rebuilt): see the class comment and the README.
package com.oppo.ha1control.stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.oppo.ha1control.bluetooth.HaBluetoothService;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the headphone amplifier, a device that is not rebuilt. It is bonded to Robolectric's
 * Bluetooth adapter under the name the app filters on, waits at the other end of the RFCOMM socket
 * that the app opens, and does the device's part of the serial protocol: key
 * commands ("SKEY" + key + 10), "SVOL" + digits + 10, and the queries GVOL, GSRC and GGAN, each
 * answered with one six-byte frame (AVOL, ASRC, AGAN + value + 10) taken from its own state.
 * While no stand-in is switched on, the app's connect fails, as an amplifier that is off refuses it.
 */
public class AmplifierStub {
	/** The name the app's HA1 constant filters on. */
	public static final String NAME = ReflectionHelpers.getStaticField(HaBluetoothService.class, "HA1");
	/** Loudest raw volume (+6 dB) and quietest (-80 dB), as HaHomeActivity.fixVolValue reads them. */
	public static final int VOL_MAX = 0x11, VOL_MIN = 0x7f;
	/** The input each key byte '0' to '7' selects, numbered as HaHomeActivity.selectSrc numbers them. */
	private static final int[] INPUT_OF_KEY = {2, 3, 5, 7, 1, 6, 0, 4};

	public final BluetoothDevice device;
	public volatile int volume = 0x3b;
	public volatile int input = 2;
	public volatile int gain = 1;
	/** While true the device reads commands but answers none. */
	public volatile boolean silent;
	/** Every command received, in order, as its bytes before the terminating 10. */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	private volatile boolean on;
	private Thread thread;
	/** The stand-ins switched on; Robolectric's one socket serves them all. */
	private static final Set<AmplifierStub> SWITCHED_ON = new HashSet<AmplifierStub>();

	public AmplifierStub(String address) {
		device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(NAME);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		refuseIfAllOff();
	}

	/** Bonds the amplifiers to the default adapter, as pairing them in the settings would. */
	public static void bond(AmplifierStub... amps) {
		Set<BluetoothDevice> devices = new HashSet<BluetoothDevice>();
		for (AmplifierStub amp : amps) {
			devices.add(amp.device);
		}
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
	}

	/** Switches the device on: it waits for a link to its address and serves it. */
	public void powerOn() {
		synchronized (ShadowBluetoothDevice.class) {
			if (SWITCHED_ON.isEmpty()) {
				ShadowBluetoothDevice.reset();
			}
			SWITCHED_ON.add(this);
		}
		on = true;
		thread = new Thread(this::run, "amplifier " + device.getAddress());
		thread.start();
	}

	/** Switches the device off: an open link ends. */
	public void powerOff() throws InterruptedException {
		on = false;
		thread.join();
		synchronized (ShadowBluetoothDevice.class) {
			SWITCHED_ON.remove(this);
		}
		refuseIfAllOff();
	}

	/** While no stand-in is on, the shared socket stands closed: a connect to it throws. */
	private void refuseIfAllOff() {
		synchronized (ShadowBluetoothDevice.class) {
			if (!SWITCHED_ON.isEmpty()) {
				return;
			}
			try {
				BluetoothSocket socket = device.createRfcommSocketToServiceRecord(null);
				shadowOf(socket).setConnectException(new IOException("the amplifier is off"));
				socket.close();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	/**
	 * The socket the app opened, once it is connected. Robolectric's sockets carry no address, so a
	 * device that is on answers whichever link the app opens.
	 */
	private static BluetoothSocket linkedSocket() {
		BluetoothSocket socket = ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket");
		return socket != null && socket.isConnected() ? socket : null;
	}

	private void run() {
		while (on) {
			BluetoothSocket socket = linkedSocket();
			if (socket == null) {
				pause();
				continue;
			}
			serve(socket);
			// The link is over: the next connect gets a fresh socket.
			synchronized (ShadowBluetoothDevice.class) {
				if (ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket") == socket) {
					ShadowBluetoothDevice.reset();
				}
			}
		}
	}

	private void serve(BluetoothSocket socket) {
		InputStream in = shadowOf(socket).getOutputStreamSink();
		OutputStream out = shadowOf(socket).getInputStreamFeeder();
		StringBuilder command = new StringBuilder();
		try {
			while (on && socket.isConnected()) {
				if (in.available() == 0) {
					pause();
					continue;
				}
				int b = in.read();
				if (b != 10) {
					command.append((char) b);
					continue;
				}
				String reply = handle(command.toString());
				command.setLength(0);
				if (reply != null && !silent) {
					out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
				}
			}
			// Closing the feeder lets the app's input stream reach end of stream, whereas a real
			// Android BluetoothSocket whose link drops throws an IOException from read.
			out.close();
		} catch (IOException e) {
			// the app's end of the link is gone
		}
	}

	/** Carries out one command and gives the frame that answers it, or null. */
	String handle(String command) {
		received.add(command);
		int n = command.length();
		if (n >= 5 && command.startsWith("SKEY", n - 5)) {
			key(command.charAt(n - 1));
		} else if (command.endsWith("GVOL")) {
			return "AVOL" + (char) volume + "\n";
		} else if (command.endsWith("GSRC")) {
			return "ASRC" + input + "\n";
		} else if (command.endsWith("GGAN")) {
			return "AGAN" + gain + "\n";
		} else {
			int at = command.lastIndexOf("SVOL");
			String digits = at < 0 ? "" : command.substring(at + 4);
			if (digits.matches("[0-9]+")) {
				volume = Math.max(VOL_MAX, Math.min(VOL_MIN, Integer.parseInt(digits)));
			}
		}
		return null;
	}

	private void key(char key) {
		switch (key) {
		case 19: // volume up
		case 21: // volume up, repeated
			volume = Math.max(VOL_MAX, volume - 1);
			break;
		case 23: // volume down
		case 24: // volume down, repeated
			volume = Math.min(VOL_MIN, volume + 1);
			break;
		default:
			if (key >= '0' && key <= '7') {
				input = INPUT_OF_KEY[key - '0'];
			}
		}
	}

	private static void pause() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static String text(byte[] command) {
		return new String(command, 0, command.length - 1, StandardCharsets.ISO_8859_1);
	}
}
