/*
 * Builds a ProjectStore in English and German with chapter and question section templates, plus a
 * page template whose form holds an FS_INDEX video field and an FS_CATALOG offering both. It then
 * creates one page with a video id and two cards. A WebClient is started with the resource plugin,
 * and a Broker is built on it that reads card forms from the terminal.
 * InteractiveVideoButtonExecutable then runs with a parameter map pointing at the page, its
 * catalog and its video field. Afterwards it prints each card's template uid and item, tears down
 * the plugin and stops the client.
 */
package com.galbevo.ps.examples;

import com.galbevo.ps.custom.interactivevideo.webedit.fsbutton.InteractiveVideoButtonExecutable;
import com.galbevo.ps.custom.interactivevideo.webedit.resources.InteractiveVideoClientResourcePlugin;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider.UidType;
import de.galbevo.firstspirit.client.access.editor.lists.Catalog;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.standin.Broker;
import de.galbevo.standin.FormEngine.IndexValue;
import de.galbevo.standin.ProjectStore;
import de.galbevo.standin.StoreTemplate;
import de.galbevo.standin.WebClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Plays the web client's part for the interactive video button: a project with a page whose form
 * has a video id (FS_INDEX) and an FS_CATALOG of chapter and question cards, the web client on a
 * loopback port, and the button pressed on that page. Card forms are filled in the terminal. When
 * the dialog is closed, it prints the catalog.
 * <p>
 * Arguments, all optional: port (default 8080), user interface language (en or de), video URL
 * pattern with ${id} (default a YouTube URL), video id.
 */
public class WebClientHost {
	public static void main(String[] args) throws Exception {
		// A port argument that is not an integer throws NumberFormatException from parseInt.
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		// Only a tag whose language is "de" selects the German interface language below; any other
		// tag falls back to English.
		final Locale locale = Locale.forLanguageTag(args.length > 1 ? args[1] : "en");
		final String pattern = args.length > 2 ? args[2] : "https://www.youtube.com/watch?v=${id}";
		final Language en = new Language("EN");
		final Language de = new Language("DE");

		final ProjectStore project = new ProjectStore(en, de);
		// The field names in this form source must match the names passed to values() below,
		// because values() looks fields up by name.
		final StoreTemplate chapter = project.add(new StoreTemplate("chapter", UidType.SECTION_TEMPLATE, Map.of(en, "Chapter", de, "Kapitel"),
			"<form><CMS_INPUT_NUMBER name=\"st_time\" label=\"Time (s)\"/><CMS_INPUT_TEXT name=\"st_title\" label=\"Title\"/></form>",
			"st_title"));
		final StoreTemplate question = project.add(new StoreTemplate("question", UidType.SECTION_TEMPLATE, Map.of(en, "Question", de, "Frage"),
			"<form><CMS_INPUT_TEXT name=\"st_question\" label=\"Question\"/><CMS_INPUT_NUMBER name=\"st_at\" label=\"At (s)\"/></form>",
			"st_question"));
		// The page template has only an English display name, unlike the two card templates.
		final StoreTemplate pageTemplate = project.add(new StoreTemplate("video_page", UidType.PAGE_TEMPLATE, Map.of(en, "Video page"),
			"<form><FS_INDEX name=\"pt_video\" label=\"Video\"/><FS_CATALOG name=\"pt_cards\" label=\"Chapters\">"
				+ "<TEMPLATE uid=\"chapter\"/><TEMPLATE uid=\"question\"/></FS_CATALOG></form>", "pt_video"));
		final StoreTemplate.Element page = project.add(pageTemplate.createElement("video", "video", Map.of(en, "Video", de, "Video")));
		// The default video id is used when fewer than four arguments are given.
		page.getFormData().get(en, "pt_video").set(new IndexValue(args.length > 3 ? args[3] : "aqz-KE-bpKQ"));
		// The value of pt_cards is a Catalog. The cards added to it here are the same object
		// iterated at the end, so changes made in the dialog show up there.
		final Catalog cards = (Catalog) page.getFormData().get(en, "pt_cards").get();
		cards.add(cards.create(chapter, values(chapter, "st_time", 12, "st_title", "Intro")));
		cards.add(cards.create(question, values(question, "st_at", 30, "st_question", "What <b>happened</b>?")));

		final InteractiveVideoClientResourcePlugin plugin = new InteractiveVideoClientResourcePlugin();
		// English is passed as the project language, and the interface language is German or
		// English depending on the locale.
		final WebClient client = new WebClient(port, plugin, en, locale.getLanguage().equals("de") ? de : en, locale);
		final Broker context = Broker.webClient(project, client, new BufferedReader(new InputStreamReader(System.in)), System.out);
		// The plugin is set up with the web client context before the button runs, and it is torn
		// down at the end, before the client stops.
		plugin.setUp(context);
		System.out.println("Open " + client.getAddress() + " in a browser.");

		// The keys are the parameter names the button is given. videoUrlResolver is passed as a
		// "class:" string naming a class, not as an object.
		final Map<String, Object> parameters = new HashMap<>();
		parameters.put("context", context);
		parameters.put("element", page);
		// This passes the form field returned by get(en, "pt_cards"), not its Catalog value;
		// videoIdField is likewise the field itself.
		parameters.put("catalog", page.getFormData().get(en, "pt_cards"));
		parameters.put("videoUrlResolver", "class:com.galbevo.ps.custom.interactivevideo.webedit.resolver.InteractiveVideoUrlParserExecutable");
		parameters.put("videoIdField", page.getFormData().get(en, "pt_video"));
		parameters.put("videoUrlPattern", pattern);
		new InteractiveVideoButtonExecutable().execute(parameters, new PrintWriter(System.out), new PrintWriter(System.err));

		System.out.println("Dialog closed. The catalog:");
		// This prints the catalog as it stands after execute returns, including any cards changed
		// in the dialog.
		for (Catalog.Card card : cards) {
			System.out.println("  " + card.getTemplate().getUid() + " " + card.getItem());
		}
		plugin.tearDown();
		client.stop();
	}

	/**
	 * This takes name/value pairs. For ("st_time", 12, "st_title", "Intro"), i=0 sets st_time to
	 * 12 and i=2 sets st_title to "Intro". Each name must be a String, and an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static FormData values(StoreTemplate template, Object... namesAndValues) {
		// It works on copy() of the template's defaults, not on the defaults object itself, and
		// fields are looked up with a null language.
		final FormData values = template.getFormDefaults().copy();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			values.get(null, (String) namesAndValues[i]).set(namesAndValues[i + 1]);
		}
		return values;
	}
}
