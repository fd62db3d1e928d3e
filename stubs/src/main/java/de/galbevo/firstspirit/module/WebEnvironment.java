// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.module;

public interface WebEnvironment {
	enum WebScope {
		PREVIEW, STAGING, WEBEDIT, LIVE, GLOBAL
	}
}
