/**
 * A request to the host link. status is 0 while pending, 1 when done and 2 when it failed.
 */
final class StreamRequest {

    /**
     * Volatile, so a thread polling it sees the host link's update.
     */
    volatile int status = 0;
    volatile Object result;
}
