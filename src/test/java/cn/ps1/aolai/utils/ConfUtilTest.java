/*
 * Pins the values that ConfUtil's static settings hold in this test setup, and what getParam and
 * getValid return for a few keys.
 */
package cn.ps1.aolai.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ConfUtilTest {

    @Test
    void settingsComeFromTheBundlesWithDefaults() {
        assertEquals("demo", ConfUtil.APP_CODE);
        assertEquals(5000, ConfUtil.HTTP_TIMEOUT);
        assertArrayEquals(new String[] { "ZH", "EN", "JA" }, ConfUtil.I18N_LOCALES);
        assertEquals("www.host.example", ConfUtil.APP_KEY);
        assertEquals("d09023d3f767314c157f6d6b0d91e719", ConfUtil.ENC_KEY);
        assertEquals(7200, ConfUtil.CACHE_TIME);
        // The leading space is part of the value.
        assertEquals(" regexp", ConfUtil.REGEXP);
        assertEquals("20", ConfUtil.getParam("page.rows"));
        assertEquals("^\\w+$", ConfUtil.getValid("userId"));
        // getParam gives an empty string for app.code even though APP_CODE holds demo.
        assertEquals("", ConfUtil.getParam("app.code"));
    }
}
