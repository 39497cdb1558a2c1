/*
 * Wraps the license Properties supplied by LicensingService and exposes them through typed
 * getters. Each getter returns null when its key is absent. The issue date is parsed from text,
 * and advertisement URLs are built by replacing ${name} placeholders with other properties from
 * the same set. Parse and URL failures are logged and turned into null instead of being thrown.
 */
package net.quarafen.ida_step.installation;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.quarafen.ida_step.Activator;
import net.quarafen.repo_edit.services.LicensingService;

import org.eclipse.osgi.util.NLS;

public class LicenseProperties {

	private static final boolean DEBUG = false;

	/**
	 * Any IOException or GeneralSecurityException from the licensing service reaches the caller,
	 * and no instance is created.
	 */
	public static LicenseProperties load() throws IOException, GeneralSecurityException {
		Properties properties = LicensingService.getInstance().loadLicenseProperties();

		return new LicenseProperties(properties);
	}

	private final Properties properties;

	private LicenseProperties(Properties properties) {
		this.properties = properties;
	}

	public boolean isEmpty() {
		return properties.isEmpty();
	}

	public String getLicenseNumber() {
		return properties.getProperty("license-num");
	}

	public String getHostId() {
		return properties.getProperty("host-id");
	}

	public String getAccessPassword() {
		return properties.getProperty("access-password");
	}

	public String getRelease() {
		return properties.getProperty("release");
	}

	public String getLicenseeName() {
		return properties.getProperty("licensee-name");
	}

	public String getLicenseeOrganization() {
		return properties.getProperty("licensee-organization");
	}

	public String getLicenseExpireDate() {
		return properties.getProperty("license-expire-date");
	}

	/** @return the date when the license was issued */
	public Date getIssuedAtDate() {
		String dateString = properties.getProperty("issued-at-date");
		if (dateString != null) {
			try {
				// parse(String) reads from the start and ignores trailing text. Text that does not
				// parse is logged and yields null, just like a missing key.
				return new SimpleDateFormat("yyyy-MM-dd").parse(dateString);
			} catch (ParseException e) {
				Activator.logError("Failed to parse issued date: " + dateString, e);
			}
		}

		return null;
	}

	public String getHdd0() {
		return properties.getProperty("hdd0");
	}

	public String getVolumeIds() {
		return properties.getProperty("volume-ids");
	}

	public boolean isNewsPossible() {
		// host-id and access-password are needed to fetch the news
		return getHostId() != null && getAccessPassword() != null;
	}

	/** @return the message or {@code null} if nothing should be displayed */
	public String getTitleBarMessage() {
		return properties.getProperty("title-bar-message");
	}

	/** @return if shop advertisements should be placed in the UI */
	public boolean isAdvertiseShop() {
		// Only the key's presence counts, so any value, even an empty one, turns shop advertising
		// on.
		return properties.containsKey("advertise-shop");
	}

	public URL getAdvertiseUrl() {
		String urlProperty = properties.getProperty("advertise-url");
		if (urlProperty != null) {
			// The raw value may contain ${...} placeholders, which getUrl expands before building
			// the URL.
			return getUrl(urlProperty);
		}

		return null;
	}

	public String getAdvertiseGenericUrl() {
		return properties.getProperty("advertise-generic-url");
	}

	public URL getAdvertiseButtonIconUrl() {
		String iconProperty = properties.getProperty("advertise-button-icon");
		if (iconProperty != null) {
			return getUrl(iconProperty);
		}

		return null;
	}

	@SuppressWarnings("nls")
	private URL getUrl(String urlString) {
		String formattedUrlString = urlString;

		// Replace the ${..} variables in the URL with license properties
		Pattern variablePattern = Pattern.compile("\\$\\{([^}]+)\\}");
		// Example: a value "${host-id}/ad" with host-id "H1" expands to "H1/ad" before the URL is
		// built.
		Matcher matcher = variablePattern.matcher(formattedUrlString);
		while (matcher.find()) {
			String variableProperty = matcher.group(1);
			String variableValue = properties.getProperty(variableProperty);
			if (variableValue == null) {
				Activator.logError(NLS.bind("Unable to obtain license property {0} to format URL {1}", variableProperty, urlString), null);
				// A missing property is logged, and its placeholder is removed by replacing it
				// with an empty string.
				variableValue = "";
			}

			// String.replace swaps every occurrence of the same placeholder at once. The matcher
			// is then reset because its positions refer to the previous string.
			formattedUrlString = formattedUrlString.replace(matcher.group(), variableValue);
			matcher.reset(formattedUrlString);
		}

		try {
			return new URL(formattedUrlString);
		} catch (MalformedURLException e) {
			// The raw and expanded forms are logged together so the bad substitution can be seen,
			// and the caller gets null.
			Activator.logError(urlString + " -> " + formattedUrlString, e);
			return null;
		}
	}

}
