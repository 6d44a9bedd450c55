/*
 * Checks that Messages.getString returns a key missing from its bundle wrapped in exclamation
 * marks rather than failing.
 */
package com.lanvebex.enosysteminfra.enosysjarstarter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MessagesTest {

    @Test
    void keyTheBundleLacksComesBackMarked()
    {
        assertEquals("!JavaChecker.NoSuchKey!", Messages.getString("JavaChecker.NoSuchKey"));
    }
}
