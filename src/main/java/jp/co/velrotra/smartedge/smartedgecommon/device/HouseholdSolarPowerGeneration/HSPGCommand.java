/*
 * Exposes a household solar power generation device as an ECHONET Lite object whose values come
 * from Modbus registers. Subclasses implement the abstract getM/setM hooks, and most
 * getFromApp/setToApp methods either delegate to those hooks or return fixed codes. One static
 * ModbusManager is shared by every instance: setIpAddress opens it, getModbus reopens it when it
 * is null, and failures set the abnormal state to "41" while successful connections set it to
 * "42". checkAllData is the periodic cycle that refreshes the operation status, the next-access
 * date-time, the abnormal state and the installation location. Changes to these values are sent as
 * notifications through inf().
 */
package jp.co.velrotra.smartedge.smartedgecommon.device.HouseholdSolarPowerGeneration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.velrotra.smartedge.echonetlite.devices.DeviceObjectSuperClass;
import jp.co.velrotra.smartedge.echonetlite.devices.HouseholdSolarPowerGenerationClass;
import jp.co.velrotra.smartedge.smartedgecommon.database.SEDatabaseManager;
import jp.co.velrotra.smartedge.smartedgecommon.device.DeviceObjectConfig;
import jp.co.velrotra.smartedge.smartedgecommon.device.DeviceUtil;
import jp.co.velrotra.smartedge.smartedgecommon.device.ModbusException;
import jp.co.velrotra.smartedge.smartedgecommon.device.ModbusManager;

public abstract class HSPGCommand extends HouseholdSolarPowerGenerationClass implements
		IHSPGCommand {

	/**
	 * Evaluates to "D2" and is passed to the superclass constructor by every instance.
	 */
	private static String ClassEntitiy = String.format("D%d",2);
	
    protected final static String LOWLAYER_COMMUNICATION_ID = "FE";
    
    /**
     * Returned as the maker code and placed after LOWLAYER_COMMUNICATION_ID at the start of the
     * identification number.
     */
    protected final static String MANUFACTURER_ID = "000100";
    
    
    //日時フォーマット
    private static SimpleDateFormat sdfHm = new SimpleDateFormat("HHmm");
    /**
     * "HHmm" yields four digits that getFromAppCurrentTimeSetting splits into two numbers, and
     * "yyyyMMdd" is cut into a year and a month-day by getFromAppCurrentYmdSetting.
     */
    private static SimpleDateFormat sdfYmd = new SimpleDateFormat("yyyyMMdd");
    
    //modbusインスタンス
    private static ModbusManager mm = null;
    
    //ipアドレス
    protected byte[] addr = new byte[4];
    //コンフィグ情報
    private static DeviceObjectConfig config =null;
	
	
	/**
	 * 余剰電力買取契約種別 固定 0x43
	 */
	private static String fitType = "43";// 0x43


	/**
	 * "30" means running and "31" means stopped; getStatus and getFromAppOperationStatus overwrite
	 * it from the device's run register.
	 */
	public String operationStatus = "30"; // 動作状態


	
	protected String installationLocation = "00"; // 設置場所
	/**
	 * Rebuilt from config on every call to getFromAppIdentificationNum.
	 */
	protected String identificationNum = ""; // 識別番号
	public String abnormalState = "42"; // 異常状態 ：0x41：異常発生中、0x42：正常
	public String abnormalContent = "0000";				//異常内容
	/**
	 * checkAppNextAccessDateTime compares this pair; because both start equal, no notification is
	 * sent until nextAccessDateTime changes.
	 */
	protected String nextAccessDateTime ="FFFFFFF";					//次回接続日時
	protected String nextAccessDateTime_before ="FFFFFFF";					//次回接続日時
	
	public HSPGCommand() {
	 
		super(ClassEntitiy);
	}
	
	/**
	 * DB取得　ここにおいた
	 * @param groupId グループID
	 * @param childId チャイルドID
	 * @return 取得値
	 */
	private static String getConfig(int groupId,int childId) {
		// Stays null when the query fails. This includes the case where no row matches, because
		// getString then throws and the catch swallows it.
		String ret =null;
		SEDatabaseManager db = SEDatabaseManager.getInstance();
		try (Connection conn = db.getConnection(false);
				Statement stmt = conn.createStatement();) {
			
			// Selects by group and child; only the first row is used, and its fourth column, name,
			// is the returned value.
			String sql = "SELECT id, group_id, child_id, name FROM public.config_info WHERE group_id = "+groupId + " AND child_id = "+childId ;
			ResultSet ret2 = stmt.executeQuery(sql);
			ret2.next();
			
			ResultSetMetaData meta = ret2.getMetaData();
			
			if(meta != null) {
				ret = ret2.getString(4);
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * DB 更新 ここにおいた
	 * @param groupId グループID
	 * @param childId チャイルドID
	 * @param val 更新値
	 * @return 常に空文字
	 */
	private static String setConfig(int groupId,int childId,String val) {
		// Writes val into the name column of every row that matches; when no row matches nothing
		// is written and no error is raised, and SQL errors are only printed.
		SEDatabaseManager db = SEDatabaseManager.getInstance();
		try (Connection conn = db.getConnection(false);
				PreparedStatement stmt = conn.prepareStatement(
						"UPDATE public.config_info SET name=? WHERE group_id = ? AND child_id = ?");) {
			
			stmt.setString(1, val);
			stmt.setInt(2, groupId);
			stmt.setInt(3, childId);
			
			stmt.executeUpdate();
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}
	

	
	// ////// ↓↓↓↓↓getter/setter↓↓↓↓↓↓ //////

	// 接続判定
	@Override
	public boolean isConnect() {
		
		// getStatus reads the device each time, so this check costs a Modbus read and also
		// overwrites operationStatus.
		if("30".equals(getStatus())){
			return true;
		}else{
		return false;
		}
	}
	
	/**
	 * A null shared manager triggers a reconnect to the last stored addr, which blocks for at
	 * least 3 seconds inside setIpAddress; if it is still null, the state is set to "41" and null
	 * is returned.
	 */
	protected ModbusManager getModbus() {
		if(mm == null){
			ModbusManager.setOff();
			//接続
			setIpAddress(addr);
			if(mm == null){
				
				setAbnormalState("41");//0x41：異常発生中、0x42：正常
				ModbusManager.setOff();
				return null;	
			}
		}
		return mm;
	}
	
	@Override
	public void setConfig(DeviceObjectConfig insConfig){
		// The config is static, so the last call wins for all instances; it must be set before
		// getFromAppIdentificationNum reads config.pcsNo.
		config = insConfig;
	}
	
	/**
	 * Clearing the shared manager makes the next getModbus call reconnect.
	 */
	protected void setMondbusOff(){
		ModbusManager.setOff();
		mm = null;
		
	}
	
	/**
	 * Returns at once while a connection exists; otherwise it copies the address, attempts a
	 * connection with any exception counted as failure, waits 3 seconds, and then records "42" or
	 * "41".
	 */
	@Override
	public synchronized void setIpAddress(byte[] insAddr) {
		//接続済みの場合は何もしない
		if(mm != null){
			return;
		}
		//変数セット
		for(int i =0;i<insAddr.length;i++){
			addr[i] = insAddr[i];
		}
		mm = null;
		try {
			mm = ModbusManager.getInstance(insAddr);
		} catch (ModbusException e) {
			setMondbusOff();
		} catch (Exception e){
			setMondbusOff();
		}
		try {
		// The wait runs on both success and failure, so every reconnect attempt takes at least 3
		// seconds.
		Thread.sleep(3000);
		if(mm != null){
			// The result is ignored; this only performs a first register read on the new
			// connection.
			isMOperationModeOn();
			setAbnormalState("42");		
		} else {	
			setAbnormalState("41");
			ModbusManager.setOff();
		}
		
		} catch (Exception e1) {
		
			ModbusManager.setOff();
			mm = null;
			// Assigned directly instead of through setAbnormalState, so no notification is sent
			// for this change.
			abnormalState = "41";
			e1.printStackTrace();
		}
	}
	
	@Override
	public String getStatus(){
		//メーカー依存実装
		operationStatus = "31";
		// Defaults to "31" and switches to "30" only when the device reports running; unlike
		// getFromAppOperationStatus, it sends no notification.
		if(isMOperationModeOn()){
			operationStatus = "30";
		}	
		return operationStatus;
	}

		
	
	
	

	/********** ↓↓↓↓↓ 抽象メソッド modbus用の処理↓↓↓↓↓↓ **********/
	/**
	 * isMOperationModeOn 運転中かどうかの判定
	 * @return boolean 運転中ならtrue
	 */
	protected abstract boolean isMOperationModeOn();
	/**
	 * getMOutputLimitSetting1 出力制限設定値1（％値）
	 * @return String OutputLimitSetting1値
	 */
	protected abstract String getMOutputLimitSetting1();
	/**
	 * setMOutputLimitSetting1 出力制限設定値1（％値）
	 * @return boolean 設定結果
	 */
	protected abstract boolean setMOutputLimitSetting1(String edt);
	/**
	 * getMOutputLimitSetting2 出力制限設定値2（kW値）
	 * @return String OutputLimitSetting2値
	 */
	protected abstract String getMOutputLimitSetting2();
	/**
	 * setMOutputLimitSetting2 出力制限設定値2（kW値）
	 * @return boolean 設定結果
	 */
	protected abstract boolean setMOutputLimitSetting2(String edt);
	/**
	 * getMOutputControlSchedule 出力制御スケジュール設定
	 * @return String OutputControlScheduleの値
	 */
	protected abstract String getMOutputControlSchedule();
	/**
	 * getMUpperLimitClipSettingValue 上限クリップ設定値
	 * @return String UpperLimitClipSettingValue
	 */
	protected abstract String getMUpperLimitClipSettingValue();
	/**
	 * getMEquipmentCertificationCapacity 機器認証容量
	 * @return String EquipmentCertificationCapacity
	 */
	protected abstract String getMEquipmentCertificationCapacity();
	/**
	 * getMSystemInterconnectedType 系統連系形態種類
	 * @return String MSystemInterconnectedType
	 */
	protected abstract String getMSystemInterconnectedType();
	/**
	 * getMOutputSuppressionStatsu 出力抑制状態
	 * @return String MOutputSuppressionStatsu
	 */
	protected abstract String getMOutputSuppressionStatsu();
	/**
	 * getMMeasuredInstantaneousAmountOfElectricityGenerated 計測瞬時発電電力値
	 * @return String MMeasuredInstantaneousAmountOfElectricityGenerated
	 */
	protected abstract String getMMeasuredInstantaneousAmountOfElectricityGenerated();
	/**
	 * getMMeasuredCumulativeAmountOfEnergyGenerated 積算発電電力量
	 * @return String MMeasuredCumulativeAmountOfEnergyGenerated
	 */
	protected abstract String getMMeasuredCumulativeAmountOfEnergyGenerated();
	/**
	 * getMRatedPowerGenerationOutputSystemInterconnected 定格発電出力
	 * @return String RatedPowerGenerationOutputSystemInterconnected
	 */
	protected abstract String getMRatedPowerGenerationOutputSystemInterconnected();
	/********** ↑↑↑↑↑ 抽象メソッド modbus用の処理↑↑↑↑↑↑ **********/	
	


	@Override
	public DeviceObjectSuperClass getEchonetLiteObject(){
		return this;
	}
	

	
	/**
	 * 動作状態 setter "0x30" 固定
	 */
	@Override
	public boolean setToAppOperationStatusOn() {
		// Changes only the held value: it writes nothing to the device and sends no notification.
		operationStatus ="30";
		return true;
	}

	/**
	 * 動作状態 setter "0x31" 固定
	 */
	@Override
	public boolean setToAppOperationStatusOff() {
		operationStatus ="31";
		return true;
	}

	/**
	 * Stores edt without validation and returns true even when the notification fails.
	 */
	protected boolean setToAppOperationStatus(String edt){
		operationStatus = edt;
		try {
			inf().reqInfOperationStatus().send();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * 動作状態 setter 引数が　"0x30", "0x31"かを判定
	 */
	protected boolean isValidEdtOperationStatus(String edt) {
		// Only the exact two-character codes pass, in either case: "30" is accepted and "0x30" is
		// not.
		if ("30".equalsIgnoreCase(edt) || "31".equalsIgnoreCase(edt)) {
			return true;
		} else {
			return false;
		
		}
	}

	/**
	 * 動作状態 getter 変化があれば通知する
	 */
	protected String getFromAppOperationStatus() {
		// Notifies only on change; for example, held "30" with the device stopped becomes "31" and
		// one notification is sent.
		String before = operationStatus;
		if (isMOperationModeOn()){
			operationStatus = "30";
		}else {
			operationStatus = "31";
		}
		if(!operationStatus.equals(before)){
			try {
				inf().reqInfOperationStatus().send();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return operationStatus;
	}
 
	protected String getFromAppIdentificationNum() {
		// Concatenates "FE", "000100" and pcsNo as 26 zero-padded lowercase hex digits, 34
		// characters in all; pcsNo 5 gives "FE000100" followed by 25 zeros and "5".
		identificationNum = LOWLAYER_COMMUNICATION_ID + MANUFACTURER_ID + String.format("%026x",config.pcsNo);
		
		return identificationNum;
	}

	/**
	 * 設置場所設定 getter　保持している値を返すだけ
	 */
	protected String getFromAppInstallationLocation() {
		return installationLocation;
	}

	/**
	 * 設置場所設定 setter 変更があればDBにも保存する
	 */
	protected boolean setToAppInstallationLocation(String edt) {
		// Persists to group 1, child 28, the same row checkAllData reads back, but only when the
		// value actually changed and the notification was sent; it always returns true.
		if (changeInstallationLocation(edt)){
			setConfig(1, 28, edt);
		}
		return true;
	}

	public boolean changeInstallationLocation(String val) {
		// Without an EL process the value is neither stored nor persisted; a null value is
		// rejected only after this check.
		if (getElProcess() == null) {
			return false;
		}
		if (val == null) {
			throw new NullPointerException();
		}
		if (!(installationLocation.equals(val))) {
			try {
				// Assigned before the send, so if the send throws, the new value is kept in memory
				// but false is returned and it is not written to the database.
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
	 * 規格Version情報 getter
	 */
	@Override
	protected String getFromAppStandardVersionInfo() {
		return super.getFromAppStandardVersionInfo();
	}

	/**
	 * メーカーコード getter
	 */
	protected String getFromAppMakerCode() {
		return MANUFACTURER_ID;
		 
	}

	/**
	 * 現在時刻設定 getter
	 * <dl>
	 * <dt>戻り値:</dt>
	 * <dd>String型時刻フォーマットからバイナリ型hex文字列に変換する</dd>
	 * </dl>
	 */
	protected String getFromAppCurrentTimeSetting() {
		Date date = new Date();
		String strDate = sdfHm.format( date );
		// The result stays empty unless DeviceUtil yields exactly two numbers, hour and minute,
		// from the four-digit string.
		long[] dec = DeviceUtil.strSplitAndConvLong(strDate);
		String ret = "";
		if(2 ==  dec.length){
			ret = DeviceUtil.dec2hexString(dec[0], dec[1]);
		}
		return ret;
	}

	/**
	 * 現在年月日設定 getter
	 * <dl>
	 * <dt>戻り値:</dt>
	 * <dd>String型日付文字（8桁）からバイナリ型hex文字列に変換する</dd>
	 * </dl>
	 */
	protected String getFromAppCurrentYmdSetting() {
		Date date = new Date();
		String strDate = sdfYmd.format( date );
		String yyyy = strDate.substring(0, 4);
		// The year is formatted as four lowercase hex digits; the month-day part is appended only
		// when DeviceUtil yields two numbers, so the result may be the year alone.
		String ret = String.format("%04x", Long.valueOf(yyyy));
				
		long[] dec2 = DeviceUtil.strSplitAndConvLong(strDate.substring(4,8));
		if(2 == dec2.length){
			ret +=  DeviceUtil.dec2hexString(dec2[0], dec2[1]);
		}
		return ret;
		
	}

	/**
	 * 出力制限設定値１（パーセント値） getter
	 */
	protected String getFromAppOutputLimitSetting1() {
		return getMOutputLimitSetting1();
	}

	/**
	 * 出力制限設定値１（パーセント値） setter
	 */
	protected boolean setToAppOutputLimitSetting1(String edt) {
		// Range checks and the register write are left to the subclass hook.
		return setMOutputLimitSetting1(edt);
	}

	/**
	 * 出力制限設定値２( ｋ W 値) getter
	 */
	protected String getFromAppOutputLimitSetting2() {
		return getMOutputLimitSetting2();
	}

	/**
	 * 出力制限設定値２（ｋW値） setter
	 */
	protected boolean setToAppOutputLimitSetting2(String edt) {
		return setMOutputLimitSetting2(edt);
	}

	/**
	 * 余剰買取制御機能設定 getter 0x41固定
	 */
	protected String getFromAppSurplusPurchaseControlFunctinoSetting() {
		return "41";
	}
	

	/**
	 * 出力制御スケジュール設定 getter
	 */
	protected String getFromAppOutputControlSchedule() {
		return getMOutputControlSchedule();
	}

	/**
	 * 次回接続時日時 getter
	 */
	protected String getFromAppNextAccessDateTime() {
		// Returns null here; subclasses can override it to return nextAccessDateTime.
		return null;
	}

	/**
	 * 余剰買取制御機能タイプ getter 0x42固定
	 * 
	 */
	protected String getFromAppSurplusPurchaseControlFunctionType() {
		return "42";
	}

	/**
	 * 余剰買取上限クリップ設定値 getter
	 */
	protected String getFromAppUpperLimitClipSettingValue() {
		return getMUpperLimitClipSettingValue();
}

	/**
	 * 余剰電力買取契約種別 getter 固定値
	 */
	protected String getFromAppFitContractType() {
		return fitType;
	}

	/**
	 * 余剰電力買取契約種別 setter セットされた値が0x43ならそのままtrueを返す
	 */
	protected boolean setToAppFitContractType(String edt) {
		// Parses edt as hex and stores nothing: "43" returns true, "44" returns false, and non-hex
		// input throws NumberFormatException.
		int val =  Integer.parseInt(edt,16);
		if(val == 0x43){
			return true;
		}
		return false;
	}

	/**
	 * 自家消費型 getter
	 */
	protected String getFromAppSelfConsumptionType() {
		return "43";
	}

	/**
	 * 機器認証容量 getter
	 */
	protected String getFromAppEquipmentCertificationCapacity() {
			return getMEquipmentCertificationCapacity();
	}

	/**
	 * 変換係数 getter
	 */
	protected String getFromAppConversionFactor() {
		return null;
	}

	/**
	 * 系統連系形態種別 getter
	 */
	protected String getFromAppSystemInterconnectedType() {
		return getMSystemInterconnectedType();
	}

	/**
	 * 出力抑制状態 getter
	 */
	protected String getFromAppOutputSuppressionStatsu() {
		return getMOutputSuppressionStatsu();
	}

	/**
	 * 計測瞬時発電電力値 getter
	 */
	protected String getFromAppMeasuredInstantaneousAmountOfElectricityGenerated() {
		return getMMeasuredInstantaneousAmountOfElectricityGenerated();
	}

	/**
	 * 計測積算発電量 getter
	 */
	protected String getFromAppMeasuredCumulativeAmountOfEnergyGenerated() {
		return getMMeasuredCumulativeAmountOfEnergyGenerated();
	}

	/**
	 * 定格発電出力（系統連系時）getter
	 */
	protected String getFromAppRatedPowerGenerationOutputSystemInterconnected() {
	return getMRatedPowerGenerationOutputSystemInterconnected();
	}

	/**
	 * 異常発生状態 getter
	 */
	protected String getFromAppAbnormalState() {
		return abnormalState;
	}
	protected String getAbnormalState() {
		return abnormalState;
	}
	/**
	 * Does nothing without an EL process; otherwise the value is updated whenever it differs, but
	 * the notification goes out only while the process is running.
	 */
	protected void setAbnormalState(String insAbnormalState) {
		if (getElProcess() == null) {
			return;
		}
		if (insAbnormalState == null) {
			throw new NullPointerException();
		}
		if (!(abnormalState.equals(insAbnormalState))) {
			abnormalState = insAbnormalState;
			if (getElProcess().isRunning()) {
				try {
					inf().reqInfAbnormalState().send();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	

	/**
	 * 異常内容 getter
	 */
	protected String getFromAppAbnormalContent() {
		return  abnormalContent;
	}
	protected void checkAppNextAccessDateTime(){
		// nextAccessDateTime_before is updated only after a successful send, so a failed
		// notification is retried on the next cycle.
		if(!nextAccessDateTime.equals(nextAccessDateTime_before)){
			try {
				inf().reqInfNextAccessDateTime().send();
				nextAccessDateTime_before = nextAccessDateTime;
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
	}

	@Override
	public void checkAllData() {
	
		// Reads the run register here and again a few lines below, so each cycle performs two
		// run-state reads.
		getFromAppOperationStatus();
		
		checkAppNextAccessDateTime();
		
		// The abnormal state follows the run state, so a stopped device is reported as "41" even
		// when communication works.
		if(isMOperationModeOn()){
			setAbnormalState("42");
		} else {
			setAbnormalState("41");
		}
		// Reloads the installation location from the database each cycle, unless it cannot be read.
		// It is written back only if it differs from the held value.
		String location = getConfig(1, 28);
		if(location != null){
			setToAppInstallationLocation(location);
		}
		
	}

}
