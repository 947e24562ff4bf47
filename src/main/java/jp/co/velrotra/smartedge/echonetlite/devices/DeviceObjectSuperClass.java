package jp.co.velrotra.smartedge.echonetlite.devices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jp.co.velrotra.smartedge.echonetlite.EchonetLiteProcess;

/**
 * ECHONET Lite device object super class: the properties every device object maps, its Get, Set
 * and announcement property maps, and the dispatch of a Get or SetC to the getFromApp/setToApp
 * methods that the device classes override. EDT values are hex strings.
 */
public abstract class DeviceObjectSuperClass {

	private final String eoj;
	private final Set<String> getProps = new TreeSet<>();
	private final Set<String> setProps = new TreeSet<>();
	private final Set<String> infProps = new TreeSet<>();
	private EchonetLiteProcess elProcess = null;

	/**
	 * @param classCode class group and class code, e.g. "027D"
	 * @param instanceCode instance code, e.g. "D1"
	 */
	protected DeviceObjectSuperClass(String classCode, String instanceCode) {
		eoj = (classCode + instanceCode).toUpperCase();
		initPorpMaps();
	}

	public void initPorpMaps() {
		addMapGetProps("80", "81", "82", "83", "88", "89", "8A", "97", "98", "9D", "9E", "9F");
		addMapSetProps("80", "81");
		addMapInfProps("80", "81", "88");
	}

	protected void addMapGetProps(String... epcs) {
		Collections.addAll(getProps, epcs);
	}

	protected void addMapSetProps(String... epcs) {
		Collections.addAll(setProps, epcs);
	}

	protected void addMapInfProps(String... epcs) {
		Collections.addAll(infProps, epcs);
	}

	public String getEoj() {
		return eoj;
	}

	public EchonetLiteProcess getElProcess() {
		return elProcess;
	}

	public void setElProcess(EchonetLiteProcess elProcess) {
		this.elProcess = elProcess;
	}

	/**
	 * Get: the value of a property in the Get map, or null (Get_SNA) when it is not there, the
	 * getter gives null or throws.
	 */
	public String get(String epc) {
		if (!getProps.contains(epc)) {
			return null;
		}
		try {
			switch (epc) {
			case "9D":
				return propertyMap(infProps);
			case "9E":
				return propertyMap(setProps);
			case "9F":
				return propertyMap(getProps);
			default:
				return getProperty(epc);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * SetC: true (Set_Res) when the property is in the Set map, its EDT is valid and the setter
	 * accepts it.
	 */
	public boolean set(String epc, String edt) {
		if (!setProps.contains(epc)) {
			return false;
		}
		try {
			return setProperty(epc, edt);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Property map: the count, then the EPCs below 16 of them, else a 16-byte bitmap in which EPC
	 * 0xXY is bit (X - 8) of byte Y.
	 */
	private static String propertyMap(Set<String> epcs) {
		StringBuilder ret = new StringBuilder(String.format("%02x", epcs.size()));
		if (epcs.size() < 16) {
			for (String epc : epcs) {
				ret.append(epc.toLowerCase());
			}
			return ret.toString();
		}
		int[] bitmap = new int[16];
		for (String epc : epcs) {
			int code = Integer.parseInt(epc, 16);
			bitmap[code & 0x0F] |= 1 << ((code >> 4) - 8);
		}
		for (int b : bitmap) {
			ret.append(String.format("%02x", b));
		}
		return ret.toString();
	}

	protected String getProperty(String epc) {
		switch (epc) {
		case "80":
			return getFromAppOperationStatus();
		case "81":
			return getFromAppInstallationLocation();
		case "82":
			return getFromAppStandardVersionInfo();
		case "83":
			return getFromAppIdentificationNum();
		case "88":
			return getFromAppAbnormalState();
		case "89":
			return getFromAppAbnormalContent();
		case "8A":
			return getFromAppMakerCode();
		case "97":
			return getFromAppCurrentTimeSetting();
		case "98":
			return getFromAppCurrentYmdSetting();
		default:
			return null;
		}
	}

	protected boolean setProperty(String epc, String edt) {
		switch (epc) {
		case "80":
			return isValidEdtOperationStatus(edt) && setToAppOperationStatus(edt);
		case "81":
			return setToAppInstallationLocation(edt);
		default:
			return false;
		}
	}

	protected String getFromAppOperationStatus() {
		return null;
	}

	protected boolean setToAppOperationStatus(String edt) {
		return false;
	}

	protected boolean isValidEdtOperationStatus(String edt) {
		return true;
	}

	protected String getFromAppInstallationLocation() {
		return null;
	}

	protected boolean setToAppInstallationLocation(String edt) {
		return false;
	}

	/**
	 * The Appendix release that the device classes follow: Release J.
	 */
	protected String getFromAppStandardVersionInfo() {
		return "00004a00";
	}

	protected String getFromAppIdentificationNum() {
		return null;
	}

	protected String getFromAppAbnormalState() {
		return null;
	}

	protected String getFromAppAbnormalContent() {
		return null;
	}

	protected String getFromAppMakerCode() {
		return null;
	}

	protected String getFromAppCurrentTimeSetting() {
		return null;
	}

	protected String getFromAppCurrentYmdSetting() {
		return null;
	}

	public Informer inf() {
		return new Informer();
	}

	/**
	 * Collects the EPCs to announce; send() sends one INF frame with their current values.
	 */
	public class Informer {

		private final List<String> epcs = new ArrayList<>();

		protected Informer req(String epc) {
			epcs.add(epc);
			return this;
		}

		public Informer reqInfOperationStatus() {
			return req("80");
		}

		public Informer reqInfInstallationLocation() {
			return req("81");
		}

		public Informer reqInfAbnormalState() {
			return req("88");
		}

		public void send() throws IOException {
			if (elProcess == null || !elProcess.isRunning()) {
				throw new IOException("no running ECHONET Lite process for " + eoj);
			}
			List<String[]> props = new ArrayList<>();
			for (String epc : epcs) {
				props.add(new String[] { epc, get(epc) });
			}
			elProcess.sendInf(eoj, props);
		}
	}
}
