/*
 * Closes whichever editor is active in the window when the action runs, not one chosen when the
 * action was built.
 */
package net.quarafen.ida_step.actions;

import net.quarafen.ida_step.l10n.CommonStringsMessages;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Closes the active editor of the window, asking to save it when it is dirty.
 */
public class CloseAction extends Action {

	private final IWorkbenchWindow window;

	public CloseAction(IWorkbenchWindow window) {
		super(CommonStringsMessages.close);
		this.window = window;
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ELCL_REMOVE));
	}

	@Override
	public void run() {
		IWorkbenchPage page = window.getActivePage();
		IEditorPart editor = page != null ? page.getActiveEditor() : null;
		// Does nothing when the window has no active page or no open editor; the true flag asks
		// before closing a dirty editor, and cancelling that prompt leaves it open.
		if (editor != null) {
			page.closeEditor(editor, true);
		}
	}
}
