/*
 * Runs as a background Eclipse job that asks the license server for news about the installed
 * license and shows the result. It configures HTTP, loads the license properties, and sends a
 * "news/" request with the license number. A 200 reply marked "No news generated" deletes the
 * license, while any other non-empty reply is shown in an HTML dialog on the UI thread. Other
 * response codes are logged at info level, and failures end the job as cancelled.
 */
package net.quarafen.ida_step.installation;

import java.net.HttpURLConnection;

import net.quarafen.ida_step.Activator;
import net.quarafen.ida_step.l10n.CommonStringsMessages;
import net.quarafen.ida_step.l10n.IdaStepMessages;
import net.quarafen.repo_edit.services.LicensingService;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchWindow;

public class NewsJob extends Job {

	/**
	 * The window's shell gives access to the display thread and serves as the dialog's parent.
	 */
	private final IWorkbenchWindow window;

	public NewsJob(String name, IWorkbenchWindow window) {
		super(name);
		this.window = window;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			monitor.beginTask(IdaStepMessages.NewsJob_monitorTask_gettingNews, IProgressMonitor.UNKNOWN);
			HttpUtil.configureConnection();

			LicenseProperties licenseProperties = LicenseProperties.load();

			HttpURLConnection newsConnection = HttpUtil.doRequest(licenseProperties.getLicenseNumber(), "news/", monitor);
			int respCode = newsConnection.getResponseCode();

			if (respCode == HttpURLConnection.HTTP_OK) {
				String contentType = newsConnection.getContentType();
				// The body is read into a string using the content type the server reports.
				final String content = HtmlMessageDialog.httpStreamToString(newsConnection.getInputStream(), contentType);

				if(content.contains("No news generated")){
					// The server generated no news for this license, so the license is removed
					LicensingService.getInstance().deleteLicense();
				} else if (content.length() > 0) {
					// An empty body shows nothing. The dialog must run on the UI thread, so
					// asyncExec queues it there without blocking the job.
					window.getShell().getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							HtmlMessageDialog.open(window.getShell(), CommonStringsMessages.news, content, SWT.ICON_INFORMATION);
						}
					});
				}
			} else {
				Activator.getDefault().getLog().log(new Status(IStatus.INFO,
						Activator.PLUGIN_ID, 0, "NewsJob.run() HTTP connection failed with " + respCode, null));
			}

			// The monitor is only marked done on the normal path.
			monitor.done();
		} catch (InterruptedException e) {
			// This catch sits before the Throwable catch, so an interruption ends the job as
			// cancelled without an error being logged.
			return Status.CANCEL_STATUS;
		} catch (Throwable e) {
			Activator.getDefault().getLog().log(new Status(IStatus.ERROR,
					Activator.PLUGIN_ID, 0, "NewsJob.run() failed", e));
			// Every other failure, including Errors, is logged with its cause, yet the job still
			// reports cancel rather than an error status.
			return Status.CANCEL_STATUS;
		}

		return Status.OK_STATUS;
	}
}
