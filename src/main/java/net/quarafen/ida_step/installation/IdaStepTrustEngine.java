/*
 * Acts as a read-only Equinox trust engine that trusts exactly one certificate, read as X.509 from
 * HttpUtil.getCertificateStream() on the first lookup and kept for later calls. findTrustAnchor
 * and getTrustAnchor both go through getCertificate, so either call can trigger the one-time load.
 * Calls that add or remove anchors are refused.
 */
package net.quarafen.ida_step.installation;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.eclipse.osgi.service.security.TrustEngine;

public class IdaStepTrustEngine extends TrustEngine {

	/**
	 * Stays null until the first successful load; volatile is what makes the double-checked
	 * locking in getCertificate publish a fully built certificate to other threads.
	 */
	private volatile Certificate certificate;

	@Override
	protected String doAddTrustAnchor(Certificate anchor, String alias) throws IOException, GeneralSecurityException {
		// The anchor set is fixed, in line with isReadOnly returning true, so every add or remove
		// variant throws.
		throw new UnsupportedOperationException();
	}

	@Override
	protected void doRemoveTrustAnchor(Certificate anchor) throws IOException, GeneralSecurityException {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void doRemoveTrustAnchor(String alias) throws IOException, GeneralSecurityException {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * Our current implementation assumes exactly one certificate and does not deal with
	 * intermediate certificates or certificate chains.
	 */
	@Override
	public Certificate findTrustAnchor(Certificate[] chain) throws IOException {
		try {
			// Only a one-element chain passes, so an empty chain or a leaf plus intermediates
			// yields null, meaning untrusted; Certificate.equals compares the encoded forms.
			if (chain == null || chain.length != 1 || !chain[0].equals(getCertificate())) {
				return null;
			}

			return getCertificate();
		} catch (CertificateException e) {
			// findTrustAnchor may only throw IOException, so a parse failure is wrapped with its
			// cause kept.
			throw (IOException) new IOException().initCause(e);
		}
	}

	@Override
	public String[] getAliases() throws IOException, GeneralSecurityException {
		return new String[] {"ida-step.net"};
	}

	@Override
	public String getName() {
		return "ida-step.trust.engine";
	}

	@Override
	public Certificate getTrustAnchor(String alias) throws IOException, GeneralSecurityException {
		// This is the single alias that getAliases reports; any other alias, including null, gets
		// no anchor.
		if ("ida-step.net".equals(alias)) {  //$NON-NLS-1$
			return getCertificate();
		}

		return null;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	/**
	 * Return our certificate, reading it on the very first call.
	 *
	 * @return the certificate used as the only trust anchor
	 * @throws IOException
	 * @throws CertificateException 
	 */
	private Certificate getCertificate() throws IOException, CertificateException {
		// Initialization on demand
		if (certificate == null) {
			synchronized(this) {
				// The second check under the lock means threads that waited reuse the certificate
				// the first thread parsed instead of reading the stream again.
				if (certificate == null) {
					InputStream certificateIn = HttpUtil.getCertificateStream();

					try {
						certificate = CertificateFactory.getInstance("X509").generateCertificate(certificateIn); //$NON-NLS-1$
					}finally {
						// The stream is closed even when parsing fails; the field then stays null
						// and the next call retries the load.
						certificateIn.close();
					}
				}
			}
		}

		return certificate;
	}


}
