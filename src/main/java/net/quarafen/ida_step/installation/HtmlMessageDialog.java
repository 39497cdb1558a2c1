package net.quarafen.ida_step.installation;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Shows an HTML message from the licence server, with an icon and an OK button.
 */
public class HtmlMessageDialog extends IconAndMessageDialog {

	private static final Pattern CHARSET_PATTERN = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

	private final String title;
	private final String html;
	private final int swtIcon;

	private HtmlMessageDialog(Shell parentShell, String title, String html, int swtIcon) {
		super(parentShell);
		this.title = title;
		this.html = html;
		this.swtIcon = swtIcon;
	}

	/**
	 * Reads the whole body and closes the stream. The charset is the one the content type names,
	 * else HTTP's default ISO-8859-1.
	 */
	public static String httpStreamToString(InputStream in, String contentType) throws IOException {
		String charset = "ISO-8859-1"; //$NON-NLS-1$
		Matcher matcher = CHARSET_PATTERN.matcher(contentType != null ? contentType : ""); //$NON-NLS-1$
		if (matcher.find()) {
			charset = matcher.group(1);
		}
		try {
			return new String(in.readAllBytes(), charset);
		} finally {
			in.close();
		}
	}

	/** @param swtIcon an SWT icon constant such as SWT.ICON_ERROR */
	public static int open(Shell parent, String title, String html, int swtIcon) {
		return new HtmlMessageDialog(parent, title, html, swtIcon).open();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	public Image getImage() {
		return getShell().getDisplay().getSystemImage(swtIcon);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		((GridLayout) composite.getLayout()).numColumns = 2;
		createMessageArea(composite);
		Control content;
		try {
			Browser browser = new Browser(composite, SWT.BORDER);
			browser.setText(html);
			content = browser;
		} catch (SWTError e) {
			// no browser engine on this machine: the message is shown as it came
			content = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.V_SCROLL);
			((Text) content).setText(html);
		}
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = convertHorizontalDLUsToPixels(300);
		data.heightHint = convertVerticalDLUsToPixels(120);
		content.setLayoutData(data);
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}
}
