/*
 * Immutable pair of an event's class and its payload; the Class<T> token lets a receiver check the
 * payload type at run time.
 */
package firebase.crash.internal;

/** An event delivered to a {@link CrashListener}: its type and its payload. */
public class CrashResult<T> {
    private final Class<T> type;
    private final T payload;

    public CrashResult(Class<T> type, T payload) {
        this.type = type;
        this.payload = payload;
    }

    public Class<T> getType() {
        return type;
    }

    public T getPayload() {
        return payload;
    }
}
