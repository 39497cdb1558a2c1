/*
 * Activates a license over HTTP, stores the returned license, and then, if an update job has been
 * received, points its search at an update location for this host. The caller must pass the job to
 * update() before run() reaches the configuration step, or that step is skipped. A rejected
 * activation shows an error dialog on the UI thread and aborts with InterruptedException. I/O and
 * security failures are wrapped in InvocationTargetException.
 */
package net.quarafen.ida_step.installation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Observable;
import java.util.Observer;

import net.quarafen.ida_step.Application;
import net.quarafen.ida_step.l10n.CommonStringsMessages;
import net.quarafen.ida_step.l10n.IdaStepMessages;
import net.quarafen.repo_edit.services.LicensingService;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.update.ui.UpdateJob;

/**
 * Implements activation runnable, that performs license activation and
 * creates configuration for update operation.
 */
public class ActivationRunnable 
       implements IRunnableWithProgress, Observer {

    /**
     * Used only outside update mode, where the stored host id is appended to it.
     */
    private static final String IDA_STEP_UPDATE_SITE_BASE =
        "https://services.product-updates.example/update/";

    private final Shell parentShell;
    /**
     * Decides whether the given license number or the stored one is activated, and whether the "no
     * updates" notice is skipped.
     */
    private final boolean newLicense;
    /**
     * Selects an update-policy map URL instead of an extra search site.
     */
    private final boolean updateMode;
    private final String licenseNum;

    /**
     * Stays null unless update() receives an UpdateJob, in which case run() performs activation
     * only.
     */
    private UpdateJob updateJob;

    public ActivationRunnable(Shell parentShell, boolean newLicense,
                              boolean updateMode, String licenseNum) {
        this.parentShell = parentShell;
        this.newLicense = newLicense;
        this.updateMode = updateMode;
        this.licenseNum = licenseNum;
    }

    /**
     * Observer callback that keeps only UpdateJob arguments and ignores anything else.
     */
    public void update(Observable o, Object arg) {
        if (arg instanceof UpdateJob)
            updateJob = (UpdateJob)arg;
    }

    public void run(IProgressMonitor monitor)
        throws InvocationTargetException, InterruptedException {

        // The task is sized at four units, but only one is reported as worked below.
        monitor.beginTask(NLS.bind(CommonStringsMessages.activating, ":"), 4);

        try {

            monitor.subTask("");

            HttpUtil.configureConnection();

            final LicensingService licensingService = LicensingService.getInstance();

            // A new license sends the number given to the constructor, while reactivation sends
            // the number from the stored license properties.
            final HttpURLConnection activationConnection = HttpUtil.doRequest(
                newLicense ? licenseNum : LicenseProperties.load().getLicenseNumber(),
                "activate/", monitor
            );

            final int respCode = activationConnection.getResponseCode();
            final String contType = activationConnection.getContentType();

            //
            // NOT SUCCESSFULL
            //

            if (respCode != HttpURLConnection.HTTP_OK ||
                !contType.toLowerCase().equals("application/vnd.lksoft.license")) {

                // Failure covers a non-OK status or a wrong content type. With status 200 the body
                // comes from the input stream and gets the plain activation title, otherwise the
                // error stream is read.
                InputStream messageStream = (respCode == HttpURLConnection.HTTP_OK) ?
                    activationConnection.getInputStream() : activationConnection.getErrorStream();

                // getErrorStream may return null when there is no error body, so the status line
                // is used instead, for example "404 Not Found".
                if (messageStream == null) {
                    messageStream = new ByteArrayInputStream(
                        (respCode + " " + activationConnection.getResponseMessage()).getBytes("UTF-8")
                    );
                }

                final String title = (respCode == HttpURLConnection.HTTP_OK) ?
                                       CommonStringsMessages.activation :
                                       IdaStepMessages.ActivationRunnable_title_activationFailed;

                // The stream is read on this worker thread, so the UI runnable only formats and
                // shows text.
                final String message = HtmlMessageDialog.httpStreamToString(messageStream, contType);

                // The dialog must run on the display thread, and asyncExec queues it without
                // blocking this job.
                parentShell.getDisplay().asyncExec(
                    new Runnable() {
                        public void run() {
                            String displayMsg = message;
                            if (message == null || message.length() == 0) {
                                displayMsg = IdaStepMessages.ActivationRunnable_message_htmlError;
                            }
                            HtmlMessageDialog.open(
                                parentShell,
                                title,
                                displayMsg,
                                SWT.ICON_ERROR
                            );
                        }
                    }
                );

                // Signals abort to the caller after the dialog is queued, so nothing is stored.
                throw new InterruptedException();

            }

            //
            // SUCCESSFULL
            //

            final InputStream activationConnectionIn = activationConnection.getInputStream();
            licensingService.storeLicenseProperties(activationConnectionIn);
            activationConnectionIn.close();

            // Removal happens only after the online license has been stored.
            licensingService.deleteOfflineLicense();
            
            monitor.worked(1);
            
            // A cancel here still leaves the new license stored.
            if (monitor.isCanceled())
                throw new InterruptedException();

            //
            // CONFIGURE UPDATE OPERATION
            //
            
            if (updateJob != null) {
            
                // The host id comes from the properties just stored.
                final String hostIdStr = LicenseProperties.load().getHostId();
    
                // For host id "H1", update mode uses "ida-step:update-policy.xml#H1", and
                // otherwise the base URL followed by "H1".
                if (updateMode) {
                    updateJob.getSearchRequest().getScope().setUpdateMapURL(
                        new URL("ida-step:update-policy.xml#" + hostIdStr )
                    );
                } else {
                    updateJob.getSearchRequest().getScope().addSearchSite(
                        "IDA-STEP", new URL(IDA_STEP_UPDATE_SITE_BASE + hostIdStr), new String[0]
                    );
                }
    
                // The returned flag becomes the job's restart request.
                final boolean featuresChanged =
                    Application.getInstance().configureFeatures();
    
                updateJob.setProperty(
                    new QualifiedName(
                        "org.eclipse.update.ui",
                        "request.restart"
                    ),
                    featuresChanged
                );
    
                updateJob.setProperty(
                    new QualifiedName(
                        "org.eclipse.update.ui",
                        "skip.no.updates.notification"
                    ),
                    newLicense
                );
            
            }

        } catch (IOException e) {
            throw new InvocationTargetException(e);
        } catch (GeneralSecurityException e) {
            throw new InvocationTargetException(e);
        }

        monitor.done();

    }

}
