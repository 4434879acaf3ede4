/*
 * Static helpers for the OSGi framework, each reaching it through the bundle that loaded
 * DevicesService. They turn bundle states and bundle event types into text labels, look up bundles
 * by numeric id to start, stop, uninstall or update them, test the system bundle's symbolic name,
 * and merge string properties into a Configuration Admin configuration. The lifecycle helpers all
 * go through getBundleById, so an unknown id fails with a generic Exception before any logging or
 * action happens.
 */
package com.aldero.osgiagent.impl;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsgiUtils {
	private static final Logger log = LoggerFactory.getLogger(OsgiUtils.class);
	
	/**
	 * Maps Bundle.getState() to a fixed label; a null bundle yields the text "null" instead of
	 * throwing, and an unlisted state yields its number, e.g. "unknown bundle state: 64".
	 */
	public static String bundleStateAsString(Bundle bundle) {
		if (bundle == null) {
			return "null";
		} else {
			int state = bundle.getState();
			switch (state) {
			case Bundle.ACTIVE:	 return "Active";
			case Bundle.INSTALLED: return "Installed";
			case Bundle.RESOLVED: return "Resolved";
			case Bundle.STARTING: return "Starting";
			case Bundle.STOPPING: return "Stopping";
			case Bundle.UNINSTALLED: return "Uninstalled";
			default: return "unknown bundle state: " + state;
			}			
		}		
	}

	/**
	 * Same pattern as bundleStateAsString, but for BundleEvent.getType(); null gives "null" and an
	 * unlisted type is reported with its numeric value.
	 */
	public static String bundleEventTypeAsString(BundleEvent event) {
		if (event == null) {
			return "null";
		} else {
			int type = event.getType();
			switch (type) {
			case BundleEvent.INSTALLED: return "INSTALLED";
			case BundleEvent.LAZY_ACTIVATION: return "LAZY_ACTIVATION";
			case BundleEvent.RESOLVED: return "RESOLVED";
			case BundleEvent.STARTED: return "STARTED";
			case BundleEvent.STARTING: return "STARTING";
			case BundleEvent.STOPPED: return "STOPPED";
			case BundleEvent.UNINSTALLED: return "UNINSTALLED";
			case BundleEvent.UNRESOLVED: return "UNRESOLVED";
			case BundleEvent.UPDATED: return "UPDATED";
			default: return "unknown event type: " + type;
			}
		}
	}
	
	public static Bundle getAgentBundle() {
		return FrameworkUtil.getBundle(DevicesService.class);
	}
	
	/**
	 * Bundle id 0 is always the system (framework) bundle in OSGi, so this asks the agent bundle's
	 * context for that id.
	 */
	public static Bundle getSystemBundle() {
		Bundle myBundle = FrameworkUtil.getBundle(DevicesService.class);
		return myBundle.getBundleContext().getBundle(0);
	}
	
	public static Bundle[] getBundles() {
		Bundle myBundle = FrameworkUtil.getBundle(DevicesService.class);
		return myBundle.getBundleContext().getBundles();
	}	
	
	/**
	 * BundleContext.getBundle returns null for an id with no installed bundle; this turns that
	 * into an Exception so callers never receive null. The int id is widened to long for the
	 * lookup.
	 */
	public static Bundle getBundleById(int bundleId) throws Exception {
		Bundle bundle = getAgentBundle().getBundleContext().getBundle(bundleId);
		if (bundle == null) throw new Exception("Cannot get bundle with id: " + bundleId);
		return bundle;
	}
	
	/**
	 * The id is resolved first, so an unknown id throws before the log line; any BundleException
	 * from start() propagates to the caller unchanged.
	 */
	public static void startBundle(int bundleId) throws Exception {
		Bundle b = OsgiUtils.getBundleById(bundleId);
		log.info("Starting bundle {} (id={})", b.getSymbolicName(), b.getBundleId());
		b.start();
	}
	
	public static void stopBundle(int bundleId) throws Exception {
		Bundle b = OsgiUtils.getBundleById(bundleId);
		log.info("Stopping bundle {} (id={})", b.getSymbolicName(), b.getBundleId());
		b.stop();
	}	
	
	public static void uninstallBundle(int bundleId) throws Exception {
		Bundle b = OsgiUtils.getBundleById(bundleId);
		log.info("Uninstalling bundle {} (id={})", b.getSymbolicName(), b.getBundleId());
		b.uninstall();
	}
	
	/*
	 * Helper function to update bundle.
	 * bundleId: ID of the bundle to be updated.
	 */
	public static void updateBundle(int bundleId) throws Exception {
		// Bundle.update() reinstalls the bundle from its recorded location; errors propagate as
		// for start and stop.
		Bundle b = OsgiUtils.getBundleById(bundleId);
		log.info("Updating bundle {} (id={})", b.getSymbolicName(), b.getBundleId());
		b.update();
	}
	
	public static boolean isKaraf() {
		// Return true if the system bundle is a Felix one (Karaf)
		return OsgiUtils.getSystemBundle().getSymbolicName().contains("felix");
	}
	
	public static boolean isGePredixMachine() {
		// Return true if the system bundle is a ZalnoRen one (GE Predix Machine)
		return OsgiUtils.getSystemBundle().getSymbolicName().contains("zalnoren");
	}	
	
	/**
	 * Merges newProps into the configuration with PID cfgName: given keys are added or
	 * overwritten, other existing keys are kept. For example, existing {a=1, b=2} with newProps
	 * {b=3} is stored as {a=1, b=3}.
	 */
	public static void changeOsgiProperties(String cfgName, Map<String, String> newProps) throws OsgiUtilsException {
		log.info("Changing OSGi properties: cfgName={} newProps={}", cfgName, newProps);
		
		BundleContext ctx = getAgentBundle().getBundleContext();
		// A null reference means no Configuration Admin service is registered, which is reported
		// as OsgiUtilsException.
		ServiceReference caRef = ctx.getServiceReference(ConfigurationAdmin.class.getName());
		if (caRef == null) {
			throw new OsgiUtilsException(String.format("Cannot change OSGi properties (%s): cannot get configuration admin service", cfgName));
		} else {
			try {
				ConfigurationAdmin configAdmin = (ConfigurationAdmin) ctx.getService(caRef);				
				// A null location binds a new configuration to the bundle whose service uses the PID.
				Configuration config = configAdmin.getConfiguration(cfgName, null);
				Dictionary<String, Object> props = config.getProperties();
				// A configuration that has never been updated has null properties, so the merge
				// starts from an empty dictionary.
				if (props == null) props = new Hashtable<String, Object>();
				for (Map.Entry<String, String> entry : newProps.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					log.debug("[{}] add/update {}={}", cfgName, key, value);
					props.put(key, value);
				}
				// Stores the merged dictionary; an IOException from here or from getConfiguration
				// becomes an OsgiUtilsException carrying cfgName and the cause's text.
				config.update(props);
			} catch (IOException e) {
				throw new OsgiUtilsException(String.format("Cannot change OSGi properties (%s): %s", cfgName, e.toString()));
			} finally {
				// Runs on every path, including failures, to balance the getService call above.
				ctx.ungetService(caRef);
			}
		}
	
	}
	
	/**
	 * Checked exception thrown only by changeOsgiProperties; it carries a message but no cause.
	 */
	public static class OsgiUtilsException extends Exception {
		public OsgiUtilsException() {
		}
		
		public OsgiUtilsException(String msg) {
			super(msg);
		}
	}	
	
}
