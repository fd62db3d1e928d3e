// Stand-in host: a plain implementation of the server's API for this project's examples and tests.
package de.galbevo.standin;

import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.ImageAgent;

import javax.swing.Icon;

/** Images as the clients show them, each keeping the URL or icon it was made from. */
public class Images implements ImageAgent {
	@Override
	public Image<String> getImageFromUrl(String url) {
		return () -> url;
	}

	@Override
	public Image<Icon> getImageFromIcon(Icon icon) {
		return () -> icon;
	}
}
