// Stand-in for ImmersionBar (com.gyf.barlibrary, not served by any registry). The app only keeps
// a field of this type, never assigned, and destroys it if set: this replacement holds no state,
// so there is nothing to release.
package com.gyf.barlibrary;

public class ImmersionBar {
    public void destroy() {
    }
}
