/*
 * Runs scripts through QuickJSEngine and checks both the values they return and the error messages
 * its listeners receive, which are collected in order into a list.
 */
package com.draratix.android.sdk.core.js;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric: Log.e needs it, and Rhino reads android.os.Build once android-all is on the classpath.
@RunWith(RobolectricTestRunner.class)
public class QuickJSEngineTest {
    private final QuickJSEngine engine = new QuickJSEngine();
    private final List<String> errors = new ArrayList<>();

    {
        // The instance initializer registers the listener before each test method. JUnit makes a
        // new instance for every test, so each test starts with a fresh engine and an empty list.
        engine.getListeners().add(error -> errors.add(error.getMessage()));
    }

    @Test
    public void evaluatesScriptsAndReadsGlobals() {
        // assertEquals compares against a boxed Integer, so a whole-number result has to come back
        // as an Integer, not a Double.
        assertEquals(3, engine.evaluateForResponse("1 + 2"));

        engine.setGlobal("app", Map.of("name", "Dragon"));
        // A Java Map set as a global is read through its get method, not through JavaScript
        // property access.
        assertEquals("Dragon", engine.evaluateForResponse("app.get('name')"));

        engine.evaluate("var n = 20; n = n + 1;");
        assertEquals(21, engine.evaluateForResponse("n"));
        assertEquals(List.of(), errors);
    }

    @Test
    public void scriptErrorsAndClosedEngineReachListeners() {
        engine.evaluate("throw new Error('boom')");
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("boom"));

        // A failing evaluateForResponse both reports to the listeners and returns null.
        assertNull(engine.evaluateForResponse("missing()"));
        assertEquals(2, errors.size());
        assertTrue(errors.get(1), errors.get(1).contains("missing"));

        engine.close();
        // After close, each call reports one error. These two calls bring the total from two to
        // four.
        engine.evaluate("var a = 1;");
        assertNull(engine.evaluateForResponse("1 + 2"));
        assertEquals(4, errors.size());
    }
}
