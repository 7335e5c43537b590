/*
 * Declares a generic indexed store: add singly, at an index or in bulk; find by element, field
 * value or index; remove, count and clear.
 */
package tw.com.alvovik.light.model;

import java.util.List;

public interface DataStorage<E> {
    void add(E data);

    void add(E data, int index);

    void add(List<E> data);

    boolean contains(E data);

    boolean contains(String field, Object itemValue);

    E get(String field, Object itemValue);

    List<E> get();

    E get(int index);

    void remove(int index);

    void remove(E data);

    int size();

    boolean isEmpty();

    void clear();
}
