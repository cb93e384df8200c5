import java.applet.Applet;

import netscape.javascript.JSObject;

final class JsBridge {

    /**
     * Runs only for guard -33. It calls the window's JavaScript function named by functionName
     * with no arguments.
     */
    static final Object callJavaScript(Applet applet, byte guard, String functionName) throws Throwable {
        try {
            if (guard != -33) {
                return null;
            }

            return JSObject.getWindow(applet).call(functionName, null);
        } catch (RuntimeException exception) {
            throw exception;
        }

    }
}
