/* Stand-in for the maker's framework net.quarafen.repo_edit, which no registry serves. */
package net.quarafen.repo_edit.services;

/**
 * The body of a licence request and the host id of this machine.
 */
public class LicenseeInfo {

	private final byte[] infoBytes;
	private final String hostId;

	LicenseeInfo(byte[] infoBytes, String hostId) {
		this.infoBytes = infoBytes;
		this.hostId = hostId;
	}

	public byte[] getInfoBytes() {
		return infoBytes;
	}

	public String getHostId() {
		return hostId;
	}
}
