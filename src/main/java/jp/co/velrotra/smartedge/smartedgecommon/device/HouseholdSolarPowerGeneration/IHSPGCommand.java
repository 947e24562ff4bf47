/*
 * Marker interface that adds nothing to IDeviceCommand; HSPGCommand implements it.
 */
package jp.co.velrotra.smartedge.smartedgecommon.device.HouseholdSolarPowerGeneration;

import jp.co.velrotra.smartedge.smartedgecommon.device.IDeviceCommand;

public interface IHSPGCommand extends IDeviceCommand{
}
