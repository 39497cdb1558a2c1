/*
 * Holds the application and registration texts as static fields that NLS fills from the messages
 * bundle when the class is first used.
 */
package net.quarafen.ida_step.l10n;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the application and its registration.
 */
public class IdaStepMessages extends NLS {
	/**
	 * Base name of the properties file in this package. Locale-suffixed files next to it supply
	 * the translations.
	 */
	private static final String BUNDLE_NAME = "net.quarafen.ida_step.l10n.messages"; //$NON-NLS-1$

	/**
	 * Each field name must match a key of the bundle exactly, including case and underscores.
	 */
	public static String ActivationRunnable_message_htmlError;
	public static String ActivationRunnable_title_activationFailed;
	public static String ApplicationActionBarAdvisor_openPerspectiveMenuText;
	public static String ApplicationActionBarAdvisor_showViewMenuText;
	public static String Application_msgDialogMessage_Restart;
	public static String Application_msgDialogTitle_InternalError;
	public static String Application_msgDialogTitle_WorkSpaceIsMandatory;
	public static String ControlPipe_monitorTitle;
	public static String NewsJob_monitorTask_gettingNews;
	public static String RegisterAndInstallAction_text;
	public static String RegistrationPage_currentLicenseButton_text;
	public static String RegistrationPage_dateString;
	public static String RegistrationPage_description;
	public static String RegistrationPage_expirationDateColumn_text;
	public static String RegistrationPage_featureGroup_text;
	public static String RegistrationPage_featureNameColumn_text;
	public static String RegistrationPage_freeLicenseButton_text;
	public static String RegistrationPage_licenseIdButton_text;
	public static String RegistrationPage_licenseText_message;
	public static String RegistrationPage_messageTitle_licenseNotYetEntered;
	public static String RegistrationPage_message_enteredLicenseInvalid;
	public static String RegistrationPage_msgDialog_disableActivation_message;
	public static String RegistrationPage_msgDialog_enableActivation_message;
	public static String RegistrationPage_msgDialog_title;
	public static String RegistrationPage_noRegistrationLabel_text;
	public static String RegistrationPage_notInstalledMessage;
	public static String RegistrationPage_shopButton_text;
	public static String RegistrationPage_showRegistrationWarningsButton_text;
	public static String RegistrationPage_title;
	/**
	 * RegistrationStatus passes the expiry date through NLS.bind, so this text needs a {0}
	 * placeholder.
	 */
	public static String RegistrationStatus_licenseExpired;
	public static String RegistrationStatus_notRegistered;
	public static String RegistrationWizard_updateJobName;
	public static String RegistrationWizard_windowTitle;
	public static String ShopToolbarContributionItem_errorTitle;

	static {
		// Runs once on class load, before any field is read. A field whose key is missing gets a
		// placeholder message rather than null.
		NLS.initializeMessages(BUNDLE_NAME, IdaStepMessages.class);
	}

	/**
	 * Never instantiated, since only the static fields are used.
	 */
	private IdaStepMessages() {
	}
}
