/*
 * Keeps the last stored value in a field for this object's lifetime; restore returns null until
 * store is called.
 */
package ru.vl.chat.map.common.storage;

import org.jetbrains.annotations.Nullable;

public class ObjectInMemoryStorage<T> implements ObjectStorage<T> {

    private @Nullable T storage = null;

    @Override
    public void store(@Nullable final T object) {
        storage = object;
    }

    @Nullable
    @Override
    public T restore() {
        return storage;
    }
}
