/*
 * Sends one value to a list of ObjectStorage back ends and reads it from the first back end that
 * has one. store writes to each back end in list order. restore stops at the first non-null
 * result, and returns null if every back end is empty or the list is.
 */
package ru.vl.chat.map.common.storage;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class ObjectCompositeStorage<T> implements ObjectStorage<T> {

    private final List<ObjectStorage<T>> storages;

    public ObjectCompositeStorage(final List<ObjectStorage<T>> storages) {
        this.storages = storages;
    }

    @Override
    public void store(@Nullable final T object) {
        for (ObjectStorage<T> storage : storages) {
            storage.store(object);
        }
    }

    @Nullable
    @Override
    public T restore() {
        T result = null;
        for (ObjectStorage<T> storage : storages) {
            result = storage.restore();
            if (result != null) break;
        }
        return result;
    }
}
