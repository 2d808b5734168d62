// Stand-in for firebase-common's component container interface (not served pre-AndroidX): hands out the
// component registered for a type.
package com.google.firebase.components;

public interface ComponentContainer {
    <T> T get(Class<T> type);
}
