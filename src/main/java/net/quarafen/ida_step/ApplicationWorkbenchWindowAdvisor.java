/*
 * Sets up each workbench window and keeps its title and toolbar in step with its editors and
 * perspectives. preWindowOpen registers a perspective listener and a page listener on the window.
 * The page listener attaches a part listener to each page it is told about. That part listener
 * adds one shared property listener to each opened editor, records opened editors in the editor
 * history, and rewrites the shell title through getWindowTitle. postWindowOpen opens a first page
 * if none exists. When startingOnce() holds, it also checks registration, schedules news, opens
 * files named in the arguments or runs the new action, and then starts the control pipe.
 */
package net.quarafen.ida_step;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import net.quarafen.ida_step.actions.RegisterAndInstallAction;
import net.quarafen.ida_step.installation.LicenseProperties;
import net.quarafen.ida_step.installation.NewsJob;
import net.quarafen.ida_step.installation.RegistrationStatus;
import net.quarafen.ida_step.l10n.CommonStringsMessages;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {
	
	private static final String APPLICATION_TITLE = Platform.getProduct().getName();

	private final IPerspectiveListener perspectiveListener = new IPerspectiveListener() {
		
		// Maps each page to the id of the perspective last seen on it.
		private final Map<IWorkbenchPage, String> lastPerspectivePerPageMap = new HashMap<IWorkbenchPage, String>();
		
		@Override
		public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId) {
			// Any change that shows the editor area is undone at once by hiding the area again.
			if (IWorkbenchPage.CHANGE_EDITOR_AREA_SHOW.equals(changeId)) {
				page.setEditorAreaVisible(false);
			}

			if (isUpdateToolbarNeeded(page, perspective)) {
				updateToolbar(page);
			}
		}
	
		@Override
		public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
			if (isUpdateToolbarNeeded(page, perspective)) {
				updateToolbar(page);
			}		
		}

		/**
		 * Remembers the perspective of the page and checks whether it differs from the previously remembered one.
		 */
		private boolean isUpdateToolbarNeeded(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
			if (perspective == null) {
				return false;				
			} else {
				// put returns the previous id, or null the first time a page is seen, so a page's
				// first perspective counts as a change. Example: A then A gives false, and then B
				// gives true.
				String lastPerspective = lastPerspectivePerPageMap.put(page, perspective.getId());
				return !perspective.getId().equals(lastPerspective);
			}
		}
		
		private void updateToolbar(IWorkbenchPage page) {
			// Only an ApplicationWindow offers the cool bar manager; other window types are left
			// as they are.
			if (page.getWorkbenchWindow() instanceof ApplicationWindow) {
				((ApplicationWindow)page.getWorkbenchWindow()).getCoolBarManager().resetItemOrder();
			}
		}
	};
	
	private final IPartListener2 partListener = new IPartListener2() {

		IPropertyListener propertyListener = new IPropertyListener() {

			// Holds -1 for unknown, 0 for clean and 1 for dirty. The shell text is set only when
			// the dirty state differs from the last event. One instance serves every editor, so
			// input and title events reset it to -1 to force a new title. Only an editor on top
			// names the window, so events of editors hidden behind it are left out.
			int prevDirtyFlagValue = -1;
			
			@Override
			public void propertyChanged(Object source, int propId) {
				// Only input, dirty and title changes of an editor visible on its page are
				// handled.
				if (source instanceof IEditorPart && (propId == IEditorPart.PROP_INPUT || propId == IEditorPart.PROP_DIRTY || propId == IEditorPart.PROP_TITLE)
						&& ((IEditorPart) source).getSite().getPage().isPartVisible((IEditorPart) source)) {
					IEditorPart editorPart = (IEditorPart) source;
					boolean dirtyFlag = editorPart.isDirty();
					// Example: an editor is clean (flag 0) and a dirty event arrives. Its title is
					// set with "*" and the flag becomes 1. A second dirty event while it is still
					// dirty leaves the title alone.
					if (propId != IEditorPart.PROP_DIRTY) {
						prevDirtyFlagValue = -1;
					}
					if (dirtyFlag) {
						if (prevDirtyFlagValue != 1) {
							editorPart.getSite().getShell().setText(ApplicationWorkbenchWindowAdvisor.getWindowTitle(editorPart, true));
						}
					} else {
						if (prevDirtyFlagValue != 0) {
							editorPart.getSite().getShell().setText(ApplicationWorkbenchWindowAdvisor.getWindowTitle(editorPart, false));
						}
					}
					prevDirtyFlagValue = dirtyFlag ? 1 : 0;
				}
			}
		};
			
		@Override
		public void partVisible(IWorkbenchPartReference partRef) {
		}

		@Override
		public void partOpened(IWorkbenchPartReference partRef) {
			if (partRef instanceof IEditorReference) {
				partRef.addPropertyListener(propertyListener);
				
				// getPart(false) does not create a part that is not instantiated yet, so such
				// editors are not added to the history here.
				IEditorPart editor = (IEditorPart) partRef.getPart(false);
				if (editor != null) {
					IEditorInput  input = editor.getEditorInput();
					IEditorRegistry registry = PlatformUI.getWorkbench().getEditorRegistry();
					IEditorDescriptor descriptor = registry.findEditor( editor.getEditorSite().getId() );
					if (input != null && descriptor != null) {
						// The history needs both the input and a registered descriptor; an editor
						// missing either is not recorded.
						Activator.getDefault().getEditorHistory().add(input, descriptor);
					}
				}
			}
		}

		@Override
		public void partInputChanged(IWorkbenchPartReference partRef) {
			if (partRef instanceof IEditorReference) {
				IWorkbenchPart editorPart = partRef.getPart(false);
				if (editorPart != null) {
					// Sending PROP_INPUT resets the cached flag, so the title is rebuilt for the
					// new input.
					propertyListener.propertyChanged(editorPart, IEditorPart.PROP_INPUT);
				}
			}
		}

		@Override
		public void partHidden(IWorkbenchPartReference partRef) {
		}

		@Override
		public void partDeactivated(IWorkbenchPartReference partRef) {
		}

		@Override
		public void partClosed(IWorkbenchPartReference partRef) {
			if (partRef instanceof IEditorReference) {
				// This undoes the addPropertyListener from partOpened, so a closed editor no
				// longer drives the title.
				partRef.removePropertyListener(propertyListener);
				// The next editor is already on top when an editor closes: the title names it, or
				// falls back to the product name alone when no editor is left.
				IEditorPart topEditor = partRef.getPage().getActiveEditor();
				if (topEditor != null) {
					// PROP_TITLE forces a rewrite even when the dirty state matches the closed
					// editor's, but only if this editor is visible.
					propertyListener.propertyChanged(topEditor, IEditorPart.PROP_TITLE);
				} else {
					partRef.getPage().getWorkbenchWindow().getShell().setText(ApplicationWorkbenchWindowAdvisor.getApplicationTitle());
				}
			}
		}

		@Override
		public void partBroughtToTop(IWorkbenchPartReference partRef) {
			if (partRef instanceof IEditorReference) {
				IWorkbenchPart editorPart = partRef.getPart(false);
				if (editorPart != null) {
					// Switching editors fires PROP_TITLE so the window names the editor now on
					// top, with its own dirty mark.
					propertyListener.propertyChanged(editorPart, IEditorPart.PROP_TITLE);
				}
			}
		}

		@Override
		public void partActivated(IWorkbenchPartReference partRef) {
		}		
		
	};
	
	private final IPageListener pageListener = new IPageListener() {

		@Override
		public void pageOpened(IWorkbenchPage page) {
			// The page listener is registered in preWindowOpen, so part listeners go onto the
			// pages reported after that point.
			page.addPartListener(partListener);
		}

		@Override
		public void pageClosed(IWorkbenchPage page) {
			page.removePartListener(partListener);
		}

		@Override
		public void pageActivated(IWorkbenchPage page) {
		}
	};
	
	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        super(configurer);
    }

	@Override
    public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
        return new ApplicationActionBarAdvisor(configurer);
    }

	@Override
    public void preWindowOpen() {
        IWorkbenchWindowConfigurer configurer = this.getWindowConfigurer();
        // The title starts as the product name, plus the license message when there is one.
        configurer.setTitle(getApplicationTitle());
        configurer.setShowCoolBar(true);
        configurer.setShowStatusLine(true);
        configurer.setShowFastViewBars(false);
        configurer.setShowMenuBar(true);
        configurer.setShowProgressIndicator(true);
        
        IPerspectiveDescriptor[] perspectives = PlatformUI.getWorkbench().getPerspectiveRegistry().getPerspectives();
        // The perspective bar is shown only when at least one perspective is registered.
        configurer.setShowPerspectiveBar(perspectives.length>0);
        
        IWorkbenchWindow window = configurer.getWindow();
        window.addPerspectiveListener(perspectiveListener);
        window.addPageListener(pageListener);
    }

    @Override
    public void postWindowOpen() {
    	IWorkbenchPage activePage = this.getWindowConfigurer().getWindow().getActivePage();
		if (activePage == null) {
	        IPerspectiveDescriptor[] perspectives = PlatformUI.getWorkbench().getPerspectiveRegistry().getPerspectives();
			if (perspectives.length > 0) {
				try {
					// The first registered perspective opens with a null input; on failure the
					// trace is printed and the window stays without a page.
					this.getWindowConfigurer().getWindow().openPage(perspectives[0].getId(), null);
				} catch (WorkbenchException e) {
					e.printStackTrace();
				}
			}
    	}
		
    	if (Application.getInstance().startingOnce()) {
        	try {
        		final IWorkbenchWindow window = getWindowConfigurer().getWindow();

        		RegistrationStatus registrationStatus = new RegistrationStatus();
				// updateStatus runs before the isNewsPossible and isShowRegistrationDialog
				// queries, which depend on it.
				registrationStatus.updateStatus();

				if ( registrationStatus.isNewsPossible() ) {
					Job job = new NewsJob(NLS.bind(CommonStringsMessages.news, "..."), window);
					job.setSystem(true);
					job.schedule();						
				}
				
				if ( registrationStatus.isShowRegistrationDialog() ) {
					// asyncExec defers the registration dialog until postWindowOpen has returned
					// and the UI loop runs again.
					window.getShell().getDisplay().asyncExec(new Runnable () {
						@Override
						public void run () {
							new RegisterAndInstallAction(window).run();
						}
					});
				}

				// When no file argument was opened, the new action runs so the user starts with a
				// new document.
				if (!ControlPipe.getInstance().processAppArgs(window)) {
    				ActionFactory.IWorkbenchAction newAction = ApplicationActionBarAdvisor.getWeightedAction(window, ApplicationActionBarAdvisor.NEW_ACTION_OBJECT_ID);
					if (newAction != null) {
    					newAction.run(); 
    				}
				}
				// start() does nothing if the job is already running.
				ControlPipe.getInstance().start();
			} catch (IOException e) {
				// Each checked failure during first start is rethrown unchecked.
				throw new RuntimeException(e);
			} catch (GeneralSecurityException e) {
				throw new RuntimeException(e);
			} catch (PartInitException e) {
				throw new RuntimeException(e);
			}
    	}
	}
    
	private static String getApplicationTitle() {
		return getWindowTitle(null, false);
	}

	private static String getWindowTitle(IEditorPart editorPart, boolean markDirty) {
		String editorString;
		if (editorPart != null) {
			// Example: product "P", editor titled "a.txt", dirty, license message "m" gives "P -
			// *a.txt (m)"; with no message it gives "P - *a.txt".
			editorString = markDirty ? " - *" : " - "; //$NON-NLS-1$ //$NON-NLS-2$
			editorString += editorPart.getTitle();
		} else {
			editorString = ""; //$NON-NLS-1$
		}
		String additionalMessage;
		try {
			// License properties are loaded on every title change. Any failure is logged, and the
			// title then has no part in parentheses.
			LicenseProperties props = LicenseProperties.load();
			additionalMessage = props.getTitleBarMessage();
		} catch (Exception e) {
			Activator.logError("", e); //$NON-NLS-1$
			additionalMessage = null;
		}
		
		String format;
		if (additionalMessage != null) {
			format = "{0}{1} ({2})"; //$NON-NLS-1$
		} else {
			format = "{0}{1}"; //$NON-NLS-1$
		}
		// With the two-placeholder format the third argument is unused, so a null message never
		// shows.
		return NLS.bind(format, new Object[] { APPLICATION_TITLE, editorString, additionalMessage });
	}
}
