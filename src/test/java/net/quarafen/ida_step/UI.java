/*
 * Helpers that let JUnit code on a non-UI thread act on the SWT display. sync and run execute code
 * through syncExec and bring its result or failure back, and waitFor repeats that until a value
 * appears. find and press walk widget trees, and the file helpers open files through the first
 * window's weighted open action.
 */
package net.quarafen.ida_step;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

import net.quarafen.repo_edit.part.IOpenAction2;

/** Test helpers: code on the UI thread, waiting for it, finding widgets, opening files. */
public class UI {

	public static <T> T sync(Callable<T> code) {
		// One-element arrays let the lambda pass its result and its failure out of syncExec.
		Object[] result = new Object[1];
		Throwable[] failure = new Throwable[1];
		Display.getDefault().syncExec(() -> {
			try {
				result[0] = code.call();
			} catch (Throwable e) {
				failure[0] = e;
			}
		});
		// Errors, including JUnit assertion failures, are rethrown unchanged so reports show them
		// directly. Other throwables are wrapped in a RuntimeException.
		if (failure[0] instanceof Error) {
			throw (Error) failure[0];
		}
		if (failure[0] != null) {
			throw new RuntimeException(failure[0]);
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	public static void run(Runnable code) {
		sync(() -> {
			code.run();
			return null;
		});
	}

	/** Waits up to 30 s for the code to give something other than null or false. */
	public static <T> T waitFor(String what, Callable<T> code) {
		for (int i = 0; i < 300; i++) {
			T value = sync(code);
			// Boolean.FALSE also counts as not ready, so a check such as prompt::isDisposed can be
			// polled. 300 tries with 100 ms pauses make the limit.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// An interrupted wait stops early and then fails like a timeout.
				break;
			}
		}
		fail("timed out waiting for " + what);
		return null;
	}

	public static Shell waitForShell(String title) {
		return waitFor("a window titled " + title, () -> {
			for (Shell shell : Display.getDefault().getShells()) {
				if (shell.isVisible() && title.equals(shell.getText())) {
					return shell;
				}
			}
			return null;
		});
	}

	/** Call on the UI thread. */
	public static <T extends Control> T find(Composite parent, Class<T> type, Predicate<T> test) {
		for (Control child : parent.getChildren()) {
			// Searches depth first, so a matching child is returned before its descendants or
			// later siblings are checked.
			if (type.isInstance(child) && test.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Composite) {
				T found = find((Composite) child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Call on the UI thread: presses the button with that text, or selects the radio button. */
	public static void press(Composite parent, String text) {
		Button button = find(parent, Button.class, b -> text.equals(b.getText().replace("&", "")));
		// notifyListeners changes no selection state, so the radio siblings in the same parent are
		// set by hand first, as a click would.
		if ((button.getStyle() & SWT.RADIO) != 0) {
			for (Control sibling : button.getParent().getChildren()) {
				if (sibling instanceof Button && (sibling.getStyle() & SWT.RADIO) != 0) {
					((Button) sibling).setSelection(sibling == button);
				}
			}
		}
		button.notifyListeners(SWT.Selection, new Event());
	}

	public static IWorkbenchWindow window() {
		// The first window in the workbench's list is used as the main window.
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0];
	}

	public static File newFile(String name, String text) throws IOException {
		// A new temporary directory for each file keeps equal names from colliding.
		File file = new File(Files.createTempDirectory("test").toFile(), name);
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	/** Opens the file through the registered open action of the first window. */
	public static IEditorPart open(File file) {
		return sync(() -> {
			IOpenAction2 openAction = (IOpenAction2) ApplicationActionBarAdvisor.getWeightedAction(window(),
					ApplicationActionBarAdvisor.OPEN_ACTION_OBJECT_ID);
			openAction.open(new Path(file.getPath()));
			// Returns whichever editor is active right after the open, taken to be the file just
			// opened.
			return window().getActivePage().getActiveEditor();
		});
	}
}
