/* Stand-in for the viewer plug-ins, which no registry serves: their open and new actions. */
package net.quarafen.repo_edit.viewer;

import java.io.File;
import java.io.IOException;

import net.quarafen.repo_edit.part.IOpenAction2;
import net.quarafen.repo_edit.part.IWorkbenchActionProvider;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.ide.FileStoreEditorInput;

/**
 * Makes the open action ("class:open") or the new action ("class:new") of a window. Both open
 * files in the platform's text editor (registered with a contributor that fits the product's menus).
 */
public class TextFileActionProvider implements IWorkbenchActionProvider, IExecutableExtension {

	private boolean newFile;

	@Override
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
		newFile = "new".equals(data); //$NON-NLS-1$
	}

	@Override
	public ActionFactory.IWorkbenchAction getAction(IWorkbenchWindow window) {
		return new TextFileAction(window, newFile);
	}

	private static class TextFileAction extends Action implements ActionFactory.IWorkbenchAction, IOpenAction2 {

		private final IWorkbenchWindow window;
		private final boolean newFile;

		TextFileAction(IWorkbenchWindow window, boolean newFile) {
			super(newFile ? "&New" : "&Open..."); //$NON-NLS-1$ //$NON-NLS-2$
			this.window = window;
			this.newFile = newFile;
			setId(newFile ? "net.quarafen.product.newAction" : "net.quarafen.product.openAction"); //$NON-NLS-1$ //$NON-NLS-2$
			setToolTipText(newFile ? "New file" : "Open a file"); //$NON-NLS-1$ //$NON-NLS-2$
			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(
					newFile ? ISharedImages.IMG_OBJ_FILE : ISharedImages.IMG_OBJ_FOLDER));
		}

		/** Opens a new empty file of the workspace folder, or one that the user chooses. */
		@Override
		public void run() {
			try {
				String file = newFile ? createNewFile().getPath() : new FileDialog(window.getShell(), SWT.OPEN).open();
				if (file != null) {
					open(new Path(file));
				}
			} catch (IOException | PartInitException e) {
				MessageDialog.openError(window.getShell(), getToolTipText(), e.getMessage());
			}
		}

		private static File createNewFile() throws IOException {
			File folder = new File(Platform.getInstanceLocation().getURL().getFile());
			for (int i = 1;; i++) {
				File file = new File(folder, "untitled-" + i + ".txt"); //$NON-NLS-1$ //$NON-NLS-2$
				if (file.createNewFile()) {
					return file;
				}
			}
		}

		@Override
		public void open(IPath path) throws PartInitException {
			IWorkbenchPage page = window.getActivePage();
			if (page != null) {
				File file = new File(path.toOSString()).getAbsoluteFile();
				page.openEditor(new FileStoreEditorInput(EFS.getLocalFileSystem().fromLocalFile(file)), "net.quarafen.repo_edit.viewer.textEditor"); //$NON-NLS-1$
			}
		}

		@Override
		public void dispose() {
		}
	}
}
