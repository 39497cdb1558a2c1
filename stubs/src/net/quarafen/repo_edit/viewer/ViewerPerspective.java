/* Stand-in for the viewer plug-ins, which no registry serves: their perspective. */
package net.quarafen.repo_edit.viewer;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * A plain perspective with the editor area.
 */
public class ViewerPerspective implements IPerspectiveFactory {

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(true);
	}
}
