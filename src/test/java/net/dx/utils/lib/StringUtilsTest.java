/*
 * Checks that the identity-card pattern built with a null argument lists each region code followed
 * by its province name, with a semicolon on each side.
 */
package net.dx.utils.lib;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The identity-card pattern's region codes. */
public class StringUtilsTest {

    @Test
    public void hubeiAndSichuanHaveTheirOwnRegionCodes() {
        String regex = StringUtils.getIdCardRegex(null);
        assertTrue(regex.contains(";42湖北;"));
        assertTrue(regex.contains(";51四川;"));
        assertTrue(regex.contains(";41河南;"));
        assertTrue(regex.contains(";54西藏;"));
    }
}
