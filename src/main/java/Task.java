/**
 * Abstract Node with an int priority; subclasses define execute and process(AudioMixer).
 */
abstract class Task extends Node {

    int priority;

    abstract void execute();

    abstract int process(AudioMixer mixer);

    public Task() {
    }
}
