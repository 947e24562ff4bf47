package jp.co.velrotra.smartedge.echonetlite.devices;

/**
 * ECHONET Lite low-voltage smart electric energy meter class (0288); the device class serves the
 * super-class properties 80, 83 and 88.
 */
public abstract class LowVoltageSmartMeter extends DeviceObjectSuperClass {

	public LowVoltageSmartMeter(String instanceCode) {
		super("0288", instanceCode);
	}
}
