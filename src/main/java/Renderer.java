/*
 * Declares what an implementation must provide: bounds, attaching to an AWT Component with stereo
 * and rate, configuring, volume, palette and reading an int value.
 */
import java.awt.Component;

public interface Renderer {

    void setBounds(int guard, int handle);

    void attachCanvas(Component component, boolean stereo, int guard, int rate) throws Exception;

    void configure(int guard, int frames, int handle) throws Exception;

    void setVolume(byte check, int volume);

    void setPalette(int handle, int[] samples);

    int getValue(int guard, int handle);

}
