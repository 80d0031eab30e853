package core;

/**
 * Stand-in for the calling SDK's request id counter.
 */
public class RequestIdCounter {
    public static final Object lock = new Object();
    public static int requestId;
}
