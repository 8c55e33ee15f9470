/*
 * The ready greeting's retry (action 2): sends the greeting again.
 */
package app.location.support;

public final class GreetingRetry implements Runnable {
    public final int action;
    public final NavigationSession session;

    public GreetingRetry(int action, NavigationSession session) {
        this.action = action;
        this.session = session;
    }

    @Override
    public void run() {
        session.sendGreeting();
    }
}
