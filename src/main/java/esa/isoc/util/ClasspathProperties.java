/*
 * Loads a properties resource through this class's class loader once per name and keeps the result
 * in a static map, so later getInstance calls with that name return the same object. getInstance
 * is synchronized on the class, so two threads cannot load the same name at once.
 */
package esa.isoc.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Properties loaded from a resource on the classpath, one instance per resource name.
 */
public class ClasspathProperties {

	private static final Log log = LogFactory.getLog(ClasspathProperties.class);

	private static final Map<String, ClasspathProperties> instances = new HashMap<String, ClasspathProperties>();

	private final Properties properties = new Properties();

	protected ClasspathProperties() {
	}

	public static synchronized ClasspathProperties getInstance(String resourceName) {
		ClasspathProperties p = instances.get(resourceName);
		// A resource that is missing or fails to read still gets an instance, empty or partly
		// filled, and that instance is cached, so the resource is not looked up again.
		if (p == null) {
			p = new ClasspathProperties();
			InputStream in = ClasspathProperties.class.getClassLoader().getResourceAsStream(resourceName);
			if (in == null) {
				log.warn("Resource " + resourceName + " not found on the classpath.");
			} else {
				try {
					try {
						p.properties.load(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					log.error("Could not read " + resourceName, e);
				}
			}
			instances.put(resourceName, p);
		}
		return p;
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	public String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	/**
	 * @return the live properties: a change shows in every later getProperty
	 */
	public Properties getProperties() {
		return properties;
	}
}
