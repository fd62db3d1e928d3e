// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.access.store.templatestore;

public interface SectionTemplate extends Template {
	UidType UID_TYPE = UidType.SECTION_TEMPLATE;
}
