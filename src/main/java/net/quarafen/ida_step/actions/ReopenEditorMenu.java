/*
 * Rebuilds the recent-file entries from the plug-in's editor history each time the menu is filled,
 * using the workbench's own numbered label format. Each entry's listener captures its history
 * item. When the entry is chosen, the listener restores the item's saved state if needed and opens
 * its input in the window's active page with the remembered editor id.
 */
package net.quarafen.ida_step.actions;

import net.quarafen.ida_step.Activator;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.EditorHistoryItem;

/**
 * The recent files of the File menu, read from the plug-in's EditorHistory; choosing one opens
 * that input again in its editor.
 */
public class ReopenEditorMenu extends ContributionItem {

	private final IWorkbenchWindow window;
	private final boolean showSeparator;

	public ReopenEditorMenu(IWorkbenchWindow window, String id, boolean showSeparator) {
		super(id);
		this.window = window;
		this.showSeparator = showSeparator;
	}

	@Override
	public void fill(Menu menu, int index) {
		EditorHistoryItem[] items = Activator.getDefault().getEditorHistory().getItems();
		// The separator is added only when there is at least one entry, so an empty history leaves
		// no stray line. The index is advanced so the entries follow the separator.
		if (items.length > 0 && showSeparator) {
			new MenuItem(menu, SWT.SEPARATOR, index++);
		}
		for (int i = 0; i < items.length; i++) {
			final EditorHistoryItem item = items[i];
			MenuItem menuItem = new MenuItem(menu, SWT.PUSH, index++);
			menuItem.setText(org.eclipse.ui.internal.ReopenEditorMenu.calcText(i, item.getName(), item.getToolTipText(), false));
			menuItem.addListener(SWT.Selection, (Event event) -> open(item));
		}
	}

	private void open(EditorHistoryItem item) {
		IWorkbenchPage page = window.getActivePage();
		try {
			// An item read back from a memento may need restoreState before its input and
			// descriptor are available. The null checks skip an entry that could not be recovered,
			// and an editor that fails to open is only logged.
			if (!item.isRestored()) {
				item.restoreState();
			}
			if (page != null && item.getInput() != null && item.getDescriptor() != null) {
				page.openEditor(item.getInput(), item.getDescriptor().getId());
			}
		} catch (PartInitException e) {
			Activator.logError("Failed to reopen " + item.getName(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Being dynamic makes the menu manager call fill again whenever the menu is shown.
	 */
	@Override
	public boolean isDynamic() {
		return true;
	}
}
