// Stand-in host: a plain implementation of the server's API for this project's examples and tests.
package de.galbevo.standin;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ModuleAgent;
import de.galbevo.firstspirit.agency.FormsAgent;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.RenderingAgent;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.StoreElementAgent;
import de.galbevo.firstspirit.ui.operations.ShowFormDialogOperation;
import de.galbevo.firstspirit.webedit.WebeditUiAgent;
import de.galbevo.firstspirit.webedit.server.ClientScriptOperation;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/** Hands out the specialists put into it; a context of the environment it was made for. */
public class Broker implements BaseContext {
	private final Env _env;
	private final Map<SpecialistType<?>, Object> _specialists = new HashMap<>();

	public Broker(Env env) {
		_env = env;
	}

	/** A desktop client's context: forms, the terminal form dialog on in and out, master language EN. */
	public static Broker desktopClient(BufferedReader in, PrintStream out) {
		return new Broker(Env.DESKTOP).put(FormsAgent.TYPE, new FormEngine())
			.put(OperationAgent.TYPE, new Operations().put(ShowFormDialogOperation.TYPE, () -> new TerminalFormDialog(in, out)))
			.put(LanguageAgent.TYPE, () -> new Language("EN"));
	}

	/**
	 * A web client's context in the project: forms, the terminal form dialog on in and out, the
	 * client's scripts and user interface, the project's store, languages and module classes, and
	 * the renderer.
	 */
	public static Broker webClient(ProjectStore project, WebClient client, BufferedReader in, PrintStream out) {
		return new Broker(Env.WEBEDIT).put(FormsAgent.TYPE, new FormEngine())
			.put(OperationAgent.TYPE, new Operations().put(ShowFormDialogOperation.TYPE, () -> new TerminalFormDialog(in, out))
				.put(ClientScriptOperation.TYPE, () -> client))
			.put(StoreElementAgent.TYPE, project).put(StoreAgent.TYPE, project).put(ProjectAgent.TYPE, project)
			.put(LanguageAgent.TYPE, project).put(ModuleAgent.TYPE, project).put(WebeditUiAgent.TYPE, client)
			.put(RenderingAgent.TYPE, new ValueRenderer());
	}

	public <S> Broker put(SpecialistType<S> type, S specialist) {
		_specialists.put(type, specialist);
		return this;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <S> S requireSpecialist(SpecialistType<S> type) {
		final Object specialist = _specialists.get(type);
		if (specialist == null) {
			throw new IllegalStateException("No specialist " + type + " in this context");
		}
		return (S) specialist;
	}

	@Override
	public boolean is(Env env) {
		return _env == env;
	}
}
