/*
 * Storage-battery command contract that adds nothing beyond the inherited device command methods.
 */
package jp.co.velrotra.smartedge.smartedgecommon.device.StorageBattery;

import jp.co.velrotra.smartedge.smartedgecommon.device.IDeviceCommand;

public interface ISBCommand extends IDeviceCommand{
	
	// 他は親クラス（IDeviceCommand）参照のこと。

}
