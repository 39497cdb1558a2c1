package net.quarafen.ida_step.installation;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.quarafen.ida_step.Activator;
import net.quarafen.ida_step.l10n.IdaStepMessages;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.osgi.util.NLS;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The registration state of this installation: what the licence says, and whether the user wants
 * to be warned about it.
 */
public class RegistrationStatus {

	private static final String SHOW_REGISTRATION_WARNINGS = "showRegistrationWarnings"; //$NON-NLS-1$

	/** The licence status; its message is null when there is nothing to say. */
	public static class LicenseStatus {
		private final String message;

		LicenseStatus(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}
	}

	private LicenseProperties licenseProperties;
	private LicenseStatus licenseStatus;

	/**
	 * Reads the licence: no licence means not registered, a licence past its
	 * license-expire-date (yyyy-MM-dd) means expired.
	 */
	public void updateStatus() throws IOException, GeneralSecurityException {
		licenseProperties = LicenseProperties.load();
		String message = null;
		String expireDate = licenseProperties.getLicenseExpireDate();
		if (licenseProperties.isEmpty()) {
			message = IdaStepMessages.RegistrationStatus_notRegistered;
		} else if (expireDate != null) {
			try {
				if (new SimpleDateFormat("yyyy-MM-dd").parse(expireDate).before(new Date())) { //$NON-NLS-1$
					message = NLS.bind(IdaStepMessages.RegistrationStatus_licenseExpired, expireDate);
				}
			} catch (ParseException e) {
				Activator.logError("Failed to parse expire date: " + expireDate, e); //$NON-NLS-1$
			}
		}
		licenseStatus = new LicenseStatus(message);
	}

	public LicenseStatus getLicenseStatus() {
		return licenseStatus;
	}

	public boolean isNewsPossible() {
		return licenseProperties.isNewsPossible();
	}

	public boolean isShowRegistrationDialog() {
		return isShowRegistrationWarnings() && licenseStatus.getMessage() != null;
	}

	/** On unless the user turned the warnings off (or the product customization does). */
	public boolean isShowRegistrationWarnings() {
		return Platform.getPreferencesService().getBoolean(Activator.PLUGIN_ID, SHOW_REGISTRATION_WARNINGS, true, null);
	}

	public void setShowRegistrationWarnings(boolean showRegistrationWarnings) {
		IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID);
		preferences.putBoolean(SHOW_REGISTRATION_WARNINGS, showRegistrationWarnings);
		try {
			preferences.flush();
		} catch (BackingStoreException e) {
			Activator.logError("Failed to store the registration warnings setting", e); //$NON-NLS-1$
		}
	}
}
