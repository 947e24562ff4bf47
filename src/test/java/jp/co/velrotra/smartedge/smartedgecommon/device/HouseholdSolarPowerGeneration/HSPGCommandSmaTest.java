package jp.co.velrotra.smartedge.smartedgecommon.device.HouseholdSolarPowerGeneration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.co.velrotra.smartedge.GatewayTestSupport;
import jp.co.velrotra.smartedge.smartedgecommon.Settings;

class HSPGCommandSmaTest extends GatewayTestSupport {

	private static HSPGCommandSma solar;

	@BeforeAll
	static void start() throws Exception {
		startDevice();
		solar = new HSPGCommandSma();
		startProcess(solar);
		solar.setIpAddress(LOCALHOST);
	}

	@Test
	void setIpAddressAndStatusFollowTheDevice() {
		solar.setMondbusOff();
		System.setProperty("modbus.port", String.valueOf(modbusPort + 1));
		solar.setIpAddress(LOCALHOST);
		assertEquals("41", solar.getAbnormalState());
		System.setProperty("modbus.port", String.valueOf(modbusPort));
		solar.setIpAddress(LOCALHOST);
		assertEquals("42", solar.getAbnormalState());

		assertEquals("30", solar.getStatus());
		assertTrue(solar.isConnect());
		// Input register 201 drives the status: 306 gives stopped, 31, and 307 gives running, 30,
		// which the test's last line sets again.
		setInput(201, 306);
		assertEquals("31", solar.getStatus());
		assertFalse(solar.isConnect());
		setInput(201, 307);
	}

	@Test
	void operationStatusOnOff() {
		solar.setToAppOperationStatusOff();
		assertEquals("31", solar.operationStatus);
		solar.setToAppOperationStatusOn();
		assertEquals("30", solar.operationStatus);
	}

	@Test
	void checkAllDataFollowsTheDeviceAndReadsTheLocation() throws Exception {
		config(1, 28, "4c");
		// The first pass sets a baseline, so the second pass, after register 201 drops to 0, is
		// expected to announce operation status 31 and fault 41.
		solar.checkAllData();
		setInput(201, 0);
		solar.checkAllData();
		assertInf("0279d2", "80", "31");
		assertInf("0279d2", "88", "41");
		setInput(201, 307);
		solar.checkAllData();
		assertEquals("30", solar.operationStatus);
		assertEquals("42", solar.getAbnormalState());
		assertEquals("4c", request("0279d2", 0x62, "81").get("81"));
		// a database without config_info: the location stays
		System.setProperty("db.url", Settings.get("db.url", null).replace("/smartedge", "/postgres"));
		solar.checkAllData();
		System.clearProperty("db.url");
		assertEquals("4c", request("0279d2", 0x62, "81").get("81"));
		config(1, 28, "00");
	}

	@Test
	void getAnswersValuesComputedFromTheRegisters() throws Exception {
		Map<String, String> reply = request("0279d2", 0x62, "E0", "E1", "E8", "D1", "B0");
		// Register values come back in hex: E0 is 3200, E1 is 12345 and E8 is 5500.
		assertEquals("72", reply.get("ESV"));
		assertEquals("0c80", reply.get("E0"));
		assertEquals("00003039", reply.get("E1"));
		assertEquals("157c", reply.get("E8"));
		assertEquals("44", reply.get("D1"));
		LocalDate today = LocalDate.now();
		String date = String.format("%04x%02x%02x", today.getYear(), today.getMonthValue(), today.getDayOfMonth());
		// B0 is the date as year, month and day in hex, followed by 96 bytes of 0x64.
		assertEquals(date + "64".repeat(96), reply.get("B0"));
	}

	@Test
	void setCWritesTheDeviceOrRefuses() throws Exception {
		// Hex 32 is 50, which is written to holding register 214; hex 65, that is 101, is refused
		// and the register keeps 50.
		assertEquals("71", request("0279d2", 0x61, "A0=32").get("ESV"));
		assertEquals(50, holding(214));
		assertEquals("51", request("0279d2", 0x61, "A0=65").get("ESV"));
		assertEquals(50, holding(214));
		setHolding(214, 100);
		assertEquals("71", request("0279d2", 0x61, "A1=c544").get("ESV"));
		assertEquals("c544", request("0279d2", 0x62, "A1").get("A1"));

		assertEquals("71", request("0279d2", 0x61, "C1=43").get("ESV"));
		assertEquals("51", request("0279d2", 0x61, "C1=41").get("ESV"));
	}
}
