/*
 * Serves storage-battery properties for the base class by reading and writing Modbus registers on
 * one slave unit, returning values as lowercase zero-padded hex strings. Input and holding reads
 * share one failure path: mark Modbus off, wait, set abnormal state "41", and return 0. Writes
 * return -1 on failure instead. Several properties, such as remaining stored energy and chargeable
 * energy, are computed from the charging capacity and the charge percentage. Setters parse hex
 * strings, check ranges or map status codes, then write single registers.
 */
package jp.co.velrotra.smartedge.smartedgecommon.device.StorageBattery;

import jp.co.velrotra.smartedge.smartedgecommon.device.ModbusException;

public class SBCommandSma extends SBCommand {

	/**
	 * Every read and write in this class addresses this slave unit.
	 */
	private static final int M_SLAVE_ID = 0x01; // Modbusスレーブ
	private static final int M_AC_CHARGIABLE_CAPACITY = 0x01;

	protected void debugLog(String log) {
	}


	/**
	 * A failed read returns 0, so the string becomes "00000000".
	 */
	private String getStrReadInput(int register, int size) {

		return String.format("%08x", getReadInput(register, size));
	}

	
	
	/**
	 * On Modbus failure it marks Modbus off and sleeps five seconds before setting state "41". If
	 * the sleep is interrupted, the stack trace is printed and the state is not set. The result is
	 * 0 either way.
	 */
	private long getReadInput(int register, int size) {
		long res;
		try {
			res = getModbus().getReadInputRegister(SBCommandSma.M_SLAVE_ID, register, size);
		} catch (ModbusException e) {
			setMondbusOff();
			try {
				Thread.sleep(5000); // エラー時5秒待機
				// Modbusにエラーが出たらエラー状態を立てる
				this.setAbnormalState("41");
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			res = 0;
		}
		return res;
	}

	/**
	 * Each half is padded to at least eight hex digits. For example, reads of 0x10 and 0x20 give
	 * "0000001000000020".
	 */
	private String getStrHolding8byte(int resta, int sizea, int restb, int sizeb) {
		String a = getStrHolding(resta, sizea, 8);
		String b = getStrHolding(restb, sizeb, 8);
		return a + b;

	}

	/**
	 * Padding is only a minimum, so a half wider than four hex digits keeps every digit and the
	 * result grows past eight characters.
	 */
	private String getStrHolding4byte(int resta, int sizea, int restb, int sizeb) {
		String a = getStrHolding(resta, sizea, 4);
		String b = getStrHolding(restb, sizeb, 4);
		return a + b;

	}
	
	/**
	 * Uses the two-argument overload, so this gives the same result as the eight-digit variant.
	 */
	private String getStrHoldingDouble(int restupperhalf, int sizeupperhalf, int restlowerhalf, int sizelowerhalf) {
		String upperhalf = getStrHolding(restupperhalf, sizeupperhalf);
		String lowerhalf = getStrHolding(restlowerhalf, sizelowerhalf);
		return upperhalf + lowerhalf;
	}

	/**
	 * Builds the pattern "%0<len>x" at run time. Wider values keep all their digits.
	 */
	private String getStrHolding(int register, int size, int len) {
		return String.format("%0" + len + "x", getHolding(register, size));
	}

	private String getStrHolding(int register, int size) {
		return getStrHolding(register, size, 8);
	}
	

	/**
	 * Same failure path as the input read, but with a three-second wait.
	 */
	private long getHolding(int register, int size) {
		long res;
		try {
			res = getModbus().getHoldingRegister(SBCommandSma.M_SLAVE_ID, register, size);
		} catch (ModbusException e) {
			setMondbusOff();
			try {
				// 3秒待機
				Thread.sleep(3000);
				this.setAbnormalState("41"); // modbusトラブル
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			res = 0;
		}
		return res;
	}

	/**
	 * Returns 0 when the write succeeded, -1 when Modbus failed (abnormal state "41" too).
	 */
	private long writeSingle(int register, int value) {
		try {
			getModbus().setWirteSingleRegister(SBCommandSma.M_SLAVE_ID, register, value);
		} catch (ModbusException e) {
			setMondbusOff();
			try {
				Thread.sleep(5000);
				this.setAbnormalState("41"); // Modbusのトラブル（通信でエラー）
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			return -1;
		}
		return 0;
	}
	

	@Override
	protected boolean isMOperationModeOn() {
		try {
			long val = getReadInput(214 - 14, 2);
			// On only when the register reads exactly 0x133. A failed read returns 0, so it counts
			// as off.
			if (0x133 != val) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	protected String getMEffectiveCapacityCharging() {
		return String.format("%08x", getCapacityCharging());
	}

	/**
	 * The base for every derived capacity and energy value below.
	 */
	private long getCapacityCharging() {
		return getHolding(190 - 2, 2);
	}

	@Override
	protected String getMEffectiveCapacityDischarging() {
		return String.format("%08x", getCapacityDischarging());
	}

	private long getCapacityDischarging() {
		return getHolding(192 - 2, 2);
	}

	@Override
	protected String getMAcChargiableCapacity() {
		long val = this.getAcChargiableCapacity();
		if (val < 0) {
			val = 0;
		}
		return String.format("%08x", val);
	}

	/**
	 * Capacity minus 1. A failed read gives -1, which the string getters clamp to 0.
	 */
	long getAcChargiableCapacity() {
		// 蓄電池充電容量 - 1
		return this.getCapacityCharging() - 1 ;
	}

	@Override
	protected String getMAcDischargiableCapacity() {
		long val = getCapacityDischarging() - 1;
		if (val < 0) {
			val = 0;
		}
		return String.format("%08x", val);
	}

	@Override
	protected String getMAcChargiableElectricEnergy() {
		// Example: capacity 10000 at 40% gives 9999 - 4000 = 5999, which is formatted as
		// "0000176f".
		long val = getAcChargiableElectricEnergy();
		if (val < 0) {
			val = 0;
		}
		return String.format("%08x", val);
	}

	// SMAが提供する値から計算。
	long getAcChargiableElectricEnergy() {
		// AC充電可能容量 - 電池残量
		return this.getAcChargiableCapacity() - this.getRemainingStoredElectricity1();

	}

	@Override
	protected String getMAcDischargiableElectricEnergy() {
		// Example: 4000 remaining gives 3999. Zero remaining gives -1, which is clamped to 0.
		long val = this.getAcDischargiableElectricEnergy();
		if (val < 0) {
			val = 0;
		}
		return String.format("%08x", val);
	}

	// AC放電可能電力量
	long getAcDischargiableElectricEnergy() {
		// 電池残量 - 1
		return this.getRemainingStoredElectricity1() - 1;
	}

	@Override
	protected String getMAcChargeUpperLimitSetting() {
		// Reads one register but pads it to eight hex digits.
		return getStrHolding(730 - 4, 1);
	}

	@Override
	protected boolean setMAcChargeUpperLimitSetting(String sdt) {
		// Parses the string as hex, and non-hex text throws NumberFormatException. For example,
		// "64" (100) is accepted, while "65" (101) is refused without writing.
		int val = Integer.parseInt(sdt, 16);
		if(val <0 || val > 100) {
			return false;
		}
		// false when the Modbus write failed
		return writeSingle(730 - 4, val) == 0;
	}

	@Override
	protected String getMAcDischargeLowerLimitSetting() {
		return getStrHolding(728 - 4, 1);
	}

	@Override
	protected boolean setMAcDischargeLowerLimitSetting(String sdt) {
		int val = Integer.parseInt(sdt, 16);
		if(val <0 || val > 100) {
			return false;
		}
		return writeSingle(728 - 4, val) == 0;
	}

	@Override
	protected String getMAcMeasuredCumulativeChargingElectricEnergy() {
		// The cumulative discharge getters below use the same input-register read path.
		return getStrReadInput(1398 - 2, 2);
	}

	@Override
	protected String getMAcMeasuredCumulativeDischargingElectricEnergy() {
		return getStrReadInput(1402 - 2, 2);
	}

	@Override
	protected String getMAcChargeAmountSettingValue() {
		// The discharge amount getter reads this same register pair.
		return getStrHolding4byte(802 - 2, 2, 804 - 2, 2);
	}

	@Override
	protected boolean setMAcChargeAmountSettingValue(String sdt) {
		int size = sdt.length();
		// Strings of four characters or fewer are parsed whole into eight digits. Longer ones
		// split into the last four characters and the rest, each padded to four digits.
		int ed = size - 4;
		String astring = "";
		if (ed <= 0) {
			long val = Long.parseLong(sdt.substring(0, size), 16);
			astring = String.format("%08x", val);

		} else {
			long val = Long.parseLong(sdt.substring(0, ed), 16);
			astring = String.format("%04x", val);

			long val2 = Long.parseLong(sdt.substring(ed, size), 16);
			astring += String.format("%04x", val2);
		}

		// Example: "1f4" becomes "000001f4", so a = 0 and b = 0x1f4. "12345678" gives a = 0x1234
		// and b = 0x5678.
		String a = astring.substring(0, 4);
		String b = astring.substring(4, 8);

		int vala = Integer.parseInt(a, 16);
		int valb = Integer.parseInt(b, 16);
		int resa = 802 - 2;
		int resb = 804 - 2;
		// Each half goes one register above the start of the pair that the getter reads (801 and
		// 803). Each write returns 0 or -1, so the sum is 0 only when both writes succeed.
		return writeSingle(resa + 1, vala) + writeSingle(resb + 1, valb) == 0;
	}

	@Override
	protected String getMAcDischargeAmountSettingValue() {
		return getStrHolding4byte(802 - 2, 2, 804 - 2, 2);
	}

	@Override
	protected boolean setMAcDischargeAmountSettingValue(String sdt) {

		int size = sdt.length();
		int ed = size - 4;
		String astring = "";
		if (ed <= 0) {
			long val = Long.parseLong(sdt.substring(0, size), 16);
			astring = String.format("%08x", val);

		} else {
			long val = Long.parseLong(sdt.substring(0, ed), 16);
			astring = String.format("%04x", val);

			long val2 = Long.parseLong(sdt.substring(ed, size), 16);
			astring += String.format("%04x", val2);
		}

		String a = astring.substring(0, 4);
		String b = astring.substring(4, 8);

		int vala = Integer.parseInt(a, 16);
		int valb = Integer.parseInt(b, 16);
		int resa = 802 - 2;
		int resb = 804 - 2;
		// Writes the same registers as the charge amount setter.
		return writeSingle(resa + 1, vala) + writeSingle(resb + 1, valb) == 0;
	}

	@Override
	protected String getMMinMaxChargingElectricPower() {
		// Two holding reads, each padded to eight hex digits.
		return getStrHolding8byte(794 - 2, 2, 796 - 2, 2);
	}

	@Override
	protected String getMMinMaxDischargingElectricPower() {
		return getStrHolding8byte(798 - 2, 2, 800 - 2, 2);
	}

	@Override
	protected String getMWorkingOperationStatus() {
		long stat = getHolding(1262-4, 2);
		String ret = "";

		// Values above Integer.MAX_VALUE, such as a not-available marker, give "40" too.
		int va = Integer.parseUnsignedInt(Long.toString(stat));

		// Two device codes map to standby "44". Every unlisted code, including a failed read's 0,
		// maps to "40".
		switch (va) {
		case 0x12F:
			ret = "44"; // 待機
			break;
		case 0x134:
			ret = "44"; // 待機
			break;
		case 0x59E:
			ret = "46";
			break;
		case 0x8F1:
			ret = "42";
			break;
		case 0x8F2:
			ret = "43";
			break;
		case 0x978:
			ret = "45";
			break;
		default:
				ret = "40";
			break;
		}

		return ret;

	}

	@Override
	protected String getMAcRatedElectricEnergy() {
		// The same registers as the effective charging capacity, returned without clamping.
		return getStrHolding(190 - 2, 2);
	}


	@Override
	protected String getMRatedElectricEnergy() {
		// 蓄電池定格電力量
		long val = getHolding(188 - 2, 2);
		// Clamped to 1..999999999. For example, a failed read of 0 becomes "00000001".
		if (val < 1) {
			val = 1;
		} else if (val > 999999999) {
			val = 999999999;
		}

		return String.format("%08x", val);
	}

	@Override
	protected String getMMeasuredInstantChargeDischargeElectricPower() {
		// Upper and lower halves are each padded to eight digits, giving sixteen hex characters
		// for in-range values.
		return getStrHoldingDouble(1394 - 2, 2, 1396 - 2, 2);

	}

	@Override
	protected String getMMeasuredCumulativeDischargingElectricEnergy() {
		return getStrReadInput(1402 - 2, 2);
	}

	@Override
	protected String getMMeasuredCumulativeChargingElectricEnergy() {

		return getStrReadInput(1398 - 2, 2);
	}

	@Override
	protected String getMOperationModeSetting() {
		// Reads from register 235, while the setter writes register 236.
		long stat = getHolding(237 - 2, 2);
		String ret = "";

		// The decimal string parses as unsigned. Values above 0x7fffffff become negative ints and
		// fall to the default.
		int va = Integer.parseUnsignedInt(Long.toString(stat), 10);
		switch (va) {
		case 0x12F:
			ret = "44"; // 待機
			break;
		case 0x134:
			ret = "44"; // 待機
			break;
		case 0x59E:
			ret = "46";
			break;
		case 0x8F1:
			ret = "42";
			break;
		case 0x8F2:
			ret = "43";
			break;
		case 0x978:
			ret = "45";
			break;
		default:
			ret = "40";
			break;

		}

		return ret;
	}

	@Override
	protected boolean setMOperationModeSetting(String sdt) {
		// 未対応の値の場合は0を書き込む
		int val = 0x000;
		// The inverse of the getter mapping. "44" writes 0x134, not 0x12F.
		switch (sdt) {
		case "42":
			val = 2289; // 0x8F1
			break;
		case "43":
			val = 2290; // 0x8F2
			break;
		case "44":
			val = 0X134; // 308;
			break;
		case "45":
			val = 2424; // 0x978;
			break;
		case "46":
			val = 1438; // 0x59E
			break;
		default:
			break;
		}

		// true when the write went through, including when an unknown code wrote 0.
		return writeSingle(238 - 2, val) == 0;
	}

	@Override
	protected String getMSystemInterconnectedType() {
		// Read padded to at least 2 digits and parsed back; values above 0x7fffffff give "02".
		int stat = Integer.parseUnsignedInt(getStrHolding(10 - 2, 2, 2),16);
		String ret = "";
	
		// 0x0EB maps to "00" and 0x73F to "01". A failed read's 0 gives "02".
		switch (stat) {
		case 0x0EB:
			ret = "00"; // 系統連系種別
			break;
		case 0x73F:
			ret = "01";// 単独運転
			break;
		default:
			ret = "02";// 不明な値
			break;
		}

		return ret;

	}

	@Override
	protected String getMRemainingStoredElectricity1() {
		// Capacity times charge percentage over 100, using integer division. For example, 9800 ×
		// 37 / 100 = 3626, formatted as "00000e2a".
		return String.format("%08x", getRemainingStoredElectricity1());
	}

	//SMAが持つ値から計算。
	long getRemainingStoredElectricity1() {
		// 実効容量 × 充電状態（％） / 100
		return this.getCapacityCharging() * getRemainingStoredElectricity3() / 100;
	}

	@Override
	protected String getMRemainingStoredElectricity3() {
		// Two-digit minimum. For example, 37% is formatted as "25".
		return String.format("%02x", getRemainingStoredElectricity3());

	}

	private long getRemainingStoredElectricity3() {

		// 充電状態（％）
		return getReadInput(846 - 2, 2);
	}

	@Override
	protected String getMBatteryType() {
		return "04";
	}

	@Override
	protected String getMChargingAmountSetting1() {
		// Same clamped calculation as the AC chargeable energy getter.
		long num = getAcChargiableElectricEnergy();
		if (num < 0) {
			num = 0;
		}
		return String.format("%08x", num);
	}

	@Override
	protected boolean setMChargingAmountSetting1(String sdt) {
		// Delegates, so it follows the same split and register rules.
		return this.setMAcChargeAmountSettingValue(sdt);
	}

	@Override
	protected String getMDischargingAmountSetting1() {
		// Same clamped calculation as the AC dischargeable energy getter.
		long num = getAcDischargiableElectricEnergy();
		if (num < 0) {
			num = 0;
		}
		return String.format("%08x", num);
	}

	@Override
	protected boolean setMDischargingAmountSetting1(String sdt) {
		return this.setMAcDischargeAmountSettingValue(sdt);
	}

}
