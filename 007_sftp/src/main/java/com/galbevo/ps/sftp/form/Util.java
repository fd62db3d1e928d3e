/*
 * Loads the two XML definitions the SFTP deploy form needs, form.xml and rules.xml, from the root
 * of the class path and returns each one as a UTF-8 string; the class offers only static methods.
 */
package com.galbevo.ps.sftp.form;

import de.galbevo.common.tools.Streams;

import java.io.IOException;
import java.io.InputStream;

public class Util {

    private static final String FORM_FILENAME = "form.xml";
    private static final String RULES_FILENAME = "rules.xml";

    private Util() {
        // never called
    }

    /**
     * Runs on every form construction; a missing resource and a read error both surface as
     * IllegalStateException, so a form cannot be built without its definition.
     */
    public static String getFormDefinition() {
        final InputStream in = Util.class.getClassLoader().getResourceAsStream(FORM_FILENAME);
        if (in != null) {
            try {
                return Streams.toString(in, "UTF-8");
            } catch (final IOException e) {
                throw new IllegalStateException(e);
            }
        } else {
            throw new IllegalStateException("Form definition not found: " + FORM_FILENAME);
        }
    }

    /**
     * Same lookup for the rule set that openAndWait passes to the dialog each time it opens.
     */
    public static String getRulesDefinition() {
        final InputStream in = Util.class.getClassLoader().getResourceAsStream(RULES_FILENAME);
        if (in != null) {
            try {
                return Streams.toString(in, "UTF-8");
            } catch (final IOException e) {
                throw new IllegalStateException(e);
            }
        } else {
            throw new IllegalStateException("Form definition not found: " + RULES_FILENAME);
        }
    }

}
