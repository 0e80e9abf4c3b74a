/*
 * Saves a single nullable value and hands it back on restore.
 */
package ru.vl.chat.map.common.storage;

import org.jetbrains.annotations.Nullable;

public interface ObjectStorage<T> {
    void store(@Nullable T object);

    @Nullable
    T restore();
}
