/*
 * Extends the super-class tables with the solar power class's EPCs. initPorpMaps adds them to the
 * Get, Set and announcement maps, and getProperty and setProperty send each EPC to a hook that
 * gives null or false until a device class overrides it. Any other EPC falls back to the super
 * class, and the Informer adds the B1 announcement.
 */
package jp.co.velrotra.smartedge.echonetlite.devices;

/**
 * ECHONET Lite household solar power generation class (0279).
 */
public abstract class HouseholdSolarPowerGenerationClass extends DeviceObjectSuperClass {

	public HouseholdSolarPowerGenerationClass(String instanceCode) {
		super("0279", instanceCode);
	}

	/**
	 * Runs from the super-class constructor; the 12 super-class Get EPCs plus these 16 make 28, so
	 * 9F goes out as a bitmap with count 1c.
	 */
	@Override
	public void initPorpMaps() {
		super.initPorpMaps();
		addMapGetProps("A0", "A1", "A2", "B0", "B1", "B2", "B4", "C1", "C2", "C3", "C4", "D0", "D1", "E0", "E1",
				"E8");
		// The Set map then holds 80, 81, A0, A1 and C1, five entries, so 9E is sent as a plain
		// list.
		addMapSetProps("A0", "A1", "C1");
		addMapInfProps("B1");
	}

	/**
	 * Reached only through get(), after the EPC passed the Get map check; a null from here becomes
	 * Get_SNA.
	 */
	@Override
	protected String getProperty(String epc) {
		switch (epc) {
		case "A0":
			return getFromAppOutputLimitSetting1();
		case "A1":
			return getFromAppOutputLimitSetting2();
		case "A2":
			return getFromAppSurplusPurchaseControlFunctinoSetting();
		case "B0":
			return getFromAppOutputControlSchedule();
		case "B1":
			return getFromAppNextAccessDateTime();
		case "B2":
			return getFromAppSurplusPurchaseControlFunctionType();
		case "B4":
			return getFromAppUpperLimitClipSettingValue();
		case "C1":
			return getFromAppFitContractType();
		case "C2":
			return getFromAppSelfConsumptionType();
		case "C3":
			return getFromAppEquipmentCertificationCapacity();
		case "C4":
			return getFromAppConversionFactor();
		case "D0":
			return getFromAppSystemInterconnectedType();
		case "D1":
			return getFromAppOutputSuppressionStatsu();
		case "E0":
			return getFromAppMeasuredInstantaneousAmountOfElectricityGenerated();
		case "E1":
			return getFromAppMeasuredCumulativeAmountOfEnergyGenerated();
		case "E8":
			return getFromAppRatedPowerGenerationOutputSystemInterconnected();
		default:
			return super.getProperty(epc);
		}
	}

	/**
	 * Reached only through set() after the Set map check; unlike 80, A0, A1 and C1 reach their
	 * setters with no EDT check.
	 */
	@Override
	protected boolean setProperty(String epc, String edt) {
		switch (epc) {
		case "A0":
			return setToAppOutputLimitSetting1(edt);
		case "A1":
			return setToAppOutputLimitSetting2(edt);
		case "C1":
			return setToAppFitContractType(edt);
		default:
			return super.setProperty(epc, edt);
		}
	}

	/**
	 * These default hooks give null or false, so a Get or SetC of the EPC fails until a device
	 * class overrides it.
	 */
	protected String getFromAppOutputLimitSetting1() {
		return null;
	}

	protected boolean setToAppOutputLimitSetting1(String edt) {
		return false;
	}

	protected String getFromAppOutputLimitSetting2() {
		return null;
	}

	protected boolean setToAppOutputLimitSetting2(String edt) {
		return false;
	}

	protected String getFromAppSurplusPurchaseControlFunctinoSetting() {
		return null;
	}

	protected String getFromAppOutputControlSchedule() {
		return null;
	}

	protected String getFromAppNextAccessDateTime() {
		return null;
	}

	protected String getFromAppSurplusPurchaseControlFunctionType() {
		return null;
	}

	protected String getFromAppUpperLimitClipSettingValue() {
		return null;
	}

	protected String getFromAppFitContractType() {
		return null;
	}

	protected boolean setToAppFitContractType(String edt) {
		return false;
	}

	protected String getFromAppSelfConsumptionType() {
		return null;
	}

	protected String getFromAppEquipmentCertificationCapacity() {
		return null;
	}

	protected String getFromAppConversionFactor() {
		return null;
	}

	protected String getFromAppSystemInterconnectedType() {
		return null;
	}

	protected String getFromAppOutputSuppressionStatsu() {
		return null;
	}

	protected String getFromAppMeasuredInstantaneousAmountOfElectricityGenerated() {
		return null;
	}

	protected String getFromAppMeasuredCumulativeAmountOfEnergyGenerated() {
		return null;
	}

	protected String getFromAppRatedPowerGenerationOutputSystemInterconnected() {
		return null;
	}

	@Override
	public Informer inf() {
		return new Informer();
	}

	/**
	 * reqInfNextAccessDateTime returns this subtype, so it has to come before any inherited reqInf
	 * call in a chain, because those return the super-class Informer type.
	 */
	public class Informer extends DeviceObjectSuperClass.Informer {

		public Informer reqInfNextAccessDateTime() {
			req("B1");
			return this;
		}
	}
}
