/**
 * A sound: signed 8-bit samples and the rate they were made at.
 */
final class SoundClip {

    /**
     * SoundPlayer stops the clip once its position reaches this length.
     */
    byte[] samples;
    int sampleRate;
}
