package jp.co.velrotra.smartedge;

import static org.junit.jupiter.api.Assertions.fail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;

import jp.co.velrotra.smartedge.echonetlite.EchonetLiteProcess;
import jp.co.velrotra.smartedge.echonetlite.devices.DeviceObjectSuperClass;
import jp.co.velrotra.smartedge.smartedgecommon.database.SEDatabaseManager;
import stubs.ModbusDeviceStandIn;

/**
 * The stand-in device on a free port, an ECHONET Lite process on a free port and a UDP socket that
 * plays the home energy controller (requests from one socket, INF frames heard on another).
 */
public abstract class GatewayTestSupport {

	protected static final byte[] LOCALHOST = { 127, 0, 0, 1 };
	protected static int modbusPort;
	protected static ModbusSlave device;
	private static DatagramSocket controller;
	private static DatagramSocket infListener;
	private static int tid = 0;

	/** Starts the stand-in device and points the settings at it and at the controller. */
	protected static void startDevice() throws Exception {
		try (DatagramSocket free = new DatagramSocket(0);
				java.net.ServerSocket freeTcp = new java.net.ServerSocket(0)) {
			System.setProperty("el.port", String.valueOf(free.getLocalPort()));
			modbusPort = freeTcp.getLocalPort();
		}
		System.setProperty("modbus.port", String.valueOf(modbusPort));
		device = ModbusDeviceStandIn.start(modbusPort, "stubs/device-registers.txt");
		controller = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		infListener = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		System.setProperty("el.inf.address", "127.0.0.1");
		System.setProperty("el.inf.port", String.valueOf(infListener.getLocalPort()));
	}

	protected static void startProcess(DeviceObjectSuperClass object) throws Exception {
		EchonetLiteProcess process = new EchonetLiteProcess();
		process.register(object);
		process.start();
	}

	protected static void setHolding(int register, int value) {
		device.getProcessImage(1).getRegister(register).setValue(value);
	}

	protected static void setInput(int register, int value) {
		((SimpleInputRegister) device.getProcessImage(1).getInputRegister(register)).setValue(value);
	}

	protected static int holding(int register) {
		return device.getProcessImage(1).getRegister(register).getValue();
	}

	/**
	 * Sends a Get (62) or SetC (61) frame and returns the reply: "ESV", then each EPC with its EDT;
	 * null when nothing answers within 2 s.
	 * @param props "E4" for a Get, "A6=32" for a SetC
	 */
	protected static Map<String, String> request(String deoj, int esv, String... props) throws Exception {
		StringBuilder frame = new StringBuilder(String.format("1081%04x05ff01%s%02x%02x", ++tid, deoj, esv, props.length));
		for (String prop : props) {
			String[] epcEdt = (prop + "=").split("=");
			String edt = epcEdt.length > 1 ? epcEdt[1] : "";
			frame.append(epcEdt[0]).append(String.format("%02x", edt.length() / 2)).append(edt);
		}
		byte[] data = new byte[frame.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(frame.substring(i * 2, i * 2 + 2), 16);
		}
		controller.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(),
				Integer.getInteger("el.port")));
		controller.setSoTimeout(2000);
		try {
			return receive(controller);
		} catch (SocketTimeoutException e) {
			return null;
		}
	}

	/** Waits up to 10 s for an INF frame that carries epc with the value edt. */
	protected static void assertInf(String seoj, String epc, String edt) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		infListener.setSoTimeout(10000);
		while (System.currentTimeMillis() < end) {
			Map<String, String> inf = receive(infListener);
			if ("73".equals(inf.get("ESV")) && seoj.equals(inf.get("SEOJ")) && edt.equals(inf.get(epc))) {
				return;
			}
		}
		fail("no INF of " + epc + " = " + edt + " from " + seoj);
	}

	private static Map<String, String> receive(DatagramSocket socket) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
		socket.receive(packet);
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < packet.getLength(); i++) {
			hex.append(String.format("%02x", packet.getData()[i]));
		}
		Map<String, String> ret = new LinkedHashMap<>();
		ret.put("SEOJ", hex.substring(8, 14));
		ret.put("ESV", hex.substring(20, 22));
		for (int i = 0, pos = 24; i < Integer.parseInt(hex.substring(22, 24), 16); i++) {
			int pdc = Integer.parseInt(hex.substring(pos + 2, pos + 4), 16);
			ret.put(hex.substring(pos, pos + 2).toUpperCase(), hex.substring(pos + 4, pos + 4 + pdc * 2));
			pos += 4 + pdc * 2;
		}
		return ret;
	}

	/** Reads or, with a value, writes the name of config_info (group_id, child_id). */
	protected static String config(int groupId, int childId, String value) throws Exception {
		try (Connection conn = SEDatabaseManager.getInstance().getConnection(false);
				PreparedStatement update = conn.prepareStatement(
						"UPDATE public.config_info SET name = ? WHERE group_id = ? AND child_id = ?");
				PreparedStatement select = conn.prepareStatement(
						"SELECT name FROM public.config_info WHERE group_id = ? AND child_id = ?")) {
			if (value != null) {
				update.setString(1, value);
				update.setInt(2, groupId);
				update.setInt(3, childId);
				update.executeUpdate();
			}
			select.setInt(1, groupId);
			select.setInt(2, childId);
			ResultSet rs = select.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
