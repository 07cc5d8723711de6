package com.privonor.android.mobile;

/**
 * Identifier of a project in the Privonor publisher account.
 */
public final class ProjectId {
    public final int value;

    public ProjectId(int value) {
        this.value = value;
    }
}
