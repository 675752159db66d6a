package esa.isoc.util.properties;

/**
 * The settings of a client, read from the system properties (e.g. -Dfd.host=... -Dfd.port=...).
 */
public class Settings {

	private static final Settings instance = new Settings();

	private Settings() {
	}

	public static Settings getInstance() {
		return instance;
	}

	public String getProperty(String key) {
		// Read on every call, so System.setProperty changes show. Returns null for an unset key.
		return System.getProperty(key);
	}
}
