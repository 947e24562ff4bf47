package jp.co.velrotra.smartedge.smartedgecommon.device.StorageBattery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import jp.co.velrotra.smartedge.GatewayTestSupport;
import jp.co.velrotra.smartedge.smartedgecommon.device.DeviceObjectConfig;
import stubs.ModbusDeviceStandIn;

class SBCommandSmaTest extends GatewayTestSupport {

	private static SBCommandSma battery;

	@BeforeAll
	static void start() throws Exception {
		startDevice();
		battery = new SBCommandSma();
		startProcess(battery);
		battery.setIpAddress(LOCALHOST);
	}

	@Test
	void setIpAddressSetsFaultStatusByConnection() throws Exception {
		battery.setMondbusOff();
		System.setProperty("modbus.port", String.valueOf(modbusPort + 1));
		battery.setIpAddress(LOCALHOST);
		assertEquals("41", battery.getAbnormalState());
		System.setProperty("modbus.port", String.valueOf(modbusPort));
		battery.setIpAddress(LOCALHOST);
		assertEquals("42", battery.getAbnormalState());
	}

	@Test
	void identificationNumberCarriesThePcsNumber() throws Exception {
		DeviceObjectConfig config = new DeviceObjectConfig();
		// The PCS number 0x2b ends up as the last byte of the identification number 83.
		config.pcsNo = 0x2b;
		battery.setConfig(config);
		assertEquals("fe000100" + "0".repeat(24) + "2b", request("027dd1", 0x62, "83").get("83"));
	}

	@Test
	void statusFollowsInputRegister200() {
		setInput(201, 0);
		assertEquals("31", battery.getStatus());
		assertFalse(battery.isConnect());
		setInput(201, 307);
		assertEquals("30", battery.getStatus());
		assertTrue(battery.isConnect());
	}

	@Test
	void operationStatusOnOff() {
		battery.setToAppOperationStatusOff();
		assertEquals("31", battery.operationStatus);
		battery.setToAppOperationStatusOn();
		assertEquals("30", battery.operationStatus);
	}

	@Test
	void checkAllDataAnnouncesChangesAndReadsTheLocation() throws Exception {
		config(1, 28, "3a");
		battery.checkAllData();
		// The value 77 in holding register 726 is announced as A6 = 0000004d, which is 77 in hex.
		setHolding(726, 77);
		battery.checkAllData();
		assertInf("027dd1", "A6", "0000004d");
		assertEquals("3a", request("027dd1", 0x62, "81").get("81"));
		config(1, 28, "00");
	}

	@Test
	void getAnswersValuesComputedFromTheRegisters() throws Exception {
		Map<String, String> reply = request("027dd1", 0x62, "A0", "A4", "A8", "E2", "E4", "CF", "D0", "98", "9F");
		assertEquals("72", reply.get("ESV"));
		// Values are in hex: A0 is 10000, A4 is 4999, A8 is 123456 and E2 is 5000.
		assertEquals("00002710", reply.get("A0"));
		assertEquals("00001387", reply.get("A4"));
		assertEquals("0001e240", reply.get("A8"));
		assertEquals("00001388", reply.get("E2"));
		assertEquals("32", reply.get("E4"));
		assertEquals("42", reply.get("CF"));
		assertEquals("00002710", reply.get("D0"));
		// Only the first four hex digits are checked, which hold the current year.
		assertEquals(String.format("%04x", java.time.LocalDate.now().getYear()), reply.get("98").substring(0, 4));
		// more than 15 properties: a bitmap, in which D0 is byte 1 bit 5
		String map = reply.get("9F");
		assertEquals(34, map.length());
		assertTrue((Integer.parseInt(map.substring(2, 4), 16) & 0x20) != 0);
	}

	@Test
	void notAvailableAndOutOfRangeRegistersKeepTheCodesAndWidths() throws Exception {
		setHolding(1258, 0xFFFF); // working operation status 0xFFFFFFFF
		setHolding(1259, 0xFFFF);
		setHolding(8, 0xFFFF); // system-interconnected type 0xFFFFFFFF
		setHolding(9, 0xFFFF);
		setInput(845, 0); // empty battery
		Map<String, String> reply = request("027dd1", 0x62, "CF", "DB", "E8");
		assertEquals("40", reply.get("CF"));
		assertEquals("02", reply.get("DB"));
		assertEquals("00000000", reply.get("E8"));
		setInput(845, 100); // full battery
		assertEquals("00000000", request("027dd1", 0x62, "E7").get("E7"));
		// Sets the changed registers back to fixed values so that other tests read the usual data.
		setHolding(1258, 0);
		setHolding(1259, 2289);
		setHolding(8, 0);
		setHolding(9, 235);
		setInput(845, 50);
	}

	@Test
	void setCWritesTheDeviceOrRefuses() throws Exception {
		// Hex 32 is 50 and lands in holding register 726; hex 65, that is 101, is refused, the
		// reply echoes 65 and the register keeps 50.
		assertEquals("71", request("027dd1", 0x61, "A6=32").get("ESV"));
		assertEquals(50, holding(726));
		Map<String, String> refused = request("027dd1", 0x61, "A6=65");
		assertEquals("51", refused.get("ESV"));
		assertEquals("65", refused.get("A6"));
		assertEquals(50, holding(726));

		// amounts of two bytes: the upper register gets 0
		assertEquals("71", request("027dd1", 0x61, "AA=07d0").get("ESV"));
		// Hex 07d0 is 2000, so register 801 gets 0 and register 803 gets 2000.
		assertEquals(0, holding(801));
		assertEquals(2000, holding(803));
		assertEquals("71", request("027dd1", 0x61, "AB=03e8").get("ESV"));

		assertEquals("71", request("027dd1", 0x61, "DA=43").get("ESV"));
		// The code 43 is written to holding register 236 as 0x8F2.
		assertEquals(0x8F2, holding(236));

		assertEquals("71", request("027dd1", 0x61, "81=3b").get("ESV"));
		// A write of 81 stores the location in the configuration, where it reads back as 3b.
		assertEquals("3b", config(1, 28, null));
		config(1, 28, "00");
	}

	@Test
	void aDeviceThatStopsAnsweringIsReconnected() throws Exception {
		ModbusSlaveFactory.close(device);
		assertEquals("31", battery.getStatus());
		assertEquals("41", battery.getAbnormalState());
		device = ModbusDeviceStandIn.start(modbusPort, "stubs/device-registers.txt");
		assertEquals("30", battery.getStatus());
		assertEquals("42", battery.getAbnormalState());
	}
}
