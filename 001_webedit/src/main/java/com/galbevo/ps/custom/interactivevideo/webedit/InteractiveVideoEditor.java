/*
 * Runs the interactive video card editor as a series of rounds. Each round sends the catalog's
 * cards to a client script as time markers, waits for one user action, applies it to the cards and
 * opens the next round, until the script returns no result. InteractiveVideoItems supplies card
 * times, the registered templates and the form dialogs. The catalog is rewritten into the form
 * field after each action. Only the first round also sends the dialog title, the video URL and the
 * template choices.
 */
package com.galbevo.ps.custom.interactivevideo.webedit;

import com.galbevo.ps.custom.interactivevideo.webedit.util.AsyncClientScript;
import com.galbevo.ps.custom.interactivevideo.webedit.util.SnippetHelper;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.client.access.editor.lists.Catalog;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class InteractiveVideoEditor {

  private final BaseContext _context;
  private final Language _language;
  private final String _videoUrl;
  private final FormField<Catalog> _catalogField;
  private final String _dialogTitle;
  private final InteractiveVideoItems _items;
  /**
   * Registered card templates keyed by UID, so the UID the client returns for a new card can be
   * turned back into a Template.
   */
  private final Map<String, Template> _templates = new HashMap<String, Template>();

  private InteractiveVideoEditor(BaseContext context,
                                 Language language,
                                 String dialogTitle,
                                 String videoUrl,
                                 FormField<Catalog> catalogField,
                                 InteractiveVideoItems interactiveVideoItems) {
    _context = context;
    _language = language;
    _dialogTitle = dialogTitle;
    _videoUrl = videoUrl;
    _catalogField = catalogField;
    _items = interactiveVideoItems;
    for (Template template : _items.getCardTemplates()) {
      _templates.put(template.getUid(), template);
    }
  }

  public static void perform(BaseContext context,
                             Language language,
                             String dialogTitle,
                             String videoUrl,
                             FormField<Catalog> catalog,
                             InteractiveVideoItems interactiveVideoItems) {
    final InteractiveVideoEditor dialog =
      new InteractiveVideoEditor(context, language, dialogTitle, videoUrl, catalog, interactiveVideoItems);
    dialog.loop(true);
  }

  private void loop(boolean isInit) {
    final Catalog catalog = _catalogField.get();

    // Holds every card in catalog order, including cards without a time; marker indices point into
    // this list, so the edit, remove and move indices resolve to the same cards.
    final List<Catalog.Card> cards = new LinkedList<Catalog.Card>();

    final AsyncClientScript clientScript =
      new AsyncClientScript(_context, isInit ? "InteractiveVideo" : "InteractiveVideoUpdate");

    if (isInit) {
      // init dialog
      clientScript.addStringParam(_dialogTitle);
      clientScript.addStringParam(_videoUrl);

      final AsyncClientScript.JsObjectList templateList = clientScript.addJsObjectListParam();
      // HashMap key order is not defined, so the template choices reach the client in no fixed
      // order.
      for (String templateUid : _templates.keySet()) {
        templateList.createJsObject()
                    .addProperty("label", _templates.get(templateUid).getDisplayName(_language))
                    .addProperty("value", templateUid);
      }
    }
    final AsyncClientScript.JsObjectList markers = clientScript.addJsObjectListParam();
    for (Catalog.Card card : catalog) {
      // A null time means the card's template is unregistered or unavailable; the card gets no
      // marker but is still added, so indices stay aligned: with cards [untimed, timed] the timed
      // one is sent with index 1.
      final Double time = _items.getTime(card);
      if (time != null) {
        markers.createJsObject()
               .addProperty("index", cards.size())
               .addProperty("time", time.floatValue())
               .addProperty("name", SnippetHelper.getHeader(_context, card, _language));
      }
      cards.add(card);
    }

    final AsyncClientScript.JsResult jsResult = clientScript.perform();
    if (jsResult != null) {
      if (jsResult.has("create")) {
        // create card
        final Template template = _templates.get(jsResult.getString("create"));
        // An unknown UID gives a null template, for which create returns null and nothing is
        // added; the same happens when the dialog yields no data.
        final FormData formData = _items.create(template, jsResult.getDouble("time"));
        if (formData != null) {
          cards.add(catalog.create(template, formData));
        }
      }
      else if (jsResult.has("edit")) {
        // edit card
        int index = jsResult.getInt("edit");
        // edit changes the card in place, so its return value is not needed here.
        _items.edit(cards.get(index));
      }
      else if (jsResult.has("remove")) {
        // remove card
        int index = jsResult.getInt("remove");
        // index is an int, so this removes by position, not by object.
        cards.remove(index);
      }
      else if (jsResult.has("move")) {
        // move card
        int index = jsResult.getInt("move");
        _items.setTime(cards.get(index), jsResult.getDouble("time"));
      }

      // Re-sorting after each action puts a created or moved card in its place by time.
      _items.sortByTime(cards);

      // reset catalog
      catalog.clear();
      // Rebuilding the catalog from cards and setting it on the field stores the action's result
      // in the form.
      catalog.addAll(cards);
      _catalogField.set(catalog);

      // reopen the dialog with the updated cards
      loop(false);
    }
  }
}
