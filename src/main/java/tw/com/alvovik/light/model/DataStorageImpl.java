/*
 * Gives DataStorage a reusable list-backed base for any element type. Elements live in one
 * ArrayList. Single-element adds skip duplicates by equals, but the list add and indexed access do
 * not. contains(String, Object) and get(String, Object) look up a public field by name through
 * reflection and compare its value with equals.
 */
package tw.com.alvovik.light.model;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class DataStorageImpl<E>  implements DataStorage<E>{

    protected List<E> data = new ArrayList<>();

    @Override
    public void add(E data) {
        if (!contains(data)) {
            this.data.add(data);
        }
    }

    @Override
    public void add(E data, int index) {
        if (!this.contains(data)) {
            this.data.add(0, data);
        }
    }

    /**
     * Adds every element without the duplicate check that the single-element add performs.
     */
    @Override
    public void add(List<E> data) {
        this.data.addAll(data);
    }

    @Override
    public boolean contains(E data) {
        return this.data.contains(data);
    }

    @Override
    public boolean contains(String field, Object itemValue) {

        // getField finds only public fields, including inherited ones. An item that lacks the
        // field, or whose field cannot be read, is skipped silently and the search goes on. A null
        // value matches only a null itemValue.
        for (E item : this.data) {
            try {
                Field itemField = item.getClass().getField(field);
                Object value = itemField.get(item);
                if (value == null ? itemValue == null : value.equals(itemValue)) {
                    return true;
                }
            } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
            }
        }

        return false;
    }

    @Override
    public E get(String field, Object itemValue) {
        for (E item : this.data) {
            try {
                Field itemField = item.getClass().getField(field);
                Object value = itemField.get(item);
                if (value == null ? itemValue == null : value.equals(itemValue)) {
                    return item;
                }
            } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
            }
        }

        return null;
    }

    @Override
    public List<E> get() {
        // Returns the backing list itself, so changes made through it change this storage.
        return data;
    }

    @Override
    public E get(int index) {
        return data.get(index);
    }

    @Override
    public void remove(int index) {
        // Out-of-range indexes are ignored instead of throwing.
        if (index >=0 && index < data.size())
            data.remove(index);
    }

    @Override
    public void remove(E data) {
        this.data.remove(data);
    }

    @Override
    public int size() {
        return this.data.size();
    }

    @Override
    public boolean isEmpty() {
        return this.data.isEmpty();
    }

    @Override
    public void clear() {
        this.data.clear();
    }
}
