package jp.co.velrotra.smartedge.smartedgecommon;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The shipped settings (smartedge.properties on the class path); a -D system property of the same
 * name overrides each.
 */
public class Settings {

	private static final Properties FILE = new Properties();

	static {
		try (InputStream in = Settings.class.getResourceAsStream("/smartedge.properties")) {
			if (in != null) {
				FILE.load(in);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String get(String name, String defaultValue) {
		return System.getProperty(name, FILE.getProperty(name, defaultValue));
	}

	public static int getInt(String name, int defaultValue) {
		return Integer.parseInt(get(name, String.valueOf(defaultValue)));
	}
}
