/*
 * The ready greeting's retry (action 2): sends the greeting again.
 */
package androidx.emoji2.text;

import app.location.support.NavigationSession;

public final class q_2 implements Runnable {
    public final int action;
    public final NavigationSession session;

    public q_2(int action, NavigationSession session) {
        this.action = action;
        this.session = session;
    }

    @Override
    public void run() {
        session.sendGreeting();
    }
}
