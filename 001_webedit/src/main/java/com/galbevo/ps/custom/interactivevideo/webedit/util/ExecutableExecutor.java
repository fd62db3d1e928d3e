package com.galbevo.ps.custom.interactivevideo.webedit.util;

import de.galbevo.firstspirit.access.ModuleAgent;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.script.Executable;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreElementAgent;

import java.util.Map;

/**
 * Util to wrap Executable execution
 *
 */
public class ExecutableExecutor {

  /**
   * Static utility, not instantiated.
   */
  private ExecutableExecutor() {
  }

  /**
   *
   * Execute the executable with the given parameter(s).
   *
   * @param broker the specialist broker
   * @param identifier the executable identifier as string (prefix class: or script:)
   * @param context the given parameter(s)
   * @return the executable result
   *
   * @throws IllegalArgumentException if an executable with the given identifier is not found
   */
  public static Object execute(final SpecialistsBroker broker, final String identifier, final Map<String, Object> context) {
    // The prefix selects the lookup, e.g. "class:a.b.Foo" loads the module type "a.b.Foo".
    if (identifier.startsWith("class:")) {
      final String executableClassName = identifier.substring("class:".length());
      final Class<? extends Executable> executableClass = broker.requireSpecialist(ModuleAgent.TYPE)
          .getTypeForName(executableClassName, Executable.class);
      if (executableClass != null) {
        try {
          // Requires an accessible no-argument constructor. Failures in creation and in execute
          // alike surface as IllegalArgumentException with the cause attached.
          final Executable executable = executableClass.newInstance();
          return executable.execute(context);
        } catch (final Exception e) {
          throw new IllegalArgumentException(e.getMessage(), e);
        }
      } else {
        throw new IllegalArgumentException(String.format("Couldn't find executable class '%s'", executableClassName));
      }
    } else if (identifier.startsWith("script:")) {
      final String scriptUid = identifier.substring("script:".length());
      final Script script = (Script) broker.requireSpecialist(StoreElementAgent.TYPE).loadStoreElement(scriptUid, Script.UID_TYPE, false);
      if (script != null) {
        // Always uses the project's first template set to obtain the script's executable.
        final TemplateSet ts = broker.requireSpecialist(ProjectAgent.TYPE).getTemplateSets().get(0);
        final Executable executable = script.getExecutable(ts);
        return executable.execute(context);
      } else {
        throw new IllegalArgumentException(String.format("Couldn't find executable script '%s'", scriptUid));
      }
    } else {
      // Identifiers carrying neither prefix are rejected.
      throw new IllegalArgumentException(String.format("Invalid executable identifier '%s'", identifier));
    }
  }
}
