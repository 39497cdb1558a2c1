package net.quarafen.ida_step.actions;

import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.internal.OpenPreferencesAction;

/**
 * Opens the workbench preference dialog; the workbench's own action does the work.
 */
public class PreferencesAction extends OpenPreferencesAction {

	public PreferencesAction(IWorkbenchWindow window) {
		super(window);
		setId(ActionFactory.PREFERENCES.getId());
	}
}
