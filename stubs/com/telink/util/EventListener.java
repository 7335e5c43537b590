// Stand-in for the mesh SDK's event listener, written from the app's calls.
package com.telink.util;

public interface EventListener<T extends String> {
    void performed(Event<T> event);
}
