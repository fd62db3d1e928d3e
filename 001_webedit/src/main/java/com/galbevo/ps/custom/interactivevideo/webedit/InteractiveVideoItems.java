/*
 * Keeps the card templates allowed in the catalog, each with the name of the number field that
 * holds a card's time. It uses that mapping to read, write and sort card times and to open form
 * dialogs for creating and editing cards. Only cards whose template was registered through
 * addTemplate count as timed. For cards of other templates, or whose template cannot be loaded,
 * getTemplate and getTime return null and the methods leave them alone. The nested Dialog builds a
 * form and a single-language form dialog from a template.
 */
package com.galbevo.ps.custom.interactivevideo.webedit;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementUnavailableException;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.FormsAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.access.editor.lists.Catalog;
import de.galbevo.firstspirit.forms.Form;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.ui.operations.ShowFormDialogOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class InteractiveVideoItems {

  /**
   * Maps each registered template to its time field name; its key set is also the set of templates
   * offered for new cards.
   */
  private final Map<Template, String> _templateTimeFieldMapping = new HashMap<Template, String>();
  private final SpecialistsBroker _broker;
  private final Language _language;

  public InteractiveVideoItems(SpecialistsBroker broker, Language language) {
    _broker = broker;
    _language = language;
  }

  /**
   * With a null name, the first CMS_INPUT_NUMBER element of the template's form becomes the time
   * field; a given name must exist and be of that type. Either failure throws
   * IllegalArgumentException, and registering a template again replaces its field name.
   */
  public void addTemplate(Template template, @Nullable String timeFieldName) {
    final GomEditorProvider gomElements = template.getFormDefaults().getForm();
    if (timeFieldName == null) {
      for (GomFormElement gomElement : gomElements.forms()) {
        if ("CMS_INPUT_NUMBER".equals(gomElement.getGomElementTag())) {
          timeFieldName = gomElement.name();
          break;
        }
      }
      if (timeFieldName == null) {
        throw new IllegalArgumentException(String.format("Couldn't identify time fieldName of template '%s'!",
                                                         template.getUid()));
      }
    }
    else {
      final GomFormElement editor = gomElements.findEditor(timeFieldName);
      if (editor == null) {
        throw new IllegalArgumentException(String.format("Template '%s' has no field named '%s'!",
                                                         template.getUid(), timeFieldName));
      }
      if (!"CMS_INPUT_NUMBER".equals(editor.getGomElementTag())) {
        throw new IllegalArgumentException(String.format("Field '%s' of template '%s' must be CMS_INPUT_NUMBER!",
                                                         timeFieldName, template.getUid()));
      }
    }

    _templateTimeFieldMapping.put(template, timeFieldName);
  }

  @Nullable
  public FormData create(Template template, double time) {
    // Null or unregistered templates return null without a dialog.
    if (_templateTimeFieldMapping.containsKey(template) && template != null) {
      final Dialog dialog = new Dialog(_broker, _language, template);
      final FormData formData = dialog.createFormData();

      // The time is preset before the dialog opens, so the new card starts where it was requested.
      formData.get(_language, _templateTimeFieldMapping.get(template)).set(time);
      // Null from the dialog means no card is created.
      return dialog.perform(formData);
    }
    return null;
  }

  public @Nullable Catalog.Card edit(Catalog.Card card) {
    final Template template = getTemplate(card);
    if (template != null) {
      final Dialog dialog = new Dialog(_broker, _language, template);
      // The dialog opens on the card's current item, and only non-null data is loaded back into
      // the card.
      final FormData formData = dialog.perform(card.getItem());
      if (formData != null) {
        card.loadItem(formData);
        return card;
      }
    }

    return null;
  }

  public void setTime(Catalog.Card card, double time) {
    final Template template = getTemplate(card);
    if (template != null) {
      final FormData formData = card.getItem();
      // The changed item is loaded back into the card; cards of unregistered templates stay as
      // they are.
      formData.get(_language, _templateTimeFieldMapping.get(template)).set(time);
      card.loadItem(formData);
    }
  }

  public void sortByTime(List<Catalog.Card> cards) {
    // Only cards with a time are sorted, into the places of cards with a time; the others keep
    // their place.
    final List<Catalog.Card> timed = new ArrayList<Catalog.Card>();
    for (Catalog.Card card : cards) {
      if (getTime(card) != null) {
        timed.add(card);
      }
    }
    // Collections.sort is stable, so cards with equal times keep their relative order.
    Collections.sort(timed, new Comparator<Catalog.Card>() {
      @Override
      public int compare(Catalog.Card card1, Catalog.Card card2) {
        final Double time1 = getTime(card1);
        if (time1 != null) {
          final Double time2 = getTime(card2);
          if (time2 != null) {
            return Double.compare(time1, time2);
          }
        }
        return 0;
      }
    });
    final Iterator<Catalog.Card> sorted = timed.iterator();
    // Example: [A at 5, X untimed, B at 2] becomes [B, X, A].
    for (int i = 0; i < cards.size(); i++) {
      if (getTime(cards.get(i)) != null) {
        cards.set(i, sorted.next());
      }
    }
  }

  @Nullable
  public Double getTime(Catalog.Card card) {
    final Template template = getTemplate(card);
    if (template != null) {
      final String fieldName = _templateTimeFieldMapping.get(template);
      final Number value = (Number) card.getItem().get(_language, fieldName).get();
      // An empty time field counts as 0, so every card of a registered template has a time and
      // such cards sort to the start.
      return value == null ? 0 : value.doubleValue();
    }
    return null;
  }

  @Nullable
  public Template getTemplate(Catalog.Card card) {
    try {
      // A template that cannot be loaded ends in the catch and yields null, like an unregistered
      // one.
      final Template template = card.getTemplate();
      if (!_templateTimeFieldMapping.containsKey(template)) {
        return null;
      }
      return template;
    }
    catch (ElementUnavailableException e) {
      // ignore
    }
    return null;
  }

  public Set<Template> getCardTemplates() {
    // The key set is a view of the map, so later addTemplate calls show up in it.
    return _templateTimeFieldMapping.keySet();
  }


  private static class Dialog {
    private final Language _language;
    private final Form _form;
    private final ShowFormDialogOperation _dialog;

    Dialog(SpecialistsBroker broker, Language language, Template template) {
      _language = language;
      _form = broker.requireSpecialist(FormsAgent.TYPE)
        .getForm(template.getGomSource());

      _dialog = broker.requireSpecialist(OperationAgent.TYPE)
        .getOperation(ShowFormDialogOperation.TYPE);
      // The dialog uses the template's display name, ruleset and defaults; multi-language editing
      // is off because perform passes a single language.
      _dialog.setTitle(template.getDisplayName(_language));
      _dialog.setRuleset(template.getRulesetDefinition());
      _dialog.setMultiLanguage(false);
      _dialog.setDefaults(template.getFormDefaults());
    }

    FormData createFormData() {
      return _form.createFormData();
    }

    @Nullable
    FormData perform(FormData formData) {
      // Set current Formdata as Formdata for the Dialog
      _dialog.setFormData(formData);
      return _dialog.perform(_form, Collections.singletonList(_language));
    }
  }

}
