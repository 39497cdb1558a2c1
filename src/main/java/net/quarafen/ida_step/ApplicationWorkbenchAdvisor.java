/*
 * Runs the workbench lifecycle for the application: it creates a window advisor per window, keeps
 * the editor history under an "mruList" child of a memento, and decides whether shutdown may go
 * on. restoreState and saveState hand that child to the activator's editor history. preStartup and
 * postShutdown carry the memento through an XML state file named by PreferenceStateValidator.
 * preStartup reads the file before any window opens, and postShutdown writes it after the
 * workbench has shut down. The workbench calls initialize first, so the state file and UI settings
 * are validated before preStartup reads them.
 */
package net.quarafen.ida_step;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	private static final String TAG_MRU_LIST = "mruList"; //$NON-NLS-1$
	
	@Override
    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        return new ApplicationWorkbenchWindowAdvisor(configurer);
    }

	@Override
    public String getInitialWindowPerspectiveId() {
        // No perspective is named here, so a window can open without a page; the window advisor's
        // postWindowOpen then opens the first registered perspective.
        return null;
    }

	@Override
	public IStatus restoreState(IMemento memento) {
		// A memento without the child, as on a first start, leaves the history untouched and
		// reports OK.
		IMemento mruMemento = memento.getChild(TAG_MRU_LIST);
		if (mruMemento != null) {
			return Activator.getDefault().getEditorHistory().restoreState(mruMemento);
		} else {
			return Status.OK_STATUS;
		}
	}

	@Override
	public IStatus saveState(IMemento memento) {
		// A fresh child is created on each call, and the history's own save status is returned
		// unchanged.
		return Activator.getDefault().getEditorHistory().saveState(memento.createChild(TAG_MRU_LIST));
	}

	// The 4.x workbench calls neither restoreState nor saveState: the memento is kept in the
	// plug-in's state location instead, read before the first window opens its files and
	// written after shutdown.
	@Override
	public void preStartup() {
		File stateFile = PreferenceStateValidator.getStateFile();
		// A missing file is skipped silently; read or parse errors are logged, and startup goes on
		// with the history as it is.
		if (stateFile.exists()) {
			try (Reader reader = new FileReader(stateFile, StandardCharsets.UTF_8)) {
				restoreState(XMLMemento.createReadRoot(reader));
			} catch (IOException | WorkbenchException e) {
				Activator.logError("Failed to read " + stateFile, e); //$NON-NLS-1$
			}
		}
	}

	@Override
	public void postShutdown() {
		// restoreState reads the child of whatever root it is given, so the "workbench" root tag
		// is not checked when the file is read back.
		XMLMemento memento = XMLMemento.createWriteRoot("workbench"); //$NON-NLS-1$
		saveState(memento);
		File stateFile = PreferenceStateValidator.getStateFile();
		try (Writer writer = new FileWriter(stateFile, StandardCharsets.UTF_8)) {
			memento.save(writer);
		} catch (IOException e) {
			Activator.logError("Failed to write " + stateFile, e); //$NON-NLS-1$
		}
	}

	@Override
	public void initialize(IWorkbenchConfigurer configurer) {
		TrayDialog.setDialogHelpAvailable(true);
		configurer.setSaveAndRestore(true);
		PreferenceStateValidator.validateStateFile();
		PreferenceStateValidator.validateWorkbenchUiSettings();
	}

	@Override
	public boolean preShutdown() {
		final IWorkbench workbench = getWorkbenchConfigurer().getWorkbench();
		// A one-element array lets the anonymous runnable update the flag. If the user cancels the
		// save prompt, no editor or window is closed and false is returned.
		final boolean[] isClosing = {workbench.saveAllEditors(true)};
		if (isClosing[0]) {
			SafeRunner.run(new SafeRunnable() {
				@Override
                public void run() {
					IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
					for (int i=0; i<windows.length; i++) {
						IWorkbenchPage[] pages = windows[i].getPages();
						for (int j=0; j<pages.length; j++) {
							// closeAllEditors is called before the && test, so each page still
							// closes its editors after an earlier failure; false means no second
							// save prompt.
							isClosing[0] = pages[j].closeAllEditors(false) && isClosing[0];
						}
						// Window 0 stays open for the workbench to close itself; with three
						// windows, only windows 1 and 2 are closed here.
						if (i > 0) {
							isClosing[0] = windows[i].close() && isClosing[0];
						}
					}
				}
			});
		}
		// If SafeRunner catches an exception, the flag keeps the value it had at that point.
		return isClosing[0];
	}

}
