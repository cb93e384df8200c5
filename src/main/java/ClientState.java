/**
 * Holds loading-screen state: showLoadingProgress stores the percent here and the text in
 * OptionMenu.loadingText, then asks ClientConstants.context to repaint once it exists, so the
 * drawing code can read both; a guard other than 62 changes nothing.
 */
final class ClientState {

    static int[] contentCrcs = new int[12];
    static String user;
    static int loadingPercent;
    static int progressCount;

    /**
     * Keeps the percent and the loading text, and has the client redraw them.
     */
    static final void showLoadingProgress(int percent, int guard, String text) {
        try {
            if (guard != 62) {
                return;
            }
            progressCount++;
            loadingPercent = percent;
            OptionMenu.loadingText = text;
            if (ClientConstants.context != null) {
                ClientConstants.context.repaint();
            }
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "ClientState.showLoadingProgress(" + percent + ',' + guard + ',' + (text != null ? "{...}" : "null") + ')');
        }
    }
}
