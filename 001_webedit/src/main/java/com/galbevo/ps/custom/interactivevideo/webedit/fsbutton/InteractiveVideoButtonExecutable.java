/*
 * Handles the interactive video button in the ContentCreator. It checks the call parameters, finds
 * the FS_CATALOG definition the button edits, builds the editor dialog's title and registers the
 * catalog's card templates before handing control to InteractiveVideoEditor. The video URL comes
 * from running the script named by videoUrlResolver with the same parameters; an empty result ends
 * the call without a dialog. The catalog definition is taken from the template named by the self
 * parameter, or from the current element's form when that parameter is absent. Invalid parameters
 * raise IllegalArgumentException.
 */
package com.galbevo.ps.custom.interactivevideo.webedit.fsbutton;

import com.galbevo.moddev.components.annotations.PublicComponent;
import com.galbevo.ps.custom.interactivevideo.webedit.InteractiveVideoEditor;
import com.galbevo.ps.custom.interactivevideo.webedit.InteractiveVideoItems;
import com.galbevo.ps.custom.interactivevideo.webedit.util.ExecutableExecutor;

import de.galbevo.common.tools.Strings;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.script.Executable;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.access.store.templatestore.GomSourceProvider;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.gom.lists.GomCatalog;
import de.galbevo.firstspirit.agency.StoreElementAgent;
import de.galbevo.firstspirit.client.access.editor.lists.Catalog;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.webedit.WebeditUiAgent;

import java.io.Writer;
import java.util.Locale;
import java.util.Map;

@PublicComponent(name = "InteractiveVideoButton")
public class InteractiveVideoButtonExecutable implements Executable {

  /**
   * The catalog parameter must be the FS_CATALOG field, videoUrlResolver names the script that
   * yields the video URL, and the optional self names a template as <TemplateType>:<UID>.
   */
  public static final String PARAM_CATALOG = "catalog";
  public static final String PARAM_URL_RESOLVER = "videoUrlResolver";
  public static final String PARAM_SELF = "self";


  @Override
  public Object execute(Map<String, Object> parameter, Writer out, Writer err) {

    final BaseContext context = (BaseContext) parameter.get("context");
    // Any other environment is rejected before any parameter is checked.
    if (!context.is(BaseContext.Env.WEBEDIT)) {
      throw new IllegalArgumentException(getClass().getSimpleName() + " is only available for ContentCreator!");
    }

    // retrieve videoUrl
    if (!parameter.containsKey(PARAM_URL_RESOLVER)) {
      throw new IllegalArgumentException(String.format("Missing parameter '%s'!", PARAM_URL_RESOLVER));
    }
    // The full parameter map is passed on, so the resolver script sees the same context and
    // element as this button.
    final String videoUrl = (String) ExecutableExecutor.execute(context,
                                                                (String) parameter.get(PARAM_URL_RESOLVER),
                                                                parameter);
    if (Strings.isEmpty(videoUrl)) {
      // ignore nonexistent video (editor)
      return null;
    }

    // retrieve catalogField
    if (!parameter.containsKey(PARAM_CATALOG)) {
      throw new IllegalArgumentException(String.format("Missing parameter '%s'!", PARAM_CATALOG));
    }
    final Object paramCatalog = parameter.get(PARAM_CATALOG);
    if (!(paramCatalog instanceof FormField)) {
      throw new IllegalArgumentException(String.format("Parameter '%s' must be a FS_CATALOG (use #field.fieldName)!",
                                                       PARAM_CATALOG));
    }
    // The field's declared type must be Catalog or a supertype of it, which is what the cast below
    // relies on.
    if (!((FormField) paramCatalog).getType().isAssignableFrom(Catalog.class)) {
      throw new IllegalArgumentException(String.format("Parameter '%s' must be an FS_CATALOG!", PARAM_CATALOG));
    }
    final FormField<Catalog> catalogField = (FormField<Catalog>) paramCatalog;

    final StoreElementAgent storeElementAgent = context.requireSpecialist(StoreElementAgent.TYPE);
    final WebeditUiAgent webeditUiAgent = context.requireSpecialist(WebeditUiAgent.TYPE);

    // Card content is read and written in the preview language, while the dialog title uses the
    // display language.
    final Language language = webeditUiAgent.getPreviewLanguage();
    final Language uiLanguage = webeditUiAgent.getDisplayLanguage();


    final GomCatalog gomCatalog;
    String dialogTitle;
    if (parameter.containsKey(PARAM_SELF)) {
      // put the button into a different template
      final String selfTemplate = (String) parameter.get(PARAM_SELF);

      // Only the first colon splits type from UID, so the UID may itself contain colons.
      final int idx = selfTemplate.indexOf(":");
      if (idx == -1) {
        throw new IllegalArgumentException(
          String.format("Wrong '%s'-parameter format! Must be <TemplateType>:<UID>", PARAM_SELF));
      }

      final IDProvider.UidType uidType;
      // The type is lower-cased and stripped of "template", so "SectionTemplate:intro" and
      // "section:intro" both resolve to SectionTemplate.UID_TYPE with UID "intro"; table and
      // schema share the table template type.
      switch (selfTemplate.substring(0, idx).toLowerCase().replace("template", "")) {
      case "link":
        uidType = LinkTemplate.UID_TYPE;
        break;
      case "script":
        uidType = Script.UID_TYPE;
        break;
      case "section":
        uidType = SectionTemplate.UID_TYPE;
        break;
      case "page":
        uidType = PageTemplate.UID_TYPE;
        break;
      case "table":
      case "schema":
        uidType = TableTemplate.UID_TYPE;
        break;
      default:
        throw new IllegalArgumentException(String.format("Unknown Template Type '%s' in '%s'-parameter!",
                                                         selfTemplate.substring(0, idx), PARAM_SELF));
      }

      final GomSourceProvider gomSourceProvider =
        (GomSourceProvider) storeElementAgent.loadStoreElement(selfTemplate.substring(idx + 1), uidType, false);
      if (gomSourceProvider == null) {
        throw new IllegalArgumentException(String.format("Unknown Template '%s' in '%s'-parameter!",
                                                         selfTemplate.substring(idx + 1), PARAM_SELF));
      }

      // The catalog is looked up by the field's name in the referenced template's form, so the
      // button can sit in a template other than the one holding the catalog.
      gomCatalog = (GomCatalog) gomSourceProvider.getFormDefaults().getForm().findEditor(catalogField.getName());
      if (gomCatalog == null) {
        throw new IllegalArgumentException(String.format("Template '%s' has no FS_CATALOG with the name '%s'!",
                                                         selfTemplate.substring(idx + 1), catalogField.getName()));
      }
      // retrieve label (or displayname as fallback)
      dialogTitle = gomCatalog.label(uiLanguage.getAbbreviation());
      if (Strings.isEmpty(dialogTitle)) {
        dialogTitle = gomSourceProvider.getDisplayName(uiLanguage);
      }
    }
    else {
      // use the button in our own template
      final DataProvider element = (DataProvider) parameter.get("element");

      // Without self, the element passed in the parameters must itself hold the catalog.
      gomCatalog = (GomCatalog) element.getFormData().getForm().findEditor(catalogField.getName());
      if (gomCatalog == null) {
        throw new IllegalArgumentException(String.format(
          "Element '%s' has no FS_CATALOG with the name '%s'! If this template is nested add the '%s'-parameter.",
          element.getName(), catalogField.getName(), PARAM_SELF));
      }

      // retrieve label (or display name as fallback)
      dialogTitle = gomCatalog.label(uiLanguage.getAbbreviation());
      if (Strings.isEmpty(dialogTitle)) {
        dialogTitle = element.getDisplayName(uiLanguage);
      }
    }

    // A German UI locale gets the suffix " bearbeiten", any other the prefix "Edit ", so a label
    // "Chapters" becomes "Edit Chapters".
    if (Locale.GERMAN.getLanguage().equals(webeditUiAgent.getLocale().getLanguage())) {
      dialogTitle = dialogTitle + " bearbeiten";
    }
    else {
      dialogTitle = "Edit " + dialogTitle;
    }

    // create item collection
    final InteractiveVideoItems interactiveVideoItems = new InteractiveVideoItems(context, language);
    // Templates that fail to load are skipped; each loaded one must contain a CMS_INPUT_NUMBER
    // field, or addTemplate throws and no dialog opens.
    final IDProvider.UidType templatesUidType = gomCatalog.templatesUidType();
    for (String templateUid : gomCatalog.templates()) {
      final Template template = (Template) storeElementAgent.loadStoreElement(templateUid, templatesUidType, false);
      if (template != null) {
        interactiveVideoItems.addTemplate(template, null); // fieldName is determined by template - CMS_INPUT_NUMBER
      }
    }

    // open / manage dialog
    InteractiveVideoEditor.perform(context,
                                   language,
                                   dialogTitle,
                                   videoUrl,
                                   catalogField,
                                   interactiveVideoItems);

    // Reached once the editor's rounds end, when the client script returns no result; each change
    // has already been written into catalogField.
    return null;
  }
}
