/*
 * Base for typed integer identifiers, whose hash and text are the raw number.
 */
package ru.vl.chat.map.common;

/**
 * An int identifier; toString gives the bare number, as stored in the database.
 */
public abstract class EntityId {

    protected final int value;

    protected EntityId(final int value) {
        this.value = value;
    }

    @Override
    public int hashCode() {
        // Equal values give equal hashes. Subclasses must supply equals themselves, because none
        // is defined here.
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
