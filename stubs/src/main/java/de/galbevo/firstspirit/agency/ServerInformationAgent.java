// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.agency;

public interface ServerInformationAgent {
	SpecialistType<ServerInformationAgent> TYPE = new SpecialistType<>("ServerInformationAgent");

	VersionInfo getServerVersion();

	interface VersionInfo {
		int getMajor();

		int getMinor();

		int getBuild();
	}
}
