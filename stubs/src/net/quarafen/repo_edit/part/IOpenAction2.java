/* Stand-in for the maker's framework net.quarafen.repo_edit, which no registry serves. */
package net.quarafen.repo_edit.part;

import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.PartInitException;

/**
 * An open action that opens a given file without asking for it.
 */
public interface IOpenAction2 {

	void open(IPath path) throws PartInitException;
}
