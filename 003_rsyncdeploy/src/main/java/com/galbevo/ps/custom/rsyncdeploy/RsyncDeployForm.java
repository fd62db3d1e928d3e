/*
 * Bridges a scheduled rsync deploy task's stored settings and an editable form. load copies a
 * RsyncDeployData object field by field into the form data, openAndWait shows that form data in a
 * validating dialog and copies the confirmed values back, and store builds a new RsyncDeployData
 * from the form data and puts it, with the task name, into the configuration. All three methods
 * share the one FormData created in the constructor from the bundled form definition, so store
 * writes whatever load or the last confirmed dialog left there.
 */
package com.galbevo.ps.custom.rsyncdeploy;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.agency.FormsAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.forms.Form;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.InappropriateValueException;
import de.galbevo.firstspirit.scheduling.ScheduleTaskForm;
import de.galbevo.firstspirit.ui.operations.ShowFormDialogOperation;

import java.awt.Window;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class RsyncDeployForm implements ScheduleTaskForm<RsyncDeployData> {
  /**
   * Not a logger object but the class passed to each Logging call as its category.
   */
  private static final Class<?> LOGGER = RsyncDeployForm.class;

  private final SpecialistsBroker _broker;
  private final Form _form;
  private final FormData _formData;

  /**
   * Field names looked up in the form data; each must match a field name in the definition
   * returned by RsyncDeployResources.getFormDefinition().
   */
  private static String FORM_NAME = "name";
  private static String FORM_HOST = "host";
  private static String FORM_USER = "user";
  private static String FORM_PATH = "path";
  /**
   * Not kept in RsyncDeployData: load derives it from the two key fields, and neither store nor
   * openAndWait reads or copies it.
   */
  private static String FORM_SSHDEFAULTKEYFILE = "usesshdefaultkeyfile";
  private static String FORM_SSHKEY = "sshkey";
  private static String FORM_SSHKEYFILE = "sshkeyfile";
  private static String FORM_RSYNCOPTS = "rsyncopts";
  private static String FORM_SSHOPTS = "sshopts";
  private static String FORM_RSYNCADDOPTS = "rsyncaddopts";
  private static String FORM_USENICE = "usenice";
  private static String FORM_SSHADDOPTS = "sshaddopts";
  private static String FORM_RSYNC = "rsync";
  private static String FORM_SSH = "ssh";
  private static String FORM_USEDELETE = "usedelete";
  private static String FORM_DELETE = "delete";
  private static String FORM_DELETELISTFILE = "deletelistfile";
  private static String FORM_SUBFOLDER = "subfolder";
  private static String FORM_USESSHAGENT = "usesshagent";

  public RsyncDeployForm(final SpecialistsBroker broker) {
    // getImplementationVersion reads the jar manifest and yields null when the package has no such
    // entry, so the log can show "version null".
    Logging.logInfo("version " + getClass().getPackage().getImplementationVersion() , LOGGER);
    _broker = broker;
    final FormsAgent formsAgent = _broker.requireSpecialist(FormsAgent.TYPE);

    // load form definition
    _form = formsAgent.getForm(RsyncDeployResources.getFormDefinition());
    // and create form data
    _formData = _form.createFormData();
  }

  @Override
  public void load(ScheduleTaskForm.ScheduleTaskConfiguration<RsyncDeployData> configuration) {
    // Erasure puts a cast on getCustomData's result, so custom data of another type throws
    // ClassCastException here; it is logged and all fields are left unset.
    try {
      final RsyncDeployData data = configuration.getCustomData();
      // Null custom data, as for a task that was never stored, leaves the newly created form data
      // untouched.
      if (data != null) {
        _formData.get(null, FORM_NAME).set(data.getName());
        _formData.get(null, FORM_HOST).set(data.getHost());
        _formData.get(null, FORM_USER).set(data.getUser());
        _formData.get(null, FORM_PATH).set(data.getPath());
        _formData.get(null, FORM_SUBFOLDER).set(data.getSubfolder());
        // True only when both the key text and the key file are null or empty. For example, sshkey
        // "" with sshkeyfile null gives true, while any non-empty sshkeyfile gives false.
        _formData.get(null, FORM_SSHDEFAULTKEYFILE).set((data.getSshkey() == null || data.getSshkey().isEmpty()) && (data.getSshkeyfile() == null || data.getSshkeyfile().isEmpty()));
        _formData.get(null, FORM_SSHKEY).set(data.getSshkey());
        _formData.get(null, FORM_SSHKEYFILE).set(data.getSshkeyfile());
        _formData.get(null, FORM_USESSHAGENT).set(data.getUseSSHAgent());

        {
          // stored options may contain values the form no longer offers,
          // so they are set one at a time to avoid the exception
          HashSet<String> storedRsyncopts = data.getRsyncopts();
          // Working set grown one option at a time. Trace stored {a, b, x} where the form offers
          // only a and b: setting {a} and {a, b} succeeds, {a, b, x} throws, x is removed, and the
          // next set call no longer carries it. HashSet order is unspecified, so x may come first;
          // it is then dropped before a or b is added.
          HashSet<String> rsyncopts = new HashSet<String>();
          FormField<?> fieldRsyncopts = _formData.get(null, FORM_RSYNCOPTS);
          for (String opt : storedRsyncopts) {
            rsyncopts.add(opt); // add unconditionally ...
            try {
              fieldRsyncopts.set(rsyncopts); // try to set
            } catch (InappropriateValueException _e) { // ... and remove only, if exception
              rsyncopts.remove(opt);
              Logging.logWarning("load(ScheduleTaskConfiguration<RsyncDeployData>): unknown rsync option ignored: " + opt, LOGGER);
            }
          }
        }

        {
          // stored options may contain values the form no longer offers,
          // so they are set one at a time to avoid the exception
          HashSet<String> storedSshopts = data.getSshopts();
          // Same per-option filtering as for the rsync options, applied to the SSH option field.
          HashSet<String> sshopts = new HashSet<String>();
          FormField<?> fieldSshopts = _formData.get(null, FORM_SSHOPTS);
          for (String opt : storedSshopts) {
            sshopts.add(opt); // add unconditionally ...
            try {
              fieldSshopts.set(sshopts); // try to set
            } catch (InappropriateValueException _e) { // ... and remove only, if exception
              sshopts.remove(opt);
              Logging.logWarning("load(ScheduleTaskConfiguration<RsyncDeployData>): unknown ssh option ignored: " + opt, LOGGER);
            }
          }
        }
        try {
          _formData.get(null, FORM_SSHOPTS).set(data.getSshopts());
        } catch (InappropriateValueException e) {
          Logging.logError("load(ScheduleTaskConfiguration<RsyncDeployData>): SSH options not read. Are set to default values now. ", LOGGER);
        }
        _formData.get(null, FORM_RSYNC).set(data.getRsync());
        _formData.get(null, FORM_SSH).set(data.getSsh());
        _formData.get(null, FORM_RSYNCADDOPTS).set(data.getRsyncaddopts());
        _formData.get(null, FORM_SSHADDOPTS).set(data.getSshaddopts());
        _formData.get(null, FORM_USENICE).set(data.getUseNice());
        _formData.get(null, FORM_USEDELETE).set(data.getUseDelete());
        _formData.get(null, FORM_DELETE).set(data.getDelete());
        _formData.get(null, FORM_DELETELISTFILE).set(data.getDeleteListFile());
      }
    } catch (ClassCastException e) {
      Logging.logError("load(ScheduleTaskConfiguration<RsyncDeployData>): ", e, LOGGER);
    }
  }

  @Override
  public void store(ScheduleTaskForm.ScheduleTaskConfiguration<RsyncDeployData> configuration) {
    // Built fresh on each call, so every value comes from the current form data and none from the
    // configuration's existing custom data.
    final RsyncDeployData data = new RsyncDeployData();

    data.setName((String) _formData.get(null, FORM_NAME).get());
    data.setHost((String) _formData.get(null, FORM_HOST).get());
    data.setUser((String) _formData.get(null, FORM_USER).get());
    data.setPath((String) _formData.get(null, FORM_PATH).get());
    data.setSubfolder((String) _formData.get(null, FORM_SUBFOLDER).get());
    // The field's value is read back as a set of Option objects, not the strings load passed in.
    // Each Option's value is unwrapped to a String, so an Option whose value is "a" is stored as
    // "a".
    @SuppressWarnings("unchecked") Set<Option> rsyncformopts = (Set<Option>) _formData.get(null, FORM_RSYNCOPTS).get();
    HashSet<String> rsyncopts = new HashSet<String>();
    for (Option o : rsyncformopts) {
      rsyncopts.add((String) o.getValue());
    }
    data.setRsyncopts(rsyncopts);
    // Same unwrapping for the SSH option field.
    @SuppressWarnings("unchecked") Set<Option> sshformopts = (Set<Option>) _formData.get(null, FORM_SSHOPTS).get();
    HashSet<String> sshopts = new HashSet<String>();
    for (Option o : sshformopts) {
      sshopts.add((String) o.getValue());
    }
    data.setSshopts(sshopts);
    data.setSshkey((String) _formData.get(null, FORM_SSHKEY).get());
    data.setSshkeyfile((String) _formData.get(null, FORM_SSHKEYFILE).get());
    // A Boolean cast passes a null field value through as null.
    data.setUseSSHAgent((Boolean) _formData.get(null, FORM_USESSHAGENT).get());
    data.setRsync((String) _formData.get(null, FORM_RSYNC).get());
    data.setSsh((String) _formData.get(null, FORM_SSH).get());
    data.setRsyncaddopts((String) _formData.get(null, FORM_RSYNCADDOPTS).get());
    data.setSshaddopts((String) _formData.get(null, FORM_SSHADDOPTS).get());
    data.setUseNice((Boolean) _formData.get(null, FORM_USENICE).get());
    data.setUseDelete((Boolean) _formData.get(null, FORM_USEDELETE).get());
    data.setDelete((String) _formData.get(null, FORM_DELETE).get());
    data.setDeleteListFile((String) _formData.get(null, FORM_DELETELISTFILE).get());

    // The configuration's task name mirrors the form's name field, so editing that field renames
    // the task on store.
    configuration.setName(data.getName());
    configuration.setCustomData(data);
  }

  @Override
  public boolean openAndWait(Window parent, String title) {
    final ShowFormDialogOperation showFormDialogOperation = _broker.requireSpecialist(OperationAgent.TYPE)
      .getOperation(ShowFormDialogOperation.TYPE);
    assert showFormDialogOperation != null;
    showFormDialogOperation.setTitle(title);
    showFormDialogOperation.setFormData(_formData);
    // The rules XML is read from the classpath on every opening, and validation is switched on for
    // the dialog.
    showFormDialogOperation.setRuleset(RsyncDeployResources.getRulesDefinition());
    showFormDialogOperation.setValidation(true);

    // The shared form data is handed in with the single sole-language slot. A null result is
    // treated as not confirmed: the method returns false and copies nothing back.
    final FormData result = showFormDialogOperation.perform(_form, Collections.singletonList(EditorValue
      .SOLE_LANGUAGE));

    if (result == null)
      return false;

    // Confirmed values are copied field by field from the returned form data into the shared one,
    // so a later store call sees them. A field missing from this list keeps its earlier value.
    _formData.get(null, FORM_NAME).set(result.get(null, FORM_NAME).get());
    _formData.get(null, FORM_HOST).set(result.get(null, FORM_HOST).get());
    _formData.get(null, FORM_USER).set(result.get(null, FORM_USER).get());
    _formData.get(null, FORM_PATH).set(result.get(null, FORM_PATH).get());
    _formData.get(null, FORM_SUBFOLDER).set(result.get(null, FORM_SUBFOLDER).get());
    _formData.get(null, FORM_RSYNCOPTS).set(result.get(null, FORM_RSYNCOPTS).get());
    _formData.get(null, FORM_SSHOPTS).set(result.get(null, FORM_SSHOPTS).get());
    _formData.get(null, FORM_SSHKEY).set(result.get(null, FORM_SSHKEY).get());
    _formData.get(null, FORM_SSHKEYFILE).set(result.get(null, FORM_SSHKEYFILE).get());
    _formData.get(null, FORM_USESSHAGENT).set(result.get(null, FORM_USESSHAGENT).get());
    _formData.get(null, FORM_RSYNC).set(result.get(null, FORM_RSYNC).get());
    _formData.get(null, FORM_SSH).set(result.get(null, FORM_SSH).get());
    _formData.get(null, FORM_RSYNCADDOPTS).set(result.get(null, FORM_RSYNCADDOPTS).get());
    _formData.get(null, FORM_SSHADDOPTS).set(result.get(null, FORM_SSHADDOPTS).get());
    _formData.get(null, FORM_USENICE).set(result.get(null, FORM_USENICE).get());
    _formData.get(null, FORM_USEDELETE).set(result.get(null, FORM_USEDELETE).get());
    _formData.get(null, FORM_DELETE).set(result.get(null, FORM_DELETE).get());
    _formData.get(null, FORM_DELETELISTFILE).set(result.get(null, FORM_DELETELISTFILE).get());

    // Signals that the dialog was confirmed and the shared form data now holds its values.
    return true;
  }
}
