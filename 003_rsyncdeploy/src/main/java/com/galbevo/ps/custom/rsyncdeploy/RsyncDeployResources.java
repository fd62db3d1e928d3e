/*
 * Loads this module's classpath resources: the form and rules XML as UTF-8 text, icon images by
 * Symbol, and localized message strings from a resource bundle cached per locale. A missing
 * resource or a read failure becomes an IllegalStateException, so callers such as the form
 * constructor fail at once instead of receiving null.
 */
package com.galbevo.ps.custom.rsyncdeploy;

import de.galbevo.common.tools.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class RsyncDeployResources {
  private static final String FORM_FILENAME = "form.xml";
  private static final String RULES_FILENAME = "rules.xml";

  public static enum Symbol {
    APPLICATION("application.png");

    private final String _fileName;

    private Symbol(String fileName) {
      _fileName = fileName;
    }

    /**
     * The class loader resolves names from the classpath root, so the image file is looked up at
     * the root and not beside this package.
     */
    public InputStream load() {
      return getClass().getClassLoader().getResourceAsStream(_fileName);
    }
  }

  /**
   * Static cache shared by all callers. getResourceBundle is synchronized because HashMap has no
   * locking of its own for the check-then-put done there.
   */
  private static Map<Locale, ResourceBundle> _resourceBundles = new HashMap<Locale, ResourceBundle>();

  private static synchronized ResourceBundle getResourceBundle(Locale locale) {
    if (!_resourceBundles.containsKey(locale)) {
      _resourceBundles.put(locale, ResourceBundle.getBundle("com.galbevo.ps.custom.rsyncdeploy.Messages", locale));
    }
    return _resourceBundles.get(locale);
  }

  public static String getString(Locale locale, String key) {
    // ResourceBundle throws MissingResourceException for an unknown key or a bundle it cannot
    // find.
    return getResourceBundle(locale).getString(key);
  }

  public static Icon getIcon(Symbol symbol) {
    InputStream stream = symbol.load();
    if (stream == null) {
      throw new IllegalStateException("Icon " + symbol + " not found");
    }
    try {
      return new ImageIcon(Streams.toByteArray(stream));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public static String getFormDefinition() {
    InputStream stream = RsyncDeployResources.class.getClassLoader().getResourceAsStream(FORM_FILENAME);
    if (stream == null) {
      throw new IllegalStateException("Form definition not found: " + FORM_FILENAME);
    }
    try {
      return Streams.toString(stream, "UTF-8");
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public static String getRulesDefinition() {
    InputStream stream = RsyncDeployResources.class.getClassLoader().getResourceAsStream(RULES_FILENAME);
    if (stream == null) {
      throw new IllegalStateException("Rules definition not found: " + RULES_FILENAME);
    }
    try {
      return Streams.toString(stream, "UTF-8");
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
