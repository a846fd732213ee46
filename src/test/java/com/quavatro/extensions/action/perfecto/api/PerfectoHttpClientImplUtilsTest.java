/*
 * Checks the static helpers that pick a repository key for a script name and turn JSON error
 * answers into exceptions. The key list mixes public and private keys and letter cases so that
 * each matching rule is seen on its own.
 */
package com.quavatro.extensions.action.perfecto.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quavatro.extensions.action.perfecto.data.UnloggedException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PerfectoHttpClientImplUtilsTest {
    /**
     * PUBLIC:a/Login.xml comes before the private keys, so choosing a private key for Login.xml
     * shows that private keys are tried first.
     */
    private static final List<String> KEYS = Arrays.asList("PUBLIC:a/Login.xml", "PRIVATE:b/login.xml", "PRIVATE:c/Login.xml", "PUBLIC:d/MyCheckout.xml");

    @Test
    public void privateKeysMatchFirstAndCaseSensitivelyThenAnyKeyBySuffix() throws Exception {
        // Login.xml: private keys are tried first and case-sensitively, so c/Login.xml wins over
        // b/login.xml and over the earlier public a/Login.xml.
        assertEquals("PRIVATE:c/Login.xml", PerfectoHttpClientImplUtils.getRemoteScriptKey(KEYS, "Login.xml"));
        assertEquals("PRIVATE:b/login.xml", PerfectoHttpClientImplUtils.getRemoteScriptKey(KEYS, "login.xml"));
        // LOGIN.XML matches no key in exact case, so the fallback takes the first key of any kind
        // ending with the name ignoring case, which is a/Login.xml.
        assertEquals("PUBLIC:a/Login.xml", PerfectoHttpClientImplUtils.getRemoteScriptKey(KEYS, "LOGIN.XML"));
        // checkout.xml matches only as a case-insensitive suffix of MyCheckout.xml, not as a whole
        // file name.
        assertEquals("PUBLIC:d/MyCheckout.xml", PerfectoHttpClientImplUtils.getRemoteScriptKey(KEYS, "checkout.xml"));
    }

    @Test
    public void anUnknownScriptListsTheKeysFound() {
        try {
            PerfectoHttpClientImplUtils.getRemoteScriptKey(KEYS, "Missing.xml");
            fail();
        } catch (final UnloggedException e) {
            // The message ends with the keys as printed by List.toString, in brackets and
            // separated by commas.
            assertEquals("Script \"Missing.xml\" not found. These scripts were found: " + KEYS, e.getMessage());
        }
    }

    @Test
    public void onlyANonBlankErrorMessageIsAnError() throws IOException {
        // A blank errorMessage, a JSON answer without errorMessage and a non-JSON body all pass
        // without an exception.
        PerfectoHttpClientImplUtils.throwErrorMessageAsException("{\"errorMessage\":\"  \"}");
        PerfectoHttpClientImplUtils.throwErrorMessageAsException("{\"executionId\":\"1\"}");
        PerfectoHttpClientImplUtils.throwErrorMessageAsException("<html/>");
        try {
            PerfectoHttpClientImplUtils.throwErrorMessageAsException("{\"errorMessage\":\"Wrong username or password.\"}");
            fail();
        } catch (final IOException e) {
            assertTrue(e.getMessage().endsWith("Wrong username or password."));
        }
    }
}
