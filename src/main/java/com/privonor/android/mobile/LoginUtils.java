package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.Locale;

/**
 * Login-related definitions shared by the authenticators and the login server calls.
 */
final class LoginUtils {

    /**
     * A social login provider, named as in the login server's paths and in the "provider" claim of
     * a social JWT.
     */
    enum SocialProvider {
        BABKA("babka"),
        PRIVONOR("privonor"),
        ;

        @NonNull
        private final String name;

        SocialProvider(@NonNull String name) {
            this.name = name;
        }

        @NonNull
        public String getName() {
            return name;
        }

        /**
         * Matches the name case-insensitively; an unknown or null name is a Left.
         */
        static Either<Error, SocialProvider> parse(String name) {
            if (name != null) {
                final String lowerCaseName = name.toLowerCase(Locale.ROOT);
                for (SocialProvider provider : values()) {
                    if (provider.name.equals(lowerCaseName)) {
                        return Either.right(provider);
                    }
                }
            }
            return Either.left(Error.of("Unknown social provider '%s'", name));
        }
    }

    private LoginUtils() {
    }
}
