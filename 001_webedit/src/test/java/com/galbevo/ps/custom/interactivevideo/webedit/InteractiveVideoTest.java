/*
 * Drives the interactive-video button end to end through a web client, playing the browser over
 * HTTP. The button runs on a background thread; each dialog step is fetched as a script from the
 * client's "script" endpoint and answered with JSON posted to "callback", so fetches and answers
 * must alternate until a "null" answer lets the button return. The page element holds a video
 * index field and a catalog field, pt_cards; card() appends filled cards to that catalog and
 * catalog() reads them back. Further cases cover button refusals, the URL parser with
 * ExecutableExecutor lookup, the dialog page in headless Chromium, and SnippetHelper headers.
 */
package com.galbevo.ps.custom.interactivevideo.webedit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galbevo.ps.custom.interactivevideo.webedit.fsbutton.InteractiveVideoButtonExecutable;
import com.galbevo.ps.custom.interactivevideo.webedit.resolver.InteractiveVideoUrlParserExecutable;
import com.galbevo.ps.custom.interactivevideo.webedit.resources.InteractiveVideoClientResourcePlugin;
import com.galbevo.ps.custom.interactivevideo.webedit.util.ExecutableExecutor;
import com.galbevo.ps.custom.interactivevideo.webedit.util.SnippetHelper;

import de.galbevo.firstspirit.access.BaseContext;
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
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The button, the editor loop, the resolver and the headers as the web client joins them. */
class InteractiveVideoTest {
	/**
	 * One language serves as the project language and as both languages of the web client in
	 * context().
	 */
	static final Language EN = new Language("EN");
	/**
	 * st_time is the number field the card times come from: a card with st_time 50 shows up in the
	 * dialog as time:50.0.
	 */
	static final String CARD_FORM = "<form><CMS_INPUT_TEXT name=\"st_title\"/><CMS_INPUT_NUMBER name=\"st_time\"/></form>";
	/**
	 * The catalog allows "chapter" and "missing", but only "chapter" exists in the project, and
	 * the first dialog offers only that one. The "Chapters" label becomes the title "Edit
	 * Chapters"; a later case removes the label so that the title falls back on a template name.
	 */
	static final String PAGE_FORM = "<form><FS_INDEX name=\"pt_video\"/><CMS_INPUT_TEXT name=\"pt_id\"/>"
		+ "<FS_CATALOG name=\"pt_cards\" label=\"Chapters\"><TEMPLATE uid=\"chapter\"/><TEMPLATE uid=\"missing\"/></FS_CATALOG></form>";

	/**
	 * JUnit makes a new instance for each test method, so every test starts with a fresh project
	 * holding these templates and the page.
	 */
	final ProjectStore project = new ProjectStore(EN);
	/**
	 * The last argument is the header expression that SnippetHelper evaluates against a card's
	 * values, as the headers case shows.
	 */
	final StoreTemplate chapter = project.add(new StoreTemplate("chapter", UidType.SECTION_TEMPLATE, Map.of(EN, "Chapter"), CARD_FORM, "st_title"));
	final StoreTemplate note = project.add(new StoreTemplate("note", UidType.SECTION_TEMPLATE, Map.of(EN, "Note"),
		"<form><CMS_INPUT_TEXT name=\"st_text\"/></form>", "st_text"));
	final StoreTemplate pageTemplate = project.add(new StoreTemplate("video_page", UidType.PAGE_TEMPLATE, Map.of(EN, "Video page"), PAGE_FORM, ""));
	/**
	 * The page whose form data supplies the catalog, the video field and the id field that
	 * parameters() hands to the button.
	 */
	final StoreTemplate.Element page = project.add(pageTemplate.createElement("video", "video", Map.of(EN, "Video")));
	final HttpClient browser = HttpClient.newHttpClient();
	/**
	 * Set by context() and stopped after each test.
	 */
	WebClient client;

	/**
	 * Each line of terminalAnswers answers one field of a form the button opens (a blank line
	 * moves on, "cancel" aborts), and the printed prompts are thrown away. The locale picks the
	 * language of the dialog title, for example "bearbeiten" under GERMAN.
	 */
	Broker context(Locale locale, String terminalAnswers) throws Exception {
		client = new WebClient(0, new InteractiveVideoClientResourcePlugin(), EN, EN, locale);
		return Broker.webClient(project, client, new BufferedReader(new StringReader(terminalAnswers)),
			new PrintStream(OutputStream.nullOutputStream()));
	}

	@AfterEach
	void stop() {
		// Null when a test failed before calling context().
		if (client != null) {
			client.stop();
		}
	}

	/**
	 * Every call also sets pt_video to the index value "vid42", which the parser puts into the URL
	 * pattern, so the expected URLs end in vid42. The "class:" prefix is the form
	 * ExecutableExecutor uses to look up a class by name.
	 */
	Map<String, Object> parameters(BaseContext context, String pattern) {
		final Map<String, Object> parameters = new HashMap<>();
		parameters.put("context", context);
		parameters.put("element", page);
		parameters.put("catalog", page.getFormData().get(EN, "pt_cards"));
		parameters.put("videoUrlResolver", "class:" + InteractiveVideoUrlParserExecutable.class.getName());
		parameters.put("videoIdField", page.getFormData().get(EN, "pt_video"));
		parameters.put("videoUrlPattern", pattern);
		page.getFormData().get(EN, "pt_video").set(new IndexValue("vid42", "other"));
		return parameters;
	}

	/**
	 * The live catalog value, so cards added here and changes made by the button are visible
	 * through the same object.
	 */
	Catalog cards() {
		return (Catalog) page.getFormData().get(EN, "pt_cards").get();
	}

	/**
	 * Starts from a copy of the template defaults so that cards don't share values, then sets the
	 * fields from name/value pairs. An odd number of arguments throws
	 * ArrayIndexOutOfBoundsException. The new card is appended at the end of the catalog.
	 */
	FormData card(StoreTemplate template, Object... namesAndValues) {
		final FormData values = template.getFormDefaults().copy();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			values.get(EN, (String) namesAndValues[i]).set(namesAndValues[i + 1]);
		}
		cards().add(cards().create(template, values));
		return values;
	}

	/** What the browser gets next: the called function and its arguments, atob('...') decoded. */
	String nextScript() throws Exception {
		// Every atob('…') in the response is replaced with its decoded UTF-8 text in single
		// quotes, so the assertions read plain arguments. quoteReplacement is needed because
		// decoded text holding $ or a backslash would otherwise be read as a group reference.
		final HttpResponse<String> response = browser.send(HttpRequest.newBuilder(URI.create(client.getAddress() + "script")).build(),
			HttpResponse.BodyHandlers.ofString());
		final Matcher encoded = Pattern.compile("atob\\('([^']*)'\\)").matcher(response.body());
		final StringBuilder script = new StringBuilder();
		while (encoded.find()) {
			encoded.appendReplacement(script, Matcher.quoteReplacement("'" + new String(Base64.getDecoder().decode(encoded.group(1)), StandardCharsets.UTF_8) + "'"));
		}
		return encoded.appendTail(script).toString();
	}

	void answer(String json) throws Exception {
		browser.send(HttpRequest.newBuilder(URI.create(client.getAddress() + "callback")).POST(HttpRequest.BodyPublishers.ofString(json)).build(),
			HttpResponse.BodyHandlers.discarding());
	}

	/**
	 * execute blocks until the editor loop ends, so it runs on the common pool while the test
	 * serves the dialog; the future yields its return value.
	 */
	CompletableFuture<Object> press(Map<String, Object> parameters) {
		return CompletableFuture.supplyAsync(() -> new InteractiveVideoButtonExecutable().execute(parameters, null, null));
	}

	/**
	 * Template uid followed by the item's string form, for example "chapter[st_title=Edited,
	 * st_time=30.5]".
	 */
	List<String> catalog() throws Exception {
		final List<String> items = new ArrayList<>();
		for (Catalog.Card card : cards()) {
			items.add(card.getTemplate().getUid() + card.getItem());
		}
		return items;
	}

	@Test
	void editorLoopWritesTheCardsInTimeOrder() throws Exception {
		// The three answer blocks belong to the two creates and the edit, in order: the first
		// create gets the title "Outro ßü", the edit gets "Edited", and the second create is
		// cancelled, so it adds no card.
		final Broker context = context(Locale.ENGLISH, "Outro \u00df\u00fc\n\n" + "Edited\n\n" + "cancel\n");
		card(chapter, "st_title", "<b>Late</b>", "st_time", 50);
		card(note, "st_text", "kept");
		card(chapter, "st_title", "Early", "st_time", 10);
		final CompletableFuture<Object> button = press(parameters(context, "https://videos.example/${id}.mp4"));

		// The first dialog lists only chapter cards, by catalog index (the note at index 1 is
		// skipped), with markup stripped from the names; the URL comes from the pattern with ${id}
		// replaced by vid42.
		assertEquals("function(callback){InteractiveVideo(callback,'Edit Chapters','https://videos.example/vid42.mp4',"
			+ "[{label:'Chapter',value:'chapter'}],[{index:0,time:50.0,name:'Late'}, {index:2,time:10.0,name:'Early'}])}", nextScript());
		answer("{\"create\":\"chapter\",\"time\":30.5}");
		// After the create, the chapter cards sit in time order in the chapter slots: Early moves
		// to 0, the new card takes 2 and Late takes 3, while the note stays at 1.
		assertEquals("function(callback){InteractiveVideoUpdate(callback,[{index:0,time:10.0,name:'Early'}, {index:2,time:30.5,name:'Outro \u00df\u00fc'}, "
			+ "{index:3,time:50.0,name:'Late'}])}", nextScript());
		// Moving Late to time 5 puts it first again, at index 0.
		answer("{\"move\":3,\"time\":5}");
		assertTrue(nextScript().contains("[{index:0,time:5.0,name:'Late'}"));
		// Index 3 is now the Outro card, which is renamed "Edited" through the second terminal
		// answer.
		answer("{\"edit\":3}");
		assertTrue(nextScript().contains("{index:3,time:30.5,name:'Edited'}"));
		answer("{\"create\":\"chapter\",\"time\":1}");
		nextScript();
		// Index 2 is Early at this point, so it is the card removed.
		answer("{\"remove\":2}");
		nextScript();
		// A null answer ends the loop, and the button returns null.
		answer("null");
		assertNull(button.get(10, TimeUnit.SECONDS));
		// The move is stored as the integer 5, while the created 30.5 keeps its fraction.
		assertEquals(List.of("chapter[st_title=<b>Late</b>, st_time=5]", "note[st_text=kept]", "chapter[st_title=Edited, st_time=30.5]"),
			catalog());
	}

	@Test
	void dialogScriptsAnswerTheCallbackInABrowser(@TempDir Path profile) throws Exception {
		// Runs the dialog test page from the test classes in headless Chromium with a temporary
		// profile and prints the final DOM. The page writes its own results into pre#results.
		// Chromium must be on the PATH.
		final Process chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--no-first-run",
			"--disable-background-networking", "--user-data-dir=" + profile, "--dump-dom",
			Path.of("target/test-classes/interactive-video-dialog.html").toUri().toString()).start();
		// The output is read fully before waitFor, so a full pipe cannot block the browser.
		final String page = new String(chromium.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(chromium.waitFor(60, TimeUnit.SECONDS));
		final Matcher results = Pattern.compile("<pre id=\"results\">(.*)</pre>").matcher(page);
		assertTrue(results.find(), page);
		// Double quotes are turned into single quotes so that the expected JSON can be written as
		// a Java literal.
		assertEquals("{'times':['1:00.0','1:01.3'],'answers':[{'move':0,'time':5},{'remove':0},null,{'create':'chapter','time':0}],"
			+ "'dialogs':1,'title':'Again'}", results.group(1).replace('"', '\''));
	}

	@Test
	void selfNamesTheTemplateOfTheCatalogAndTheTitleFollowsTheLocale() throws Exception {
		// GERMAN locale and a form without a catalog label, so the title is the template's display
		// name followed by "bearbeiten".
		final Broker context = context(Locale.GERMAN, "");
		final String form = PAGE_FORM.replace(" label=\"Chapters\"", "");
		for (UidType type : List.of(UidType.SECTION_TEMPLATE, UidType.PAGE_TEMPLATE, UidType.LINK_TEMPLATE, UidType.TABLE_TEMPLATE)) {
			// A template of each type that uses the page form, so each one has the pt_cards
			// catalog.
			project.add(new StoreTemplate("t_" + type, type, Map.of(EN, "Holder " + type), form, ""));
		}
		project.add(new StoreTemplate("s_script", UidType.SCRIPT, Map.of(EN, "Script form"), form, ""));
		// Each key is "Type:uid"; the expected entries show mixed-case type names
		// ("pagetemplate"), and "Link" and "Schema" resolve to the link and table templates.
		final Map<String, String> selves = Map.of("SectionTemplate:t_SECTION_TEMPLATE", "Holder SECTION_TEMPLATE",
			"pagetemplate:t_PAGE_TEMPLATE", "Holder PAGE_TEMPLATE", "Link:t_LINK_TEMPLATE", "Holder LINK_TEMPLATE",
			"TableTemplate:t_TABLE_TEMPLATE", "Holder TABLE_TEMPLATE", "Schema:t_TABLE_TEMPLATE", "Holder TABLE_TEMPLATE",
			"Script:s_script", "Script form");
		for (Map.Entry<String, String> self : selves.entrySet()) {
			final Map<String, Object> parameters = parameters(context, "v/");
			parameters.put("self", self.getKey());
			final CompletableFuture<Object> button = press(parameters);
			// The pattern "v/" has no ${id}, so the id is appended, giving 'v/vid42'.
			assertTrue(nextScript().contains("'" + self.getValue() + " bearbeiten','v/vid42'"), self.getKey());
			answer("null");
			button.get(10, TimeUnit.SECONDS);
		}
	}

	@Test
	void buttonRefusals() throws Exception {
		final Broker context = context(Locale.ENGLISH, "");
		final InteractiveVideoButtonExecutable button = new InteractiveVideoButtonExecutable();
		// A desktop context is refused outright.
		final Map<String, Object> desktop = parameters(new Broker(BaseContext.Env.DESKTOP), "v/");
		assertThrows(IllegalArgumentException.class, () -> button.execute(desktop, null, null));

		// Removing either parameter is refused with a message that names it.
		for (String missing : List.of("videoUrlResolver", "catalog")) {
			final Map<String, Object> parameters = parameters(context, "v/");
			parameters.remove(missing);
			assertTrue(assertThrows(IllegalArgumentException.class, () -> button.execute(parameters, null, null)).getMessage().contains(missing));
		}
		// A field name given as a string and a text field are both refused as catalogs.
		final List<Object> notCatalogs = List.of("pt_cards", page.getFormData().get(EN, "pt_id"));
		for (Object catalog : notCatalogs) {
			final Map<String, Object> parameters = parameters(context, "v/");
			parameters.put("catalog", catalog);
			assertThrows(IllegalArgumentException.class, () -> button.execute(parameters, null, null));
		}
		// In order: no uid after the type, an unknown type, an unknown uid, and a template whose
		// form has no catalog.
		for (String self : List.of("SectionTemplate", "Form:chapter", "SectionTemplate:none", "SectionTemplate:chapter")) {
			final Map<String, Object> parameters = parameters(context, "v/");
			parameters.put("self", self);
			assertThrows(IllegalArgumentException.class, () -> button.execute(parameters, null, null), self);
		}
		final Map<String, Object> noCatalog = parameters(context, "v/");
		// The element is built from the note template, whose form has no catalog field.
		noCatalog.put("element", project.add(note.createElement("n", "n", Map.of())));
		assertThrows(IllegalArgumentException.class, () -> button.execute(noCatalog, null, null));

		// Once this second "chapter" template, whose form has no number field, is registered, the
		// button refuses with a message naming the time field.
		project.add(new StoreTemplate("chapter", UidType.SECTION_TEMPLATE, Map.of(), "<form><CMS_INPUT_TEXT name=\"t\"/></form>", "t"));
		final IllegalArgumentException noTime = assertThrows(IllegalArgumentException.class,
			() -> button.execute(parameters(context, "v/"), null, null));
		assertTrue(noTime.getMessage().contains("time fieldName"));

		// An empty pattern yields no URL; execute returns null straight away instead of waiting on
		// a dialog.
		final Map<String, Object> noVideo = parameters(context, "");
		assertNull(button.execute(noVideo, null, null));
	}

	@Test
	void urlParserAndExecutableLookup() throws Exception {
		final Broker context = context(Locale.ENGLISH, "");
		final InteractiveVideoUrlParserExecutable parser = new InteractiveVideoUrlParserExecutable();
		// Every ${id} is replaced, not just the first.
		final Map<String, Object> parameters = parameters(context, "https://v.example/watch?v=${id}&t=${id}");
		assertEquals("https://v.example/watch?v=vid42&t=vid42", parser.execute(parameters, null, null));
		parameters.put("videoUrlPattern", "https://v.example/");
		assertEquals("https://v.example/vid42", parser.execute(parameters, null, null));

		// A text field gives its text as the id, unchanged.
		page.getFormData().get(EN, "pt_id").set("textid");
		parameters.put("videoIdField", page.getFormData().get(EN, "pt_id"));
		assertEquals("https://v.example/textid", parser.execute(parameters, null, null));
		// An empty pattern gives null, while a missing pattern is refused.
		parameters.put("videoUrlPattern", "");
		assertNull(parser.execute(parameters, null, null));
		parameters.remove("videoUrlPattern");
		assertThrows(IllegalArgumentException.class, () -> parser.execute(parameters, null, null));

		// An index field with no value gives null; a catalog field, or no field at all, is
		// refused.
		page.getFormData().get(EN, "pt_video").set(new IndexValue());
		parameters.put("videoIdField", page.getFormData().get(EN, "pt_video"));
		assertNull(parser.execute(parameters, null, null));
		parameters.put("videoIdField", page.getFormData().get(EN, "pt_cards"));
		assertThrows(IllegalArgumentException.class, () -> parser.execute(parameters, null, null));
		parameters.remove("videoIdField");
		assertThrows(IllegalArgumentException.class, () -> parser.execute(parameters, null, null));

		// "script:" runs a project script with the given parameters and returns its result.
		project.add(StoreTemplate.script("video_url", (p, out, err) -> "from script " + p.get("id")));
		assertEquals("from script 7", ExecutableExecutor.execute(context, "script:video_url", Map.of("id", 7)));
		// An unknown script, an unknown class, a class that is not an executable, and a name
		// without a prefix are all refused.
		for (String unknown : List.of("script:none", "class:no.Such", "class:java.lang.String", "video_url")) {
			assertThrows(IllegalArgumentException.class, () -> ExecutableExecutor.execute(context, unknown, Map.of()), unknown);
		}
	}

	@Test
	void headers() throws Exception {
		final Broker context = context(Locale.ENGLISH, "");
		// The title holds markup and a dangling "<b"; the header keeps only the text "Intro ".
		card(chapter, "st_title", "<i>Intro</i> <b", "st_time", 1);
		card(chapter, "st_time", 2);
		card(note, "st_text", "gone");
		final List<Catalog.Card> cards = cards();
		assertEquals("Intro ", SnippetHelper.getHeader(context, cards.get(0), EN));
		// The second card has no title, so its header is the template's display name.
		assertEquals("Chapter", SnippetHelper.getHeader(context, cards.get(1), EN));
		project.removeTemplate("note");
		// Once the note template is removed from the project, its card's header is empty.
		assertEquals("", SnippetHelper.getHeader(context, cards.get(2), EN));

		final FormData values = cards.get(0).getItem();
		values.get(EN, "st_title").set("A long title");
		final StoreTemplate bold = new StoreTemplate("b", UidType.SECTION_TEMPLATE, Map.of(EN, "Bold"), CARD_FORM, "bold(truncate(st_title, 6))");
		// Header expressions nest: bold wraps the truncated title, which ends in "...".
		assertEquals("<b>A lon...</b>", SnippetHelper.getHeader(context, bold, values, EN));
		final StoreTemplate italic = new StoreTemplate("i", UidType.SECTION_TEMPLATE, Map.of(EN, "Italic"), CARD_FORM, "italic ( 'x' )");
		assertEquals("<i>x</i>", SnippetHelper.getHeader(context, italic, values, EN));
		final StoreTemplate empty = new StoreTemplate("e", UidType.SECTION_TEMPLATE, Map.of(EN, "Empty"), CARD_FORM, "'  '");
		// A header that is only whitespace falls back on the display name.
		assertEquals("Empty", SnippetHelper.getHeader(context, empty, values, EN));
	}
}
