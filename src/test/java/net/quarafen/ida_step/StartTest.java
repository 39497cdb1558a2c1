/*
 * Checks what start-up leaves behind: the main window's title, the version property, the menu
 * order, the editors opened from the command line, and the registration wizard that appears on its
 * own, including how its key field formats what is typed.
 */
package net.quarafen.ida_step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.quarafen.ida_step.installation.RegistrationPage;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.Test;

/** What the start shows; run first, while the start-up state is there. */
public class StartTest {

	@Test
	public void mainWindowHasTheProductTitleAndTheMenus() {
		UI.run(() -> {
			WorkbenchWindow window = (WorkbenchWindow) UI.window();
			assertTrue(window.getShell().getText().startsWith("STEP Viewer"));
			assertEquals("Framework: 1.0.0", System.getProperty("ida-step.version.text"));
			// Menu bar ids in order. The File menu is then matched by a pattern in which null
			// stands for an item without an id.
			assertEquals("[file, additions, edit, insert, window, help]", ids(window.getMenuBarManager().getItems()));
			IMenuManager file = window.getMenuBarManager().findMenuUsingPath("file");
			assertTrue(ids(file.getItems()).matches(
					".*newAction, new.ext, .*openAction, open.ext, null, close.ext, save, saveAs, save.ext.*quit.*"));
		});
	}

	/** The program was started with: a.txt -nofile x.txt -f b.txt */
	@Test
	public void opensTheFilesOfTheCommandLine() {
		List<String> titles = UI.sync(() -> {
			List<String> names = new ArrayList<String>();
			for (IEditorReference editor : UI.window().getActivePage().getEditorReferences()) {
				names.add(editor.getTitle());
			}
			return names;
		});
		assertTrue(titles.toString(), titles.contains("a.txt") && titles.contains("b.txt"));
		// x.txt follows -nofile, so it must stay closed, while b.txt after -f opens.
		assertFalse(titles.contains("x.txt"));
	}

	@Test
	public void registrationWizardOpensByItselfAndFormatsTheKey() {
		Shell shell = UI.waitForShell("Register and Install");
		UI.run(() -> {
			RegistrationPage page = (RegistrationPage) ((WizardDialog) shell.getData()).getCurrentPage();
			// The key field is found by its hint text.
			Text key = UI.find(shell, Text.class, text -> "XXXXX-XXXXX-XXXXX-XXXXX-XXXXX".equals(text.getMessage()));
			UI.press(shell, "License key:");
			assertEquals("Please enter your license key.", page.getMessage());
			// Lower case becomes upper case, the letter o becomes zero, a dash is added after each
			// five characters, and the typed dash does not double it.
			type(key, "abcde-o1234");
			assertEquals("ABCDE-01234-", key.getText());
			assertTrue(page.getMessage().startsWith("The license key is invalid"));
			// Fifteen more characters fill the last three groups, with the final o again turned to
			// 0. That makes a complete key and clears the page message.
			type(key, "abcdefghijklmno");
			assertEquals("ABCDE-01234-ABCDE-FGHIJ-KLMN0", page.getLicenseNum());
			assertNull(page.getMessage());
			shell.close();
		});
	}

	/**
	 * Inserts one character per call to mimic typing.
	 */
	private static void type(Text text, String keys) {
		for (char key : keys.toCharArray()) {
			text.insert(String.valueOf(key));
		}
	}

	/**
	 * Returns the contribution ids in order as a list string for matching, with null for items
	 * without an id.
	 */
	private static String ids(IContributionItem[] items) {
		List<String> ids = new ArrayList<String>();
		for (IContributionItem item : items) {
			ids.add(item.getId());
		}
		return ids.toString();
	}
}
