/*
 * Reads a properties-format metadata file and picks the metadata class by its package_type key.
 * OSGi bundle and shell packages get the plain base class, and OTA packages get the subclass with
 * extra required keys. Read errors and a missing or unknown type end in PackageMetadataException.
 */
package com.aldero.osgiagent.impl.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PackageMetadata {
	public static final String METADATA_PACKAGE_TYPE = "package_type";
	public static final String METADATA_DESCRIPTION = "description";
	
	protected final PackageType packageType;
	protected final String description;
	protected final Properties properties;
	
	protected PackageMetadata(PackageType packageType, Properties properties) {
        this.properties = properties;
        this.packageType = packageType;
        
		// A present description is trimmed; without the key it becomes "None".
		if (properties.containsKey(METADATA_DESCRIPTION)) {
            this.description = properties.getProperty(METADATA_DESCRIPTION).trim();
		} else
            this.description = "None";
	}
	
	public PackageType getPackageType() {
		return packageType;
	}
	
	public String getDescription() {
		return description;
	}
	
	public Properties getProperties() {
		return properties;
	}
	
	public static PackageMetadata load(String f) throws PackageMetadataException {
		return load(new File(f));
	}
	
	public static PackageMetadata load(File f) throws PackageMetadataException {
		PackageMetadata md = null;
		Properties props = new Properties();
		
		// The stream is closed on both paths; an I/O failure is rethrown with only its text.
		try (InputStream is = new FileInputStream(f)) {
			props.load(is);
		} catch (IOException e) {
			throw new PackageMetadataException(e.toString());
		}
		
		throwExceptionIfPropertyIsMissing(props, METADATA_PACKAGE_TYPE);
		
		// Trimmed and matched case-insensitively, so " OTA " selects OTA; an unknown name throws
		// before the switch.
		PackageType pkgType = PackageType.getByName(props.getProperty(METADATA_PACKAGE_TYPE).trim());
		switch (pkgType) {
		case OSGI_BUNDLE:
			md = new PackageMetadata(PackageType.OSGI_BUNDLE, props);
			break;
		case SHELL:
			md = new PackageMetadata(PackageType.SHELL, props);
			break;
		case OTA:
			md = new OtaPackageMetadata(props);
			break;
		default:
			throw new PackageMetadataException("Unsupported package type in metadata: " + pkgType.toString());
		}
		
		return md;
	}
	
	protected static void throwExceptionIfPropertyIsMissing(Properties props, String propKey) 
			throws PackageMetadataException {
		if (!props.containsKey(propKey)) {
			throw new PackageMetadataException("Property is missing in metadata file: " + propKey);
		}
	}

	@Override
	public String toString() {
		return String.format("PackageMetadata [packageType=%s, properties=%s]", packageType, properties);
	}
	
}
