package jp.co.velrotra.smartedge.smartedgecommon.device.LowVoltageSmartMeter;

import jp.co.velrotra.smartedge.smartedgecommon.device.IDeviceCommand;

/**
 * Command interface for the low voltage smart meter.
 *
 */
public interface ILVSMCommand extends IDeviceCommand{

}
