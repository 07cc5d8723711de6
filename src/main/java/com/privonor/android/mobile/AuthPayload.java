package com.privonor.android.mobile;

/**
 * The outcome of a successful authentication. A plain payload re-uses the token of an earlier
 * authentication; {@link WithNewToken} carries a token that was obtained or refreshed just now, so
 * the subsystems that hold the token must be (re)initialised with it.
 */
class AuthPayload
{
    public final AuthenticatorWithToken authenticatorWithToken;

    AuthPayload(AuthenticatorWithToken authenticatorWithToken)
    {
        this.authenticatorWithToken = authenticatorWithToken;
    }

    static final class WithNewToken extends AuthPayload
    {
        WithNewToken(AuthenticatorWithToken authenticatorWithToken)
        {
            super(authenticatorWithToken);
        }
    }
}
