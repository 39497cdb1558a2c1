/*
 * Holds texts used across the plug-in as static fields that NLS fills from the common_strings
 * bundle when the class loads.
 */
package net.quarafen.ida_step.l10n;

import org.eclipse.osgi.util.NLS;

/**
 * Texts shared by several parts of the plug-in.
 */
public class CommonStringsMessages extends NLS {
	private static final String BUNDLE_NAME = "net.quarafen.ida_step.l10n.common_strings"; //$NON-NLS-1$

	public static String activating;
	public static String activation;
	public static String close;
	public static String edit;
	public static String expired;
	public static String file;
	public static String find;
	public static String help;
	public static String insert;
	public static String license;
	public static String news;
	public static String ok;
	public static String status;
	public static String window;

	static {
		// Each public static field is set from the bundle key of the same name, so renaming a
		// field means renaming its key too. A field without a key gets a placeholder text instead
		// of null.
		NLS.initializeMessages(BUNDLE_NAME, CommonStringsMessages.class);
	}

	private CommonStringsMessages() {
	}
}
