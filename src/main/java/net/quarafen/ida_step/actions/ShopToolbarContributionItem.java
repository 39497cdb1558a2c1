package net.quarafen.ida_step.actions;

import java.net.URL;

import net.quarafen.ida_step.Activator;
import net.quarafen.ida_step.installation.LicenseProperties;
import net.quarafen.ida_step.l10n.IdaStepMessages;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * The shop of the licence.
 */
public class ShopToolbarContributionItem {

	private static final String SERVICES_URL = "https://services.vendor.example/"; //$NON-NLS-1$

	private ShopToolbarContributionItem() {
	}

	/**
	 * Opens the licence's shop address in the workbench's external browser: its advertise URL,
	 * else its generic one, else the vendor's services address.
	 */
	public static void openShop(Shell shell) {
		try {
			LicenseProperties licenseProperties = LicenseProperties.load();
			URL url = licenseProperties.getAdvertiseUrl();
			if (url == null) {
				String genericUrl = licenseProperties.getAdvertiseGenericUrl();
				url = new URL(genericUrl != null ? genericUrl : SERVICES_URL);
			}
			PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(url);
		} catch (Exception e) {
			Activator.logError("Failed to open the shop", e); //$NON-NLS-1$
			MessageDialog.openError(shell, IdaStepMessages.ShopToolbarContributionItem_errorTitle, e.getMessage());
		}
	}
}
