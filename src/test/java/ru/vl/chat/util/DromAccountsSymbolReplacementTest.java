/*
 * Checks that escaping an account name removes every reserved JID character and that unescaping
 * gives back exactly the same name.
 */
package ru.vl.chat.util;

import org.junit.Test;

import static org.junit.Assert.*;

public class DromAccountsSymbolReplacementTest {

    @Test
    public void escapedNameHasNoJidSymbolsAndComesBack() {
        // Ends in backslash sequences, which the round trip must give back exactly as typed.
        String name = "Ivan P. \"road\" & co's <a/b:c>@home \\ 5c\\20";
        String escaped = DromAccountsSymbolReplacement.replaceAccountSymbolsToUnicode(name);
        assertFalse(escaped.matches(".*[ \"&'/:<>@].*"));
        assertEquals(name, DromAccountsSymbolReplacement.unreplaceAccountSymbolsToUnicode(escaped));
    }
}
