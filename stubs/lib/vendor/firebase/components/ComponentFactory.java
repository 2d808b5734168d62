// Stand-in for firebase-common's component factory interface (not served).
package lib.vendor.firebase.components;

public interface ComponentFactory {
    Object create(ComponentResolver resolver);
}
