// Replacement for the Quack JavaScript bridge (not served): the members QuickJSEngine calls, with the work
// handed to Mozilla Rhino. Results come back as Java values: null for undefined, Integer for whole numbers.
package com.koushikdutta.quack;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

public class QuackContext implements AutoCloseable {
    private final ContextFactory factory = new ContextFactory();
    private ScriptableObject scope;

    private QuackContext() {
        try (Context cx = factory.enterContext()) {
            scope = cx.initStandardObjects();
        }
    }

    public static QuackContext create() {
        return new QuackContext();
    }

    public Object evaluate(String script) {
        if (scope == null) throw new IllegalStateException("QuackContext is closed");
        try (Context cx = factory.enterContext()) {
            Object result = cx.evaluateString(scope, script, "script", 1, null);
            if (result instanceof Wrapper) return ((Wrapper) result).unwrap();
            if (result instanceof Undefined) return null;
            if (result instanceof CharSequence) return result.toString();
            if (result instanceof Number) {
                double value = ((Number) result).doubleValue();
                if (value == Math.rint(value) && Math.abs(value) <= Integer.MAX_VALUE) return (int) value;
                return value;
            }
            return result;
        }
    }

    public JavaScriptObject getGlobalObject() {
        return new JavaScriptObject();
    }

    @Override
    public void close() {
        // Only drops the scope, so later evaluate calls throw; no QuickJS context is freed, unlike
        // Quack's close.
        scope = null;
    }

    public class JavaScriptObject {
        public void set(String name, Object value) {
            try (Context cx = factory.enterContext()) {
                ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope));
            }
        }
    }
}
