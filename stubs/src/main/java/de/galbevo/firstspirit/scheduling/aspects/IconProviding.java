// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.scheduling.aspects;

import javax.swing.Icon;

public interface IconProviding {
	ApplicationAspectType<IconProviding> TYPE = new ApplicationAspectType<>("IconProviding");

	Icon getIcon();
}
