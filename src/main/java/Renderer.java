import java.awt.Component;

public interface Renderer {

    void setBounds(int width, int height);

    /**
     * Both may throw any checked exception, so callers must handle Exception.
     */
    void attachCanvas(Component component, boolean flag, int width, int height) throws Exception;

    void configure(int first, int second, int third) throws Exception;

    void setVolume(byte check, int volume);

    void setPalette(int index, int[] palette);

    int getValue(int key, int check);

}
