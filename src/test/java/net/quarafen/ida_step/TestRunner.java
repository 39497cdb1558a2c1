/*
 * Runs the three test classes when the workbench calls its early start-up hook, on that hook's
 * background thread. It prints each failure with its trace, then the totals, and then closes every
 * editor without saving and shuts down the workbench on the display thread.
 */
package net.quarafen.ida_step;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs the tests once the program has started, prints "N passed, N failed" and closes the
 * workbench.
 */
public class TestRunner implements IStartup {

	@Override
	public void earlyStartup() {
		// StartTest comes first because it checks the state start-up left behind.
		Result result = JUnitCore.runClasses(StartTest.class, MainWindowTest.class,
				net.quarafen.ida_step.installation.RegistrationTest.class);
		for (Failure failure : result.getFailures()) {
			System.out.println("FAILED " + failure.getTestHeader() + ": " + failure.getTrace());
		}
		System.out.println((result.getRunCount() - result.getFailureCount()) + " passed, " + result.getFailureCount() + " failed");
		Display.getDefault().asyncExec(() -> {
			for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
				window.getActivePage().closeAllEditors(false);
			}
			PlatformUI.getWorkbench().close();
		});
	}
}
