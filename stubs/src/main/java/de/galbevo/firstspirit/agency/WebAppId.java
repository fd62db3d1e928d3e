// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.module.WebEnvironment.WebScope;

/** Names a web app: a project's in one scope, or a global one. */
public class WebAppId {
	private final Project _project;
	private final WebScope _scope;

	protected WebAppId(Project project, WebScope scope) {
		_project = project;
		_scope = scope;
	}

	public Project getProject() {
		return _project;
	}

	public WebScope getScope() {
		return _scope;
	}

	public static final class Factory {
		private Factory() {
		}

		public static WebAppId create(Project project, WebScope scope) {
			if (project == null || scope == null || scope == WebScope.GLOBAL) {
				throw new IllegalArgumentException("A project web app needs a project and a project scope, got " + project + ", " + scope);
			}
			return new WebAppId(project, scope);
		}
	}
}
