package net.quarafen.ida_step.installation;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.quarafen.ida_step.actions.ShopToolbarContributionItem;
import net.quarafen.ida_step.l10n.CommonStringsMessages;
import net.quarafen.ida_step.l10n.IdaStepMessages;
import net.quarafen.repo_edit.services.LicensedFeatureData;
import net.quarafen.repo_edit.services.LicensingService;

import org.eclipse.core.runtime.IBundleGroup;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 *  Registration page
 * 
 */
public class RegistrationPage extends WizardPage {
	
	/**
	 * Help context Id (for the Help system)
	 */
	private static final String REGISTRATION_PAGE_CONTEXT_ID =
								"net.quarafen.ida_step.registration_page_context";

	private static final Pattern LICENSE_PATTERN =
		Pattern.compile("[\u0000- ]*[0-9a-zA-Z]{5}-[0-9a-zA-Z]{5}-[0-9a-zA-Z]{5}-[0-9a-zA-Z]{5}-[0-9a-zA-Z]{5}[\u0000- ]*");

	private Button freeLicenseButton; //TODO should probably be called trial button
	private Button licenseIdButton;
	private Button currentLicenseButton; //TODO should probably be called use existing license button
	private Text licenseText;
	private String currentLicenseNum;
	
	private RegistrationStatus registrationStatus;
	
	/**
	 * Constructor
	 */
	public RegistrationPage() {
		super("registrationPage");
		setTitle(IdaStepMessages.RegistrationPage_title);
		setDescription(IdaStepMessages.RegistrationPage_description);
		this.registrationStatus = null;	//initialized in 'createControl'
		currentLicenseNum = null;		//initialized in 'createControl'
	}
	
	/**
	 * @see DialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		try {
			registrationStatus = ((RegistrationWizard)getWizard()).registrationStatus;
	
			initializeDialogUnits(parent);
	
			Composite composite = new Composite(parent, SWT.NONE);
			GridLayout layout = new GridLayout();
			layout.numColumns = 1;
			composite.setLayout(layout);
	
			LicenseProperties licenseProperties = LicenseProperties.load();
			
			createLicenseGroup(composite, licenseProperties);
			createFeatureGroup(composite, licenseProperties);
			createStatusGroup(composite, licenseProperties, registrationStatus.getLicenseStatus().getMessage());
			createShopButton(composite);
	
			PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, REGISTRATION_PAGE_CONTEXT_ID);
	
			LicensingService licensingService = LicensingService.getInstance();
			
			String offlineLicenseNum = licensingService.loadOfflineLicense();
			if (offlineLicenseNum != null && ! offlineLicenseNum.equals(currentLicenseNum)) {
				freeLicenseButton.setSelection(false);
				licenseIdButton.setSelection(true);
				currentLicenseButton.setSelection(false);
				licenseText.setText(offlineLicenseNum);
				licenseText.setEnabled(true);
				licenseText.setFocus();
				updateStatus();
			}
	
			setControl(composite);
		} 
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	private void createShopButton(Composite composite) {
		Group shopGroup = new Group(composite, SWT.NONE);
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		shopGroup.setLayoutData(gridData);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		shopGroup.setLayout(layout);

		//create go to shop button
		final Button shopButton = new Button(shopGroup, SWT.PUSH);
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		shopButton.setLayoutData(gridData);
		shopButton.setText(IdaStepMessages.RegistrationPage_shopButton_text); 
		shopButton.setAlignment(SWT.CENTER);
		shopButton.setVisible(true);
		
		//listeners --------------------------------------------------------------
		shopButton.addListener (SWT.Selection, new Listener() {
		      public void handleEvent(Event event) 
		      {
		    	  ShopToolbarContributionItem.openShop(event.widget.getDisplay().getActiveShell());
		      }
		});
	}


	private void createLicenseGroup(Composite composite, LicenseProperties licenseProperties) {
		Group licenseGroup = new Group(composite, SWT.NONE);
		licenseGroup.setText(CommonStringsMessages.license); 
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		licenseGroup.setLayoutData(gridData);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		licenseGroup.setLayout(layout);

		// create "free license" button
		freeLicenseButton = new Button(licenseGroup, SWT.RADIO);
		freeLicenseButton.setText
			(IdaStepMessages.RegistrationPage_freeLicenseButton_text);
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = false;
		gridData.horizontalSpan = 2;
		freeLicenseButton.setLayoutData(gridData);

		// create "existing license Id" button and text field
		licenseIdButton = new Button(licenseGroup, SWT.RADIO);
		licenseIdButton.setText
			(IdaStepMessages.RegistrationPage_licenseIdButton_text);
		gridData = new GridData();
		licenseIdButton.setLayoutData(gridData);

		licenseText = new Text(licenseGroup, SWT.BORDER);
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		licenseText.setLayoutData(gridData);
		licenseText.setMessage
			(IdaStepMessages.RegistrationPage_licenseText_message);
		licenseText.setTextLimit(29);
		licenseText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) 
			{
				updateStatus();
			}
		});

		licenseText.addVerifyListener(new VerifyListener() {
			
			boolean ignore;
			
			int caretPos = 0;
			
			public void verifyText(VerifyEvent e) 
			{
				if (ignore) return;
				
				// allow only word characters, dash, whitespace, backspace and delete
				
				e.doit = false;
				if((e.keyCode != SWT.BS) && (e.keyCode != SWT.DEL))
				{
					if(!e.text.matches("[\\w[-][\\s]]+"))
					{ 
						return;
					}
				}
				
				// ignore dash
				if(e.text.contains("-"))
				{
					e.text = e.text.replaceAll("-","");
				}
				
				// remove spaces from front/end of entered string
				e.text = e.text.trim();
				
				// converts to upper case
				e.text = e.text.toUpperCase();
				
				if(e.text.contains("O"))
				{
					e.text = e.text.replace('O', '0');
				}
				
				// apply the change to a copy of the current text
				StringBuffer text = new StringBuffer(licenseText.getText());
				
				int lengthBefore = text.length();
				
				text.replace(e.start, e.end, e.text);
				if(text.toString().contains("-"))
				{
					for(int i = 0; i < text.length(); i++)
					{
						if(text.charAt(i) == '-')
						{
							text.deleteCharAt(i);
							i--;
						}
					}
				}
				
				// add dash each five characters
				for(int i = 0; i < text.length(); i++)
				{
					switch(i + 1)
					{
						case 5:
						case 11:
						case 17:
						case 23:
							text.insert((i + 1), '-');
							break;
					}
				}
				
				// if the regex * - [\w] * - itself doesn't prevent from exceeding - if it is the case, return from Listener
				if(text.length() > 29) return;
				
				int lengthAfter = text.length();
				int addedDashes = lengthAfter - lengthBefore - e.text.length() + licenseText.getSelectionCount();

				caretPos = e.start + e.text.length();
				
				// if single character typed and it matches dash position - shift caret one move
				if(e.text.length() == 1)
				{
					if(((caretPos + addedDashes) % 6) == 0) { caretPos++; }
				}
				else if(e.text.length() > 1)
				{
					if (addedDashes > 0) {
						caretPos += addedDashes;
					} else {
						caretPos++;
					}
				}
				
				ignore = true;
				licenseText.setText(text.toString());
				licenseText.setSelection(caretPos);
				ignore = false;
			}
		});
		
		currentLicenseButton = new Button(licenseGroup, SWT.RADIO);
		currentLicenseButton.setText
			(IdaStepMessages.RegistrationPage_currentLicenseButton_text);
		gridData = new GridData();
		currentLicenseButton.setLayoutData(gridData);
		Group currentLicenseGroup = new Group(licenseGroup, SWT.NONE);
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		currentLicenseGroup.setLayoutData(gridData);
		layout = new GridLayout();
		layout.marginWidth = 1;
		layout.marginHeight = 1;
		layout.numColumns = 2;
		currentLicenseGroup.setLayout(layout);

		SelectionAdapter buttonListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) 
			{
				licenseText.setEnabled(licenseIdButton.getSelection());
				licenseText.setFocus();
				updateStatus();
			}
		};
		freeLicenseButton.addSelectionListener(buttonListener);
		licenseIdButton.addSelectionListener(buttonListener);
		currentLicenseButton.addSelectionListener(buttonListener);

		if (!licenseProperties.isEmpty()) {
			currentLicenseButton.setSelection(true);
			currentLicenseButton.setFocus();
			String licenseNum = licenseProperties.getLicenseNumber();
			currentLicenseNum = licenseNum;
			if (licenseNum != null) {
				String release = licenseProperties.getRelease();
				if (release != null) licenseNum += " (" + release + ')'; 
			} else {
				licenseNum = "FREE LICENSE";
			}
			showLicenseProperty
				(currentLicenseGroup, licenseNum, null);
			showLicenseProperty
				(currentLicenseGroup, licenseProperties.getLicenseeName(), "Name");
			showLicenseProperty
				(currentLicenseGroup, 
				 licenseProperties.getLicenseeOrganization(), "Organization");
			showLicenseProperty
				(currentLicenseGroup, 
				 licenseProperties.getLicenseExpireDate(), "Expiration date");
		} else {
			freeLicenseButton.setSelection(true);
			freeLicenseButton.setFocus();
			currentLicenseButton.setEnabled(false);
			Text noRegistrationLabel = new Text(currentLicenseGroup, SWT.READ_ONLY);
			noRegistrationLabel.setText
				(IdaStepMessages.RegistrationPage_noRegistrationLabel_text);
			noRegistrationLabel.setBackground(currentLicenseGroup.getBackground());
			noRegistrationLabel.setEnabled(false);
			gridData = new GridData();
			gridData.horizontalSpan = 2;
			noRegistrationLabel.setLayoutData(gridData);
		}
		buttonListener.widgetSelected(null);
	}

	private void createFeatureGroup
		(Composite composite, LicenseProperties licenseProperties) throws IOException, GeneralSecurityException
	{
		Group featureGroup = new Group(composite, SWT.NONE);
		featureGroup.setText(IdaStepMessages.RegistrationPage_featureGroup_text);
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		
		featureGroup.setLayoutData(gridData);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		featureGroup.setLayout(layout);

		// Features table
		Collection<FeatureTableItemData> featureDataCollection = createFeatureData(licenseProperties);
		createFeatureTable(featureGroup, featureDataCollection);
	}


	private void createStatusGroup
		(Composite composite, LicenseProperties licenseProperties, String wizardMessage) 
	{
		Group statusGroup = new Group(composite, SWT.NONE);
		statusGroup.setText(CommonStringsMessages.status); 
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		statusGroup.setLayoutData(gridData);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		statusGroup.setLayout(layout);

		if (wizardMessage != null) {
			Composite messageComposite = new Composite(statusGroup, SWT.NONE);
	
			layout = new GridLayout();
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			layout.numColumns = 2;
			messageComposite.setLayout(layout);
	
			gridData = new GridData();
			gridData.horizontalAlignment = GridData.FILL;
			gridData.grabExcessHorizontalSpace = true;
			messageComposite.setLayoutData(gridData);
	
			Label messageImage = new Label(messageComposite, SWT.NONE);
			messageImage.setImage(JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_INFO));
			gridData = new GridData();
			messageImage.setLayoutData(gridData);
	
			Label messageLabel = new Label(messageComposite, SWT.WRAP);
			messageLabel.setText(wizardMessage);
			gridData = new GridData();
			gridData.horizontalAlignment = GridData.FILL;
			gridData.grabExcessHorizontalSpace = true;
			gridData.widthHint = convertHorizontalDLUsToPixels(315); 
			messageLabel.setLayoutData(gridData);
		}
		final Button showRegistrationWarningsButton = new Button(statusGroup, SWT.CHECK);
		showRegistrationWarningsButton.setText
			(IdaStepMessages.RegistrationPage_showRegistrationWarningsButton_text);
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		showRegistrationWarningsButton.setLayoutData(gridData);
		showRegistrationWarningsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) 
			{
				showRegistrationWarningsButton.setSelection(! showRegistrationWarningsButton.getSelection());
				boolean showRegistrationWarnings = registrationStatus.isShowRegistrationWarnings();
				boolean confirm = 
					MessageDialog.openQuestion(
						getShell(),
						IdaStepMessages.RegistrationPage_msgDialog_title,				
						showRegistrationWarnings ?
							IdaStepMessages.RegistrationPage_msgDialog_enableActivation_message
						:
							IdaStepMessages.RegistrationPage_msgDialog_disableActivation_message
					);
				if (confirm) {
					showRegistrationWarnings = ! showRegistrationWarnings;
					registrationStatus.setShowRegistrationWarnings(showRegistrationWarnings);
					showRegistrationWarningsButton.setSelection(showRegistrationWarnings);
				}
			}
		});

		showRegistrationWarningsButton.setSelection(registrationStatus.isShowRegistrationWarnings());
	}

	/**
	 * @return license number entered (if the corresponding button selected) or
	 *            null (if the "free license" button is selected)
	 */
	public String getLicenseNum() {
		if (freeLicenseButton.getSelection()) {
			return null;
		}
		return licenseText.getText().trim().toUpperCase();
	}


	/**
	 * @return Current license number (without release number)
	 */
	public String getCurrentLicenseNum() {
		return currentLicenseNum;
	}

	/**
	 * @return true when the free license or the license Id button is selected,
	 * false when the current license is kept
	 */
	public boolean isNewLicense(){
		return freeLicenseButton.getSelection() || licenseIdButton.getSelection();
	}

	/**
	 * @see IWizardPage#canFlipToNextPage
	 */
	public boolean canFlipToNextPage() {
		boolean canFlipToNextPage = super.canFlipToNextPage();
		if (canFlipToNextPage) {
			canFlipToNextPage = isNewLicense() ? getLicenseNum() != null : getCurrentLicenseNum() != null;
		}
		return canFlipToNextPage;
	}


	// Helper methods ----------------------------------------------------------
	
	private Collection<FeatureTableItemData>
			createFeatureData(LicenseProperties licenseProperties)
		throws IOException, GeneralSecurityException
	{
		List<FeatureTableItemData> featureData = new ArrayList<FeatureTableItemData>();
		Collection<LicensedFeatureData> licensedFeatures = 
				LicensingService.getInstance().loadLicensedFeatures();
		Map<String, IBundleGroup> installedFeatures = RegistrationUtils.getInstalledFeatures();
		
		for (Iterator<LicensedFeatureData> i = licensedFeatures.iterator(); i.hasNext();) {
			LicensedFeatureData licFeatureData = i.next();
			String featureId = licFeatureData.getFeatureId();
			IBundleGroup bundleGroup = installedFeatures.get(featureId);
			featureData.add(new FeatureTableItemData
				(bundleGroup != null ? bundleGroup.getName() : featureId,
				 licFeatureData.getExpireDate(),
				 licFeatureData.isExpired() ?
					CommonStringsMessages.expired
				 :
					bundleGroup == null ?
							IdaStepMessages.RegistrationPage_notInstalledMessage
						: 
							CommonStringsMessages.ok
				)
			);
		}
		
		Collections.sort(featureData, new Comparator<FeatureTableItemData>() {
			public int compare(FeatureTableItemData d1, FeatureTableItemData d2) {
				String name1 = d1.getFeatureName();
				String name2 = d2.getFeatureName();
				return name1 != null ? 
						name2 != null ? name1.compareTo(name2) : 1
					:
						name2 != null ? -1 : 0;
			}
		});
		return featureData;
	}


	private void createFeatureTable(Composite parent, Collection<FeatureTableItemData> featureDataCollection) {
		Table table = new Table(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.heightHint = convertVerticalDLUsToPixels(55);
		table.setLayoutData(gridData);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setFont(parent.getFont());
		TableColumn tableColumn = new TableColumn(table, SWT.NONE);
		tableColumn.setWidth(convertHorizontalDLUsToPixels(180));
		tableColumn.setText(IdaStepMessages.RegistrationPage_featureNameColumn_text);
		tableColumn = new TableColumn(table, SWT.NONE);
		tableColumn.setWidth(convertHorizontalDLUsToPixels(70));
		tableColumn.setText(IdaStepMessages.RegistrationPage_expirationDateColumn_text);
		tableColumn = new TableColumn(table,SWT.NONE);
		tableColumn.setWidth(convertHorizontalDLUsToPixels(65));
		tableColumn.setText(CommonStringsMessages.status);

		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		for (Iterator<FeatureTableItemData> i = featureDataCollection.iterator(); i.hasNext();) {
			FeatureTableItemData featureData = i.next();
			Date expireDate = featureData.getExpireDate();
			String dateString = expireDate != null ? 
						dateFormat.format(expireDate)
					: IdaStepMessages.RegistrationPage_dateString;
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(new String[] { 
						featureData.getFeatureName(), 
						dateString, 
						featureData.getStatus() 
					});
		}
	}


	private static void showLicenseProperty
		(Composite composite, String propertyValue, String displayName) 
	{
		if (propertyValue != null) {
			if (displayName != null) {
				final Label propLabel = new Label(composite, 1);
				propLabel.setText(displayName);
				final Text propValue = new Text(composite, SWT.READ_ONLY);
				propValue.setText(propertyValue);
				propValue.setBackground(composite.getBackground());
			} else {
				final Text propValue = new Text(composite, SWT.READ_ONLY);
				propValue.setText(propertyValue);
				propValue.setBackground(composite.getBackground());
				GridData gridData = new GridData();
				gridData.horizontalSpan = 2;
				propValue.setLayoutData(gridData);
			}
		}
	}


	private void updateStatus
		() 
	{		
		if (licenseIdButton.getSelection()) {
			String licenseTextText = licenseText.getText();
			if (! LICENSE_PATTERN.matcher(licenseTextText).matches()) {
				setMessage(
					licenseTextText.length() == 0 ?
						IdaStepMessages.RegistrationPage_messageTitle_licenseNotYetEntered
					:
						IdaStepMessages.RegistrationPage_message_enteredLicenseInvalid
					,IMessageProvider.ERROR); 
				setPageComplete(false);
				return;
			}
		}

		setMessage(null);
		setPageComplete(true);
	}

	// Helper classes -------------------------------------------------------------
	
	private static final class FeatureTableItemData {
		private final String featureName;
		private final Date expireDate;
		private final String status;
	
		public FeatureTableItemData(String featureName, Date expireDate, String status) {
			this.featureName = featureName;
			this.expireDate = expireDate;
			this.status = status;
		}
	
		public String getFeatureName() {
			return featureName;
		}
	
		public Date getExpireDate() {
			return expireDate;
		}
	
		public String getStatus() {
			return status;
		}
	}
	
}
