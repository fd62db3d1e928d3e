// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.agency.SpecialistsBroker;

public interface BaseContext extends SpecialistsBroker {
	enum Env {
		WEBEDIT, DESKTOP
	}

	boolean is(Env env);
}
