/* Stand-in for the viewer plug-ins, which no registry serves: the contributor of their editor. */
package net.quarafen.repo_edit.viewer;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.editors.text.TextEditorActionContributor;

/**
 * The platform text editor's contributor, which hands the Edit menu's actions to the editor but
 * adds no menu items: the product's menus have none of the places the text editor adds them to.
 */
public class TextEditorContributor extends TextEditorActionContributor {

	@Override
	public void contributeToMenu(IMenuManager menu) {
	}
}
