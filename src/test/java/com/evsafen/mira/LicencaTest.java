/*
 * Tests Licenca's device-code helpers: codigo turns an Android ID into a ten-character code,
 * comTraco splits it with a dash, and valida must reject a missing, truncated or badly signed key.
 */
package com.evsafen.mira;

import static org.junit.Assert.*;

import org.junit.Test;

public class LicencaTest {
    // Base32 of SHA-256("fbmira|9774d56d682e549c"), worked out apart from the code under test.
    @Test public void codigoEComTraco() {
        assertEquals("SBFANHVJWT", Licenca.codigo("9774d56d682e549c"));
        assertEquals("SBFAN-HVJWT", Licenca.comTraco("SBFANHVJWT"));
    }

    @Test public void validaRecusaNuloTextoSemChaveEAssinaturaErrada() {
        assertFalse(Licenca.valida("SBFANHVJWT", null));
        assertFalse(Licenca.valida("SBFANHVJWT", "FBMIRA-ABC"));
        StringBuilder chave = new StringBuilder("fbmira-");
        // Builds a 103-character key body from the 14-character alphabet with a space after
        // positions 0, 20, 40, 60, 80 and 100; it looks well formed but carries no real signature,
        // so valida must return false.
        for (int i = 0; i < 103; i++) chave.append("abcdefgh234567".charAt(i % 14)).append(i % 20 == 0 ? " " : "");
        assertFalse(Licenca.valida("SBFANHVJWT", chave.toString()));
    }
}
