package com.galbevo.ps.custom.interactivevideo.webedit.util;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.RenderingAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.forms.FormData;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Generate header in the context of a resolver.
 *
 */
@SuppressWarnings("unused")
public class TemplateScriptParser {


    private final SpecialistsBroker _broker;
    private final Map<String, Object> _context = new HashMap<>();

    /**
     * Only read in parse, so the order of builder calls does not matter.
     */
    private boolean _useFormattingFunctions = false;

    /**
     * Null means the master language is fetched on first use in getLanguage.
     */
    private Language _language = null;

    /**
     * Create a {@link TemplateScriptParser} to generate content block headers.
     *
     * @param broker the {@link SpecialistsBroker} for the current WebEdit session
     */
    public TemplateScriptParser(final SpecialistsBroker broker) {
        _broker = broker;
    }

    /**
     * Add functions to format and highlight the block's header in the parser's context.
     *
     * @see FormattingFunctions
     */
    public TemplateScriptParser addFormattingFunctions() {
        _useFormattingFunctions = true;
        return this;
    }

    /**
     * Set the {@link FormData} of the block to generate a header for and add it in the parser's context for the given {@link Language}.
     *
     * @param formData the {@link FormData} to set
     * @param language the {@link Language} to use
     */
    public TemplateScriptParser setFormData(final FormData formData, final Language language) {
        _language = language;

        for (final GomFormElement gomFormElement : formData.getForm().forms()) {
            // Each form field's value for the given language is exposed under the field's name. A
            // later entry with the same name overwrites an earlier one.
            _context.put(gomFormElement.name(), formData.get(language, gomFormElement.name()).get());
        }

        return this;
    }

    /**
     * Parse a template script value declaration and return its contents.
     *
     * @param valueScriptSource the source to parse
     * @return the value's contents or an empty string if the script generates no value based on the bound content block
     */
    public String parseValue(final String valueScriptSource) {
        // E.g. "#form.title" is rendered as "$CMS_VALUE(#form.title)$".
        return parse("$CMS_VALUE(" + valueScriptSource + ")$");
    }

    // PRIVATE HELPERS -----------------------------------------------------------------------------------------------------------------------------------------

    private PageRef getLinkRoot() {
        final StoreAgent storeAgent = _broker.requireSpecialist(StoreAgent.TYPE);
        final SiteStoreRoot siteStore = (SiteStoreRoot) storeAgent.getStore(Store.Type.SITESTORE);
        // The link root is the first page reference found in a recursive walk of the site store.
        return siteStore.getChildren(PageRef.class, true).getFirst();
    }

    private Language getLanguage() {
        if (_language == null) {
            // Cached so later renders use the same language.
            _language = _broker.requireSpecialist(LanguageAgent.TYPE).getMasterLanguage();
        }
        return _language;
    }

    private String injectFunctions(final Class<?> functionClass, final String source) {
        // The class is put into the context under its simple name so the rewritten calls resolve
        // in the template.
        _context.put(functionClass.getSimpleName(), functionClass);

        String output = source;

        for (final Method method : functionClass.getDeclaredMethods()) {
            final int modifiers = method.getModifiers();
            if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers)) {
                // Only public static methods are rewritten, e.g. "bold (x)" becomes
                // "FormattingFunctions.bold(x)". The word boundary keeps "embold(" untouched.
                final String fctPattern = String.format("\\b%s\\s*\\(", method.getName());
                final String fctReplacement = String.format("%s.%s(", functionClass.getSimpleName(), method.getName());
                output = output.replaceAll(fctPattern, fctReplacement);
            }
        }

        return output;
    }

    private String parse(final String source) {
        String output = source;

        if (_useFormattingFunctions) {
            output = injectFunctions(FormattingFunctions.class, output);
        }

        // Output is trimmed, so whitespace-only output becomes "".
        return _broker.requireSpecialist(RenderingAgent.TYPE)
                               .createRenderer(output)
                               .linkRoot(getLinkRoot())
                               .additionalContext(_context)
                               .language(getLanguage())
                               .redirectTemplateLogToDefaultLog()
                               .webedit()
                               .render()
                               .trim();
    }

    // FORMATTING FUNCTIONS ------------------------------------------------------------------------------------------------------------------------------------

    public static class FormattingFunctions {
        // Not meant to be instantiated outside this package
        FormattingFunctions() {
        }

        /**
         * String.format renders null as "null". Values are not escaped.
         */
        public static String bold(final Object txt) {
            return String.format("<b>%s</b>", txt);
        }

        public static String italic(final Object txt) {
            return String.format("<i>%s</i>", txt);
        }

        /**
         * Keeps maxLength - 1 characters plus "...", e.g. "abcdef" with 4 gives "abc...". Results
         * can therefore exceed maxLength by two.
         */
        public static String truncate(final Object txt, final int maxLength) {
            String out = String.valueOf(txt);
            if (out.length() > maxLength) {
                out = out.substring(0, maxLength - 1) + "...";
            }
            return out;
        }
    }
}
