/*
 * Checks the low-voltage smart meter object, which joins the shared ModbusManager connection. One
 * meter instance serves all tests, which set operation status and fault state and read them back
 * through get and set requests.
 */
package jp.co.velrotra.smartedge.smartedgecommon.device.LowVoltageSmartMeter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.co.velrotra.smartedge.GatewayTestSupport;
import jp.co.velrotra.smartedge.smartedgecommon.device.ModbusManager;

class LVSMCommandImplTest extends GatewayTestSupport {

	private static LVSMCommandImpl meter;

	@BeforeAll
	static void start() throws Exception {
		startDevice();
		meter = new LVSMCommandImpl();
		startProcess(meter);
	}

	@Test
	void setIpAddressJoinsTheSharedConnection() throws Exception {
		// With the manager off, setIpAddress finds no connection and sets fault 41; once an
		// instance for localhost exists, the same call sets 42 and uses that very instance.
		ModbusManager.setOff();
		meter.setIpAddress(null);
		assertEquals("41", meter.abnormalState);
		ModbusManager shared = ModbusManager.getInstance(LOCALHOST);
		meter.setIpAddress(null);
		assertEquals("42", meter.abnormalState);
		assertSame(shared, meter.getModbus());
	}

	@Test
	void operationStatusAndItsProperties() throws Exception {
		meter.setToAppOperationStatusOn();
		assertEquals("30", meter.getStatus());
		assertTrue(meter.isConnect());
		meter.abnormalState = "41";
		Map<String, String> reply = request("0288d3", 0x62, "80", "83", "88", "9D");
		assertEquals("72", reply.get("ESV"));
		assertEquals("30", reply.get("80"));
		// The identification number is 17 bytes, or 34 hex digits.
		assertEquals("fe" + "0".repeat(31) + "1", reply.get("83"));
		assertEquals("41", reply.get("88"));
		// fewer than 16 properties: the list form
		assertEquals("03808188", reply.get("9D"));

		meter.setToAppOperationStatusOff();
		assertEquals("31", meter.getStatus());
		assertFalse(meter.isConnect());
		// While operation is off, a write of 80 is refused with 51 and the status stays 31.
		assertEquals("51", request("0288d3", 0x61, "80=32").get("ESV"));
		assertEquals("31", meter.getStatus());
	}

	@Test
	void onlyMappedPropertiesOfRegisteredObjectsAreAnswered() throws Exception {
		Map<String, String> reply = request("0288d3", 0x62, "E0", "83");
		assertEquals("52", reply.get("ESV"));
		assertEquals("", reply.get("E0"));
		// E0 has no mapping, so it comes back empty and the whole reply is 52 while 83 is still
		// answered; the unregistered object 0288d4 gets no reply at all.
		assertEquals(34, reply.get("83").length());
		assertNull(request("0288d4", 0x62, "80"));
	}
}
