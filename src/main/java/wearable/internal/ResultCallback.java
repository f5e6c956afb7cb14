/*
 * Keeps the ResultReceiver it was built with as owner for a listener notification. Its b method
 * does nothing.
 */
package wearable.internal;

final class ResultCallback implements X1.j_2.b_2 {

    final ResultReceiver owner;

    ResultCallback(ResultReceiver owner) {
        this.owner = owner;
    }

    @Override
    public final void a(Object o) {
        android.support.v4.media.session.b_2.a(o);
        throw null;
    }

    @Override
    public final void b() {
    }
}
