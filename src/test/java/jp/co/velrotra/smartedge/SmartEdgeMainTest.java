package jp.co.velrotra.smartedge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class SmartEdgeMainTest extends GatewayTestSupport {

	@Test
	void theStartedGatewayAnswersTheBatteryStateOfCharge() throws Exception {
		startDevice();
		System.setProperty("device.address", "127.0.0.1");
		Thread gateway = new Thread(() -> {
			try {
				SmartEdgeMain.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		gateway.setDaemon(true);
		gateway.start();
		Map<String, String> reply = null;
		// The gateway needs time to come up, so the request is repeated up to 15 times until one
		// gets a reply.
		for (int i = 0; i < 15 && reply == null; i++) {
			reply = request("027dd1", 0x62, "E4");
		}
		assertEquals("32", reply.get("E4"));
	}
}
