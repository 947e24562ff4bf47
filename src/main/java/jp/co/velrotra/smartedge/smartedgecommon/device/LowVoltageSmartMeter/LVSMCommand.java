package jp.co.velrotra.smartedge.smartedgecommon.device.LowVoltageSmartMeter;

import jp.co.velrotra.smartedge.echonetlite.devices.DeviceObjectSuperClass;
import jp.co.velrotra.smartedge.echonetlite.devices.LowVoltageSmartMeter;
import jp.co.velrotra.smartedge.smartedgecommon.device.DeviceObjectConfig;
import jp.co.velrotra.smartedge.smartedgecommon.device.ModbusException;
import jp.co.velrotra.smartedge.smartedgecommon.device.ModbusManager;

/**
 * Low voltage smart meter device object backed by a Modbus connection.
 */
public abstract class LVSMCommand extends LowVoltageSmartMeter implements ILVSMCommand {

	// Instance code passed to the device object: "D3"
	private static String ClassEntitiy = String.format("D%d", 3);


	// class variable
	protected String identificationNum = "FE00000000000000000000000000000001";

	// Object operation state (EPC 0x80)
	private String operationStat = "31"; // 0x31: Off(initial state is not running)
	/**
	 * mm and config are static, so every instance shares one manager and one config, and any
	 * instance's setIpAddress replaces it for all.
	 */
	private static ModbusManager mm;
	private static DeviceObjectConfig config = null;
	// Abnormal state: "42" normal, "41" Modbus connection failed
	public String abnormalState = "42";
	public LVSMCommand(){
		super(ClassEntitiy);
	}
	/**
	 * Connected when the operation state is ON ("30").
	 */
	@Override
	public
	boolean isConnect ()
	{
		// Reflects only the stored operation state, not whether the Modbus connection succeeded.
		if ("30".equals(getStatus())){
			return true;
		}
		return false;
	}
	  protected ModbusManager getModbus(){
			// Lazily creates the shared manager with a null address. If that fails, mm stays null,
			// so callers must handle a null return and abnormalState is left at "41".
			if(mm == null){
				// fetch default mm if not yet instance
				setIpAddress(null);
			}
	    return mm ;
	  }

	@Override
	public void setConfig(DeviceObjectConfig insConfig){
	 	config = insConfig ;
	}
	
	@Override
	public void setIpAddress(byte[] addr) {
		try{
			// Reset to normal before each attempt so a successful reconnect clears an earlier
			// "41".
			abnormalState = "42";
		 	mm = ModbusManager.getInstance(addr);
		} catch (ModbusException e){
			try{
				abnormalState = "41";
					// A failure while sending the abnormal-state notification is only printed and
					// never rethrown.
					inf().reqInfAbnormalState().send();
		} catch (Exception e2){
			e2.printStackTrace();	
		}
	} 
		
	}

	@Override
	public void checkAllData() {
	}
    /**
     * Returns the operation state.
     */
    @Override // IDeviceCommand
    public String getStatus() {
        return operationStat;
    }
 	/**
	 * Returns this object as the ECHONET Lite device object.
	 */
	@Override
	public DeviceObjectSuperClass getEchonetLiteObject()
	{
		return this;
	}
		
    /**
     * Sets the operation state to ON.
     */
    @Override // 
    public boolean setToAppOperationStatusOn() {

        return setToAppOperationStatus("30" );
    }

    /**
     * Sets the operation state to OFF.
     */
    @Override // 
    public boolean setToAppOperationStatusOff() {

        return setToAppOperationStatus("31");
    }

	/**
	 * Common setter for the operation state (internal use).
	 * EPC=0x80
	 * @return always false
	 */
	protected boolean setToAppOperationStatus (String edt)
	{
		operationStat=edt;
		return false;
	}

	/**
	 * Checks whether the edt is a valid operation state.
	 * @return true OK (30 or 31)
	 */
	protected
	boolean isValidEdtOperationStatus (String edt)
	{
		// A null edt returns false.
		if ( "30".equalsIgnoreCase(edt)
			 ||
			 "31".equalsIgnoreCase(edt)
				)
				{
					return true;
				}
				return false;
	}

	/**
	 * Returns the operation state.
	 */
	protected
	String getFromAppOperationStatus ()
	{
		return operationStat;
	}

	/**
	 * Returns the abnormal state (EPC 0x88).
	 */
	protected
	String getFromAppAbnormalState()
	{
		return abnormalState;
	}

		/**
	 * Returns the identification number.
	 */
	protected
	String getFromAppIdentificationNum()
	{
		return this.identificationNum;
	}
}
