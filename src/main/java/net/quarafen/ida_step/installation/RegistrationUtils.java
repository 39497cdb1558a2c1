/*
 * Collects the installed features reported by every bundle group provider into one map keyed by
 * feature id.
 */
package net.quarafen.ida_step.installation;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IBundleGroup;
import org.eclipse.core.runtime.IBundleGroupProvider;
import org.eclipse.core.runtime.Platform;

public class RegistrationUtils {

	private RegistrationUtils() {
	}

	/** @return the installed features keyed by their id */
	public static Map<String, IBundleGroup> getInstalledFeatures() {
		Map<String, IBundleGroup> features = new HashMap<String, IBundleGroup>();
		for (IBundleGroupProvider provider : Platform.getBundleGroupProviders()) {
			for (IBundleGroup bundleGroup : provider.getBundleGroups()) {
				// When two providers report the same id, the entry from the later provider
				// replaces the earlier one.
				features.put(bundleGroup.getIdentifier(), bundleGroup);
			}
		}
		return features;
	}
}
