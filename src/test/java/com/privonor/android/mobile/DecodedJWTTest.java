/*
 * Tests DecodedJWT.parse on tokens built by hand. segment encodes text as URL-safe Base64 without
 * padding, and token joins an alg none header, the payload and a literal signature, so only the
 * payload varies. The tests read expiry and social claims from parsed tokens, and errorOf reads
 * the message of a failed parse.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecodedJWTTest {
    private static String segment(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String token(String payloadJson) {
        return segment("{\"alg\":\"none\"}") + "." + segment(payloadJson) + ".sig";
    }

    private static String errorOf(String token) {
        return DecodedJWT.parse(token).getLeft().message;
    }

    @Test
    public void readsExpiryFromUnpaddedUrlSafePayload() {
        // "??>" encodes to "Pz8-" in the URL-safe alphabet, so this payload needs '-' or '_'.
        final String payload = "{\"exp\":1700000000,\"n\":\"??>?\"}";
        // Checks the premise that this payload's encoding really contains a URL-safe character.
        assertTrue(segment(payload).matches(".*[-_].*"));
        final DecodedJWT jwt = DecodedJWT.parse(token(payload)).getRightOrThrow();
        // exp is in seconds: 1700000000 becomes the ExpiryTime for that many seconds after the
        // epoch.
        assertEquals(Maybe.of(ExpiryTime.ofEpochSecs(1_700_000_000L)), jwt.getExpiryTime());
        assertTrue(jwt.getSocial().isNone());
    }

    @Test
    public void expiryKeepsZeroAndDropsNegativeOrMissing() {
        // Zero is a real expiry at the epoch, while a negative or non-numeric exp yields none
        // instead of failing the parse.
        assertEquals(Maybe.of(ExpiryTime.ofEpochMillis(0)),
                DecodedJWT.parse(token("{\"exp\":0}")).getRightOrThrow().getExpiryTime());
        assertTrue(DecodedJWT.parse(token("{\"exp\":-5}")).getRightOrThrow().getExpiryTime().isNone());
        assertTrue(DecodedJWT.parse(token("{\"exp\":\"soon\"}")).getRightOrThrow().getExpiryTime().isNone());
    }

    @Test
    public void readsSocialClaimsCaseInsensitively() {
        final DecodedJWT.Social social = DecodedJWT.parse(token(
                "{\"type\":\"SOCIAL\",\"provider\":\"Babka\",\"social_access_token\":\"at\",\"social_refresh_token\":\"\"}"))
                .getRightOrThrow().getSocial().get();
        // "SOCIAL" and "Babka" still match in spite of their case, and the empty refresh token
        // counts as absent.
        assertEquals(LoginUtils.SocialProvider.BABKA, social.getProvider());
        assertEquals("at", social.getToken().get().getValue().toString());
        assertTrue(social.getRefreshToken().isNone());
    }

    @Test
    public void socialIsAbsentWithoutSocialTypeOrKnownProvider() {
        // A social claim needs type social and a provider it knows; a wrong type, an unknown
        // provider or no provider each give none.
        assertTrue(DecodedJWT.parse(token("{\"type\":\"user\",\"provider\":\"privonor\"}"))
                .getRightOrThrow().getSocial().isNone());
        assertTrue(DecodedJWT.parse(token("{\"type\":\"social\",\"provider\":\"other\"}"))
                .getRightOrThrow().getSocial().isNone());
        assertTrue(DecodedJWT.parse(token("{\"type\":\"social\"}"))
                .getRightOrThrow().getSocial().isNone());
    }

    @Test
    public void rejectsMalformedTokens() {
        // Null and empty fail first. One segment, or two segments, is a format error. A payload
        // that is a JSON array, is not JSON at all, or is not Base64 is a decode error.
        assertEquals("Invalid raw token string.", errorOf(null));
        assertEquals("Invalid raw token string.", errorOf(""));
        assertEquals("Invalid JWT format.", errorOf("headeronly"));
        assertEquals("Invalid JWT format.", errorOf(segment("{}") + "."));
        assertEquals("Failed to decode JWT payload.", errorOf("h." + segment("[1,2]") + ".s"));
        assertEquals("Failed to decode JWT payload.", errorOf("h." + segment("not json") + ".s"));
        assertEquals("Failed to decode JWT payload.", errorOf("h.*!*.s"));
    }
}
