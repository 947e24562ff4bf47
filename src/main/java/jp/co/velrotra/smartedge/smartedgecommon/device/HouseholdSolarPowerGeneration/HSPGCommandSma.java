/*
 * Implements the Modbus hooks of HSPGCommand for one device type by reading input and holding
 * registers on slave 1 and formatting the values as hex strings. A failed read returns 0, which is
 * indistinguishable from a real zero. A failed input-register read drops the shared connection,
 * waits 5 seconds and sets "41" through setAbnormalState. Holding reads and writes set
 * abnormalState directly, to "42" before each attempt and to "41" on failure, followed by a
 * notification.
 */
package jp.co.velrotra.smartedge.smartedgecommon.device.HouseholdSolarPowerGeneration;

import org.apache.commons.lang3.StringUtils;

import jp.co.velrotra.smartedge.smartedgecommon.device.ModbusException;

public class HSPGCommandSma extends HSPGCommand {


	/**
	 * Slave id used by every register request in this class.
	 */
	private static final int M_SLAVE_ID = 1;
	

    protected void debugLog(String str) {
    }

    
    /**
     * Pads to at least eight hex digits; for example, 307 becomes "00000133".
     */
    private String getStrReadInput(int regiser, int length){
		return String.format("%08x",getReadInput(regiser, length));
	}
    
    
	/**
	 * digit sets only the minimum width, and wider values are not truncated; for example, digit 2
	 * with 500 gives "1f4".
	 */
	private String getStrReadInput(int regiser,int length,int digit){
		return String.format("%0"+digit+"x",getReadInput(regiser, length));
	}
	
	private long getReadInput(int regiser,int length) {
		try {
			return  getModbus().getReadInputRegister(M_SLAVE_ID, regiser, length);	
		} catch (ModbusException e) {
			// Clearing the connection here makes the next getModbus call reconnect, which adds the
			// 3-second wait in setIpAddress.
			setMondbusOff();
			try {
				Thread.sleep(5000);
				setAbnormalState("41");
			} catch (Exception e1){
				e1.printStackTrace();
			}
		}
		return 0;
	}
	
	private String getStrHolding(int regiser,int length){
		return getStrHolding(regiser,length,8);
	}
    
	private String getStrHolding(int regiser,int length,int digit){
		return String.format("%0"+digit+"x",getHolding(regiser, length));
	}
	
	private long getHolding(int regiser,int length){
		try {
			// Set without notification before every read, so a successful read after a failure
			// silently restores "42".
			abnormalState = "42";
			return  getModbus().getHoldingRegister(M_SLAVE_ID, regiser, length);
		} catch (ModbusException e) {
			try {
				abnormalState = "41";
				inf().reqInfAbnormalState().send();
				
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return 0;
	}
	
	
	
	/**
	 * Returns 0 on success and -1 on failure; callers test the result against 0.
	 */
	private long writeSingle(int regiser,int val){
		try {
			abnormalState = "42";
			getModbus().setWirteSingleRegister(M_SLAVE_ID, regiser,val);
		} catch (ModbusException e) {
			try {
				abnormalState = "41";
				inf().reqInfAbnormalState().send();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return -1;
		}
		return 0;
	}
	
	private long writeMulti(int regiser,int[] val){
		try {
			abnormalState = "42";
			getModbus().setWriteMultipleRegister(M_SLAVE_ID, regiser,val);
		} catch (ModbusException e) {
			try {
				abnormalState = "41";
				inf().reqInfAbnormalState().send();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return -1;
		}
		return 0;
	}
		
	// 運転状態のレジスタ値が307なら運転中
	@Override
	protected boolean isMOperationModeOn() {
		try{
			// Any failure, including a ModbusException read returning 0 or another exception
			// caught below, counts as not running.
			long val = getReadInput(200, 2);
			if(307 != val){
				return false;
			}
			return true;
		}catch(Exception e){
		}
		return false;
	}
	
	
	
	/**
	 * getMOutputLimitSetting1 出力制限設定値1（％値）
	 * @return String OutputLimitSetting1値
	 */
	@Override
	protected String getMOutputLimitSetting1() {
		// Width 2 means a setting of 100 is returned as "64".
		return getStrHolding(213, 2,2);
	}

	/**
	 * getMOutputLimitSetting2 出力制限設定値2（kW値）
	 * @return String OutputLimitSetting2値
	 */
	@Override
	protected String getMOutputLimitSetting2() {
		return getStrHolding(211, 2,4);
	}

	@Override
	protected boolean setMOutputLimitSetting1(String edt) {
		// edt is hex, so "64" (100) is written, while "65" (101) is rejected and returns false.
		int val = Integer.parseInt(edt,16);
		if(0 <= val
			&& val <= 100){
			return writeSingle(214,val) == 0;
		}
		
		return false;
	}

	@Override
	protected boolean setMOutputLimitSetting2(String edt) {
		// The limit 50500 is "c544" in hex; "c545" is rejected.
		int val = Integer.parseInt(edt,16);
		if(0 <= val
				&& val <= 50500){
			// The whole value goes to register 212, the low word that getMOutputLimitSetting2 reads.
			return writeMulti(212,new int[] { val }) == 0;
		}
		return false;
	}
	
	@Override
	protected String getMOutputControlSchedule() {
		// 今日の年月日 + 今日と明日の30分毎の出力制限率（96コマ、現在の出力制限設定値1）
		return getFromAppCurrentYmdSetting() + StringUtils.repeat(getMOutputLimitSetting1(), 96);
	}
	
	@Override
	protected String getFromAppNextAccessDateTime() {
		// Returns the held value, initially "FFFFFFF"; it is not read from a register.
		return nextAccessDateTime;
	}


	

	/**
	 * getMUpperLimitClipSettingValue 上限クリップ設定値
	 */
	@Override
	protected String getMUpperLimitClipSettingValue() {
		// Reads the same register at the same width as getMOutputLimitSetting2, so both return
		// identical strings.
		return getStrHolding(211, 2, 4);
	}

	
	/**
	 * 機器認証容量
	 */
	@Override
	protected String getMEquipmentCertificationCapacity() {
		return getStrReadInput(232, 2,4);


	}

	@Override
	protected String getMSystemInterconnectedType() {
		//系統連系形態（向け先コード）
		long val = getReadInput(234, 2);
		//		0x05A0 → 00
		if(val == 0x5A0){
			return "00";
		}
		//		0x05A1 → 01
		if(val == 0x5A1){
			return "01";
		}
		//		上記以外 → 03
		return "03";
	}

	@Override
	protected String getMOutputSuppressionStatsu() {
		// 0x12F maps to "44" and 0x435 through 0x437 map to "41"; anything else, including a
		// failed read (0), maps to "45".
		long val = getReadInput(834, 2);
		if(val == 0x12F){
			return "44";
		}
		if(0x435 <= val 
				&& val <= 0x437){
			return "41";
		}
		return "45";
	}
       

	@Override
	protected String getMMeasuredInstantaneousAmountOfElectricityGenerated() {
		
		long val = getReadInput(774, 2);
		return String.format("%04x",val);
	}

	@Override
	protected String getMMeasuredCumulativeAmountOfEnergyGenerated() {
		long val = getReadInput(530, 2);
		
		// Scales down by 1000 and truncates: 12345 becomes 12, returned as "0000000c".
		val = (long)(val*0.001);
		return String.format("%08x",val);
	}

	@Override
	protected String getMRatedPowerGenerationOutputSystemInterconnected() {
   		return getStrReadInput(230, 2,4);
	}
}
