/*
 * Checks that running App's main prints Hello World!, capturing standard output in a buffer.
 */
package com.selretec;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AppTest {
    @Test
    public void printsGreeting() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            App.main(new String[0]);
        } finally {
            // Restored in finally so that a throwing main does not leave System.out redirected for
            // later tests.
            System.setOut(out);
        }
        assertEquals("Hello World!", buffer.toString().trim());
    }
}
