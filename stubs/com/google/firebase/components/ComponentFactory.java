// Stand-in for firebase-common's component factory interface (not served pre-AndroidX).
package com.google.firebase.components;

public interface ComponentFactory {
    Object create(ComponentContainer container);
}
