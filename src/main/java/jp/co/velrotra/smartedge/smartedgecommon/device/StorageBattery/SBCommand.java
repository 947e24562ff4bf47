/*
 * Abstract storage-battery device object that answers property reads and writes (the getFromApp
 * and setToApp methods) by delegating to abstract getM and setM accessors, which subclasses
 * implement against the battery through one static ModbusManager. Many properties are cached in
 * fields. The reading getters fetch a fresh value, store it, and send an announcement through
 * inf() only when it differs from the cached one. Several setters update the cache and announce
 * before writing to the device. The Modbus manager, the configuration object and the
 * battery-status database controller are static, so every instance shares them. setIpAddress (also
 * triggered by getModbus) must create the manager first, and checkAllData then refreshes cached
 * values, mirrors device settings and loads the installation location from the config_info table.
 */
package jp.co.velrotra.smartedge.smartedgecommon.device.StorageBattery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.velrotra.smartedge.echonetlite.devices.DeviceObjectSuperClass;
import jp.co.velrotra.smartedge.echonetlite.devices.StorageBatteryClass;
import jp.co.velrotra.smartedge.smartedgecommon.database.SEDatabaseManager;
import jp.co.velrotra.smartedge.smartedgecommon.database.controller.BatteryStatusTableController;
import jp.co.velrotra.smartedge.smartedgecommon.device.DeviceObjectConfig;
import jp.co.velrotra.smartedge.smartedgecommon.device.DeviceUtil;
import jp.co.velrotra.smartedge.smartedgecommon.device.ModbusException;
import jp.co.velrotra.smartedge.smartedgecommon.device.ModbusManager;

/**
 * Subclasses supply the device access by implementing every getM and setM accessor. This class
 * supplies the caching, announcing and connection bookkeeping around them.
 */
public abstract class SBCommand extends StorageBatteryClass implements ISBCommand {

	// コンフィグ情報
	private static DeviceObjectConfig config = null;
	// クラスエンティティ
	private static String ClassEntitiy = String.format("D%d", 1);
	/** 低層通信ID */
	protected static final String LOWLAYER_COMMUNICATION_ID = "FE";		//適当
	/** メーカー */
	protected static final String MANUFACTURER_ID = "000100";		//適当
	// 時分形式
	private static SimpleDateFormat sdfHm = new SimpleDateFormat("HHmm");
	// 年月日形式
	private static SimpleDateFormat sdfYmd = new SimpleDateFormat("yyyyMMdd");

	// マネージャー
	private static ModbusManager mm = null;

	// ipアドレス
	protected byte[] addr = new byte[4];
	
	/** 蓄電池状態データベース */
	static BatteryStatusTableController battDB;
	
	/** In-05稼働状態（0x80） */
	public String operationStatus = "30";
	/** 設置場所（0x81） */
	protected String installationLocation = "00";		//仮
	/** OEM情報第一識別係数 */
	protected String identificationNum = "";
	/** 瞬時充放電電力計測値 */
	public String instantElectricPowerConsumption = "0000";
	/** 出力制限動作設定 */
	public String currentLimitSetting = "00";
	/** 電力クリップ制限値（設定値） */
	public String powerLimitSetting = "0000";
	/** 充電時電力上限値設定（0xA5） */
	public String acChargeUpperLimitSetting = "00";
	/** 放電時電力下限値設定 */
	public String acDischargeLowerLimitSetting = "00";
	/** 充電電力上下限値設定 */
	private String acChargeAmountSettingValue = "00000001";
	/** 最大指定充電電流値/最大出力指定放電電流値*/
	public String minMaxChargingCurrent = "0000";
	/** 最大出力指定放電電流値 */
	public String minMaxDischargingCurrent = "0000";
	/** 系統インタフェース保護機能動作状態（0xB2） */
	public String reInterconnectionPermissionSetting = "41";
	/** 太陽光発電・風力発電などのパワーコンディショナ使用情報 */
	public String operationPermissionSetting = "41";
	/** 自立運転対応/非対応の区別 */
	public String independentOperationPermissionSetting = "41";
	/** 定格容量第一規格値（実効容量） （0xB7） */
	public String acRatedElectricEnergy = "00000000";
	/** 定格最大電力値 */
	public String ratedElectricEnergy = "00000000";
	/** 定格容量第二規格値 */
	public String ratedCapacity = "0000";
	/** 定格電圧値 */
	public String ratedVoltage = "0000";
	/** 充放電電力量計測値（上げ下げ指令時） */
	public String measuredInstantChargeDischargeElectricPower = "00000001";		//暫定
	/** 充放電電流計測値 */
	public String measuredInstantChargeDischargeElectricCurrent = "0001";			//暫定
	/** 充放電電力量計測値（定期指令時） */
	public String measuredInstantChargeDischargeElectricVoltage = "0001";			//暫定
	/** 計測累積放電電力量（0xBE） */
	public String measuredCumulativeDischargingElectricEnergy = "00000000";
	/** 計測累積放電電力量リセット設定 */
	public String measuredCumulativeDischargingElectricEnergyResetSetting = "00";
	/** 計測累積充電電力量 */
	public String measuredCumulativeChargingElectricEnergy = "00000000";
	/** 計測累積充電電力量リセット設定 */
	public String measuredCumulativeChargingElectricEnergyResetSetting = "00";
	/** 瞬時充放電電力計測値（独立型用） */
	public String minMaxChargingElectricPowerIndipendent = "000000003B9AC9FF";	//暫定
	/** 最大指定放電電力値/最大出力指定放電電力値 */
	public String minMaxDischargingElectricPowerIndipendent = "000000003B9AC9FF";		//暫定
	/** 最大指定充電電力値/最大出力指定充電電流値 */
	public String minMaxChargingCurrentIndipendent = "00007FFE";
	/** 最大出力指定放電電流値（自立型用） */
	public String minMaxDischargingCurrentIndipendent = "00007FFE";
	/** 充放電電力値設定/充放電電流値設定 */
	public String chargingDischargingAmountSetting1 = "00000001";		//暫定
	/** 充放電電流値設定/充放電電流値設定（自立型用） */
	public String chargingDischargingAmountSetting2 = "0001";				//暫定
	/** 電池劣化状態 */
	public String batteryStateOfHealth = "00";
	/** 充電電流値設定（実効値） */
	public String chargingAmountSetting1 = "00000000";
	/** 放電電流値設定（実効値） */
	public String dischargingAmountSetting1 = "00000000";
	/** 充電電流値設定（実定格値） */
	public String chargingAmountSetting2 = "0000";
	/** 放電電流値設定（実定格値） */
	public String dischargingAmountSetting2 = "0000";
	/** 充電電力値設定（実効値） */
	public String chargingElectricPowerSetting = "00000000";
	/** 放電電力値設定（実効値） */
	public String dischargingElectricPowerSetting = "00000000";
	/** 充電電流値設定（実定格値） */
	public String chargingCurrentSetting = "0000";
	/** 放電電流値設定（実定格値） */
	public String dischargingCurrentSetting = "0000";
	/** 定格電圧値（上列：独立型用） */
	public String ratedVoltageIndependent = "0000";
	/** 異常状態 */
	private String abnormalState = "42";
	/** 異常内容 */
	public String abnormalContent = "0000";
	/** メーカー */
	protected String makerCode = "000100";
	/** 運転操作設定 */
	protected String operationModeSetting = "41";
	/** 放電時電力クリップ制限値の数値 */
	protected String acDischargeAmountSettingValue = "00000000";		//暫定
	/** 稼働状態（上げ下げ時） */
	protected String  workingOperationStatus;
	/** 蓄電池種別 */
	protected String batteryType;
	
	public SBCommand() {
		super(ClassEntitiy);

		// battDB is static: the first instance builds the shared controller and the others keep it.
		setStorageBatteryDatabase();
	}

	/**
	 * Registers D0 as an additional readable property on top of the maps the parent class builds.
	 */
	@Override
	public void initPorpMaps() {
		super.initPorpMaps();

		addMapGetProps("D0");
	}

	/**
	 * Returns the name column (fourth selected column) of the config_info row for the given group
	 * and child, or null when no row matches or any SQLException occurs. The connection and
	 * statement are closed by try-with-resources; checkAllData reads group 1, child 28 as the
	 * installation location.
	 */
	private static String getConfig(int groupId, int childId) {
		SEDatabaseManager db = SEDatabaseManager.getInstance();
		try (Connection conn = db.getConnection(false);) {
			try (Statement stmt = conn.createStatement();) {
				String sql = "SELECT id, group_id, child_id, name FROM public.config_info WHERE group_id = "
						+ groupId + " AND child_id = " + childId;
				ResultSet ret = stmt.executeQuery(sql);

				// When no row matches, reading column 4 throws SQLException on the invalid cursor.
				// That is caught, and null is returned.
				ret.next();
				ResultSetMetaData meta = ret.getMetaData();
				if (meta != null) {
					return ret.getString(4);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Writes val into the name column of every matching config_info row. No row is inserted when
	 * none matches, SQL errors are printed and swallowed, and the return value is always an empty
	 * string whatever happened.
	 */
	private static String setConfig(int groupId, int childId, String val) {
		SEDatabaseManager db = SEDatabaseManager.getInstance();
		try (Connection conn = db.getConnection(false);) {
			String sql = "UPDATE public.config_info SET name=? WHERE "
					+ "group_id = ? AND child_id = ?";
			try (PreparedStatement stmt = conn.prepareStatement(sql);) {
				stmt.setString(1, val);
				stmt.setInt(2, groupId);
				stmt.setInt(3, childId);
				stmt.executeUpdate();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 蓄電池状態データベースの設定
	 */
	public static void setStorageBatteryDatabase() {
		// Only the first successful call builds the controller; later calls and later instances
		// keep the same one.
		if (battDB != null) {
			return;
		}
		Connection conn = null;
		Statement stmt = null;
		SEDatabaseManager sedbm = SEDatabaseManager.getInstance();
		// The connection is left open because the Statement handed to the controller is only
		// usable while its connection stays open.
		conn = sedbm.getConnection(false);
		try {
			stmt = conn.createStatement();
			battDB = new BatteryStatusTableController(stmt);
		} catch (SQLException e1) {
			// On failure battDB stays null, so the next constructor call tries again.
			e1.printStackTrace();
		}
	}

	/**
	 * 接続しているかどうか
	 * @return true 接続中・false 接続していない
	 */
	@Override
	public boolean isConnect(){
		// getStatus calls isMOperationModeOn each time, so every isConnect call polls the subclass
		// connection check and also overwrites operationStatus.
		if ("30".equals(getStatus())) {
			return true;
		}
		return false;
	}

	// ---------------------

	/**
	 * Modbusコントローラーの取得
	 * @return Modbusマネージャー（取得失敗時はnull）
	 */
	protected ModbusManager getModbus() {
		// With no manager, this resets it and calls setIpAddress with the stored addr to
		// reconnect. That call sleeps three seconds, so this path can block.
		if (mm == null) {
			// モドバスマネージャー初期化のアウトプットの取得を失敗したとき
			ModbusManager.setOff();
			setIpAddress(addr);
			// setIpAddress assigns mm only when ModbusManager.getInstance succeeds, so null here
			// means the reconnect failed and null is returned with abnormal state "41".
			if (mm == null) {
				setAbnormalState("41");
				ModbusManager.setOff();
				return null;
			}
		}
		return mm;
	}

	// ---------------------

	/**
	 * 設定情報アップデート
	 * @param insConfig 設定情報
	 */
	@Override
	public void setConfig(DeviceObjectConfig insConfig){
		// config is static, so the last call made on any instance decides the configuration for
		// all of them.
		config = insConfig;
	}

	// ---------------------

	/**
	 * モドバスマネージャーの削除
	 */
	protected void setMondbusOff(){
		// Clearing mm as well as switching the manager off makes the next getModbus call go
		// through setIpAddress again.
		ModbusManager.setOff();
		mm = null;
	}

	// ---------------------

	/**
	 * IPアドレスのセット
	 * @param insAddr IPアドレス
	 */
	@Override
	public synchronized void setIpAddress(byte[] insAddr){
		// Once a manager exists a new address is ignored, including the copy into addr; call
		// setMondbusOff first to switch to another address.
		if (mm != null) {
			// 既に既に設定されている場合は何もしない
			return;
		}
		// 引数からIPアドレスの切り取り
		for(int i = 0; i <insAddr.length; i++){
			// insAddr must not be longer than the 4-byte addr array.
			addr[i] = insAddr[i];
		}
		// インスタンスの生成を行う
		mm = null;
		// Any exception from getInstance, Modbus-specific or not, goes through setMondbusOff and
		// leaves mm null.
		try {
			mm = ModbusManager.getInstance(insAddr);
		} catch (ModbusException e) {
			setMondbusOff();
		} catch (Exception e) {
			setMondbusOff();
		}
		try {
			// IPアドレスセットアップから3秒待機
			Thread.sleep(3000);
			// The result of isMOperationModeOn is not used here. The abnormal state is chosen only
			// by whether a manager was obtained.
			if (mm != null) {
				isMOperationModeOn();
	    		setAbnormalState("42");
			} else {
	    		setAbnormalState("41");
				ModbusManager.setOff();
			}
		} catch (Exception e) {
			// This path writes abnormalState directly instead of calling setAbnormalState, so no
			// announcement is sent for the change to "41".
			ModbusManager.setOff();
			mm = null;
			abnormalState = "41";
			e.printStackTrace();
		}
	}

	// ---------------------

	/**
	 * 稼働状態（上げ下げ下げ指令時）の取得
	 */
	@Override
	public String getStatus(){
		// 稼働状態を一度OFF
		operationStatus = "31";
		// Unlike getFromAppOperationStatus, this refresh sends no announcement when the status
		// changes.
		if (isMOperationModeOn()) {
			// 接続中ならON
			operationStatus = "30";
		}
		return operationStatus;
	}

	// ---------------------

	// Modbus 接続
	protected abstract boolean isMOperationModeOn();
	// 実効容量(充電)
	protected abstract String getMEffectiveCapacityCharging();
	// 実効容量(放電)
	protected abstract String getMEffectiveCapacityDischarging();
	// 充電可能容量
	protected abstract String getMAcChargiableCapacity();
	// 放電可能容量
	protected abstract String getMAcDischargiableCapacity();
	// 充電可能容量(指定回復率値)
	protected abstract String getMAcChargiableElectricEnergy();
	// 放電可能容量(指定回復率値)
	protected abstract String getMAcDischargiableElectricEnergy();
	// 充電可能運転時電力上限値
	protected abstract String getMAcChargeUpperLimitSetting();
	// 充電可能運転時電力上限値の設定
	protected abstract boolean setMAcChargeUpperLimitSetting(String edt);
	// 放電可能下限値
	protected abstract String getMAcDischargeLowerLimitSetting();
	/// 放電可能下限値の設定
	protected abstract boolean setMAcDischargeLowerLimitSetting(String edt);
	// 計測累積充電電力量
	protected abstract String getMAcMeasuredCumulativeChargingElectricEnergy();
	// 計測累積放電可能量
	protected abstract String getMAcMeasuredCumulativeDischargingElectricEnergy();
	// 充電電力上下限値設定
	protected abstract String getMAcChargeAmountSettingValue();
	// 充電電力上下限値の設定
	protected abstract boolean setMAcChargeAmountSettingValue(String edt);
	// 放電電力上下限値設定
	protected abstract String getMAcDischargeAmountSettingValue();
	// 放電電力上下限値の設定
	protected abstract boolean setMAcDischargeAmountSettingValue(String edt);
	// 最大充電可能瞬時電力計測値（上げ下げ指令時）
	protected abstract String getMMinMaxChargingElectricPower();
	// 最大放電可能瞬時電力計測値（上げ下げ指令時）
	protected abstract String getMMinMaxDischargingElectricPower();
	// 充放電モードの参照値
	protected abstract String getMWorkingOperationStatus();
	// 定格電力量
	protected abstract String getMAcRatedElectricEnergy();
	// 定格電力量
	protected abstract String getMRatedElectricEnergy();
	// 瞬時充放電電力量計測値（定期指令時）
	protected abstract String getMMeasuredInstantChargeDischargeElectricPower();
	// 計測累積放電電力量（定期指令時）
	protected abstract String getMMeasuredCumulativeDischargingElectricEnergy();
	// 計測累積充電電力量（定期指令時）
	protected abstract String getMMeasuredCumulativeChargingElectricEnergy();
	// 運転操作設定
	protected abstract String getMOperationModeSetting();
	// 運転操作設定
	protected abstract boolean setMOperationModeSetting(String edt);
	// 蓄電池システム形態（連系/自立）
	protected abstract String getMSystemInterconnectedType();
	// 蓄電池種別
	protected abstract String getMBatteryType();
	/** 充電量設定値1 */
	protected abstract String getMChargingAmountSetting1();
	/** 充電量設定値1の設定 */
	protected abstract boolean setMChargingAmountSetting1(String edt);
	/** 放電量設定値1 */
	protected abstract String getMDischargingAmountSetting1();
	/** 放電量設定値1の設定 */
	protected abstract boolean setMDischargingAmountSetting1(String edt);
	/** 蓄電残量1 */
	protected abstract String getMRemainingStoredElectricity1();
	/** 蓄電残量3 */
	protected abstract String getMRemainingStoredElectricity3();
	
	// -------------------------
	// プロパティの変更
	// -------------------------

	/**
	 * デバイスオブジェクトの設定
	 */
	@Override
	public DeviceObjectSuperClass getEchonetLiteObject() {
		// The battery object is itself the device object, so callers receive this instance.
		return this;
	}


	/**
	 * ＜80＞稼働状態(上げ下げ指令)：ON設定
	 * @return true 変更成功・false 変更失敗
	 */
	@Override
	public boolean setToAppOperationStatusOn() {
		return setToAppOperationStatus("30");
	}

	/**
	 * * ＜80＞稼働状態(上げ下げ指令)：OFF設定
	 * @return true 変更成功・false 変更失敗
	 */
	@Override
	public boolean setToAppOperationStatusOff() {
		return setToAppOperationStatus("31");
	}

	/**
	 * ＜80＞稼働状態(上げ下げ指令)
	 * @param edt 稼働状態
	 * @return true 変更成功・false 変更失敗
	 */
	protected boolean setToAppOperationStatus(String edt){
		// Only the cached field changes; nothing is written to the device and nothing is
		// announced. The next getStatus or getFromAppOperationStatus call overwrites it from
		// isMOperationModeOn.
		operationStatus = edt;
		return true;
	}

	/**
	 * ＜80＞稼働状態(上げ下げ指令)変更可能かどうか
	 * @param edt 稼働状態
	 * @return true 変更可・false 変更不可
	 */
	protected boolean isValidEdtOperationStatus(String edt) {
		// Every isValidEdt method in this class returns true, so no incoming value is rejected at
		// this level; subclasses can override them.
		return true;
	}

	/**
	 * E7<運転操作設定>の変更要求が来たかどうか
	 * @return true 変更可・false 変更不可
	 */
	protected boolean isValidEdtOperationModeSetting(String edt){
		return true;
	}

	/**
	 * E9<稼働状態(上げ下げ下げ指令時)>変更要求が来たかどうか
	 * @return true 変更可・false 変更不可
	 */
	protected boolean isValidEdtWorkingOperationStatus(String edt){
		return true;
	}

	/**
	 * AA<異常状態(機器固有部)>変更要求が来たかどうか
	 * @return true 変更可・false 変更不可
	 */
	protected boolean isValidEdtAbnormalState(String edt){
		return true;
	}

	/**
	 * B2<異常内容(機器固有部)>変更要求が来たかどうか
	 * @return true 変更可・false 変更不可
	 */
	protected boolean isValidEdtAbnormalContent(String edt){
		return true;
	}

	/**
	 * <80><稼働状態(上げ下げ指令時)>の取得
	 * @return 稼働状態(上げ下げ指令時)
	 */
	protected String getFromAppOperationStatus(){
		// 変更前の稼働状態
		String before = operationStatus;
		// The old status is kept in before so that an announcement goes out only when the live
		// check flips it between "30" and "31".
		if (isMOperationModeOn()) {
			operationStatus = "30";
		} else {
			operationStatus = "31";
		}
		if (!operationStatus.equals(before)) {
			// 変更された場合は通知
			try {
				// A failed announcement is only printed; the refreshed status is still stored and
				// returned.
				inf().reqInfOperationStatus().send();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return operationStatus;
	}

	/**
	 * <83>OEM情報第一識別係数の取得
	 * @return OEM情報第一識別係数
	 */
	protected String getFromAppIdentificationNum() {
		// Builds "FE" + "000100" + pcsNo as 26 zero-padded hex digits. For example, pcsNo 5 gives
		// "FE000100" followed by 25 zeros and "5", 34 characters in all. %x needs an integral
		// pcsNo.
		identificationNum = LOWLAYER_COMMUNICATION_ID + MANUFACTURER_ID + String.format("%026x", config.pcsNo);
		return identificationNum;
	}

	/**
	 * <81>設置場所の取得
	 * @return COMMONコンフィグの通りの設置場所
	 */
	protected String getFromAppInstallationLocation(){
		return installationLocation;
	}

	/**
	 * <81>設置場所の変更
	 * @param edt 設置場所
	 * @return true
	 */
	protected boolean setToAppInstallationLocation(String edt){
		// The config_info row (group 1, child 28) is updated only when changeInstallationLocation
		// reports a change. The method returns true either way.
		if (changeInstallationLocation(edt)) {
			setConfig(1, 28, edt);
		}
		return true;
	}

	/**
	 * <81>設置場所の変更
	 * @param val 設置場所
	 */
	public boolean changeInstallationLocation(String val) {
		// Returns false when there is no ELProcess or the value is unchanged, and throws on null.
		// If the announcement throws, the new value is already stored but false is returned, so
		// the caller skips saving it to config_info.
		if (getElProcess() == null) {
			return false;
		}
		if (val == null) {
			throw new NullPointerException();
		}
		if (!installationLocation.equals(val)) {
	        //non-null
			try {
				installationLocation = val;
				inf().reqInfInstallationLocation().send();
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * <82>標準バージョン情報取得
	 * @return 標準バージョン情報
	 */
	@Override
	protected String getFromAppStandardVersionInfo(){
		// Keeps the parent's standard version information unchanged.
		return super.getFromAppStandardVersionInfo();
	}

	/**
	 * <86>メーカー
	 * @return メーカー
	 */
	protected String getFromAppMakerCode() {
		return makerCode;
	}

	/**
	 * <87>現在時刻設定
	 * @return 現在時刻設定（時分）
	 */
	protected String getFromAppCurrentTimeSetting() {
        Date date = new Date();
        String strDate = sdfHm.format(date);
        // "HHmm" is split by DeviceUtil; only when that gives exactly two numbers are they
        // converted by dec2hexString, otherwise an empty string is returned.
        long[] dec = DeviceUtil.strSplitAndConvLong(strDate);
        String ret = "";
        if (2 == dec.length) {
        	ret = DeviceUtil.dec2hexString(dec[0], dec[1]);
        }
		return ret;
	}

	/**
	 * <88>現在年月日設定
	 * @return 現在年月日設定
	 */
	protected String getFromAppCurrentYmdSetting() {
        Date date = new Date();
        String strDate = sdfYmd.format(date);
        // The year becomes one two-byte number (2026 gives "07ea"). The MMdd part is appended only
        // when its split yields two values.
        String yyyy = strDate.substring(0, 4);
        String ret = String.format("%04x", Long.valueOf(yyyy));
        String mmdd = strDate.substring(4, 8);
        // If the month-day split does not give two values, only the four hex digits of the year
        // are returned.
        long[] dec2 = DeviceUtil.strSplitAndConvLong(mmdd);
        if (2 == dec2.length) {
        	ret = ret + DeviceUtil.dec2hexString(dec2[0], dec2[1]);
        }
		return ret;
	}

	/**
	 * <A4>定格容量第一規格値（実効容量）の取得
	 * @return 定格容量第一規格値（実効容量）
	 */
	protected String getFromAppAcEffectiveCapacityCharging() {
		// Pass-throughs like this one read the subclass value on every call, with no caching and
		// no announcement.
		return getMEffectiveCapacityCharging();
	}

	/**
	 * <A4>定格容量第一規格値（実効容量）の取得
	 * @return 定格容量第一規格値（実効容量）
	 */
	protected String getFromAppAcEffectiveCapacityDischarging() {
		return getMEffectiveCapacityDischarging();
	}

	/**
	 * <A4>充電可能容量の取得
	 * @return 充電可能容量
	 */
	protected String getFromAppAcChargiableCapacity() {
		return getMAcChargiableCapacity();
	}

	/**
	 * <A4>放電可能容量の取得
	 * @return 放電可能容量
	 */
	protected String getFromAppAcDischargiableCapacity() {
		return getMAcDischargiableCapacity();
	}

	/**
	 * <A4>充電可能容量(指定回復率値)の取得
	 * @return 充電可能容量(指定回復率値)
	 */
	protected String getFromAppAcChargiableElectricEnergy() {
		return getMAcChargiableElectricEnergy();
	}

	/**
	 * <A4>放電可能容量(指定回復率値)の取得
	 * @return 放電可能容量(指定回復率値)
	 */
	protected String getFromAppAcDischargiableElectricEnergy() {
		return getMAcDischargiableElectricEnergy();
	}

	/**
	 * <A4>充電可能運転時電力上限値の取得
	 * @return 充電可能運転時電力上限値
	 */
	protected String getFromAppAcChargeUpperLimitSetting() {
		// Compares against the cached value, which starts at "00". A device reading of "00" sends
		// nothing, while any other value is stored and announced. getMAcChargeUpperLimitSetting
		// must not return null, or after.equals throws.
		String before = acChargeUpperLimitSetting;
		String after = getMAcChargeUpperLimitSetting();
		acChargeUpperLimitSetting = after;
		if (!after.equals(before)) {
			// 変更された場合は通知
			try {
				inf().reqInfAcChargeUpperLimitSetting().send();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return after;
	}

	/**
	 * <A5>充電可能運転時電力上限値の設定
	 * @param edt 充電可能運転時電力上限値
	 * @return 設定成功
	 */
	protected boolean setToAppAcChargeUpperLimitSetting(String edt) {
		// Writes straight to the device. The cached field catches up, and announces, only at the
		// next getFromAppAcChargeUpperLimitSetting call.
		return setMAcChargeUpperLimitSetting(edt);
	}

	/**
	 * <A6>放電可能運転時電力下限値の取得
	 * @return 放電可能運転時電力下限値
	 */
	protected String getFromAppAcDischargeLowerLimitSetting() {
		String before = acDischargeLowerLimitSetting;
		String after = getMAcDischargeLowerLimitSetting();
		// Same cache-and-announce rule as the charge upper limit, starting from the cached "00".
		acDischargeLowerLimitSetting = after;
		if (!after.equals(before)) {
			// 変更された場合は通知
			try {
				inf().reqInfAcDischargeLowerLimitSetting().send();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return after;
	}

	/**
	 * <A6>放電可能運転時電力下限値の設定
	 * @param edt 放電可能運転時電力下限値
	 * @return 設定成功
	 */
	protected boolean setToAppAcDischargeLowerLimitSetting(String edt) {
		// Device write only; the cached lower limit is refreshed on the next read.
		return setMAcDischargeLowerLimitSetting(edt);
	}

	/**
	 * <AC>計測累積充電電力量の取得
	 * @return 計測累積充電電力量
	 */
	protected String getFromAppAcMeasuredCumulativeChargingElectricEnergy() {
		// Read from the subclass on each call; no cached field is involved.
		return getMAcMeasuredCumulativeChargingElectricEnergy();
	}

	/**
	 * <AC>計測累積放電可能量の取得
	 * @return 計測累積放電可能量
	 */
	protected String getFromAppAcMeasuredCumulativeDischargingElectricEnergy(){
		return getMAcMeasuredCumulativeDischargingElectricEnergy();
	}

	/**
	 * <C1>充電電力上下限値の設定
	 * @param acChargeAmountSettingValue 充電電力上下限値
	 * @return true 変更成功・false 変更失敗
	 */
	public boolean setAcChargeAmountSettingValue(String acChargeAmountSettingValue) {
		// Returns false without an ELProcess and throws on null. The field is replaced before
		// announcing, so a failed announcement leaves the new value stored but returns false. True
		// comes back only for a changed value whose announcement was sent.
		if (getElProcess() == null) {
			return false;
		}
		if (acChargeAmountSettingValue == null) {
			throw new NullPointerException();
		}
		if (!this.acChargeAmountSettingValue.equals(acChargeAmountSettingValue)) {
	        //non-null
			try {
				this.acChargeAmountSettingValue = acChargeAmountSettingValue;
				inf().reqInfAcChargeAmountSettingValue().send();
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * <C1>充電電力上下限値設定の取得
	 * @return 充電電力上下限値の設定
	 */
	protected String getFromAppAcChargeAmountSettingValue() {
		// Returns the cached value without touching the device. checkAllData pulls the device
		// value in separately through getMAcChargeAmountSettingValue.
		return acChargeAmountSettingValue;
	}

	/**
	 * <C1>充電電力上下限値の設定
	 * @param edt 充電電力上下限値
	 * @return true 変更成功・false 変更失敗
	 */
	protected boolean setToAppAcChargeAmountSettingValue(String edt) {
		// The device write runs only when the local value changed and was announced; its result is
		// returned. An unchanged value returns true.
		if (setAcChargeAmountSettingValue(edt)) {
			// 変更された
			return setMAcChargeAmountSettingValue(edt);
		}
		return true;
	}

	/**
	 * <C1>放電電力上下限値の設定
	 * @param acDischargeAmountSettingValue 放電電力上下限値
	 * @return true 変更成功・false 変更失敗
	 */
	public boolean setAcDischargeAmountSettingValue(String acDischargeAmountSettingValue) {
		// Same rules as setAcChargeAmountSettingValue, applied to the discharge limit field.
		if (getElProcess() == null) {
			return false;
		}
		if (acDischargeAmountSettingValue == null) {
			throw new NullPointerException();
		}
		if (!this.acDischargeAmountSettingValue.equals(acDischargeAmountSettingValue)) {
	        //non-null
			try {
				this.acDischargeAmountSettingValue = acDischargeAmountSettingValue;
				inf().reqInfAcDischargeAmountSettingValue().send();
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * <C1>放電電力上下限値設定の取得
	 * @return 放電電力上下限値
	 */
	protected String getFromAppAcDischargeAmountSettingValue() {
		// Cached value only; no device read.
		return acDischargeAmountSettingValue;
	}

	/**
	 * <C1>放電電力上下限値設定の変更
	 * @param edt 放電電力上下限値
	 * @return true 変更成功・false 変更失敗
	 */
	protected boolean setToAppAcDischargeAmountSettingValue(String edt) {
		// The device write happens only when the cached discharge value changed and its
		// announcement went out. An unchanged value returns true without writing.
		if (setAcDischargeAmountSettingValue(edt)) {
			// 変更された
			return setMAcDischargeAmountSettingValue(edt);
		}
		return true;
	}

	/**
	 * <C3>最大充電可能瞬時電力計測値の取得
	 * @return 最大充電可能瞬時電力計測値
	 */
	protected String getFromAppMinMaxChargingElectricPower() {
		// Pass-through to the subclass, not cached.
		return getMMinMaxChargingElectricPower();
	}

	/**
	 * <C4>最大放電可能瞬時電力計測値の取得
	 * @return 最大放電可能瞬時電力計測値
	 */
	protected String getFromAppMinMaxDischargingElectricPower() {
		return getMMinMaxDischargingElectricPower();
	}

	/**
	 * <D4>稼働状態（上げ下げ時）の取得
	 * @return 稼働状態（上げ下げ時）
	 */
	protected String getFromAppWorkingOperationStatus() {
		String before = workingOperationStatus;
		// getMWorkingOperationStatus must not return null, since after.equals is called on it.
		String after = getMWorkingOperationStatus();
		workingOperationStatus = after;
		if (!after.equals(before)) {
			// 変更された場合は通知
			try {
				inf().reqInfWorkingOperationStatus().send();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return after;
	}

	/**
	 * <D5>定格電力量（実効値）の取得
	 * @return 定格電力量（実効値）
	 */
	protected String getFromAppAcRatedElectricEnergy() {
		// Pass-through to the subclass, read fresh on every call.
		return getMAcRatedElectricEnergy();
	}

	/**
	 * <D6>定格電力量（実定格値）の取得
	 * @return 定格電力量（実定格値）
	 */
	protected String getFromAppRatedElectricEnergy() {
		return getMRatedElectricEnergy();
	}

	/**
	 * <D2>瞬時充放電電力量計測値（定期指令時）の取得
	 * @return 瞬時充放電電力量計測値（定期指令時）
	 */
	protected String getFromAppMeasuredInstantChargeDischargeElectricPower() {
		return getMMeasuredInstantChargeDischargeElectricPower();
	}

	/**
	 * <DD>計測累積放電電力量（定期指令時）の取得
	 * @return 計測累積放電電力量（定期指令時）
	 */
	protected String getFromAppMeasuredCumulativeDischargingElectricEnergy() {
		return getMMeasuredCumulativeDischargingElectricEnergy();
	}

	/**
	 * <DE>計測累積充電電力量（定期指令時）の取得
	 * @return 計測累積充電電力量（定期指令時）
	 */
	protected String getFromAppMeasuredCumulativeChargingElectricEnergy() {
		return getMMeasuredCumulativeChargingElectricEnergy();
	}

	/**
	 * <E7>運転動作設定
	 * @param operationModeSetting 運転動作設定
	 * @return true 変更成功・false 変更失敗
	 */
	public boolean setOperationModeSetting(String operationModeSetting) {
		// Stores and announces the new setting only when it differs from the current one. True is
		// returned only in that case and only if the announcement did not throw.
		if (getElProcess() == null) {
			return false;
		}
		if (acChargeAmountSettingValue == null) {
			throw new NullPointerException();
		}
		if (!this.operationModeSetting.equals(operationModeSetting)) {
	        //non-null
			try {
				this.operationModeSetting = operationModeSetting;
				inf().reqInfOperationModeSetting().send();
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * <E7>運転動作設定の取得
	 * @return 運転動作設定
	 */
	protected String getFromAppOperationModeSetting() {
		// Cached setting only. checkAllData refreshes it from getMOperationModeSetting.
		return operationModeSetting;
	}

	/**
	 * <E7>運転動作設定
	 * @param edt 運転動作設定
	 * @return true 変更成功・false 変更失敗
	 */
	protected boolean setToAppOperationModeSetting(String edt) {
		// The device write runs only when the local setting changed; its result is returned. The
		// method returns true if nothing was written.
		if (setOperationModeSetting(edt)) {
			return setMOperationModeSetting(edt);
		}
		return true;
	}

	/**
	 * <E9>蓄電池システム形態（連系/自立）の取得
	 * @return 蓄電池システム形態（連系/自立）
	 */
	protected String getFromAppSystemInterconnectedType() {
		// Pass-through to the subclass, read fresh on every call.
		return getMSystemInterconnectedType();
	}

	/**
	 * 蓄電残量1の取得
	 * @return 蓄電残量1
	 */
	protected String getFromAppRemainingStoredElectricity1() {
		return getMRemainingStoredElectricity1();
	}
	
	/**
	 * Reads remaining stored electricity 3 from the subclass on every call, with no cache or
	 * announcement.
	 */
	protected String getFromAppRemainingStoredElectricity3() {
		return getMRemainingStoredElectricity3();
	}

	/**
	 * <EA>蓄電池種別の取得
	 * @return 蓄電池種別
	 */
	protected String getFromAppBatteryType() {
		String before = batteryType;
		String after = getMBatteryType();
		batteryType = after;
		// batteryType starts null, so the first read always stores and announces; getMBatteryType
		// must not return null.
		if (!after.equals(before)) {
			// 蓄電池種別が変更された場合は通知
			try {
				inf().reqInfBatteryType().send();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return after;
	}

	/**
	 * 充電量設定値1の取得
	 * @return 充電量設定値1
	 */
	protected String getFromAppChargingAmountSetting1() {
		String before = chargingAmountSetting1;
		String after = getMChargingAmountSetting1();
		chargingAmountSetting1 = after;
		// Announces only when the device value differs from the cached one, which starts as
		// "00000000".
		if (!after.equals(before)) {
			// 変更された場合は通知
			try {
				inf().reqInfChargingAmountSetting1().send();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return after;
	}

	/**
	 * 充電量設定値1の設定
	 * @param edt 充電量設定値1
	 * @return 変更成功
	 */
	protected boolean setToAppChargingAmountSetting1(String edt) {
		// Device write only; the cached value and its announcement follow at the next
		// getFromAppChargingAmountSetting1 call.
		return setMChargingAmountSetting1(edt);
	}

	/**
	 * 放電量設定値1の取得
	 * @return 放電量設定値1
	 */
	protected String getFromAppDischargingAmountSetting1() {
		String before = dischargingAmountSetting1;
		String after = getMDischargingAmountSetting1();
		dischargingAmountSetting1 = after;
		// Same cache-and-announce rule as charging amount 1, starting from "00000000".
		if (!after.equals(before)) {
			// 変更された場合は通知
			try {
				inf().reqInfDischargingAmountSetting1().send();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return after;
	}

	/**
	 * 放電量設定値1の設定
	 * @param edt 放電量設定値1
	 * @return 変更成功
	 */
	protected boolean setToAppDischargingAmountSetting1(String edt) {
		// Device write only; the cache is refreshed on the next read.
		return setMDischargingAmountSetting1(edt);
	}

	/**
	 * <AA>異常状態の取得
	 * @return 異常状態
	 */
	protected String getFromAppAbnormalState() {
		return abnormalState;
	}

	/**
	 * <AA>異常状態の取得
	 * @return 異常状態
	 */
	protected String getAbnormalState() {
		// Same field as getFromAppAbnormalState, for use by subclasses.
		return abnormalState;
	}

	/**
	 * <AA>異常状態の変更
	 * @param insAbnormalState 異常状態
	 */
	protected void setAbnormalState(String insAbnormalState) {
		// Without an ELProcess the call is dropped and the field keeps its old value. So
		// setIpAddress calls made before the process exists do not record "41" or "42" here.
		if (getElProcess() == null) {
			return;
		}
		if (insAbnormalState == null) {
			throw new NullPointerException();
		}
		// The field is updated before the running check. A change made while the process is not
		// running is stored silently, and a later call with the same value will not announce it.
		if (!abnormalState.equals(insAbnormalState)) {
			abnormalState = insAbnormalState;
	        //non-null
			if (getElProcess().isRunning()) {
				try {
					inf().reqInfAbnormalState().send();
				} catch (Exception e) {
					//初期導入完了前はここに入る
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * <B2>異常内容の取得
	 * @return 異常内容
	 */
	protected String getFromAppAbnormalContent() {
		// No method in this class writes abnormalContent, so this returns whatever the field
		// holds, "0000" unless changed from outside.
		return abnormalContent;
	}

	/**
	 * 上下限値や運転が途中で変更される可能性があるため
	 * 初期アドレス設定後に行うべき処理関数
	 * （インスタンスが起動された際に必ず行うべき動作）
	 */
	@Override
	public void checkAllData() {
		// 稼働状態情報の更新
		getFromAppOperationStatus();
		// 充放電可能容量の更新
		getFromAppAcChargeUpperLimitSetting();
		// Each getFromApp read here refreshes a cached field from the device and announces it only
		// if it changed since the previous read.
		getFromAppAcDischargeLowerLimitSetting();
		// 充放電電力上下限値の更新
		getFromAppAcChargeAmountSettingValue();
		// The two amount-setting getters only read cached fields; the device values are copied in
		// further down.
		getFromAppAcDischargeAmountSettingValue();
		// 運転状態の更新
		getFromAppWorkingOperationStatus();
		// バッテリータイプの変更
		getFromAppBatteryType();
		getFromAppChargingAmountSetting1();
		// Refreshes charging and discharging amount 1 with the same change-only announcements.
		getFromAppDischargingAmountSetting1();
		// 通信状態を設定
        if (isMOperationModeOn()) {
    		// Sets the abnormal state from a live connection check, "42" when connected and "41"
    		// when not. It is announced only while the ELProcess is running.
    		setAbnormalState("42");
        } else {
    		setAbnormalState("41");
        }
        // 充放電上下限値の設定
        setAcChargeAmountSettingValue(getMAcChargeAmountSettingValue());
        // Device values go through the public setters, not setToApp, so the cache changes and is
        // announced without being written back to the device.
        setAcDischargeAmountSettingValue(getMAcDischargeAmountSettingValue());
        // If the device's mode differs from the cached one, setToAppOperationModeSetting also
        // writes the same value back through setMOperationModeSetting.
        setToAppOperationModeSetting(getMOperationModeSetting());

        // 設置場所をコンフィグから読み込み（読めなければそのまま）
        String location = getConfig(1, 28);
        // getConfig returns null when the row is missing or the query fails, and then the current
        // location is kept.
        if (location != null) {
        	// A location different from the cached one is stored, announced and saved back to the
        	// same config_info row. An equal one changes nothing.
        	setToAppInstallationLocation(location);
        }
	}
}
