package net.quarafen.ida_step;

import java.util.Hashtable;

import net.quarafen.ida_step.installation.IdaStepProtocolHandler;
import net.quarafen.ida_step.installation.IdaStepTrustEngine;

import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.service.security.TrustEngine;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.url.URLConstants;
import org.osgi.service.url.URLStreamHandlerService;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "net.quarafen.ida_step";

	// The shared instance
	private static Activator plugin;

	private EditorHistory editorHistory;

	private ServiceRegistration protocolHandlerSvc;
	private ServiceRegistration trustEngineSvc;
	
	/**
	 * The constructor
	 */
	public Activator() {
		super();
		// getDefault() returns this instance from construction until stop() clears it.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		
		// The protocol property takes a String array. This registers one handler for "ida-step"
		// URLs with the OSGi URL handler service.
		Hashtable<String, String[]> properties = new Hashtable<String, String[]>(1);
		properties.put(URLConstants.URL_HANDLER_PROTOCOL, new String[] { IdaStepProtocolHandler.PROTOCOL });
		protocolHandlerSvc = context.registerService(
				URLStreamHandlerService.class.getName(), new IdaStepProtocolHandler(), properties);
		// The trust engine is registered with no properties. Both registrations are kept so stop()
		// can withdraw them.
		trustEngineSvc = context.registerService(
				TrustEngine.class.getName(), new IdaStepTrustEngine(), null);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// The shared instance is cleared first, so getDefault() returns null for the rest of
		// shutdown, including inside super.stop().
		plugin = null;
		editorHistory = null;
		// The null checks cover a start() that failed before both services were registered.
		if( protocolHandlerSvc != null )
			protocolHandlerSvc.unregister();
		if( trustEngineSvc != null )
			trustEngineSvc.unregister();
		// The superclass stops last, after both services are unregistered.
		super.stop(context);
	}
	
	/**
	 * Returns a singleton instance of the EditorHistory class
	 * @return singleton instance of the EditorHistory class
	 */ 
	public EditorHistory getEditorHistory() {
		// The history is created on first call. The check is not synchronized, and a call after
		// stop() builds a fresh history.
		if (editorHistory == null) {
			editorHistory = new EditorHistory();
		}
		return editorHistory;
	}

	/**
	 * Returns the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Helper to log error message using this plugin's log
	 * 
	 * @param message
	 *            error message
	 * @param e
	 *            cause or <code>null</code>
	 */
	public static void logError(String message, Throwable e) {
		getDefault().getLog().log(
				new Status(Status.ERROR, PLUGIN_ID, 0, message, e));
	}
}
