/*
 * Passes open-file and open-window commands to a running instance through a ".pipe" file in the
 * plug-in state location. Senders append modified-UTF-8 strings under an exclusive file lock. The
 * single ControlPipeJob created by start() polls that file, runs each command on the UI thread
 * through processCommand, and then truncates the file. A command is "o" followed by an absolute
 * path, or "w". processAppArgs opens command-line files in this instance directly, while
 * sendCommandsFromAppArgs writes the same files to the pipe as commands.
 */
package net.quarafen.ida_step;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import net.quarafen.ida_step.l10n.IdaStepMessages;
import net.quarafen.repo_edit.part.IOpenAction2;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.actions.ActionFactory;

public class ControlPipe {
	
	private static final ControlPipe instance = new ControlPipe();
	
	private ControlPipeJob job;


	private ControlPipe() {
		super();
	}

	public static ControlPipe getInstance() {
		return instance;
	}

	public void start() {
		// A second start has no effect while a job exists.
		if (job != null) 
			return;
		
		job = new ControlPipeJob();
		job.schedule();
	}

	public void stop() {
		if (job == null) 
			return;
		
		job.cancel();
		Thread thread = job.getThread();
		if (thread != null) {
			// The interrupt wakes the job from its one-second sleep, and the job then ends with a
			// cancel status.
			thread.interrupt();
		}
		// Clearing the field lets a later start() schedule a new job.
		job = null;		
	}
	
	/**
     * @param window
     * @return true if files opened
     * @throws PartInitException
     */
    public boolean processAppArgs(IWorkbenchWindow window) throws PartInitException {
    	String[] args = Platform.getApplicationArgs();
    	boolean sentCommand = false;
    	IOpenAction2 openAction = null;
		// Without an open action that implements IOpenAction2, nothing is opened and false is
		// returned.
		ActionFactory.IWorkbenchAction openWorkbenchAction = ApplicationActionBarAdvisor.getWeightedAction(window, ApplicationActionBarAdvisor.OPEN_ACTION_OBJECT_ID);
		if (openWorkbenchAction instanceof IOpenAction2) {
			openAction = (IOpenAction2) openWorkbenchAction;
		}
    	if (openAction != null) {
    		boolean fileNames = true;
        	for (int i=0; i<args.length; i++) {
    			String arg = args[i];
    			// An option starting with "-f" turns file names on and any other option turns them
    			// off. Names before the first option count as files. Example: "a -x b -f c" opens
    			// a and c, and skips b.
    			if (arg.startsWith("-")) { //$NON-NLS-1$
    				fileNames = arg.startsWith("-f"); //$NON-NLS-1$
    			} else if (fileNames) {
    				IPath path = new Path(arg);
					openAction.open(path);
    				sentCommand = true;
    			}
    		}
    	}
		return sentCommand;
	}


    public boolean sendCommandsFromAppArgs() throws IOException {
    	String[] args = Platform.getApplicationArgs();
    	boolean fileNames = true;
    	boolean sentCommand = false;
    	for (int i=0; i<args.length; i++) {
			String arg = args[i];
			if (arg.startsWith("-")) { //$NON-NLS-1$
				fileNames = arg.startsWith("-f"); //$NON-NLS-1$
			} else if (fileNames) {
				File file = new File(arg);
				sendOpenFileCommand(file);
				sentCommand = true;
			}
		}
		return sentCommand;
	}

	public void sendOpenFileCommand(File file) throws IOException {
		// A relative name is made absolute against this process's working directory before it is
		// sent.
		sendCommand("o" + file.getAbsolutePath()); //$NON-NLS-1$
	}

	public void sendOpenWindowCommand() throws IOException {
		sendCommand("w"); //$NON-NLS-1$
	}

	static void processCommand(final String cmd) throws WorkbenchException {
		// Only the first letter selects the command; an empty or unknown command is ignored.
		if (cmd.startsWith("o")) { //$NON-NLS-1$
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			// Without an active window the open command is dropped.
			if (window == null) return;
			
			// The existing window is brought to the front before the file opens in it.
			window.getShell().forceActive();
			window.getShell().forceFocus();

			IOpenAction2 openAction = null;
			ActionFactory.IWorkbenchAction openWorkbenchAction = ApplicationActionBarAdvisor.getWeightedAction(window, ApplicationActionBarAdvisor.OPEN_ACTION_OBJECT_ID);
			if (openWorkbenchAction instanceof IOpenAction2) {
				openAction = (IOpenAction2) openWorkbenchAction;
			}

			if (openAction != null) {
				IPath path = new Path(cmd.substring(1));
				openAction.open(path);
			}
		} else if (cmd.startsWith("w")) { //$NON-NLS-1$
			// A new window opens with a null input and is brought to the front.
			IWorkbenchWindow window = PlatformUI.getWorkbench().openWorkbenchWindow(null);
			window.getShell().forceActive();
			window.getShell().forceFocus();
		}
	}

	private void sendCommand(String cmd) throws IOException {
		File stateDir = Activator.getDefault().getStateLocation().toFile();
		// "rws" creates the file if needed and writes content and metadata synchronously.
		RandomAccessFile pipeFile = new RandomAccessFile(new File(stateDir, ".pipe"), "rws"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			// lock() blocks while the job holds the lock, so an append cannot land between the
			// job's last read and its truncate.
			FileLock pipeFileLock = pipeFile.getChannel().lock();
			try {
				pipeFile.seek(pipeFile.length());
				// writeUTF writes a two-byte length and then the modified-UTF-8 bytes, which is
				// the record format readUTF reads back in the job.
				pipeFile.writeUTF(cmd);
			} finally {
				pipeFileLock.release();				
			}
		} finally {
			pipeFile.close();
		}
	}

	static class ControlPipeJob extends Job {

		ControlPipeJob() {
			super("ControlPipeJob"); //$NON-NLS-1$
			setSystem(true);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			monitor.beginTask(IdaStepMessages.ControlPipe_monitorTitle, IProgressMonitor.UNKNOWN);
			try {
				File stateDir = Activator.getDefault().getStateLocation().toFile();
				RandomAccessFile pipeFile = new RandomAccessFile(new File(stateDir, ".pipe"), "rws"); //$NON-NLS-1$ //$NON-NLS-2$
				try {
					while (true) {
						try {
							// Each poll rereads from the start. An empty file makes readUTF throw
							// EOFException, which leads to the sleep below.
							pipeFile.seek(0);
							String cmd = pipeFile.readUTF();
							FileLock pipeFileLock = pipeFile.getChannel().lock();
							try {
								// Runs commands until readUTF hits the end of the pipe file
								while (true) {
									final String runCmd = cmd;
									// syncExec waits for the UI thread, so commands run one at a
									// time in file order.
									Display.getDefault().syncExec(new Runnable() {
										@Override
										public void run() {
											try {
												processCommand(runCmd);
											} catch (WorkbenchException e) {
												Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 0, "ControlPipeJob failed", e)); //$NON-NLS-1$
											}
										}
									});
									// EOFException at the end of the file leaves this loop, and
									// the finally block then truncates.
									cmd = pipeFile.readUTF();
								}
							} finally {
								// Truncating before the lock is released means senders waiting on
								// the lock append to an empty file.
								pipeFile.setLength(0);
								pipeFileLock.release();
							}
						} catch (IOException e) {
							// Polls once per second; an interrupt during the sleep throws
							// InterruptedException, which ends the job below.
							Thread.sleep(1000);
							// Thread.interrupted clears the flag as it reports it.
							if (Thread.interrupted()) {
								return Status.CANCEL_STATUS;
							}
						}
					}
				} finally {
					pipeFile.close();
				}
			} catch (InterruptedException e) {
			} catch (IOException e) {
				// Failing to open or close the pipe file ends the job with an unchecked exception.
				throw new RuntimeException(e);
			} finally {
				monitor.done();
			}
			// Every normal exit reports a cancel status, including an interrupt during the sleep.
			return Status.CANCEL_STATUS;
		}
		
	}

}
