/*
 * Help-menu action that opens the registration wizard in a dialog over the window's shell. Each
 * run builds a new wizard, and the wizard's constructor reads the licence status, so each opening
 * shows the current status.
 */
package net.quarafen.ida_step.actions;

import net.quarafen.ida_step.installation.RegistrationWizard;
import net.quarafen.ida_step.l10n.IdaStepMessages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Opens the registration wizard (Help menu, and at start-up while the program is not registered).
 */
public class RegisterAndInstallAction extends Action implements ActionFactory.IWorkbenchAction {

	private final IWorkbenchWindow window;

	public RegisterAndInstallAction(IWorkbenchWindow window) {
		super(IdaStepMessages.RegisterAndInstallAction_text);
		this.window = window;
		setId("net.quarafen.ida_step.registerAndInstall"); //$NON-NLS-1$
	}

	@Override
	public void run() {
		// The dialog blocks until it closes, so run returns only after the wizard ends.
		new WizardDialog(window.getShell(), new RegistrationWizard()).open();
	}

	/**
	 * Nothing to release, since the action keeps no listeners or resources.
	 */
	@Override
	public void dispose() {
	}
}
