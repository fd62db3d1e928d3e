// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.module.WebEnvironment.WebScope;

public class GlobalWebAppId extends WebAppId {
	private final String _id;

	public GlobalWebAppId(String id) {
		super(null, WebScope.GLOBAL);
		_id = id;
	}

	public String getGlobalWebAppId() {
		return _id;
	}
}
