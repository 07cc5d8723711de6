// Stand-in for the outside Login SDK, written from this library's calls; replaces its
// com.privonor.android.login.LoginConfig.
package com.privonor.android.login;

import androidx.annotation.NonNull;

/**
 * The login project and OAuth 2.0 client that {@link XLogin} signs users in for.
 */
public final class LoginConfig {
    private final String projectId;
    private final int oauthClientId;

    private LoginConfig(@NonNull String projectId, int oauthClientId) {
        this.projectId = projectId;
        this.oauthClientId = oauthClientId;
    }

    @NonNull
    String getProjectId() {
        return projectId;
    }

    int getOauthClientId() {
        return oauthClientId;
    }

    public static final class OauthBuilder {
        private String projectId;
        private int oauthClientId;

        public OauthBuilder setProjectId(@NonNull String projectId) {
            this.projectId = projectId;
            return this;
        }

        public OauthBuilder setOauthClientId(int oauthClientId) {
            this.oauthClientId = oauthClientId;
            return this;
        }

        /**
         * @throws IllegalStateException when no project ID was set
         */
        @NonNull
        public LoginConfig build() {
            if (projectId == null || projectId.isEmpty()) {
                throw new IllegalStateException("A login project ID is required");
            }
            return new LoginConfig(projectId, oauthClientId);
        }
    }
}
