package jp.co.velrotra.smartedge.smartedgecommon.device.LowVoltageSmartMeter;

/**
 * Concrete low voltage smart meter command.
 *
 */
public class LVSMCommandImpl extends LVSMCommand {

}
