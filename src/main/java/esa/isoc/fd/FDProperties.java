package esa.isoc.fd;

import esa.isoc.util.ClasspathProperties;

/**
 * Gives access to the properties in fd.properties on the classpath.
 *
 */
public class FDProperties extends ClasspathProperties {

    public static ClasspathProperties getInstance() {
        // The instance is looked up by the file name fd.properties.
        return ClasspathProperties.getInstance("fd.properties");
    }
}
