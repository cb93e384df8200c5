/**
 * Node.prepare zeroes load before each level pass.
 */
final class AudioChannel {

    /**
     * What the level pass has mixed for this channel so far.
     */
    int load;
}
