package net.quarafen.ida_step;

import java.net.URL;

import org.eclipse.ui.browser.AbstractWebBrowser;
import org.eclipse.ui.browser.AbstractWorkbenchBrowserSupport;
import org.eclipse.ui.browser.IWebBrowser;

/** The workbench's browser support during the tests: keeps the address it was asked to open. */
public class RecordingBrowserSupport extends AbstractWorkbenchBrowserSupport {

	public static volatile String openedUrl;

	@Override
	public IWebBrowser createBrowser(int style, String browserId, String name, String tooltip) {
		return createBrowser(browserId);
	}

	@Override
	public IWebBrowser createBrowser(String browserId) {
		return new AbstractWebBrowser(browserId) {
			@Override
			public void openURL(URL url) {
				openedUrl = url.toString();
			}
		};
	}
}
