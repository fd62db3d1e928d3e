/*
 * Connects a scheduled task's stored SFTP settings to an editable form dialog. The constructor
 * builds the form from the XML definition that Util reads, and creates one FormData that the
 * object keeps for its whole life. load copies the stored config into that FormData, openAndWait
 * shows it in a validating dialog and copies confirmed values back, and store reads it into a
 * fresh config object. So load must run before openAndWait to prefill the dialog, and store after
 * it to keep the edits. Every value is read and written under the master language only.
 */
package com.galbevo.ps.sftp.form;

import com.galbevo.ps.sftp.config.SFTPDeployConfigData;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.agency.FormsAgent;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.forms.Form;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.scheduling.ScheduleTaskForm;
import de.galbevo.firstspirit.ui.operations.ShowFormDialogOperation;

import java.awt.Window;
import java.util.Collections;

public class SFTPDeployForm implements ScheduleTaskForm<SFTPDeployConfigData> {


    /**
     * Only the class object is kept here; it is passed to Logging as the category, not used as a
     * logger instance.
     */
    private static final Class<SFTPDeployForm> LOGGER = SFTPDeployForm.class;

    /**
     * Form data is looked up by these field names in the form built from form.xml, so each name
     * has to match a field there.
     */
    private static final String FORM_HOST = "host";
    private static final String FORM_PORT = "port";
    private static final String FORM_USER = "user";
    private static final String FORM_PASSWORD = "password";
    private static final String FORM_OVERWRITE = "overwrite";
    private static final String FORM_KNOWN_HOSTS_PATH = "knownHostsPath";
    private static final String FORM_BASE_DIR = "baseDir";
    private static final String FORM_NAME = "name";
    private static final String FORM_AUTH_METHOD = "auth_method";
    private static final String FORM_PRIVKEY = "privkey";
    private static final String FORM_PUBKEY = "pubkey";
    private static final String FORM_PASSPHRASE = "passphrase";

    private final SpecialistsBroker _specialistsBroker;
    private final Form _form;
    /**
     * Working copy of all twelve values, shared by load, openAndWait and store.
     */
    private final FormData _formData;
    /**
     * The single language under which every value is stored, and the only language the dialog is
     * shown for.
     */
    private final Language _masterLanguage;

    /**
     * If form.xml cannot be read, Util throws IllegalStateException and no form object is created.
     */
    public SFTPDeployForm(final SpecialistsBroker specialistsBroker) {
        this._specialistsBroker = specialistsBroker;
        final FormsAgent formsAgent = specialistsBroker.requireSpecialist(FormsAgent.TYPE);
        this._masterLanguage = specialistsBroker.requireSpecialist(LanguageAgent.TYPE).getMasterLanguage();
        _form = formsAgent.getForm(Util.getFormDefinition());
        _formData = _form.createFormData();
    }

    @Override
    public void load(final ScheduleTaskConfiguration<SFTPDeployConfigData> scheduleTaskConfiguration) {
        Logging.logDebug("Loading configuration", LOGGER);
        final SFTPDeployConfigData configData = scheduleTaskConfiguration.getCustomData();

        // With no stored data, for example on a new task, the fields stay as createFormData left
        // them, so the dialog falls back to its defaults.
        if (configData != null) {
            this._formData.get(_masterLanguage, FORM_NAME).set(configData.getName());
            this._formData.get(_masterLanguage, FORM_HOST).set(configData.getHost());
            this._formData.get(_masterLanguage, FORM_PORT).set(configData.getPort());
            this._formData.get(_masterLanguage, FORM_USER).set(configData.getUser());
            this._formData.get(_masterLanguage, FORM_PASSWORD).set(configData.getPassword());
            this._formData.get(_masterLanguage, FORM_OVERWRITE).set(configData.getOverwriteExistingFiles());
            this._formData.get(_masterLanguage, FORM_KNOWN_HOSTS_PATH).set(configData.getKnownHostsPath());
            this._formData.get(_masterLanguage, FORM_BASE_DIR).set(configData.getSFTPBaseDir());

            // The stored auth method is set here as saved; store reads this field back as an
            // Option and keeps only its key.
            this._formData.get(_masterLanguage, FORM_AUTH_METHOD).set(configData.getAuthMethod());
            this._formData.get(_masterLanguage, FORM_PRIVKEY).set(configData.getPrivateKey());
            this._formData.get(_masterLanguage, FORM_PUBKEY).set(configData.getPublicKey());
            this._formData.get(_masterLanguage, FORM_PASSPHRASE).set(configData.getPassphrase());
        }
    }

    @Override
    public void store(final ScheduleTaskConfiguration<SFTPDeployConfigData> configuration) {
        // A new config is built each time, and every field is overwritten with the current form
        // value, so empty fields become null.
        final SFTPDeployConfigData configData = new SFTPDeployConfigData();

        configData.setName((String) this._formData.get(_masterLanguage, FORM_NAME).get());
        configData.setHost((String) this._formData.get(_masterLanguage, FORM_HOST).get());
        // The port is kept in the form as a Long, matching the 22L default set in openAndWait.
        configData.setPort((Long) this._formData.get(_masterLanguage, FORM_PORT).get());
        configData.setUser((String) this._formData.get(_masterLanguage, FORM_USER).get());
        configData.setPassword((String) this._formData.get(_masterLanguage, FORM_PASSWORD).get());
        configData.setOverwriteExistingFiles((Boolean) this._formData.get(_masterLanguage, FORM_OVERWRITE).get());
        configData.setKnownHostsPath((String) this._formData.get(_masterLanguage, FORM_KNOWN_HOSTS_PATH).get());
        configData.setSFTPBaseDir((String) this._formData.get(_masterLanguage, FORM_BASE_DIR).get());

        // When no method is chosen the Option is null, and a null key is stored instead of calling
        // getKey.
        Option auth_method = (Option) this._formData.get(_masterLanguage, FORM_AUTH_METHOD).get();
        configData.setAuthMethod(auth_method == null ? null : auth_method.getKey());
        configData.setPrivateKey((String) this._formData.get(_masterLanguage, FORM_PRIVKEY).get());
        configData.setPublicKey((String) this._formData.get(_masterLanguage, FORM_PUBKEY).get());
        configData.setPassphrase((String) this._formData.get(_masterLanguage, FORM_PASSPHRASE).get());

        // The task takes the same name as the name field in its config.
        configuration.setName(configData.getName());
        configuration.setCustomData(configData);
    }

    @Override
    public boolean openAndWait(final Window window, final String title) {
        // This separate data holds only defaults, overwrite true and port 22, and is passed as
        // defaults, so it never replaces values the user has already stored.
        final FormData formDefaultData = this._form.createFormData();
        formDefaultData.get(_masterLanguage, FORM_OVERWRITE).set(true);
        formDefaultData.get(_masterLanguage, FORM_PORT).set(22L);

        final OperationAgent operationAgent = _specialistsBroker.requireSpecialist(OperationAgent.TYPE);
        final ShowFormDialogOperation showFormDialogOperation = operationAgent.getOperation(ShowFormDialogOperation.TYPE);
        assert showFormDialogOperation != null;
        showFormDialogOperation.setTitle(title);

        // 1. Current form data
        showFormDialogOperation.setFormData(_formData);

        // 2. Default data that is not yet present in the form definition itself
        showFormDialogOperation.setDefaults(formDefaultData);

        // 3. Set the rules
        showFormDialogOperation.setRuleset(Util.getRulesDefinition());

        // 4. Validate rules within the form
        showFormDialogOperation.setValidation(true);

        // A null result leaves _formData unchanged and returns false, so nothing from the dialog
        // is kept.
        final FormData resultData = showFormDialogOperation.perform(_form, Collections.singletonList(_masterLanguage));
        if (resultData == null) {
            return false;
        }

        // Each of the twelve fields is copied one by one; a field added to the form must also be
        // added here and in load and store, or its value is lost.
        this._formData.get(_masterLanguage, FORM_NAME).set(resultData.get(_masterLanguage, FORM_NAME).get());
        this._formData.get(_masterLanguage, FORM_HOST).set(resultData.get(_masterLanguage, FORM_HOST).get());
        this._formData.get(_masterLanguage, FORM_PORT).set(resultData.get(_masterLanguage, FORM_PORT).get());
        this._formData.get(_masterLanguage, FORM_USER).set(resultData.get(_masterLanguage, FORM_USER).get());
        this._formData.get(_masterLanguage, FORM_PASSWORD).set(resultData.get(_masterLanguage, FORM_PASSWORD).get());
        this._formData.get(_masterLanguage, FORM_OVERWRITE).set(resultData.get(_masterLanguage, FORM_OVERWRITE).get());
        this._formData.get(_masterLanguage, FORM_KNOWN_HOSTS_PATH).set(resultData.get(_masterLanguage, FORM_KNOWN_HOSTS_PATH).get());
        this._formData.get(_masterLanguage, FORM_BASE_DIR).set(resultData.get(_masterLanguage, FORM_BASE_DIR).get());
        this._formData.get(_masterLanguage, FORM_AUTH_METHOD).set(resultData.get(_masterLanguage, FORM_AUTH_METHOD).get());
        this._formData.get(_masterLanguage, FORM_PRIVKEY).set(resultData.get(_masterLanguage, FORM_PRIVKEY).get());
        this._formData.get(_masterLanguage, FORM_PUBKEY).set(resultData.get(_masterLanguage, FORM_PUBKEY).get());
        this._formData.get(_masterLanguage, FORM_PASSPHRASE).set(resultData.get(_masterLanguage, FORM_PASSPHRASE).get());

        // True tells the caller that _formData now holds the confirmed values for store to read.
        return true;
    }
}
