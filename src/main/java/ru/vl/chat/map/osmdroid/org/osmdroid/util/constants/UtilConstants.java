/*
 * Declares an empty constants interface.
 */
package ru.vl.chat.map.osmdroid.org.osmdroid.util.constants;

public interface UtilConstants {
}
