package com.galbevo.ps.custom.interactivevideo.webedit.util;

import de.galbevo.common.base.Logging;
import de.galbevo.common.tools.Streams;
import de.galbevo.common.tools.Strings;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.webedit.server.ClientScriptOperation;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Util class to execute JavaScript in the WebEdit.
 *
 */
@SuppressWarnings("unused")
public class AsyncClientScript {
  // ----------------------------------------------------------------------------------------------------------------------------------------------------------------
  // Properties
  // ----------------------------------------------------------------------------------------------------------------------------------------------------------------

  private final SpecialistsBroker _broker;
  private final String _functionName;


  /**
   * Holds the call arguments in order as already-rendered script fragments. A JsObjectList is kept
   * as an object and only rendered through toString in perform, so objects added to it later still
   * appear.
   */
  private final List<Object> _functionParams = new LinkedList<>();

  // ----------------------------------------------------------------------------------------------------------------------------------------------------------------
  // Constructor
  // ----------------------------------------------------------------------------------------------------------------------------------------------------------------

  /**
   * A new {@link AsyncClientScript}.
   *
   * @param broker
   *     the {@link SpecialistsBroker} for the current session
   * @param functionName
   *     the name of the function to call in the WebEdit
   */
  public AsyncClientScript(final SpecialistsBroker broker, final String functionName) {
    _broker = broker;
    _functionName = functionName;
  }

  // ----------------------------------------------------------------------------------------------------------------------------------------------------------------
  // Public methods
  // ----------------------------------------------------------------------------------------------------------------------------------------------------------------

  /**
   * Add a {@link String} parameter.
   *
   * @param string
   *     the string to add
   */
  public void addStringParam(final String string) {
    // Strings are sent as atob('<base64>') so quotes or line breaks in the value cannot break the
    // generated script, e.g. "hi" becomes atob('aGk=').
    _functionParams.add(encode(string));
  }

  /**
   * Add a {@link JsObjectList} parameter.
   *
   * @return the created {@link JsObjectList}
   */
  public JsObjectList addJsObjectListParam() {
    final JsObjectList jsObjectList = new JsObjectList();
    // Registered before it is returned so that objects created on it afterwards are part of the
    // call.
    _functionParams.add(jsObjectList);
    return jsObjectList;
  }

  /**
   * Execute the JavaScript via {@link ClientScriptOperation} in the WebEdit.
   *
   * @return a {@link JsResult}
   */
  @Nullable
  public JsResult perform() {
    // "callback" becomes both the wrapper's parameter name and the first argument of the called
    // function. This mutates the parameter list. E.g. name "f" with string "x" gives
    // function(callback){f(callback,atob('eA=='))}.
    _functionParams.add(0, "callback");

    final String script = String.format("function(%s){%s(%s)}",
                                        _functionParams.get(0),
                                        _functionName,
                                        Strings.implode(_functionParams, ","));
    Logging.logInfo("Execute JavaScript: " + script, getClass());

    final Map<String, Object> result = (Map<String, Object>) _broker.requireSpecialist(OperationAgent.TYPE)
                                                                    .getOperation(ClientScriptOperation.TYPE)
                                                                    .perform(script, true);
    // A null map from the operation is passed on as null rather than an empty JsResult.
    return result == null ? null : new JsResult(result);
  }

  // ----------------------------------------------------------------------------------------------------------------------------------------------------------------
  // Static stuff
  // ----------------------------------------------------------------------------------------------------------------------------------------------------------------

  /**
   * A JavaScript object list. Use {@link #createJsObject()} to add.
   */
  public static class JsObjectList {
    private List<JsObject> _list = new LinkedList<>();

    /**
     * Private so lists only exist through addJsObjectListParam and are always part of a call.
     */
    private JsObjectList() {
    }

    /**
     * Create a new {@link JsObject}.
     *
     * @return a {@link JsObject}
     */
    public JsObject createJsObject() {
      final JsObject jsObject = new JsObject();
      _list.add(jsObject);
      return jsObject;
    }

    @Override
    public String toString() {
      // Renders e.g. "[{a:1}, {b:2}]". An empty list gives "[]".
      return '[' + Strings.implode(_list, ", ") + ']';
    }
  }

  /**
   * A simple JavaScript object. Use it to add properties. Beware: Only {@link String} and {@link Number} properties are supported.
   */
  public static class JsObject {
    private String _json = "";

    /**
     * Private so objects only exist through createJsObject and are always registered in a list.
     */
    private JsObject() {
    }

    /**
     * Add a {@link Number} property.
     *
     * @param property
     *     the name of the property
     * @param val
     *     the value of the property
     *
     * @return a {@link JsObject}
     */
    public JsObject addProperty(final String property, final Number val) {
      // Every property is prefixed with a comma, and toString drops the first one. The name is
      // inserted unquoted, so it must be a valid script identifier.
      _json += ',' + property + ':' + val;
      return this;
    }

    /**
     * Add a {@link String} property.
     *
     * @param property
     *     the name of the property
     * @param val
     *     the value of the property
     *
     * @return a {@link JsObject}
     */
    public JsObject addProperty(final String property, final String val) {
      // Only the value is base64-wrapped, not the property name.
      _json += ',' + property + ':' + encode(val);
      return this;
    }

    @Override
    public String toString() {
      // E.g. addProperty("a", 1).addProperty("b", "x") renders "{a:1,b:atob('eA==')}". With no
      // properties it gives "{}".
      return '{' + (_json.isEmpty() ? "" : _json.substring(1)) + '}';
    }
  }

  /**
   * Abstracts the channel for the results from {@link AsyncClientScript#perform()}.
   */
  public static class JsResult {
    private final Map<String, Object> _result;

    private JsResult(final Map<String, Object> result) {
      _result = result;
    }

    /**
     * Check if there is a result.
     *
     * @param name
     *     the name of the result to check for
     *
     * @return if there is a result
     */
    public boolean has(final String name) {
      return _result.containsKey(name);
    }

    /**
     * Read a {@link String} result.
     *
     * @param name
     *     the name of the result to read
     *
     * @return the result's value
     */
    public String getString(final String name) {
      return (String) _result.get(name);
    }

    /**
     * Read a {@link Integer} result.
     *
     * @param name
     *     the name of the result to read
     *
     * @return the result's value
     */
    public int getInt(final String name) {
      // Numbers arrive as Double. intValue truncates, e.g. 2.9 gives 2. A missing name fails on
      // unboxing null.
      return ((Double) _result.get(name)).intValue();
    }

    /**
     * Read a {@link Double} result.
     *
     * @param name
     *     the name of the result to read
     *
     * @return the result's value
     */
    public double getDouble(final String name) {
      // A missing name fails on unboxing null. getString instead returns null.
      return (Double) _result.get(name);
    }
  }

  private static String encode(final String string) {
    return String.format("atob('%s')", Streams.toBase64(string.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
  }
}
