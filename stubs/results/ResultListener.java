/*
 * Stand-in for Google Play services' task listeners: one listener type for a task's result and
 * for its failure.
 */
package results;

public interface ResultListener {
    void onFusedResult(Object result);

    void onFusedFailure(Exception e);
}
