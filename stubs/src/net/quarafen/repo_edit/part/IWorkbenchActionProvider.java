/* Stand-in for the maker's framework net.quarafen.repo_edit, which no registry serves. */
package net.quarafen.repo_edit.part;

import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;

/**
 * An object of the weighted objects registry that makes an action for a workbench window.
 */
public interface IWorkbenchActionProvider {

	ActionFactory.IWorkbenchAction getAction(IWorkbenchWindow window);
}
