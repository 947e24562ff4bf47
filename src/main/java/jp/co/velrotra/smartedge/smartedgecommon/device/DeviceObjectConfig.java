package jp.co.velrotra.smartedge.smartedgecommon.device;

/**
 * Configuration handed to each device command through setConfig.
 */
public class DeviceObjectConfig {

	/** PCS番号（識別番号の末尾） */
	public int pcsNo;
}
