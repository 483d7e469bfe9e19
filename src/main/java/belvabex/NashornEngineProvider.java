/*
 * Builds a Nashorn script engine by reflection on the standalone factory class, so nothing here
 * names Nashorn types at compile time. The first call learns whether getScriptEngine accepts the
 * option string and records it in supportsOptions; later calls reuse that answer.
 */
package belvabex;

import java.lang.reflect.Method;

import javax.script.ScriptEngine;

public final class NashornEngineProvider extends ScriptEngineHolder {
    
    private Boolean supportsOptions = null;
    private Class engineClass = null;
    
    public NashornEngineProvider() throws ClassNotFoundException {
        super();
        engineClass = Class.forName("org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory");
    }
    
    @Override
    protected final void createScriptEngine() {
        try {
            Method method = engineClass.getDeclaredMethod("getScriptEngine", new Class[]{String[].class});
            // Null means not yet probed. If the call with the option fails, the engine is made
            // with an empty option; if that also fails, the outer catch prints it, supportsOptions
            // stays null and the next call probes again.
            if (supportsOptions == null) {
                try {
                    engine = (ScriptEngine) method.invoke(engineClass.newInstance(), new Object[]{new String[] {"-ot=true"}});
                    supportsOptions = Boolean.TRUE;
                } catch (Exception ex) {
                    engine = (ScriptEngine) method.invoke(engineClass.newInstance(), new Object[]{new String[] {""}}); //no optims to use
                    supportsOptions = Boolean.FALSE;
                }
            } else {
                if (supportsOptions) {
                    engine = (ScriptEngine) method.invoke(engineClass.newInstance(), new Object[]{new String[] {"-ot=true"}});
                } else {
                    engine = (ScriptEngine) method.invoke(engineClass.newInstance(), new Object[]{new String[] {""}}); //no optims to use
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
