/*
 * Tests the installation's registration and licensing end to end, through the workbench window and
 * the licence store that LicensingService keeps in this bundle's state location. Most tests first
 * write a licence with storeLicence, then check what the status, title bar, shop button or news
 * job makes of it, and the @After method deletes the licence so none leaks into the next test.
 * Steps that open a modal shell are posted with asyncExec, which leaves the test thread free to
 * wait for that shell by its title.
 */
package net.quarafen.ida_step.installation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.quarafen.ida_step.RecordingBrowserSupport;
import net.quarafen.ida_step.UI;
import net.quarafen.ida_step.actions.RegisterAndInstallAction;
import net.quarafen.ida_step.actions.ShopToolbarContributionItem;
import net.quarafen.repo_edit.services.LicensingService;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.security.TrustEngine;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.junit.After;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public class RegistrationTest {

	/** Gives the program a licence, as a licence server's answer would. */
	private static void storeLicence(String properties) throws Exception {
		// The text goes in as UTF-8 and replaces license.properties as a whole, so each call sets
		// the full licence; that is why the third licence in the shop test repeats
		// advertise-generic-url.
		LicensingService.getInstance().storeLicenseProperties(new ByteArrayInputStream(properties.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Runs after every test. deleteLicense removes only license.properties, so the offline-license
	 * and features files are left as they are.
	 */
	@After
	public void removeLicence() throws Exception {
		LicensingService.getInstance().deleteLicense();
	}

	@Test
	public void finishWithTheFreeLicenceShowsTheServersRefusal() {
		// Running the action opens the wizard modally and would block. Posting it leaves this
		// thread free to wait for the wizard.
		Display.getDefault().asyncExec(() -> new RegisterAndInstallAction(UI.window()).run());
		Shell wizard = UI.waitForShell("Register and Install");
		// Queued behind the wizard's opening. With the free licence, Finish starts an activation
		// that the server is expected to refuse.
		Display.getDefault().asyncExec(() -> {
			UI.press(wizard, "Free license");
			UI.press(wizard, "Finish");
		});
		Shell refusal = UI.waitForShell("Activation failed");
		// Waits until a Browser in the refusal shell shows the server's page, which names the
		// refused /activate/ path.
		UI.waitFor("the server's message", () -> UI.find(refusal, Browser.class, browser -> true).getText().contains("refuses /activate/"));
		UI.run(refusal::close);
		// the refusal leaves the wizard open, with its buttons usable again
		Button cancel = UI.sync(() -> UI.find(wizard, Button.class, button -> "Cancel".equals(button.getText())));
		UI.waitFor("the activation to end", cancel::isEnabled);
		UI.run(wizard::close);
	}

	@Test
	public void statusAsksForRegistrationUnlessWarningsAreOffOrTheLicenceIsValid() throws Exception {
		RegistrationStatus status = new RegistrationStatus();
		status.updateStatus();
		assertEquals("This installation is not registered yet.", status.getLicenseStatus().getMessage());
		assertTrue(status.isShowRegistrationDialog());
		// A new RegistrationStatus reads the setting back as false, so it is shared beyond this
		// object. The finally block restores it for later tests.
		status.setShowRegistrationWarnings(false);
		try {
			assertFalse(new RegistrationStatus().isShowRegistrationWarnings());
			assertFalse(status.isShowRegistrationDialog());
		} finally {
			status.setShowRegistrationWarnings(true);
		}
		// 2999-01-01 lies ahead, so the licence is valid and gives no message. 2020-01-01 lies
		// behind, which gives the expired message with the date as written.
		storeLicence("license-num=42\nlicense-expire-date=2999-01-01\n");
		status.updateStatus();
		assertNull(status.getLicenseStatus().getMessage());
		assertFalse(status.isShowRegistrationDialog());
		storeLicence("license-num=42\nlicense-expire-date=2020-01-01\n");
		status.updateStatus();
		assertEquals("Your license expired on 2020-01-01.", status.getLicenseStatus().getMessage());
	}

	@Test
	public void licenceGivesTheTitleMessageAdvertiseUrlAndIssuedDate() throws Exception {
		// Placeholders are filled from the licence: ${license-num} becomes 42, and ${host-id},
		// which this licence lacks, becomes empty, giving license=42&host=.
		storeLicence("license-num=42\ntitle-bar-message=Trial\nissued-at-date=2026-01-02\n"
				+ "advertise-url=https://shop.example/buy?license=${license-num}&host=${host-id}\n");
		LicenseProperties licence = LicenseProperties.load();
		assertEquals("https://shop.example/buy?license=42&host=", licence.getAdvertiseUrl().toString());
		// Both sides parse with the same pattern, so both are midnight in the default time zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-01-02"), licence.getIssuedAtDate());
		// The window title is expected to show the file name followed by the licence's
		// title-bar-message in parentheses.
		IEditorPart editor = UI.open(UI.newFile("t.txt", "t"));
		UI.run(() -> {
			assertEquals("STEP Viewer - t.txt (Trial)", UI.window().getShell().getText());
			editor.getSite().getPage().closeEditor(editor, false);
		});
	}

	@Test
	public void newsJobPostsToTheServerAndLogsItsRefusal() throws Exception {
		storeLicence("license-num=42\nhost-id=H1\naccess-password=secret\n");
		RegistrationStatus status = new RegistrationStatus();
		status.updateStatus();
		assertTrue(status.isNewsPossible());
		// The listener may be called from the job's thread while this thread reads the list
		// afterwards.
		List<String> logged = new CopyOnWriteArrayList<String>();
		ILogListener listener = (entry, plugin) -> logged.add(entry.getMessage());
		Platform.addLogListener(listener);
		try {
			NewsJob job = new NewsJob("News", UI.window());
			// join waits for the job to finish, so its log entry is in before the listener is
			// removed.
			job.schedule();
			job.join();
		} finally {
			Platform.removeLogListener(listener);
		}
		assertTrue(logged.toString(), logged.contains("NewsJob.run() HTTP connection failed with 403"));
	}

	@Test
	public void idaStepUrlsServeOnlyTheUpdatePolicy() throws Exception {
		// The part after # is the host id. The characters & < " check that it reaches the url
		// attribute escaped as &amp; &lt; &quot;.
		try (InputStream in = new URL("ida-step:update-policy.xml#H1&<\"").openStream()) {
			String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(xml, xml.contains("<url-map pattern=\"*\"\n\t\turl=\"https://services.vendor.example/update/H1&amp;&lt;&quot;\"/>"));
		}
		// A different file name, or a missing fragment, must make openStream throw
		// MalformedURLException. fail runs only when nothing is thrown.
		for (String url : new String[] { "ida-step:other.xml#H1", "ida-step:update-policy.xml" }) {
			try {
				new URL(url).openStream();
				fail(url);
			} catch (MalformedURLException expected) {
			}
		}
	}

	@Test
	public void trustEngineTrustsTheEmbeddedCertificateAloneOnly() throws Exception {
		BundleContext context = FrameworkUtil.getBundle(RegistrationTest.class).getBundleContext();
		TrustEngine engine = null;
		// Keeps the last TrustEngine service whose name is ida-step.trust.engine.
		for (ServiceReference<TrustEngine> reference : context.getServiceReferences(TrustEngine.class, null)) {
			if ("ida-step.trust.engine".equals(context.getService(reference).getName())) {
				engine = context.getService(reference);
			}
		}
		Certificate embedded = CertificateFactory.getInstance("X509").generateCertificate(HttpUtil.getCertificateStream());
		// Opens the JVM trust store named by javax.net.ssl.trustStore. The certificate under its
		// first alias serves as one other than the embedded certificate.
		KeyStore trustStore = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), "changeit".toCharArray());
		Certificate other = trustStore.getCertificate(trustStore.aliases().nextElement());
		// Only a chain made of the embedded certificate alone yields it as the anchor. The same
		// certificate repeated, or a foreign one, yields null.
		assertEquals(embedded, engine.findTrustAnchor(new Certificate[] { embedded }));
		assertNull(engine.findTrustAnchor(new Certificate[] { embedded, embedded }));
		assertNull(engine.findTrustAnchor(new Certificate[] { other }));
	}

	@Test
	public void configureConnectionMirrorsTheHttpProxyForHttps() {
		try {
			System.setProperty("http.proxyHost", "proxy.test");
			System.setProperty("http.proxyPort", "3128");
			// With http proxy settings present, the https ones are expected to copy them. With the
			// http ones cleared, the https ones are expected to be cleared too.
			HttpUtil.configureConnection();
			assertEquals("proxy.test", System.getProperty("https.proxyHost"));
			assertEquals("3128", System.getProperty("https.proxyPort"));
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			HttpUtil.configureConnection();
			assertNull(System.getProperty("https.proxyHost"));
			assertNull(System.getProperty("https.proxyPort"));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void shopOpensTheLicencesAddressElseTheGenericOneElseTheVendors() throws Exception {
		// With no licence, the vendor's address opens. RecordingBrowserSupport.openedUrl holds the
		// last address opened.
		UI.run(() -> ShopToolbarContributionItem.openShop(UI.window().getShell()));
		assertEquals("https://services.vendor.example/", RecordingBrowserSupport.openedUrl);
		storeLicence("license-num=7\nadvertise-generic-url=https://shop.example/\n");
		UI.run(() -> ShopToolbarContributionItem.openShop(UI.window().getShell()));
		assertEquals("https://shop.example/", RecordingBrowserSupport.openedUrl);
		// advertise-url takes precedence over advertise-generic-url, and ${license-num} becomes 7.
		storeLicence("license-num=7\nadvertise-generic-url=https://shop.example/\nadvertise-url=https://shop.example/${license-num}\n");
		UI.run(() -> ShopToolbarContributionItem.openShop(UI.window().getShell()));
		assertEquals("https://shop.example/7", RecordingBrowserSupport.openedUrl);
	}
}
