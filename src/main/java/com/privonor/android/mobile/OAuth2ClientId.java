package com.privonor.android.mobile;

/**
 * The ID of an OAuth 2.0 client configured for the Login project.
 */
public final class OAuth2ClientId {
    private final int id;

    public static OAuth2ClientId of(int id) {
        return new OAuth2ClientId(id);
    }

    public int toInteger() {
        return id;
    }

    private OAuth2ClientId(int id) {
        this.id = id;
    }
}
