package jp.co.velrotra.smartedge.smartedgecommon.device;

/**
 * Thrown by ModbusManager when the device cannot be reached or does not answer.
 */
public class ModbusException extends Exception {

	private static final long serialVersionUID = 1L;

	public ModbusException(String message, Throwable cause) {
		super(message, cause);
	}
}
