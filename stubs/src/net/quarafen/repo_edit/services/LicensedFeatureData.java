/* Stand-in for the maker's framework net.quarafen.repo_edit, which no registry serves. */
package net.quarafen.repo_edit.services;

import java.util.Date;

/**
 * A feature that the licence lists, with its expiry date (null: unlimited).
 */
public class LicensedFeatureData {

	private final String featureId;
	private final Date expireDate;

	LicensedFeatureData(String featureId, Date expireDate) {
		this.featureId = featureId;
		this.expireDate = expireDate;
	}

	public String getFeatureId() {
		return featureId;
	}

	public Date getExpireDate() {
		return expireDate;
	}

	public boolean isExpired() {
		return expireDate != null && expireDate.before(new Date());
	}
}
