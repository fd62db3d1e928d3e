package com.galbevo.ps.custom.interactivevideo.webedit.util;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementUnavailableException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.access.editor.lists.Catalog;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.store.access.templatestore.SnippetEvaluator;

import java.util.HashMap;
import java.util.Map;

/**
 * Util to wrap header fetching using the {@link SnippetEvaluator} from the Store Api.
 *
 */
public class SnippetHelper {

  /**
   * Static utility, not instantiated.
   */
  private SnippetHelper() {
  }

  /**
   * Create a snippet header.
   *
   * @param baseContext the {@link BaseContext} to evaluate the snippet with
   * @param card the snippet card
   * @param language the language to use
   * @return the created header
   */
  public static String getHeader(final BaseContext baseContext, final Catalog.Card card, final Language language) {

    final Map<Template, SnippetEvaluator> evaluatorMap = new HashMap<>();
    try {
      final Template template = card.getTemplate();
      if (!evaluatorMap.containsKey(template)) {
        evaluatorMap.put(template, new SnippetEvaluator(card.getTemplate().getSnippet(), baseContext, null));
      }
      String header = evaluatorMap.get(template).getHeader(card.getItem(), language, Store.Type.PAGESTORE);
      // Falls back to the template's display name when the snippet yields no header.
      header = header == null ? template.getDisplayName(language) : header;
      // Strips tag-like text, including an unclosed tag at the end, e.g. "<b>Intro</b>" gives
      // "Intro" and "a <b" gives "a ".
      header = header.replaceAll("<[^>]*>?", "");

      return header;
    } catch (final ElementUnavailableException e) {
      // Logged rather than thrown, so callers receive "" for an unavailable element.
      Logging.logError("Error while getting template with UID " + e.getUid(), e, String.class);
    }
    return "";
  }

  /**
   * Create a snippet header.
   *
   * @param broker the SpecialistsBroker
   * @param template the template to get snippet information from
   * @param formData the current form data
   * @param language the language to use
   * @return the created header
   */
  public static String getHeader(final SpecialistsBroker broker, final Template template, final FormData formData, final Language language) {
    final TemplateScriptParser parser = new TemplateScriptParser(broker);
    final String header = parser.addFormattingFunctions().setFormData(formData, language).parseValue(template.getSnippet().getHeader());
    // Unlike the card overload, tags are not stripped here, so formatting functions such as bold
    // stay in the result. Null or empty output falls back to the display name.
    return header == null || header.isEmpty() ? template.getDisplayName(language) : header;
  }
}
