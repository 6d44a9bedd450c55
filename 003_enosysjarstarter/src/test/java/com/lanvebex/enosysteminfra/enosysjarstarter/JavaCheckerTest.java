/*
 * Runs the shared checker tests through the seven-argument isSupported, with messages naming
 * 17.0.3.
 */
package com.lanvebex.enosysteminfra.enosysjarstarter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The shared checker tests on this part's JavaChecker, which part 002 runs too. */
class JavaCheckerTest extends AbstractJavaCheckerTest
{
    @Override
    boolean isSupported(String os, String vendor, String version)
    {
        // The full version is the version with +7 appended, with 64 for both bit modes.
        return JavaChecker.isSupported(os, vendor, version, version + "+7", "64", "64", false);
    }

    @Override
    String display()
    {
        return "17.0.3";
    }

    @Test
    void everyJava17UpdatePasses()
    {
        // Here even 17.0.1 and plain 17 pass, below the 17.0.3 the messages name.
        assertTrue(isSupported("Linux", "Oracle Corporation", "17.0.1"));
        assertTrue(isSupported("Windows 10", "Oracle Corporation", "17"));
    }
}
