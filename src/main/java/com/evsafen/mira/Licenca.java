/*
 * Derives a short per-device code and checks activation keys against it offline. codigo hashes an
 * identifier with SHA-256 and keeps ten Base32 characters. valida takes the key's 103 Base32
 * characters and decodes them into a 64-byte raw r||s signature. It rewraps that signature as DER
 * through der and inteiro, then verifies it with the embedded P-256 public key over a prefixed
 * UTF-8 message.
 */
package com.evsafen.mira;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validação offline da chave com assinatura ECDSA P-256.
 */
final class Licenca {
    private static final String ALFABETO = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final String PUBLICA = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEGqMY2W5e7eT92r6g3NGO4L0hyduTJKud8mfxE+sPlMkXo61v2CRepNAA+zbdI8fm4+6uN6e2SzGQqM08GMSr1A==";
    /**
     * The 103 characters carry 515 bits, enough for the 512 bits of a 64-byte signature; deBase32
     * drops the 3 spare bits.
     */
    private static final Pattern CHAVE = Pattern.compile("FBMIRA-([A-Z2-7]{103})");

    private Licenca() {}

    static String codigo(String idAparelho) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(("fbmira|" + idAparelho).getBytes(StandardCharsets.UTF_8));
            // SHA-256 gives 32 bytes, which base32 turns into 52 characters; only the first 10 (50
            // bits) form the code.
            return base32(hash).substring(0, 10);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Expects at least five characters; a ten-character code such as ABCDEFGHIJ becomes
     * ABCDE-FGHIJ.
     */
    static String comTraco(String codigo) { return codigo.substring(0, 5) + "-" + codigo.substring(5); }

    static boolean valida(String idAparelho, String chaveDigitada) {
        if (chaveDigitada == null) return false;
        // Lowercase letters and spaces or line breaks in a pasted key are tolerated, and find then
        // accepts the key anywhere inside surrounding text.
        String limpa = chaveDigitada.toUpperCase().replaceAll("\\s+", "");
        Matcher m = CHAVE.matcher(limpa);
        if (!m.find()) return false;
        try {
            PublicKey pub = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLICA)));
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initVerify(pub);
            sig.update(("FBMIRA1|" + idAparelho).getBytes(StandardCharsets.UTF_8));
            return sig.verify(der(deBase32(m.group(1))));
        } catch (Exception e) {
            // A malformed key, a bad signature encoding or a provider failure all count as an
            // invalid key instead of propagating.
            return false;
        }
    }

    private static String base32(byte[] dados) {
        StringBuilder sb = new StringBuilder();
        int buffer = 0, bits = 0;
        for (byte b : dados) {
            buffer = (buffer << 8) | (b & 0xFF);
            bits += 8;
            // Emits every complete 5-bit group from the top of the pending bits; at most 12 bits
            // are pending, so bits shifted out of the int never matter.
            for (; bits >= 5; bits -= 5) sb.append(ALFABETO.charAt((buffer >> (bits - 5)) & 31));
        }
        // Leftover bits are padded on the right with zeros, as in unpadded RFC 4648 Base32.
        if (bits > 0) sb.append(ALFABETO.charAt((buffer << (5 - bits)) & 31));
        return sb.toString();
    }

    private static byte[] deBase32(String texto) {
        byte[] out = new byte[64];
        int buffer = 0, bits = 0, i = 0;
        // Stops once 64 bytes are filled, so with 103 input characters the last 3 bits are
        // ignored; shorter input leaves trailing zero bytes.
        for (int c = 0; c < texto.length() && i < out.length; c++) {
            buffer = (buffer << 5) | ALFABETO.indexOf(texto.charAt(c));
            bits += 5;
            if (bits >= 8) { out[i++] = (byte) ((buffer >> (bits - 8)) & 255); bits -= 8; }
        }
        return out;
    }

    // Converte a assinatura bruta r||s (64 bytes) para o formato DER SEQUENCE { INTEGER r, INTEGER s }.
    private static byte[] der(byte[] raw) {
        byte[] r = inteiro(raw, 0), s = inteiro(raw, 32);
        byte[] out = new byte[2 + r.length + s.length];
        // The short-form DER length always fits: each INTEGER is at most 35 bytes, so the content
        // never exceeds 70.
        out[0] = 48; out[1] = (byte) (r.length + s.length);
        System.arraycopy(r, 0, out, 2, r.length);
        System.arraycopy(s, 0, out, 2 + r.length, s.length);
        return out;
    }

    private static byte[] inteiro(byte[] raw, int offset) {
        int start = offset, end = offset + 32;
        while (start < end - 1 && raw[start] == 0) start++;
        // A 0x00 is prepended when the top bit is set so DER reads the value as positive; for
        // example, 32 bytes starting 0x00 0x85 lose the zero and then gain the pad, giving tag 2,
        // length 32, then 0x00 0x85 and the other 30 bytes.
        int pad = (raw[start] & 0x80) != 0 ? 1 : 0;
        byte[] out = new byte[2 + pad + end - start];
        out[0] = 2; out[1] = (byte) (pad + end - start);
        System.arraycopy(raw, start, out, 2 + pad, end - start);
        return out;
    }
}
