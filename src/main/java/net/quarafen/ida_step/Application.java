/*
 * Runs the application: it creates the display, checks whether another process already holds the
 * workspace, applies licensing to the listed features, publishes version system properties and
 * then runs the workbench until it exits. If the workspace is locked elsewhere, it forwards
 * commands through ControlPipe to the other process and ends without opening a workbench. The
 * static instance is visible through getInstance only while run executes. The startingOnce flag is
 * raised just before the workbench starts and is consumed by the first call to startingOnce().
 */
package net.quarafen.ida_step;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;

import net.quarafen.ida_step.l10n.IdaStepMessages;
import net.quarafen.repo_edit.services.LicensingService;

import org.eclipse.core.runtime.IBundleGroup;
import org.eclipse.core.runtime.IBundleGroupProvider;
import org.eclipse.core.runtime.IPlatformRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * This class controls all aspects of the application's execution
 */
public class Application implements IPlatformRunnable {
	
	// application public key (DER encoded), placeholder
	private static final byte APPLICATION_KEY[] = new byte[162];
	
	private static final String PRODUCT_VERSION_SYSTEM_PROPERTY = "ida-step.version";
	private static final String PRODUCT_VERSION_TEXT_SYSTEM_PROPERTY = "ida-step.version.text";
	private static final String ECLIPSE_PROP_EXITDATA = "eclipse.exitdata";
	private static Application instance;
	
	/**
	 * Set true under the class lock right before the workbench starts; startingOnce() clears it,
	 * so only one caller sees true per run.
	 */
	private volatile boolean startingOnce;
	
	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.IPlatformRunnable#run(java.lang.Object)
	 */
	public Object run(Object args) throws Exception {
		
		Display display = PlatformUI.createDisplay();
		try {
			// Cleared in the finally block, so getInstance returns null outside run.
			instance = this;
			// This shell only parents the error dialogs shown by checkForOtherInstance and is
			// disposed before the workbench is created.
			Shell shell = new Shell(display, SWT.ON_TOP);
			try {
				if( !checkForOtherInstance(shell) ) {
					Platform.endSplash();
					return EXIT_OK;
				}
			} finally {
				shell.dispose();
			}
			
			boolean licFaultFound = configureFeatures();
			
			// A licensing fault ends this launch with EXIT_RESTART, except when the osgi.dev
			// property is set.
			if( licFaultFound && System.getProperty("osgi.dev") == null ) {
				Platform.endSplash();
				return EXIT_RESTART;
			}
			setVersionProperty();
			
			synchronized (Application.class) {
				startingOnce = true;
			}
			int returnCode = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
			// A workbench restart becomes EXIT_RELAUNCH when eclipse.exitdata carries relaunch
			// data, otherwise a plain EXIT_RESTART.
			if (returnCode == PlatformUI.RETURN_RESTART)
				return System.getProperty(ECLIPSE_PROP_EXITDATA) != null ?
						EXIT_RELAUNCH : EXIT_RESTART;
			else 
				return IPlatformRunnable.EXIT_OK;
		} finally {
			instance = null;
			if (!display.isDisposed())
				display.dispose();
			// Runs on every exit path, including the early returns above.
			ControlPipe.getInstance().stop();
		}
	}

	/**
	 * Returns true when startup may go on; returns false when there is no instance location, or
	 * when the lock is held elsewhere or fails and commands were handed to the running process.
	 */
	private boolean checkForOtherInstance(Shell shell) throws IOException {
		
		Location instanceLoc= Platform.getInstanceLocation();
		if (instanceLoc == null) {
			MessageDialog.openError(shell, 
					IdaStepMessages.Application_msgDialogTitle_WorkSpaceIsMandatory, 
					IdaStepMessages.Application_msgDialogMessage_Restart);
			return false;
		}
		
		boolean isSet = instanceLoc.isSet();
		if (!isSet) {
			URL defaultUrl = instanceLoc.getDefault();
			if (defaultUrl != null) {
				// An unset location falls back to its default; the false argument leaves it
				// unlocked here, and lock() is tried below.
				instanceLoc.set(defaultUrl, false);
				isSet = instanceLoc.isSet();
			}
		}
		if (isSet) {
			try {
				if (instanceLoc.lock()) {
					return true; // normal startup
				}
			} catch (IOException e) {
				String msg = "Could not obtain lock for workspace location";
				Activator.getDefault().getLog().log(new Status(
						IStatus.ERROR, Activator.PLUGIN_ID, IStatus.ERROR, msg, e));
				MessageDialog.openError(shell, 
						IdaStepMessages.Application_msgDialogTitle_InternalError, 
						e.getMessage());
			}
			// Reached when lock() returned false or threw; arguments are forwarded as commands, or
			// the running process is asked to open a window if none were found.
			boolean cmdsFound = ControlPipe.getInstance().sendCommandsFromAppArgs();
			if (!cmdsFound) {
				ControlPipe.getInstance().sendOpenWindowCommand();
			}
		} else {
			return true; // first startup
		}
		return false;
	}

	private void setVersionProperty() {
		IBundleGroupProvider[] providers = Platform.getBundleGroupProviders();
		StringBuilder version = new StringBuilder();
		if (providers != null) {
			for (int i = 0; i < providers.length; ++i) {
				IBundleGroup [] bundleGroups = providers[i].getBundleGroups();
				for (int j = 0; j < bundleGroups.length; ++j) {
					IBundleGroup bundleGroup = bundleGroups[j];
					String groupId = bundleGroup.getIdentifier();
					if (!"net.quarafen.ida_step.viewer.feature".equals(groupId)) //$NON-NLS-1$
						continue;

					String versionStr = bundleGroup.getProperty("appName"); //$NON-NLS-1$
					if (versionStr != null && versionStr.length() > 0) {
						int breakPos = versionStr.indexOf('\u00A0');
						if (breakPos >= 0) {
							versionStr = versionStr.substring(breakPos + 1);
						}
					} else {
						versionStr = bundleGroup.getVersion();
					}
					System.setProperty(PRODUCT_VERSION_SYSTEM_PROPERTY, versionStr);
					version.append("Version: ").append(versionStr); //$NON-NLS-1$
					break;
				}
			}
		}
		Object productBundleVersion = Platform.getProduct().getDefiningBundle().getHeaders().get("Bundle-Version"); //$NON-NLS-1$
		if (productBundleVersion != null) {
			if (version.length() > 0) {
				version.append('\n');
			}
			version.append("Framework: ").append(productBundleVersion); //$NON-NLS-1$
		}
		System.setProperty(PRODUCT_VERSION_TEXT_SYSTEM_PROPERTY, version.toString());
	}
	
	/**
	 * Returns current instance of application for this process
	 */
	public static Application getInstance() {
		return instance;
	}
	
	public boolean startingOnce() {
		// The unlocked read of the volatile field skips locking when false; the re-read inside the
		// lock ensures two racing callers cannot both get true.
		boolean startingOnce = this.startingOnce;
		if (startingOnce) {
			synchronized (Application.class) {
				startingOnce = this.startingOnce;
				this.startingOnce = false;
			}
		}
		return startingOnce;
	}
	
	/**
	 * Returns the licensing fault flag that run checks; the features are passed as one
	 * space-separated list.
	 */
	public boolean configureFeatures() throws IOException, GeneralSecurityException {
		return LicensingService.getInstance().configureFeatures(
				"org.eclipse.rcp " + //$NON-NLS-1$
				"org.eclipse.rcp.extensions.feature " + //$NON-NLS-1$
				"org.eclipse.equinox.executable " + //$NON-NLS-1$
				"net.quarafen.ida_step.feature", //$NON-NLS-1$
				APPLICATION_KEY);
	}
}
