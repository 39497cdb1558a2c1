/*
 * Builds each workbench window's menu bar and cool bar. makeActions creates and registers the
 * actions first; fillMenuBar and fillCoolBar then place them, so the fill methods rely on the
 * fields it sets. New, open and print-views actions come from the weighted objects registry and
 * may be absent, and save and save-as exist only when a marker id is registered; each placement
 * checks these for null. Named group markers stay in the menus whatever actions exist, giving
 * other contributions fixed anchors.
 */
package net.quarafen.ida_step;

import net.quarafen.ida_step.actions.CloseAction;
import net.quarafen.ida_step.actions.PreferencesAction;
import net.quarafen.ida_step.actions.RegisterAndInstallAction;
import net.quarafen.ida_step.actions.ReopenEditorMenu;
import net.quarafen.ida_step.l10n.CommonStringsMessages;
import net.quarafen.ida_step.l10n.IdaStepMessages;
import net.quarafen.repo_edit.part.IWorkbenchActionProvider;
import net.quarafen.repo_edit.services.WeightedObjectsRegistryService;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.internal.provisional.application.IActionBarConfigurer2;
import org.eclipse.ui.menus.IMenuService;

/**
 * An action bar advisor is responsible for creating, adding, and disposing of
 * the actions added to a workbench window. Each window will be populated with
 * new actions.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

    /**
     * Kept from the configurer so fillCoolBar can reach the window's menu service.
     */
    private final IWorkbenchWindow window;

    /**
     * These fields are filled by makeActions; newAction, openAction, saveAction, saveAsAction and
     * printViewsAction may remain null.
     */
    private ActionFactory.IWorkbenchAction newAction;
    private ActionFactory.IWorkbenchAction openAction;
    private ActionFactory.IWorkbenchAction saveAction;
    private ActionFactory.IWorkbenchAction saveAsAction;
    private IAction closeAction;
    private ActionFactory.IWorkbenchAction printAction;
    private ActionFactory.IWorkbenchAction printViewsAction;
    private ActionFactory.IWorkbenchAction importAction;
    private ActionFactory.IWorkbenchAction exportAction;
    private IContributionItem recentFileList;
    private ActionFactory.IWorkbenchAction quitAction;

    private ActionFactory.IWorkbenchAction undoAction;
    private ActionFactory.IWorkbenchAction redoAction;
    private ActionFactory.IWorkbenchAction cutAction;
    private ActionFactory.IWorkbenchAction copyAction;
    private ActionFactory.IWorkbenchAction pasteAction;
    private ActionFactory.IWorkbenchAction deleteAction;
    private ActionFactory.IWorkbenchAction findAction;
    private ActionFactory.IWorkbenchAction preferencesAction;

    private IContributionItem showViewShortlist;
    private ActionFactory.IWorkbenchAction registerAndInstallAction;

    private IContributionItem perspectivesShortlist;
    private ActionFactory.IWorkbenchAction helpContentsAction;
    private ActionFactory.IWorkbenchAction helpSearchAction;
    private ActionFactory.IWorkbenchAction dynamicHelpAction;
    private ActionFactory.IWorkbenchAction aboutAction;
    private ActionFactory.IWorkbenchAction lockToolBarAction;
    private ActionFactory.IWorkbenchAction editActionSetAction;
    
    /**
     * Only whether this id is registered matters; its object is never read.
     */
    private static final String ENABLE_SAVE_ACTION_OBJECT_ID = "net.quarafen.product.enableSaveAction";
    /**
     * Public ids under which the registry may supply providers for the new, open and print-views
     * actions through getWeightedAction.
     */
    public static final String OPEN_ACTION_OBJECT_ID = "net.quarafen.product.openAction";
    public static final String NEW_ACTION_OBJECT_ID = "net.quarafen.product.newAction";    
    public static final String PRINT_VIEWS_ACTION_OBJECT_ID = "net.quarafen.printing.printViewsAction";

    public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
        super(configurer);
        this.window = configurer.getWindowConfigurer().getWindow();
    }

    /**
     * Each action is passed to register, so the advisor tracks it and disposes it with the window;
     * the optional ones are registered only when created.
     */
    protected void makeActions(final IWorkbenchWindow window) {
        newAction = getWeightedAction(window, NEW_ACTION_OBJECT_ID);
        if (newAction != null) {
            register(newAction);
        }
        
        openAction = getWeightedAction(window, OPEN_ACTION_OBJECT_ID);
        if (openAction != null) {
            register(openAction);
        }

        // show save/save as actions if "net.quarafen.product.enableSaveAction"
        // weighted object is present in the configuration
        if (WeightedObjectsRegistryService.getInstance().getId(ENABLE_SAVE_ACTION_OBJECT_ID) != null) {
            saveAction = ActionFactory.SAVE.create(window);
            register(saveAction);

            saveAsAction = ActionFactory.SAVE_AS.create(window);
            register(saveAsAction);
        }

        // Stored as a plain IAction rather than an IWorkbenchAction, so it is not passed to
        // register like the others.
        closeAction = new CloseAction(window);
        
        printAction = ActionFactory.PRINT.create(window);
        register(printAction);
        printViewsAction = getWeightedAction(window, PRINT_VIEWS_ACTION_OBJECT_ID);
        if (printViewsAction != null) {
            register(printViewsAction);
        }

        importAction = ActionFactory.IMPORT.create(window);
        // Import and export are forced enabled right after creation.
        importAction.setEnabled(true);
        register(importAction);
        exportAction = ActionFactory.EXPORT.create(window);
        exportAction.setEnabled(true);
        register(exportAction);

        // Recently opened editors list, placed after the MRU marker in the File menu.
        recentFileList = new ReopenEditorMenu(window, "reopenEditors", true);
        
        quitAction = ActionFactory.QUIT.create(window);
        register(quitAction);

        undoAction = ActionFactory.UNDO.create(window);
        register(undoAction);

        redoAction = ActionFactory.REDO.create(window);
        register(redoAction);

        cutAction = ActionFactory.CUT.create(window);
        register(cutAction);

        copyAction = ActionFactory.COPY.create(window);
        register(copyAction);

        pasteAction = ActionFactory.PASTE.create(window);
        register(pasteAction);

        deleteAction = ActionFactory.DELETE.create(window);
        register(deleteAction);

        findAction = ActionFactory.FIND.create(window);
        // The bound label puts a mnemonic on the first letter and an ellipsis at the end, e.g.
        // "Find" gives "&Find...", while the tooltip keeps the bare word.
        findAction.setText(NLS.bind("&{0}...", CommonStringsMessages.find));
        findAction.setToolTipText(CommonStringsMessages.find);
        register(findAction);

        preferencesAction = new PreferencesAction(window);
        register(preferencesAction);

        registerAndInstallAction = new RegisterAndInstallAction(window);
        register(registerAndInstallAction);

        helpContentsAction = ActionFactory.HELP_CONTENTS.create(window);
        register(helpContentsAction);

        helpSearchAction = ActionFactory.HELP_SEARCH.create(window);
        register(helpSearchAction);

        dynamicHelpAction = ActionFactory.DYNAMIC_HELP.create(window);
        register(dynamicHelpAction);

        aboutAction = ActionFactory.ABOUT.create(window);
        register(aboutAction);

        // These shortlists are contribution items, not actions, so they are not registered; each
        // is wrapped in its own submenu in fillMenuBar.
        perspectivesShortlist = ContributionItemFactory.PERSPECTIVES_SHORTLIST.create(window);
        showViewShortlist = ContributionItemFactory.VIEWS_SHORTLIST.create(window);

        lockToolBarAction = ActionFactory.LOCK_TOOL_BAR.create(window);
        register(lockToolBarAction);

        editActionSetAction = ActionFactory.EDIT_ACTION_SETS.create(window);
        register(editActionSetAction);

    }

    /**
     * Adds the File, Edit, Insert, Window and Help menus in that order.
     */
    protected void fillMenuBar(IMenuManager menuBar) {
        // File menu        
        MenuManager menu = new MenuManager(CommonStringsMessages.file, IWorkbenchActionConstants.M_FILE);
        menu.add(new GroupMarker(IWorkbenchActionConstants.FILE_START));
        
        if (newAction != null) {
            menu.add(newAction); 
        }            
        // Each ".ext" marker is added even when the action before it is absent, so contributions
        // aimed at it always find a slot.
        menu.add(new GroupMarker("new.ext"));            


        
        if (openAction != null) {
            menu.add(openAction);
        }
        menu.add(new GroupMarker("open.ext"));            
        menu.add(closeAction);
        menu.add(new GroupMarker("close.ext"));                
        
        if (saveAction != null) {
            menu.add(saveAction);
        }
        if (saveAsAction != null) {
            menu.add(saveAsAction);            
        }
        menu.add(new GroupMarker("save.ext"));

        menu.add(new Separator());

        menu.add(printAction);
        menu.add(new GroupMarker("print.ext"));
        if (printViewsAction != null) {
            menu.add(printViewsAction);
        }

        menu.add(new Separator());

        menu.add(importAction);
        menu.add(exportAction);            
        menu.add(new GroupMarker("import.ext"));

        // MB_ADDITIONS and MRU come before the reopen list, so contributions and recent files
        // appear above the closing separator and Quit.
        menu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        menu.add(new GroupMarker(IWorkbenchActionConstants.MRU));
        menu.add(recentFileList);
        menu.add(new Separator());

        menu.add(quitAction);
        menu.add(new GroupMarker(IWorkbenchActionConstants.FILE_END));
        menuBar.add(menu);

        // Add a group marker indicating where action set menus will appear.
        menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));        

        // Edit menu
        menu = new MenuManager(CommonStringsMessages.edit, IWorkbenchActionConstants.M_EDIT);
        menu.add(undoAction);
        menu.add(redoAction);
        menu.add(new Separator());
        menu.add(cutAction);
        menu.add(copyAction);
        menu.add(pasteAction);
        menu.add(new Separator());                
        menu.add(deleteAction);
        menu.add(new Separator());
        menu.add(findAction);
        menuBar.add(menu);

        // Insert menu
        menu = new MenuManager(CommonStringsMessages.insert, "insert");
        // The Insert menu holds only markers, so any entries in it come from contributions.
        menu.add(new GroupMarker("gps"));
        menu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        menuBar.add(menu);

        // Window menu
        menu = new MenuManager(CommonStringsMessages.window, IWorkbenchActionConstants.M_WINDOW);
        // The id "openPerspective" names this submenu so other contributions can find it by path.
        MenuManager openPerspMenuMgr
        = new MenuManager(IdaStepMessages.ApplicationActionBarAdvisor_openPerspectiveMenuText,
                "openPerspective");
        openPerspMenuMgr.add(perspectivesShortlist);
        menu.add(openPerspMenuMgr);

        MenuManager showViewMenuMgr = new MenuManager
        (IdaStepMessages.ApplicationActionBarAdvisor_showViewMenuText, 
        		"showView");
        showViewMenuMgr.add(showViewShortlist);
        menu.add(showViewMenuMgr);
        menu.add(new Separator());
        // Preferences sits after a separator below the perspective and view submenus.
        menu.add(preferencesAction);
        menuBar.add(menu);

        // Help menu
        menu = new MenuManager(CommonStringsMessages.help, IWorkbenchActionConstants.M_HELP);
        menu.add(helpContentsAction);
        menu.add(helpSearchAction);
        menu.add(dynamicHelpAction);
        menu.add(new Separator());        
        // The register-and-install entry comes after a separator, just before About.
        menu.add(registerAndInstallAction);
        menu.add(aboutAction);
        menuBar.add(menu);
    }

    /**
     * Builds the cool bar's context menu from the lock-toolbar and edit-action-sets actions, lets
     * the menu service add items contributed under "popup:windowCoolbarContextMenu", then fills a
     * single file toolbar.
     */
    protected void fillCoolBar(ICoolBarManager coolBar) {
        MenuManager popUpMenu = new MenuManager();
        popUpMenu.add(new ActionContributionItem(lockToolBarAction));
        popUpMenu.add(new ActionContributionItem(editActionSetAction));
        coolBar.setContextMenuManager(popUpMenu);
        
        IMenuService menuService = window.getService(IMenuService.class);
        menuService.populateContributionManager(popUpMenu, "popup:windowCoolbarContextMenu");

        // Creating the toolbar manager needs the provisional IActionBarConfigurer2 interface; the
        // cast throws ClassCastException if the configurer does not implement it.
        IToolBarManager toolbar = ((IActionBarConfigurer2) getActionBarConfigurer()).createToolBarManager();
        
        // The toolbar is added to the cool bar before it is filled; the actions below go into the
        // same manager object.
        coolBar.add(new ToolBarContributionItem(toolbar, IWorkbenchActionConstants.TOOLBAR_FILE));
        if (newAction != null) {
            toolbar.add(newAction);
        }
        if (openAction != null) {
            toolbar.add(openAction);
        }
        
        if (saveAction != null) {
        	toolbar.add(saveAction);
        }
        if (closeAction != null) {
        	toolbar.add(closeAction);
        }

        // Leaves an anchor after the file toolbar for contributed cool bar items.
        coolBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));        
    }

    /**
     * Returns the registry object's action for this window only when the object is an
     * IWorkbenchActionProvider; a missing object or one of another type gives null, which callers
     * must check.
     */
    public static ActionFactory.IWorkbenchAction getWeightedAction(
            IWorkbenchWindow window, String objectId) {
        ActionFactory.IWorkbenchAction action = null;
        Object obj = WeightedObjectsRegistryService.getInstance().getObject(objectId);
        if (obj instanceof IWorkbenchActionProvider) {
            IWorkbenchActionProvider provider = (IWorkbenchActionProvider)obj;
            action = provider.getAction(window);
        }        
        return action;
    }
}
