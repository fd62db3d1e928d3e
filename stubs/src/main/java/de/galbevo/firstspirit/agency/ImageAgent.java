// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.agency;

import javax.swing.Icon;

public interface ImageAgent {
	SpecialistType<ImageAgent> TYPE = new SpecialistType<>("ImageAgent");

	Image<String> getImageFromUrl(String url);

	Image<Icon> getImageFromIcon(Icon icon);
}
