package belvabex;

import javax.script.ScriptEngine;

/**
 * Holds the script engine, created on first use.
 */
public abstract class ScriptEngineHolder {

    protected ScriptEngine engine;

    protected abstract void createScriptEngine();

    public ScriptEngine getEngine() {
        // createScriptEngine must assign engine, otherwise null is returned.
        if (engine == null) {
            createScriptEngine();
        }
        return engine;
    }
}
