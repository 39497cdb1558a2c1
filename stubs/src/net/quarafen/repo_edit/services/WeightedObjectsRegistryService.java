/* Stand-in for the maker's framework net.quarafen.repo_edit, which no registry serves. */
package net.quarafen.repo_edit.services;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Objects that plug-ins contribute under an id with a weight, through the extension point
 * net.quarafen.repo_edit.weightedObjects; the highest weight of an id wins.
 */
public class WeightedObjectsRegistryService {

	private static final String EXTENSION_POINT = "net.quarafen.repo_edit.weightedObjects"; //$NON-NLS-1$

	private static final WeightedObjectsRegistryService instance = new WeightedObjectsRegistryService();

	public static WeightedObjectsRegistryService getInstance() {
		return instance;
	}

	/** @return the id when something is registered under it, else null */
	public String getId(String id) {
		return find(id) != null ? id : null;
	}

	/** @return a new instance of the highest-weighted object of the id, or null */
	public Object getObject(String id) {
		IConfigurationElement element = find(id);
		if (element == null || element.getAttribute("class") == null) { //$NON-NLS-1$
			return null;
		}
		try {
			return element.createExecutableExtension("class"); //$NON-NLS-1$
		} catch (CoreException e) {
			Platform.getLog(Platform.getBundle(element.getContributor().getName())).log(e.getStatus());
			return null;
		}
	}

	private static IConfigurationElement find(String id) {
		IConfigurationElement best = null;
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
			if (id.equals(element.getAttribute("id")) && (best == null || weight(element) > weight(best))) { //$NON-NLS-1$
				best = element;
			}
		}
		return best;
	}

	private static int weight(IConfigurationElement element) {
		String weight = element.getAttribute("weight"); //$NON-NLS-1$
		return weight != null ? Integer.parseInt(weight) : 0;
	}
}
