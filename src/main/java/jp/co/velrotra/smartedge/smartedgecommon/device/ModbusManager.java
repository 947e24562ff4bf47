package jp.co.velrotra.smartedge.smartedgecommon.device;

import java.net.InetAddress;

import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import jp.co.velrotra.smartedge.smartedgecommon.Settings;

/**
 * The one Modbus TCP connection that every device command shares (port: setting modbus.port,
 * default 502).
 */
public class ModbusManager {

	private static ModbusManager instance = null;

	private final ModbusTCPMaster master;

	private ModbusManager(ModbusTCPMaster master) {
		this.master = master;
	}

	/**
	 * Hands back the shared instance, connecting to addr when there is none.
	 * @param addr IPv4 address of the device; null only joins an existing connection
	 */
	public static synchronized ModbusManager getInstance(byte[] addr) throws ModbusException {
		if (instance == null) {
			if (addr == null) {
				throw new ModbusException("no Modbus connection to share", null);
			}
			try {
				ModbusTCPMaster master = new ModbusTCPMaster(InetAddress.getByAddress(addr).getHostAddress(),
						Settings.getInt("modbus.port", 502));
				master.connect();
				instance = new ModbusManager(master);
			} catch (Exception e) {
				throw new ModbusException("Modbus connection failed", e);
			}
		}
		return instance;
	}

	/**
	 * Closes and forgets the shared instance.
	 */
	public static synchronized void setOff() {
		if (instance != null) {
			instance.master.disconnect();
			instance = null;
		}
	}

	/**
	 * Function 04: size input registers from register, first register as the high word.
	 */
	public long getReadInputRegister(int slaveId, int register, int size) throws ModbusException {
		try {
			return join(master.readInputRegisters(slaveId, register, size));
		} catch (Exception e) {
			throw new ModbusException("read input registers failed", e);
		}
	}

	/**
	 * Function 03: size holding registers from register, first register as the high word.
	 */
	public long getHoldingRegister(int slaveId, int register, int size) throws ModbusException {
		try {
			return join(master.readMultipleRegisters(slaveId, register, size));
		} catch (Exception e) {
			throw new ModbusException("read holding registers failed", e);
		}
	}

	/**
	 * Function 06.
	 */
	public void setWirteSingleRegister(int slaveId, int register, int value) throws ModbusException {
		try {
			master.writeSingleRegister(slaveId, register, new SimpleRegister(value));
		} catch (Exception e) {
			throw new ModbusException("write single register failed", e);
		}
	}

	/**
	 * Function 16.
	 */
	public void setWriteMultipleRegister(int slaveId, int register, int[] values) throws ModbusException {
		Register[] registers = new Register[values.length];
		for (int i = 0; i < values.length; i++) {
			registers[i] = new SimpleRegister(values[i]);
		}
		try {
			master.writeMultipleRegisters(slaveId, register, registers);
		} catch (Exception e) {
			throw new ModbusException("write multiple registers failed", e);
		}
	}

	private static long join(InputRegister[] registers) {
		long val = 0;
		for (InputRegister r : registers) {
			val = (val << 16) | r.toUnsignedShort();
		}
		return val;
	}
}
