// Stand-in for the mesh SDK's event base, written from the app's calls.
package com.telink.util;

/** An event of a type string. Types are compile-time constants: some callers compare them with ==. */
public class Event<T extends String> {
    private final Object sender;
    private final T type;

    public Event(Object sender, T type) {
        this.sender = sender;
        this.type = type;
    }

    public T getType() {
        return type;
    }

    public Object getSender() {
        return sender;
    }
}
