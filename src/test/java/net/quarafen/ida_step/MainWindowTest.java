/*
 * Drives the running workbench's first window. The tests open temporary files through the
 * registered open action, then check the title, closing, the preferences dialog, the recent files,
 * the exit prompt, the control pipe and the start-up state check. All UI work goes through UI.run
 * or UI.sync on the display thread, and asynchronous dialogs and windows are awaited with
 * UI.waitFor. Each test closes the editors it opened.
 */
package net.quarafen.ida_step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.quarafen.ida_step.actions.CloseAction;
import net.quarafen.ida_step.actions.PreferencesAction;
import net.quarafen.ida_step.actions.ReopenEditorMenu;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.EditorHistoryItem;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.Test;

public class MainWindowTest {

	@Test
	public void titleShowsTheEditorMarkedWhileDirtyThenTheEditorOnTopAndTheProductAfterTheLast() throws Exception {
		// Opened first, so once c.txt closes this file is the editor on top and names the window.
		UI.open(UI.newFile("below.txt", "below"));
		ITextEditor editor = (ITextEditor) UI.open(UI.newFile("c.txt", "c"));
		UI.run(() -> {
			Shell shell = UI.window().getShell();
			assertEquals("STEP Viewer - c.txt", shell.getText());
			editor.getDocumentProvider().getDocument(editor.getEditorInput()).set("changed");
			// Editing the document makes the editor dirty, which the title shows as an asterisk
			// before the name.
			assertEquals("STEP Viewer - *c.txt", shell.getText());
			IWorkbenchPage page = editor.getSite().getPage();
			page.closeEditor(editor, false);
			assertEquals("STEP Viewer - below.txt", shell.getText());
			page.closeAllEditors(false);
			assertEquals("STEP Viewer", shell.getText());
		});
	}

	@Test
	public void closeActionClosesTheActiveEditor() throws Exception {
		IEditorPart editor = UI.open(UI.newFile("d.txt", "d"));
		UI.run(() -> {
			// d.txt is unchanged, so closing it raises no save prompt.
			new CloseAction(UI.window()).run();
			assertNull(UI.window().getActivePage().findEditor(editor.getEditorInput()));
		});
	}

	@Test
	public void preferencesActionOpensThePreferenceDialog() {
		// Posted with asyncExec so the modal dialog opens without blocking this thread, which then
		// polls for its shell.
		Display.getDefault().asyncExec(() -> new PreferencesAction(UI.window()).run());
		Shell dialog = UI.waitForShell("Preferences");
		UI.run(dialog::close);
	}

	@Test
	public void recentFilesAreListedReopenedAndKeptOverARestart() throws Exception {
		File e = UI.newFile("e.txt", "e");
		IEditorPart editorE = UI.open(e);
		IEditorPart editorF = UI.open(UI.newFile("f.txt", "f"));
		UI.run(() -> {
			EditorHistory history = Activator.getDefault().getEditorHistory();
			// the restart's memento round trip
			new ApplicationWorkbenchAdvisor().postShutdown();
			// Emptying the history between saving and reading means the items seen afterwards can
			// only have come from the saved state, most recent first.
			for (EditorHistoryItem item : history.getItems()) {
				history.remove(item);
			}
			new ApplicationWorkbenchAdvisor().preStartup();
			assertEquals("f.txt", history.getItems()[0].getName());
			assertEquals("e.txt", history.getItems()[1].getName());

			IWorkbenchPage page = UI.window().getActivePage();
			page.closeEditor(editorE, false);
			Menu menu = new Menu(UI.window().getShell(), SWT.DROP_DOWN);
			new ReopenEditorMenu(UI.window(), "reopenEditors", true).fill(menu, 0);
			// The separator takes index 0 and f.txt index 1, so e.txt is the second entry, with
			// number 2 and its folder in the label.
			MenuItem itemE = menu.getItem(2);
			assertTrue(itemE.getText(), itemE.getText().matches("&?2 e.txt .*" + e.getParent() + ".*"));
			// Firing Selection runs the entry's listener, which reopens e.txt after it was closed
			// above.
			itemE.notifyListeners(SWT.Selection, new Event());
			menu.dispose();
			assertEquals("e.txt", page.getActiveEditor().getTitle());
			page.closeEditor(page.getActiveEditor(), false);
			page.closeEditor(editorF, false);
		});
	}

	@Test
	public void exitAsksToSaveAndCancelKeepsTheProgramRunning() throws Exception {
		ITextEditor editor = (ITextEditor) UI.open(UI.newFile("g.txt", "g"));
		UI.run(() -> editor.getDocumentProvider().getDocument(editor.getEditorInput()).set("changed"));
		// Closing asynchronously lets this thread watch for the save prompt while the display
		// thread shows it.
		Display.getDefault().asyncExec(() -> PlatformUI.getWorkbench().close());
		Shell prompt = UI.waitFor("the save prompt", () -> {
			for (Shell shell : Display.getDefault().getShells()) {
				if (shell.isVisible() && shell.getText().startsWith("Save")) {
					return shell;
				}
			}
			return null;
		});
		// Cancel must stop the whole shutdown and leave the edit unsaved.
		UI.run(() -> UI.press(prompt, "Cancel"));
		UI.waitFor("the prompt to close", prompt::isDisposed);
		UI.run(() -> {
			assertFalse(PlatformUI.getWorkbench().isClosing());
			assertTrue(editor.isDirty());
			editor.getSite().getPage().closeEditor(editor, false);
		});
	}

	@Test
	public void filesOfASecondStartOpenThroughThePipe() throws Exception {
		File file = UI.newFile("h.txt", "h");
		// the running program opens the files in its active window
		UI.run(() -> UI.window().getShell().forceActive());
		// Sends the command a second program start would send. The file opens asynchronously,
		// hence the wait.
		ControlPipe.getInstance().sendOpenFileCommand(file);
		IEditorPart editor = UI.waitFor("h.txt to open", () -> {
			IEditorPart active = UI.window().getActivePage().getActiveEditor();
			return active != null && active.getTitle().equals("h.txt") ? active : null;
		});
		UI.run(() -> editor.getSite().getPage().closeEditor(editor, false));
	}

	@Test
	public void newWindowOfASecondStartOpensTheFirstPerspectiveWithoutEditorArea() throws Exception {
		IWorkbenchWindow first = UI.window();
		ControlPipe.getInstance().sendOpenWindowCommand();
		// Any window other than the first is the one the pipe command opened.
		IWorkbenchWindow window = UI.waitFor("a second window", () -> {
			for (IWorkbenchWindow other : PlatformUI.getWorkbench().getWorkbenchWindows()) {
				if (other != first) {
					return other;
				}
			}
			return null;
		});
		UI.run(() -> {
			IWorkbenchPage page = window.getActivePage();
			assertEquals("net.quarafen.repo_edit.viewer.perspective", page.getPerspective().getId());
			// showing the editor area, as the workbench tells it to the window's listeners
			page.setEditorAreaVisible(true);
			((WorkbenchWindow) window).firePerspectiveChanged(page, page.getPerspective(), IWorkbenchPage.CHANGE_EDITOR_AREA_SHOW);
			// After the change is fired, the window has hidden the editor area again.
			assertFalse(page.isEditorAreaVisible());
			window.close();
		});
	}

	@Test
	public void startUpCheckRemovesUnreadableStateAndKeepsReadableState() throws Exception {
		File state = PreferenceStateValidator.getStateFile();
		// The unclosed elements make the file fail to parse, so validation deletes it.
		Files.write(state.toPath(), "<workbench><mruList>".getBytes());
		PreferenceStateValidator.validateStateFile();
		assertFalse(state.exists());

		File settings = Platform.getStateLocation(Platform.getBundle("org.eclipse.ui.workbench"))
				.append("dialog_settings.xml").toFile();
		// A well-formed settings file is left in place.
		Files.write(settings.toPath(), "<section name=\"Workbench\"/>".getBytes());
		PreferenceStateValidator.validateWorkbenchUiSettings();
		assertTrue(settings.exists());
	}
}
