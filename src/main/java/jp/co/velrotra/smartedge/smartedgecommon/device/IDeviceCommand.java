/*
 * Device driver contract: set an address and configuration, report status and connection, expose
 * the ECHONET Lite object, switch operation on or off, and check all data.
 */
package jp.co.velrotra.smartedge.smartedgecommon.device;

import jp.co.velrotra.smartedge.echonetlite.devices.DeviceObjectSuperClass;

public interface IDeviceCommand {

	void setIpAddress(byte[] insAddr);

	void setConfig(DeviceObjectConfig deviceObjectConfig);

	String getStatus();

	boolean isConnect();

	DeviceObjectSuperClass getEchonetLiteObject();

	boolean setToAppOperationStatusOn();

	boolean setToAppOperationStatusOff();

	void checkAllData();

}
