// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.client.plugin.report;

import javax.swing.Icon;

/** An image of a report entry: made from a URL (web client) or an icon (desktop client), which it keeps. */
public interface Image<T> {
	T getSource();

	final class Factory {
		private Factory() {
		}

		public static Image<String> fromUrl(String url) {
			return () -> url;
		}

		public static Image<Icon> fromIcon(Icon icon) {
			return () -> icon;
		}
	}
}
