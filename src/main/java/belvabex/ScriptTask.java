/*
 * Evaluates a script text in the background on the shared engine, which is created on first use,
 * and returns the value of the evaluation as the task result.
 */
package belvabex;

import javax.script.ScriptException;
import javax.swing.JFrame;

/**
 * Evaluates a user script with the Nashorn engine.
 */
final class ScriptTask extends BackgroundTask {

    private String script;

    ScriptTask(JFrame[] frames, String script) {
        super(frames);
        this.script = script;
    }

    @Override
    protected Object compute() throws ScriptException {
        return BelvaBex.scriptEngineHolder.getEngine().eval(script);
    }
}
