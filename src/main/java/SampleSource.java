/**
 * Abstract Node that supplies samples. mixSamples writes into output through fillSamples while the
 * volatile active flag is true; otherwise it calls only skipSamples with the count and leaves
 * output untouched. getMaxLevel returns 255 unless a subclass overrides it.
 */
abstract class SampleSource extends Node {

    AudioChannel owner;

    int getMaxLevel() {
        return 255;
    }

    SampleSource nextSource;
    int level;
    volatile boolean active = true;

    abstract int getAvailable();

    abstract void fillSamples(int[] samples, int offset, int count);

    final void mixSamples(int[] output, int offset, int count) {
        if (active)
            fillSamples(output, offset, count);
        else
            skipSamples(count);
    }

    abstract void skipSamples(int count);

    abstract SampleSource firstChild();

    public SampleSource() {
    }

    abstract SampleSource nextChild();
}
