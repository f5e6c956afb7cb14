/*
 * Handles a notification that carries a MessageListenerInfo. a passes its argument to b_2.a and
 * then calls deliverTo(null) on the info, while b does nothing.
 */
package wearable.internal;

final class NullResultCallback implements X1.j_2.b_2 {

    final MessageListenerInfo info;

    NullResultCallback(MessageListenerInfo info) {
        this.info = info;
    }

    @Override
    public final void a(Object o) {

        android.support.v4.media.session.b_2.a(o);
        info.deliverTo(null);
    }

    @Override
    public final void b() {
    }
}
