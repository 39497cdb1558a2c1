package net.quarafen.ida_step;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.Platform;

/**
 * Checks the XML state files that the workbench reads after start-up. A file that cannot be read
 * is removed, so the workbench starts on its defaults instead of failing on it.
 */
public class PreferenceStateValidator {

	private PreferenceStateValidator() {
	}

	/** The workbench state this plug-in keeps (ApplicationWorkbenchAdvisor's memento). */
	static File getStateFile() {
		return Activator.getDefault().getStateLocation().append("workbench.xml").toFile(); //$NON-NLS-1$
	}

	public static void validateStateFile() {
		validate(getStateFile());
	}

	/** The workbench's UI settings: sizes and choices of its dialogs and wizards. */
	public static void validateWorkbenchUiSettings() {
		validate(Platform.getStateLocation(Platform.getBundle("org.eclipse.ui.workbench")) //$NON-NLS-1$
				.append("dialog_settings.xml").toFile()); //$NON-NLS-1$
	}

	private static void validate(File file) {
		if (!file.exists()) {
			return;
		}
		try {
			DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		} catch (Exception e) {
			Activator.logError("Removed unreadable " + file, e); //$NON-NLS-1$
			file.delete();
		}
	}
}
