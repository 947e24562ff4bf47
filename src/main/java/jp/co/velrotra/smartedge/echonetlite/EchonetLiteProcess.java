package jp.co.velrotra.smartedge.echonetlite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.velrotra.smartedge.echonetlite.devices.DeviceObjectSuperClass;
import jp.co.velrotra.smartedge.smartedgecommon.Settings;

/**
 * The ECHONET Lite process: holds the registered device objects, answers the Get and SetC frames
 * addressed to them on UDP port el.port (default 3610), and sends their INF frames to
 * el.inf.address and el.inf.port (defaults 224.0.23.0 and 3610).
 */
public class EchonetLiteProcess {

	private static final String CONTROLLER_EOJ = "05FF01";

	private final Map<String, DeviceObjectSuperClass> objects = new ConcurrentHashMap<>();
	private final SocketAddress infAddress = new InetSocketAddress(Settings.get("el.inf.address", "224.0.23.0"),
			Settings.getInt("el.inf.port", 3610));
	private DatagramSocket socket;
	private volatile boolean running = false;
	private int tid = 0;

	public void register(DeviceObjectSuperClass object) {
		object.setElProcess(this);
		objects.put(object.getEoj(), object);
	}

	public synchronized void start() throws IOException {
		socket = new DatagramSocket(Settings.getInt("el.port", 3610));
		running = true;
		Thread receiver = new Thread(this::receive, "echonet-lite");
		receiver.setDaemon(true);
		receiver.start();
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Sends one INF frame from eoj to the controller.
	 * @param props EPC and EDT (hex) pairs; a null EDT goes with PDC 0
	 */
	public void sendInf(String eoj, List<String[]> props) throws IOException {
		int infTid;
		synchronized (this) {
			infTid = tid = (tid + 1) & 0xFFFF;
		}
		send(infTid >> 8, infTid, eoj, CONTROLLER_EOJ, 0x73, props, infAddress);
	}

	private void receive() {
		byte[] buf = new byte[1500];
		while (running) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				answer(packet.getData(), packet.getLength(), packet.getSocketAddress());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Answers a Get or SetC frame addressed to a registered object; any other frame is dropped.
	 */
	private void answer(byte[] d, int length, SocketAddress from) throws IOException {
		if (length < 12 || d[0] != 0x10 || d[1] != (byte) 0x81) {
			return;
		}
		DeviceObjectSuperClass object = objects.get(hex(d, 7, 3).toUpperCase());
		int esv = d[10] & 0xFF;
		if (object == null || (esv != 0x61 && esv != 0x62)) {
			return;
		}
		List<String[]> props = new ArrayList<>();
		boolean ok = true;
		for (int i = 0, pos = 12; i < (d[11] & 0xFF) && pos + 1 < length; i++) {
			String epc = hex(d, pos, 1).toUpperCase();
			String edt = hex(d, pos + 2, d[pos + 1] & 0xFF);
			pos += 2 + (d[pos + 1] & 0xFF);
			String value;
			if (esv == 0x62) {
				value = object.get(epc);
				ok &= value != null;
			} else {
				boolean set = object.set(epc, edt);
				ok &= set;
				value = set ? null : edt;
			}
			props.add(new String[] { epc, value });
		}
		int reply = esv == 0x62 ? (ok ? 0x72 : 0x52) : (ok ? 0x71 : 0x51);
		send(d[2], d[3], object.getEoj(), hex(d, 4, 3), reply, props, from);
	}

	private void send(int tid1, int tid2, String seoj, String deoj, int esv, List<String[]> props,
			SocketAddress to) throws IOException {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0x10);
		frame.write(0x81);
		frame.write(tid1);
		frame.write(tid2);
		frame.writeBytes(bytes(seoj + deoj));
		frame.write(esv);
		frame.write(props.size());
		for (String[] prop : props) {
			byte[] edt = prop[1] == null ? new byte[0] : bytes(prop[1]);
			frame.writeBytes(bytes(prop[0]));
			frame.write(edt.length);
			frame.writeBytes(edt);
		}
		byte[] data = frame.toByteArray();
		socket.send(new DatagramPacket(data, data.length, to));
	}

	private static String hex(byte[] data, int offset, int length) {
		StringBuilder ret = new StringBuilder();
		for (int i = offset; i < offset + length && i < data.length; i++) {
			ret.append(String.format("%02x", data[i]));
		}
		return ret.toString();
	}

	/**
	 * Hex string to bytes; an odd number of digits is read with a leading 0.
	 */
	private static byte[] bytes(String hex) {
		if (hex.length() % 2 != 0) {
			hex = "0" + hex;
		}
		byte[] ret = new byte[hex.length() / 2];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return ret;
	}
}
