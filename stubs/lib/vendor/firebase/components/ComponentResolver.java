// Stand-in for firebase-common's component container interface (not served): hands out the
// component registered for a type.
package lib.vendor.firebase.components;

public interface ComponentResolver {
    <T> T get(Class<T> type);
}
