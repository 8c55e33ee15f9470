/*
 * Stand-in for a Google Play services task source: the side that ends its task.
 */
package tasks;

public class CompletionSource {
    public final PendingTask task = new PendingTask();

    public void setResult(Object result) {
        task.complete(result);
    }
}
