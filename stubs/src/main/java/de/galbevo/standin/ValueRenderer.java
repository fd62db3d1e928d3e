// Stand-in host: a plain implementation of the server's API for this project's examples and tests.
package de.galbevo.standin;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.agency.RenderingAgent;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Renders template sources by evaluating each $CMS_VALUE(expression)$ in them; the rest is copied.
 * An expression is a name from the context, a string literal in quotes, a whole number, or
 * Class.method(arguments) on a class in the context. An unknown name gives null; null renders as
 * nothing.
 */
public class ValueRenderer implements RenderingAgent {
	private static final String START = "$CMS_VALUE(";

	@Override
	public Renderer createRenderer(String source) {
		final Map<String, Object> context = new HashMap<>();
		return new Renderer() {
			@Override
			public Renderer linkRoot(PageRef pageRef) {
				return this;
			}

			@Override
			public Renderer additionalContext(Map<String, Object> names) {
				context.putAll(names);
				return this;
			}

			// The language is ignored in this stub, so a source renders the same for every
			// language, whereas the server's renderer renders in the language set here; linkRoot
			// and webedit above and below likewise only return this.
			@Override
			public Renderer language(Language language) {
				return this;
			}

			@Override
			public Renderer redirectTemplateLogToDefaultLog() {
				return this;
			}

			@Override
			public Renderer webedit() {
				return this;
			}

			@Override
			public String render() {
				final StringBuilder out = new StringBuilder();
				int from = 0;
				// Only $CMS_VALUE(...)$ is evaluated here; any other $CMS_...$ instruction is
				// copied through as plain text, while the server's template language executes
				// those instructions and accepts far more expression forms than this parser.
				for (int start = source.indexOf(START); start >= 0; start = source.indexOf(START, from)) {
					out.append(source, from, start);
					final Expression expression = new Expression(source, start + START.length(), context);
					final Object value = expression.parse();
					from = expression.expect(")$");
					out.append(value == null ? "" : value);
				}
				out.append(source.substring(from));
				return out.toString();
			}
		};
	}

	/** Parses and evaluates one expression from a position of the source. */
	private static final class Expression {
		private final String _source;
		private final Map<String, Object> _context;
		private int _pos;

		Expression(String source, int pos, Map<String, Object> context) {
			_source = source;
			_pos = pos;
			_context = context;
		}

		int expect(String text) {
			skipSpaces();
			if (!_source.startsWith(text, _pos)) {
				throw new IllegalArgumentException("Expected " + text + " at " + _pos + " of " + _source);
			}
			return _pos += text.length();
		}

		private void skipSpaces() {
			while (_pos < _source.length() && Character.isWhitespace(_source.charAt(_pos))) {
				_pos++;
			}
		}

		Object parse() {
			skipSpaces();
			final char c = _pos < _source.length() ? _source.charAt(_pos) : ' ';
			if (c == '"' || c == '\'') {
				final int end = _source.indexOf(c, _pos + 1);
				final String literal = _source.substring(_pos + 1, end);
				_pos = end + 1;
				return literal;
			}
			final int start = _pos;
			while (_pos < _source.length() && (Character.isLetterOrDigit(_source.charAt(_pos)) || "_-#".indexOf(_source.charAt(_pos)) >= 0)) {
				_pos++;
			}
			final String word = _source.substring(start, _pos);
			if (word.matches("-?\\d+")) {
				return Integer.valueOf(word);
			}
			if (word.isEmpty()) {
				throw new IllegalArgumentException("Expression expected at " + start + " of " + _source);
			}
			if (!_source.startsWith(".", _pos)) {
				return _context.get(word);
			}
			_pos++;
			final int nameStart = _pos;
			while (_pos < _source.length() && Character.isJavaIdentifierPart(_source.charAt(_pos))) {
				_pos++;
			}
			final String method = _source.substring(nameStart, _pos);
			expect("(");
			final List<Object> arguments = new ArrayList<>();
			skipSpaces();
			if (!_source.startsWith(")", _pos)) {
				arguments.add(parse());
				for (skipSpaces(); _source.startsWith(",", _pos); skipSpaces()) {
					_pos++;
					arguments.add(parse());
				}
			}
			expect(")");
			return call(_context.get(word), word, method, arguments);
		}

		private static Object call(Object type, String name, String method, List<Object> arguments) {
			if (!(type instanceof Class)) {
				throw new IllegalArgumentException(name + " is no class in the context");
			}
			for (Method candidate : ((Class<?>) type).getMethods()) {
				if (candidate.getName().equals(method) && Modifier.isStatic(candidate.getModifiers())
					&& candidate.getParameterCount() == arguments.size()) {
					try {
						return candidate.invoke(null, arguments.toArray());
					} catch (ReflectiveOperationException | IllegalArgumentException e) {
						throw new IllegalArgumentException("Calling " + name + "." + method + arguments + " failed: " + e, e);
					}
				}
			}
			throw new IllegalArgumentException(name + " has no static method " + method + " of " + arguments.size() + " arguments");
		}
	}
}
