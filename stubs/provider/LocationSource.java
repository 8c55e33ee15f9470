/*
 * Stand-in for the browser helper's location source: started with the callback that receives its
 * fixes, and stopped.
 */
package provider;

public interface LocationSource {
    void start(LocationResultCallback callback, boolean highAccuracy);

    void stop();
}
