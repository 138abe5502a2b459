package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime: a reply to the page, handed in by the host.
 */
public interface UniJSCallback {

    /** A one-shot reply: the page's callback is dropped after it. */
    void invoke(Object data);

    /** A reply that keeps the page's callback for more. */
    void invokeAndKeepAlive(Object data);
}
