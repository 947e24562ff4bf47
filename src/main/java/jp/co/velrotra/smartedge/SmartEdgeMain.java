/*
 * Starts the gateway: the three device commands share one configuration, their ECHONET Lite
 * objects are registered on one process, and an endless loop then asks each command to check all
 * its data, pausing between rounds. Registration happens before the process starts, and the IP
 * address is handed out only after it runs.
 */
package jp.co.velrotra.smartedge;

import java.net.InetAddress;

import jp.co.velrotra.smartedge.echonetlite.EchonetLiteProcess;
import jp.co.velrotra.smartedge.smartedgecommon.Settings;
import jp.co.velrotra.smartedge.smartedgecommon.device.DeviceObjectConfig;
import jp.co.velrotra.smartedge.smartedgecommon.device.IDeviceCommand;
import jp.co.velrotra.smartedge.smartedgecommon.device.HouseholdSolarPowerGeneration.HSPGCommandSma;
import jp.co.velrotra.smartedge.smartedgecommon.device.LowVoltageSmartMeter.LVSMCommandImpl;
import jp.co.velrotra.smartedge.smartedgecommon.device.StorageBattery.SBCommandSma;

/**
 * The gateway: sets the storage battery, solar and smart meter commands going on one ECHONET Lite
 * process, then checks all their data every check.interval seconds until it is stopped.
 */
public class SmartEdgeMain {

	public static void main(String[] args) throws Exception {
		byte[] addr = InetAddress.getByName(Settings.get("device.address", null)).getAddress();
		DeviceObjectConfig config = new DeviceObjectConfig();
		config.pcsNo = Settings.getInt("pcs.no", 1);
		IDeviceCommand[] commands = { new SBCommandSma(), new HSPGCommandSma(), new LVSMCommandImpl() };

		EchonetLiteProcess process = new EchonetLiteProcess();
		for (IDeviceCommand command : commands) {
			command.setConfig(config);
			// Registering also gives the object this process, which its Informer needs before it
			// can send an INF frame.
			process.register(command.getEchonetLiteObject());
		}
		process.start();
		for (IDeviceCommand command : commands) {
			command.setIpAddress(addr);
		}
		while (true) {
			for (IDeviceCommand command : commands) {
				try {
					command.checkAllData();
				} catch (Exception e) {
					// A failing command is only printed, so the others still run this round and
					// the loop goes on.
					e.printStackTrace();
				}
			}
			// check.interval is read again each round and counted in seconds; the long factor
			// keeps the product in long, so the default 10 gives 10000 ms.
			Thread.sleep(Settings.getInt("check.interval", 10) * 1000L);
		}
	}
}
