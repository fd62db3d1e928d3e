// Stand-in host: a plain implementation of the server's API for this project's examples and tests.
package de.galbevo.standin;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ModuleAgent;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.StoreElementAgent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A project: its languages (the first is the master language), one template set, the templates and
 * scripts of its template store and the pages of its site store, and the module classes on the
 * class path.
 */
public class ProjectStore implements StoreElementAgent, StoreAgent, ProjectAgent, LanguageAgent, ModuleAgent {
	private final List<Language> _languages;
	private final Map<String, IDProvider> _elements = new LinkedHashMap<>();

	public ProjectStore(Language... languages) {
		_languages = List.of(languages);
	}

	public <E extends IDProvider> E add(E element) {
		_elements.put(element.getUid(), element);
		return element;
	}

	/** Takes the template out of the store; what was made from it can't reach it anymore. */
	public void removeTemplate(String uid) {
		((StoreTemplate) _elements.remove(uid)).remove();
	}

	@Override
	public IDProvider loadStoreElement(String uid, IDProvider.UidType uidType, boolean release) {
		final IDProvider element = _elements.get(uid);
		final boolean matches = element instanceof StoreTemplate ? ((StoreTemplate) element).getUidType() == uidType
			: uidType == IDProvider.UidType.PAGE;
		return matches ? element : null;
	}

	@Override
	public Store getStore(Store.Type type) {
		if (type != Store.Type.SITESTORE) {
			throw new UnsupportedOperationException("The stand-in has no " + type);
		}
		return new SiteStoreRoot() {
			@Override
			public <T> LinkedList<T> getChildren(Class<T> childType, boolean recursive) {
				final LinkedList<T> children = new LinkedList<>();
				_elements.values().stream().filter(childType::isInstance).forEach(e -> children.add(childType.cast(e)));
				return children;
			}
		};
	}

	@Override
	public List<TemplateSet> getTemplateSets() {
		return new ArrayList<>(List.of((TemplateSet) () -> "html"));
	}

	@Override
	public Language getMasterLanguage() {
		return _languages.get(0);
	}

	@Override
	public <T> Class<? extends T> getTypeForName(String name, Class<T> type) {
		try {
			return Class.forName(name, false, Thread.currentThread().getContextClassLoader()).asSubclass(type);
		} catch (ClassNotFoundException | ClassCastException e) {
			return null;
		}
	}
}
