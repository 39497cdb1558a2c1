/*
 * Prepares the JVM's HTTP stack for licence-service calls and sends them. The static initializer
 * builds an SSL socket factory. Its trust manager accepts one embedded server certificate by exact
 * byte match and otherwise defers to the platform's default trust store. The initializer also
 * caches the running product's bundle version. configureConnection should run before doRequest: it
 * starts optional networking bundles, installs that factory and a process-wide Authenticator as
 * JVM defaults, and copies the HTTP proxy settings to HTTPS. doRequest then posts the licensee
 * bytes to a URL built from the base URL, an action segment and the host id, and leaves reading
 * the response to the caller.
 */
package net.quarafen.ida_step.installation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.quarafen.ida_step.Activator;
import net.quarafen.repo_edit.services.LicenseeInfo;
import net.quarafen.repo_edit.services.LicensingService;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

class HttpUtil {

	/**
	 * Subject in the string form returned by getName(); checkServerTrusted compares it with
	 * String.equals, so spacing and attribute order must match exactly.
	 */
	private static final String IDA_STEP_NET_SUBJECT = "CN=*.vendor.example,O=vendor.example,C=DE";
	/**
	 * DER encoding compared byte for byte against a single-certificate server chain, and also
	 * exposed as a stream by getCertificateStream.
	 */
	private static final byte[] IDA_STEP_NET_CERTIFICATE = new byte[] { (byte)0x30, (byte)0x82, (byte)0x01, (byte)0xF1, (byte)0x30, (byte)0x82, (byte)0x01, (byte)0x5A, (byte)0x02, (byte)0x09, (byte)0x00, (byte)0x86, (byte)0xE9, (byte)0xE0, (byte)0x5C, (byte)0x93, (byte)0xC8, (byte)0xC3, (byte)0xEF, (byte)0x30, (byte)0x0D, (byte)0x06, (byte)0x09, (byte)0x2A, (byte)0x86, (byte)0x48, (byte)0x86, (byte)0xF7, (byte)0x0D, (byte)0x01, (byte)0x01, (byte)0x04, (byte)0x05, (byte)0x00, (byte)0x30, (byte)0x3D, (byte)0x31, (byte)0x0B, (byte)0x30, (byte)0x09, (byte)0x06, (byte)0x03, (byte)0x55, (byte)0x04, (byte)0x06, (byte)0x13, (byte)0x02, (byte)0x44, (byte)0x45, (byte)0x31, (byte)0x15, (byte)0x30, (byte)0x13, (byte)0x06, (byte)0x03, (byte)0x55, (byte)0x04, (byte)0x0A, (byte)0x13, (byte)0x0C, (byte)0x69, (byte)0x64, (byte)0x61, (byte)0x2D, (byte)0x73, (byte)0x74, (byte)0x65, (byte)0x70, (byte)0x2E, (byte)0x6E, (byte)0x65, (byte)0x74, (byte)0x31, (byte)0x17, (byte)0x30, (byte)0x15, (byte)0x06, (byte)0x03, (byte)0x55, (byte)0x04, (byte)0x03, (byte)0x14, (byte)0x0E, (byte)0x2A, (byte)0x2E, (byte)0x69, (byte)0x64, (byte)0x61, (byte)0x2D, (byte)0x73, (byte)0x74, (byte)0x65, (byte)0x70, (byte)0x2E, (byte)0x6E, (byte)0x65, (byte)0x74, (byte)0x30, (byte)0x1E, (byte)0x17, (byte)0x0D, (byte)0x30, (byte)0x37, (byte)0x30, (byte)0x35, (byte)0x32, (byte)0x35, (byte)0x30, (byte)0x39, (byte)0x30, (byte)0x37, (byte)0x32, (byte)0x30, (byte)0x5A, (byte)0x17, (byte)0x0D, (byte)0x33, (byte)0x37, (byte)0x30, (byte)0x35, (byte)0x32, (byte)0x35, (byte)0x30, (byte)0x39, (byte)0x30, (byte)0x37, (byte)0x32, (byte)0x30, (byte)0x5A, (byte)0x30, (byte)0x3D, (byte)0x31, (byte)0x0B, (byte)0x30, (byte)0x09, (byte)0x06, (byte)0x03, (byte)0x55, (byte)0x04, (byte)0x06, (byte)0x13, (byte)0x02, (byte)0x44, (byte)0x45, (byte)0x31, (byte)0x15, (byte)0x30, (byte)0x13, (byte)0x06, (byte)0x03, (byte)0x55, (byte)0x04, (byte)0x0A, (byte)0x13, (byte)0x0C, (byte)0x69, (byte)0x64, (byte)0x61, (byte)0x2D, (byte)0x73, (byte)0x74, (byte)0x65, (byte)0x70, (byte)0x2E, (byte)0x6E, (byte)0x65, (byte)0x74, (byte)0x31, (byte)0x17, (byte)0x30, (byte)0x15, (byte)0x06, (byte)0x03, (byte)0x55, (byte)0x04, (byte)0x03, (byte)0x14, (byte)0x0E, (byte)0x2A, (byte)0x2E, (byte)0x69, (byte)0x64, (byte)0x61, (byte)0x2D, (byte)0x73, (byte)0x74, (byte)0x65, (byte)0x70, (byte)0x2E, (byte)0x6E, (byte)0x65, (byte)0x74, (byte)0x30, (byte)0x81, (byte)0x9F, (byte)0x30, (byte)0x0D, (byte)0x06, (byte)0x09, (byte)0x2A, (byte)0x86, (byte)0x48, (byte)0x86, (byte)0xF7, (byte)0x0D, (byte)0x01, (byte)0x01, (byte)0x01, (byte)0x05, (byte)0x00, (byte)0x03, (byte)0x81, (byte)0x8D, (byte)0x00, (byte)0x30, (byte)0x81, (byte)0x89, (byte)0x02, (byte)0x81, (byte)0x81, (byte)0x00, (byte)0xDF, (byte)0x24, (byte)0x2D, (byte)0xC8, (byte)0x7B, (byte)0xB6, (byte)0x5D, (byte)0xDE, (byte)0xE4, (byte)0xB9, (byte)0xA8, (byte)0xC2, (byte)0x69, (byte)0x26, (byte)0x1C, (byte)0x13, (byte)0x34, (byte)0xF2, (byte)0xA4, (byte)0x0B, (byte)0x36, (byte)0x99, (byte)0x74, (byte)0x9C, (byte)0xBE, (byte)0xAD, (byte)0xB4, (byte)0x11, (byte)0x4A, (byte)0x60, (byte)0x5E, (byte)0xF4, (byte)0xB6, (byte)0xD4, (byte)0x59, (byte)0x8A, (byte)0x78, (byte)0x99, (byte)0x1A, (byte)0x83, (byte)0x0E, (byte)0x69, (byte)0x68, (byte)0x71, (byte)0xC3, (byte)0x9C, (byte)0x07, (byte)0x69, (byte)0xD5, (byte)0xC0, (byte)0xB8, (byte)0x56, (byte)0x69, (byte)0x92, (byte)0xA5, (byte)0x1F, (byte)0x28, (byte)0xC2, (byte)0x7D, (byte)0x4D, (byte)0x48, (byte)0x02, (byte)0x5C, (byte)0x38, (byte)0xB2, (byte)0xFE, (byte)0x48, (byte)0x68, (byte)0x63, (byte)0x7B, (byte)0xC3, (byte)0xF6, (byte)0x9D, (byte)0x70, (byte)0xA6, (byte)0x16, (byte)0x58, (byte)0xB0, (byte)0xAE, (byte)0x05, (byte)0x86, (byte)0x75, (byte)0xCA, (byte)0xB5, (byte)0x5C, (byte)0x6F, (byte)0xE5, (byte)0xB5, (byte)0x35, (byte)0xE2, (byte)0x88, (byte)0x46, (byte)0x34, (byte)0xA1, (byte)0x79, (byte)0x26, (byte)0x27, (byte)0x28, (byte)0x19, (byte)0x6B, (byte)0x4D, (byte)0x5A, (byte)0x5C, (byte)0x82, (byte)0x4B, (byte)0xCD, (byte)0x9D, (byte)0xD5, (byte)0x13, (byte)0xB8, (byte)0xAD, (byte)0xE0, (byte)0xCD, (byte)0x60, (byte)0x0C, (byte)0x07, (byte)0xD4, (byte)0x5F, (byte)0x1B, (byte)0x27, (byte)0xBA, (byte)0x49, (byte)0x9B, (byte)0xFB, (byte)0x16, (byte)0xB8, (byte)0x69, (byte)0x69, (byte)0x02, (byte)0x03, (byte)0x01, (byte)0x00, (byte)0x01, (byte)0x30, (byte)0x0D, (byte)0x06, (byte)0x09, (byte)0x2A, (byte)0x86, (byte)0x48, (byte)0x86, (byte)0xF7, (byte)0x0D, (byte)0x01, (byte)0x01, (byte)0x04, (byte)0x05, (byte)0x00, (byte)0x03, (byte)0x81, (byte)0x81, (byte)0x00, (byte)0x36, (byte)0xF8, (byte)0x3F, (byte)0xAD, (byte)0x61, (byte)0x5F, (byte)0x33, (byte)0x2F, (byte)0xDB, (byte)0x54, (byte)0x3C, (byte)0xC4, (byte)0x12, (byte)0xD1, (byte)0x27, (byte)0x6C, (byte)0x94, (byte)0x6C, (byte)0x8C, (byte)0xD5, (byte)0xB9, (byte)0xA1, (byte)0x76, (byte)0x22, (byte)0x99, (byte)0xEB, (byte)0x18, (byte)0x2A, (byte)0x45, (byte)0x7C, (byte)0xAE, (byte)0x09, (byte)0xA3, (byte)0xF2, (byte)0x5F, (byte)0xE6, (byte)0x5D, (byte)0x71, (byte)0xEC, (byte)0xF2, (byte)0x14, (byte)0xF7, (byte)0xD0, (byte)0xAC, (byte)0x92, (byte)0xB5, (byte)0x3D, (byte)0xAB, (byte)0x9C, (byte)0x8D, (byte)0x94, (byte)0x23, (byte)0xEA, (byte)0x76, (byte)0x75, (byte)0x52, (byte)0xCD, (byte)0x1F, (byte)0x8C, (byte)0x49, (byte)0x32, (byte)0xCC, (byte)0xD9, (byte)0xF8, (byte)0x64, (byte)0xCE, (byte)0x5D, (byte)0xCC, (byte)0x32, (byte)0x7A, (byte)0x60, (byte)0xD6, (byte)0xA6, (byte)0xF7, (byte)0x49, (byte)0x9E, (byte)0x1C, (byte)0x98, (byte)0x29, (byte)0x0C, (byte)0x3A, (byte)0x2A, (byte)0x78, (byte)0xF0, (byte)0x08, (byte)0x66, (byte)0x78, (byte)0xFA, (byte)0x71, (byte)0x71, (byte)0x83, (byte)0x3B, (byte)0xF9, (byte)0x1A, (byte)0x4F, (byte)0xFD, (byte)0x2E, (byte)0xCD, (byte)0xC5, (byte)0x92, (byte)0xB7, (byte)0x76, (byte)0xB5, (byte)0x3C, (byte)0x65, (byte)0xD3, (byte)0x36, (byte)0xCB, (byte)0x13, (byte)0xAE, (byte)0x88, (byte)0x8D, (byte)0x8F, (byte)0x31, (byte)0x42, (byte)0x30, (byte)0x4E, (byte)0x3C, (byte)0xC3, (byte)0xB8, (byte)0xA8, (byte)0xD5, (byte)0xED, (byte)0xF6, (byte)0xAA, (byte)0xE5, (byte)0x02, (byte)0x40 };
	/**
	 * Built once in the static initializer; configureConnection installs it as the default for
	 * every HttpsURLConnection created afterwards in the JVM.
	 */
	private static final SSLSocketFactory IDA_STEP_NET_SSL_SOCK_FACTORY;
	/**
	 * Overridable through the ida-step.services.url system property, read once at class load;
	 * doRequest appends the action segment and host id directly, so the value needs its trailing
	 * slash.
	 */
	private static final String HTTP_CONNECTION_BASE_URL = System.getProperty("ida-step.services.url", "https://services.vendor.example/");
	/**
	 * Bundle-Version header of the product's defining bundle, passed to the licensing service on
	 * each request.
	 */
	private static final String PRODUCT_VERSION_STRING;
	
	static {
		try {
			// Initializing with a null KeyStore makes the factory use the JVM's default trust
			// store; the first trust manager it yields is cast to X509TrustManager and wrapped, so
			// ordinary CA-signed chains still validate.
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	        trustManagerFactory.init((KeyStore) null);
			X509TrustManager defaultTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
			SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, new TrustManager[] {new IdaStepNetTrustManager(defaultTrustManager)}, null);
			IDA_STEP_NET_SSL_SOCK_FACTORY = sslContext .getSocketFactory();
		} catch (GeneralSecurityException ex) {
			// Rethrown unchecked from the static initializer, so class initialization fails and
			// later uses of HttpUtil error instead of running without the socket factory.
			throw new RuntimeException(ex);
		}
		// Needs a running product at class load; the manifest header is read once and cached for
		// all requests.
		Bundle productBundle = Platform.getProduct().getDefiningBundle();
		PRODUCT_VERSION_STRING = productBundle.getHeaders().get("Bundle-Version");
	}
	
	private HttpUtil() {
	}

	/**
	 * Sets JVM-wide defaults, so it affects every later HTTPS connection and authentication
	 * challenge in the process, not only the licensing calls.
	 */
	static void configureConnection() {
		try {
			// A missing bundle is skipped and a failure to start it is only logged, so
			// configuration continues either way.
			Bundle orgEclipseCoreNetBundle = Platform.getBundle("org.eclipse.core.net");
			if (orgEclipseCoreNetBundle != null) {
				orgEclipseCoreNetBundle.start();
			}
		} catch (BundleException ex) {
			Activator.logError("Failed starting org.eclipse.core.net bundle", ex);
		}
		try {
			Bundle orgEclipseUpdateCoreBundle = Platform.getBundle("org.eclipse.update.core");
			if (orgEclipseUpdateCoreBundle != null) {
				orgEclipseUpdateCoreBundle.start();
			}
		} catch (BundleException ex) {
			Activator.logError("Failed starting org.eclipse.update.core", ex);
		}
		HttpsURLConnection.setDefaultSSLSocketFactory(IDA_STEP_NET_SSL_SOCK_FACTORY);
		Authenticator.setDefault(new IdaStepAuthenticator());
		
		// The HTTPS proxy always follows the HTTP one: a set http.proxyHost is copied, otherwise
		// any existing https.proxyHost is removed; for example http.proxyHost=p with
		// https.proxyHost=q ends with both set to p.
		String httpProxyHost = System.getProperty("http.proxyHost");
		if (httpProxyHost != null) {
			System.setProperty("https.proxyHost", httpProxyHost);
		} else {
			System.getProperties().remove("https.proxyHost");
		}
		// The port is handled the same way but independently of the host, so a copied host can end
		// up with no HTTPS port set.
		String httpProxyPort = System.getProperty("http.proxyPort");
		if (httpProxyPort != null) {
			System.setProperty("https.proxyPort", httpProxyPort);
		} else {
			System.getProperties().remove("https.proxyPort");
		}
	}

	/**
	 * Returns the connection after the body is written; the caller reads the response and owns
	 * disconnecting. Progress advances by two units, and a cancel found after either unit throws
	 * InterruptedException before the body is sent.
	 */
	static HttpURLConnection doRequest(String licenseNum, String actionSegment, IProgressMonitor monitor) throws IOException, InterruptedException {
		LicenseeInfo licenseeInfo = LicensingService.getInstance().getLicenseeInfoBytes(PRODUCT_VERSION_STRING, licenseNum);
		byte[] licenseeInfoBytes = licenseeInfo.getInfoBytes();
		monitor.worked(1);
		if (monitor.isCanceled()) {
			throw new InterruptedException();
		}
		// A null host id fails the request with an IOException rather than building a URL that
		// ends in the text null.
		if (licenseeInfo.getHostId() == null) {
			throw new IOException("hostid.exception");
		}
		String hostIdStr = licenseeInfo.getHostId().toString();
		URL connectionUrl = new URL(HTTP_CONNECTION_BASE_URL + actionSegment + hostIdStr);
		// The cast holds only for https URLs, so a base URL overridden to http throws
		// ClassCastException here.
		HttpsURLConnection connection = (HttpsURLConnection)connectionUrl.openConnection();
		connection.setAllowUserInteraction(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/vnd.lksoft.licensee-info");
		// Content-Length is the exact size of the body written below, so the body must not change
		// between here and the write.
		connection.setRequestProperty("Content-Length", Integer.toString(licenseeInfoBytes.length));
		connection.setUseCaches(false);
		connection.setDoInput(true);
		connection.setDoOutput(true);
		monitor.worked(1);
		if (monitor.isCanceled()) {
			throw new InterruptedException();
		}
		// Opening the output stream starts the connection; closing it finishes the body, and the
		// response is left for the caller to read.
		OutputStream connectionOut = connection.getOutputStream();
		connectionOut.write(licenseeInfoBytes);
		connectionOut.close();

		return connection;
	}

	/**
	 * Each call returns a fresh stream over the embedded certificate bytes, positioned at the
	 * start.
	 */
	static InputStream getCertificateStream() {
		return new ByteArrayInputStream(IDA_STEP_NET_CERTIFICATE);
	}

	/**
	 * Wraps the default trust manager and adds one exception for server chains; client checks and
	 * accepted issuers pass straight through to it.
	 */
	private static class IdaStepNetTrustManager implements X509TrustManager {

		private final X509TrustManager defaultTrustManager;

		public IdaStepNetTrustManager(X509TrustManager defaultTrustManager) {
			this.defaultTrustManager = defaultTrustManager;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			defaultTrustManager.checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// Skips CA validation only when the chain is exactly one certificate whose subject
			// name and full encoding both equal the embedded ones; the name check is a cheap
			// filter before the byte compare. Any other chain, including a longer one containing
			// the same certificate, goes to the default checks.
			if (chain.length == 1 && chain[0].getSubjectX500Principal().getName().equals(IDA_STEP_NET_SUBJECT)) {
				byte[] serverCertificate = chain[0].getEncoded();
				if (Arrays.equals(IDA_STEP_NET_CERTIFICATE, serverCertificate)) {
					return;
				}
			}
			// When the default manager rejects the chain, the exception is rethrown with the
			// subject names of the whole chain appended in chain order, joined by " -> ", and the
			// original kept as its cause.
			try {
				defaultTrustManager.checkServerTrusted(chain, authType);
			} catch (CertificateException ex) {
				StringBuilder chainNames = new StringBuilder();
				chainNames.append(ex.getMessage());
				chainNames.append("\nThe chain of certificates: ");
				boolean first = true;
				for (int i = 0; i < chain.length; ++i) {
					if (!first) {
						chainNames.append(" -> ");
					}
					chainNames.append(chain[i].getSubjectX500Principal().getName());
					first = false;
				}
				throw new CertificateException(chainNames.toString(), ex);
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return defaultTrustManager.getAcceptedIssuers();
		}

	}

	/**
	 * Installed as the process-wide default by configureConnection, so it answers every
	 * authentication challenge in the JVM.
	 */
	private static class IdaStepAuthenticator extends Authenticator {

		public IdaStepAuthenticator() {
		}

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			// Server challenges get the stored host id and access password only when the
			// requesting host equals the literal services host name, so the host of an overridden
			// base URL gets none; proxy challenges use http.proxyUser and http.proxyPassword only
			// when both are set.
			if (getRequestorType() == RequestorType.SERVER) {
				if ("services.vendor.example".equals(getRequestingHost())) {
					try {
						// Load and security failures are swallowed and fall through to the
						// superclass, whose default returns null, leaving the challenge
						// unanswered.
						LicenseProperties licenseProperties = LicenseProperties.load();
						return new PasswordAuthentication(licenseProperties.getHostId(), licenseProperties.getAccessPassword().toCharArray());
					} catch (IOException ex) {
						// ignore
					} catch (GeneralSecurityException ex) {
						// ignore
					}
				}
			} else { // use proxy
				String user = System.getProperty("http.proxyUser");
				String password = System.getProperty("http.proxyPassword");
				if (user != null && password != null) {
					return new PasswordAuthentication(user, password.toCharArray());
				}
			}
			return super.getPasswordAuthentication();
		}

	}

}
