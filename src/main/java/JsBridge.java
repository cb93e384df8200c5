import java.applet.Applet;

import netscape.javascript.JSObject;

final class JsBridge {

    /**
     * Runs only for direction -33. It calls the window's JavaScript function named by cutscene
     * with no arguments.
     */
    static final Object callJavaScript(Applet applet, byte direction, String cutscene) throws Throwable {
        try {
            if (direction != -33) {
                return null;
            }

            JSObject jso = JSObject.getWindow(applet);
            return jso.call(cutscene, null);
        } catch (RuntimeException exception) {
            throw exception;
        }

    }
}
