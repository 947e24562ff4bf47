/*
 * STAND-IN for the Modbus TCP device (storage battery and solar inverter, slave 1) that the
 * gateway talks to. It is not the device: it holds registers read from a text file, answers reads
 * from them and keeps what writes put there. j2mod's slave side does the protocol.
 */
package stubs;

import java.nio.file.Files;
import java.nio.file.Paths;

import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

public class ModbusDeviceStandIn {

	private static final int REGISTERS = 2000;

	/**
	 * Register file: one value a line, "table register count value" (table: holding or input); a
	 * value over several registers is stored high word first. # starts a comment.
	 */
	public static ModbusSlave start(int port, String registerFile) throws Exception {
		int[][] values = new int[2][REGISTERS];
		for (String line : Files.readAllLines(Paths.get(registerFile))) {
			String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
			if (f.length < 4) {
				continue;
			}
			int[] table = values["input".equals(f[0]) ? 1 : 0];
			long value = Long.parseLong(f[3]);
			for (int i = Integer.parseInt(f[2]) - 1; i >= 0; i--, value >>>= 16) {
				table[Integer.parseInt(f[1]) + i] = (int) (value & 0xFFFF);
			}
		}
		SimpleProcessImage image = new SimpleProcessImage(1);
		for (int i = 0; i < REGISTERS; i++) {
			image.addRegister(new SimpleRegister(values[0][i]));
			image.addInputRegister(new SimpleInputRegister(values[1][i]));
		}
		ModbusSlave slave = ModbusSlaveFactory.createTCPSlave(port, 5);
		slave.addProcessImage(1, image);
		slave.open();
		return slave;
	}

	/**
	 * Arguments: port, register file.
	 */
	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Modbus device stand-in listening on port " + args[0]);
	}
}
