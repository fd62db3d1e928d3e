// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.access.store.templatestore;

public interface LinkTemplate extends Template {
	UidType UID_TYPE = UidType.LINK_TEMPLATE;
}
