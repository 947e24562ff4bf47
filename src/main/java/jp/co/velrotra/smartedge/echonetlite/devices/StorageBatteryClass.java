/*
 * Extends the super-class tables with the storage battery class's EPCs. initPorpMaps adds them to
 * the Get, Set and announcement maps, getProperty and setProperty send each EPC to a hook, and
 * other EPCs fall back to the super class. Each hook gives null or false until a device class
 * overrides it. DA alone is checked by a validation hook before its setter runs, and the Informer
 * adds chainable requests for the nine announced EPCs.
 */
package jp.co.velrotra.smartedge.echonetlite.devices;

/**
 * ECHONET Lite storage battery class (027D). D0 is dispatched but left out of the Get map: the
 * device class adds it.
 */
public abstract class StorageBatteryClass extends DeviceObjectSuperClass {

	public StorageBatteryClass(String instanceCode) {
		super("027D", instanceCode);
	}

	/**
	 * Runs from the super-class constructor. EPCs must be two uppercase hex digits, because
	 * incoming EPCs are uppercased before the map lookup and the sorted sets then follow numeric
	 * order.
	 */
	@Override
	public void initPorpMaps() {
		super.initPorpMaps();
		// The Get map then holds 12 plus these 26, 38 EPCs, so 9F is a bitmap with count 26; A6,
		// for example, sets bit 2 of byte 6, giving 04.
		addMapGetProps("A0", "A1", "A2", "A3", "A4", "A5", "A6", "A7", "A8", "A9", "AA", "AB", "C7", "C8", "C9",
				"CF", "D3", "D6", "D8", "DA", "DB", "E2", "E4", "E6", "E7", "E8");
		// Nine Set EPCs stay below 16, so 9E is a list of the sorted EPCs: 098081a6a7aaabdae7e8.
		addMapSetProps("A6", "A7", "AA", "AB", "DA", "E7", "E8");
		// The announcement map holds 80, 81 and 88 plus these nine, 12 EPCs, so 9D is sent as a
		// list.
		addMapInfProps("A6", "A7", "AA", "AB", "CF", "DA", "E6", "E7", "E8");
	}

	/**
	 * Called only after get() found the EPC in the Get map; a null result becomes Get_SNA and, in
	 * an INF frame, PDC 0.
	 */
	@Override
	protected String getProperty(String epc) {
		switch (epc) {
		case "A0":
			return getFromAppAcEffectiveCapacityCharging();
		case "A1":
			return getFromAppAcEffectiveCapacityDischarging();
		case "A2":
			return getFromAppAcChargiableCapacity();
		case "A3":
			return getFromAppAcDischargiableCapacity();
		case "A4":
			return getFromAppAcChargiableElectricEnergy();
		case "A5":
			return getFromAppAcDischargiableElectricEnergy();
		case "A6":
			return getFromAppAcChargeUpperLimitSetting();
		case "A7":
			return getFromAppAcDischargeLowerLimitSetting();
		case "A8":
			return getFromAppAcMeasuredCumulativeChargingElectricEnergy();
		case "A9":
			return getFromAppAcMeasuredCumulativeDischargingElectricEnergy();
		case "AA":
			return getFromAppAcChargeAmountSettingValue();
		case "AB":
			return getFromAppAcDischargeAmountSettingValue();
		case "C7":
			return getFromAppAcRatedElectricEnergy();
		case "C8":
			return getFromAppMinMaxChargingElectricPower();
		case "C9":
			return getFromAppMinMaxDischargingElectricPower();
		case "CF":
			return getFromAppWorkingOperationStatus();
		// get() rejects D0 before dispatch, so this case is reached only once a device class has
		// added D0 to the Get map.
		case "D0":
			return getFromAppRatedElectricEnergy();
		case "D3":
			return getFromAppMeasuredInstantChargeDischargeElectricPower();
		case "D6":
			return getFromAppMeasuredCumulativeDischargingElectricEnergy();
		case "D8":
			return getFromAppMeasuredCumulativeChargingElectricEnergy();
		case "DA":
			return getFromAppOperationModeSetting();
		case "DB":
			return getFromAppSystemInterconnectedType();
		case "E2":
			return getFromAppRemainingStoredElectricity1();
		case "E4":
			return getFromAppRemainingStoredElectricity3();
		case "E6":
			return getFromAppBatteryType();
		case "E7":
			return getFromAppChargingAmountSetting1();
		case "E8":
			return getFromAppDischargingAmountSetting1();
		default:
			return super.getProperty(epc);
		}
	}

	/**
	 * Called only after set() found the EPC in the Set map; a false result becomes SetC_SNA with
	 * the EDT echoed back.
	 */
	@Override
	protected boolean setProperty(String epc, String edt) {
		switch (epc) {
		case "A6":
			return setToAppAcChargeUpperLimitSetting(edt);
		case "A7":
			return setToAppAcDischargeLowerLimitSetting(edt);
		case "AA":
			return setToAppAcChargeAmountSettingValue(edt);
		case "AB":
			return setToAppAcDischargeAmountSettingValue(edt);
		case "DA":
			// The && stops at a failed check, so setToAppOperationModeSetting never sees an EDT
			// that isValidEdtOperationModeSetting rejected.
			return isValidEdtOperationModeSetting(edt) && setToAppOperationModeSetting(edt);
		case "E7":
			return setToAppChargingAmountSetting1(edt);
		case "E8":
			return setToAppDischargingAmountSetting1(edt);
		default:
			return super.setProperty(epc, edt);
		}
	}

	/**
	 * Each default hook gives null or false, so the EPC answers Get_SNA or SetC_SNA until a device
	 * class overrides it.
	 */
	protected String getFromAppAcEffectiveCapacityCharging() {
		return null;
	}

	protected String getFromAppAcEffectiveCapacityDischarging() {
		return null;
	}

	protected String getFromAppAcChargiableCapacity() {
		return null;
	}

	protected String getFromAppAcDischargiableCapacity() {
		return null;
	}

	protected String getFromAppAcChargiableElectricEnergy() {
		return null;
	}

	protected String getFromAppAcDischargiableElectricEnergy() {
		return null;
	}

	protected String getFromAppAcChargeUpperLimitSetting() {
		return null;
	}

	protected boolean setToAppAcChargeUpperLimitSetting(String edt) {
		return false;
	}

	protected String getFromAppAcDischargeLowerLimitSetting() {
		return null;
	}

	protected boolean setToAppAcDischargeLowerLimitSetting(String edt) {
		return false;
	}

	protected String getFromAppAcMeasuredCumulativeChargingElectricEnergy() {
		return null;
	}

	protected String getFromAppAcMeasuredCumulativeDischargingElectricEnergy() {
		return null;
	}

	protected String getFromAppAcChargeAmountSettingValue() {
		return null;
	}

	protected boolean setToAppAcChargeAmountSettingValue(String edt) {
		return false;
	}

	protected String getFromAppAcDischargeAmountSettingValue() {
		return null;
	}

	protected boolean setToAppAcDischargeAmountSettingValue(String edt) {
		return false;
	}

	protected String getFromAppAcRatedElectricEnergy() {
		return null;
	}

	protected String getFromAppMinMaxChargingElectricPower() {
		return null;
	}

	protected String getFromAppMinMaxDischargingElectricPower() {
		return null;
	}

	protected String getFromAppWorkingOperationStatus() {
		return null;
	}

	protected String getFromAppRatedElectricEnergy() {
		return null;
	}

	protected String getFromAppMeasuredInstantChargeDischargeElectricPower() {
		return null;
	}

	protected String getFromAppMeasuredCumulativeDischargingElectricEnergy() {
		return null;
	}

	protected String getFromAppMeasuredCumulativeChargingElectricEnergy() {
		return null;
	}

	protected String getFromAppOperationModeSetting() {
		return null;
	}

	protected boolean setToAppOperationModeSetting(String edt) {
		return false;
	}

	/**
	 * By default every EDT passes, so DA is accepted or refused by its setter alone.
	 */
	protected boolean isValidEdtOperationModeSetting(String edt) {
		return true;
	}

	protected String getFromAppSystemInterconnectedType() {
		return null;
	}

	protected String getFromAppRemainingStoredElectricity1() {
		return null;
	}

	protected String getFromAppRemainingStoredElectricity3() {
		return null;
	}

	protected String getFromAppBatteryType() {
		return null;
	}

	protected String getFromAppChargingAmountSetting1() {
		return null;
	}

	protected boolean setToAppChargingAmountSetting1(String edt) {
		return false;
	}

	protected String getFromAppDischargingAmountSetting1() {
		return null;
	}

	protected boolean setToAppDischargingAmountSetting1(String edt) {
		return false;
	}

	/**
	 * Returns this class's Informer so that callers can chain the battery requests below.
	 */
	@Override
	public Informer inf() {
		return new Informer();
	}

	/**
	 * req only appends the EPC without checking the announcement map, so any chained EPC is sent.
	 * Its value comes from get() at send time, and each method returns this subtype so that a
	 * chain can go on.
	 */
	public class Informer extends DeviceObjectSuperClass.Informer {

		public Informer reqInfAcChargeUpperLimitSetting() {
			req("A6");
			return this;
		}

		public Informer reqInfAcDischargeLowerLimitSetting() {
			req("A7");
			return this;
		}

		public Informer reqInfAcChargeAmountSettingValue() {
			req("AA");
			return this;
		}

		public Informer reqInfAcDischargeAmountSettingValue() {
			req("AB");
			return this;
		}

		public Informer reqInfWorkingOperationStatus() {
			req("CF");
			return this;
		}

		public Informer reqInfOperationModeSetting() {
			req("DA");
			return this;
		}

		public Informer reqInfBatteryType() {
			req("E6");
			return this;
		}

		public Informer reqInfChargingAmountSetting1() {
			req("E7");
			return this;
		}

		public Informer reqInfDischargingAmountSetting1() {
			req("E8");
			return this;
		}
	}
}
