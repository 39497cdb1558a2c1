/*
 * Reads the licence status once, at construction, and keeps it in a package-visible field. Finish
 * runs the activation in the wizard's progress container and then hands the prepared update job to
 * the installer.
 */
package net.quarafen.ida_step.installation;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;

import net.quarafen.ida_step.Activator;
import net.quarafen.ida_step.l10n.IdaStepMessages;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.update.ui.UpdateJob;
import org.eclipse.update.ui.UpdateManagerUI;

/**
 * Registers the installation: Finish activates the chosen licence at the licence server and then
 * opens the update installer configured for it.
 */
public class RegistrationWizard extends Wizard {

	final RegistrationStatus registrationStatus = new RegistrationStatus();

	private RegistrationPage registrationPage;

	public RegistrationWizard() {
		setWindowTitle(IdaStepMessages.RegistrationWizard_windowTitle);
		setNeedsProgressMonitor(true);
		// An unreadable licence makes the constructor throw an unchecked exception, so no wizard
		// is created.
		try {
			registrationStatus.updateStatus();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void addPages() {
		registrationPage = new RegistrationPage();
		addPage(registrationPage);
	}

	@Override
	public boolean performFinish() {
		boolean newLicense = registrationPage.isNewLicense();
		// The runnable gets the page's new-licence choice together with its negation, plus the key
		// the page formatted.
		ActivationRunnable activation = new ActivationRunnable(getShell(), newLicense, !newLicense, registrationPage.getLicenseNum());
		UpdateJob updateJob = new UpdateJob(IdaStepMessages.RegistrationWizard_updateJobName, false, false);
		// The update job is given to the runnable before it runs, and the same job is opened in
		// the installer only after activation completes.
		activation.update(null, updateJob);
		try {
			// Runs forked and cancellable. A failure arrives as InvocationTargetException, and its
			// cause is logged and shown; either failure returns false, which keeps the wizard
			// open.
			getContainer().run(true, true, activation);
		} catch (InvocationTargetException e) {
			Activator.logError("Activation failed", e.getCause()); //$NON-NLS-1$
			MessageDialog.openError(getShell(), IdaStepMessages.ActivationRunnable_title_activationFailed, String.valueOf(e.getCause().getMessage()));
			return false;
		} catch (InterruptedException e) {
			// refused (the runnable shows the server's message) or cancelled
			return false;
		}
		UpdateManagerUI.openInstaller(getShell(), updateJob);
		return true;
	}
}
