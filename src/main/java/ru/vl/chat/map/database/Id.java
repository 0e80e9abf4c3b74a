/*
 * Integer key of a database record, made only through the from factories; equality compares the
 * wrapped value.
 */
package ru.vl.chat.map.database;

import ru.vl.chat.map.common.EntityId;

public final class Id extends EntityId {

    public static final Id EMPTY = new Id(0);

    private Id(final int value) {
        super(value);
    }

    @Override
    public boolean equals(final Object o) {
        return (o == this) || (o instanceof Id && ((Id) o).value == value);
    }

    public static Id from(final int integer) {
        return new Id(integer);
    }

    /**
     * Integer.parseInt throws NumberFormatException for text that is not a decimal int, such as
     * "12a".
     */
    public static Id from(final String string) {
        return new Id(Integer.parseInt(string));
    }
}
