package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.UUID;

/**
 * The Login project ID, a UUID shown in the Privonor dashboard.
 */
public final class LoginUuid {
    @NonNull
    private final UUID uuid;

    /**
     * Left when the string is not a UUID.
     */
    public static Either<Error, LoginUuid> parse(String uuid) {
        try {
            return Either.right(new LoginUuid(UUID.fromString(uuid)));
        } catch (Exception e) {
            return Either.left(Error.of(e, "Invalid login UUID '%s'", uuid));
        }
    }

    @NonNull
    public UUID toUuid() {
        return uuid;
    }

    /**
     * The canonical lower-case form, as the login server expects it.
     */
    @NonNull
    @Override
    public String toString() {
        return uuid.toString();
    }

    private LoginUuid(@NonNull UUID uuid) {
        this.uuid = uuid;
    }
}
