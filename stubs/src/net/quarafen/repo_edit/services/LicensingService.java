/* Stand-in for the maker's framework net.quarafen.repo_edit, which no registry serves. */
package net.quarafen.repo_edit.services;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.FrameworkUtil;

/**
 * The licence of this installation, kept in this bundle's state location:
 * <ul>
 * <li>license.properties: the licence server's answer, as storeLicenseProperties stored it;</li>
 * <li>offline-license: the licence number of an offline activation;</li>
 * <li>features: the features that configureFeatures enabled last.</li>
 * </ul>
 * A licence lists its features as licensed-features=id[@yyyy-MM-dd],... and is signed: its
 * signature property is the Base64 SHA256withRSA signature of its other properties, as sorted
 * key=value lines, which must verify with the application's public key.
 */
public class LicensingService {

	private static final String LICENSE_FILE = "license.properties"; //$NON-NLS-1$
	private static final String OFFLINE_LICENSE_FILE = "offline-license"; //$NON-NLS-1$
	private static final String FEATURES_FILE = "features"; //$NON-NLS-1$
	private static final String SIGNATURE = "signature"; //$NON-NLS-1$

	private static final LicensingService instance = new LicensingService();

	public static LicensingService getInstance() {
		return instance;
	}

	/**
	 * Enables the base features and those of a licence that verifies with the application key.
	 *
	 * @param featureIds the base features, separated by spaces
	 * @return true when the enabled features differ from those stored last time
	 */
	public boolean configureFeatures(String featureIds, byte[] applicationKey) throws IOException, GeneralSecurityException {
		Set<String> enabled = new TreeSet<String>(Arrays.asList(featureIds.split(" "))); //$NON-NLS-1$
		Properties license = loadLicenseProperties();
		if (verifies(license, applicationKey)) {
			for (LicensedFeatureData feature : licensedFeatures(license)) {
				if (!feature.isExpired()) {
					enabled.add(feature.getFeatureId());
				}
			}
		}
		String enabledText = String.join(" ", enabled); //$NON-NLS-1$
		File featuresFile = file(FEATURES_FILE);
		boolean changed = featuresFile.exists() && !enabledText.equals(read(featuresFile));
		Files.write(featuresFile.toPath(), enabledText.getBytes(StandardCharsets.UTF_8));
		return changed;
	}

	private static boolean verifies(Properties license, byte[] applicationKey) {
		String signature = license.getProperty(SIGNATURE);
		if (signature == null) {
			return false;
		}
		StringBuilder signedText = new StringBuilder();
		for (String key : new TreeSet<String>(license.stringPropertyNames())) {
			if (!key.equals(SIGNATURE)) {
				signedText.append(key).append('=').append(license.getProperty(key)).append('\n');
			}
		}
		try {
			Signature verifier = Signature.getInstance("SHA256withRSA"); //$NON-NLS-1$
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(applicationKey))); //$NON-NLS-1$
			verifier.update(signedText.toString().getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.getDecoder().decode(signature));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return false;
		}
	}

	/** @return the stored licence, empty when there is none */
	public Properties loadLicenseProperties() throws IOException, GeneralSecurityException {
		Properties properties = new Properties();
		File licenseFile = file(LICENSE_FILE);
		if (licenseFile.exists()) {
			try (InputStream in = new FileInputStream(licenseFile)) {
				properties.load(in);
			}
		}
		return properties;
	}

	/** Stores the licence server's answer as the licence. */
	public void storeLicenseProperties(InputStream in) throws IOException {
		Files.copy(in, file(LICENSE_FILE).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public void deleteLicense() throws IOException {
		file(LICENSE_FILE).delete();
	}

	/** @return the licence number of an offline activation, or null */
	public String loadOfflineLicense() throws IOException {
		File offlineFile = file(OFFLINE_LICENSE_FILE);
		return offlineFile.exists() ? read(offlineFile) : null;
	}

	public void deleteOfflineLicense() throws IOException {
		file(OFFLINE_LICENSE_FILE).delete();
	}

	/** @return the features that the licence lists, with their expiry dates */
	public Collection<LicensedFeatureData> loadLicensedFeatures() throws IOException, GeneralSecurityException {
		return licensedFeatures(loadLicenseProperties());
	}

	private static Collection<LicensedFeatureData> licensedFeatures(Properties license) throws IOException {
		List<LicensedFeatureData> features = new ArrayList<LicensedFeatureData>();
		for (String entry : license.getProperty("licensed-features", "").split(",")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			entry = entry.trim();
			int at = entry.indexOf('@');
			if (entry.isEmpty()) {
				continue;
			}
			try {
				features.add(new LicensedFeatureData(at < 0 ? entry : entry.substring(0, at),
						at < 0 ? null : new SimpleDateFormat("yyyy-MM-dd").parse(entry.substring(at + 1)))); //$NON-NLS-1$
			} catch (ParseException e) {
				throw new IOException("Bad licensed feature: " + entry, e); //$NON-NLS-1$
			}
		}
		return features;
	}

	/**
	 * @param licenseNum the licence number, or null for a free licence
	 * @return the request body (product version, licence number, host id) and this machine's host id
	 */
	public LicenseeInfo getLicenseeInfoBytes(String productVersion, String licenseNum) throws IOException {
		String hostId = getHostId();
		Properties info = new Properties();
		info.setProperty("product-version", String.valueOf(productVersion)); //$NON-NLS-1$
		info.setProperty("license-num", licenseNum != null ? licenseNum : "none"); //$NON-NLS-1$ //$NON-NLS-2$
		info.setProperty("host-id", hostId); //$NON-NLS-1$
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		info.store(out, null);
		return new LicenseeInfo(out.toByteArray(), hostId);
	}

	/** A digest of this machine's host name and hardware addresses. */
	private static String getHostId() throws IOException {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256"); //$NON-NLS-1$
			digest.update(InetAddress.getLocalHost().getHostName().getBytes(StandardCharsets.UTF_8));
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] address = networkInterface.getHardwareAddress();
				if (address != null) {
					digest.update(address);
				}
			}
			StringBuilder hostId = new StringBuilder();
			for (byte b : Arrays.copyOf(digest.digest(), 10)) {
				hostId.append(String.format("%02X", b)); //$NON-NLS-1$
			}
			return hostId.toString();
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private static File file(String name) {
		return Platform.getStateLocation(FrameworkUtil.getBundle(LicensingService.class)).append(name).toFile();
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
	}
}
