/*
 * Copies an installment plan's two commitment payment counts out of a JSON object once, at
 * construction; optInt also gives 0 for a value it cannot turn into an int.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Installment plan of a subscription offer. Missing counts read as 0.
 */
final class InstallmentPlanDetails {
    private final int commitmentPaymentsCount;
    private final int subsequentCommitmentPaymentsCount;

    InstallmentPlanDetails(@NonNull JSONObject json) {
        commitmentPaymentsCount = json.optInt("commitmentPaymentsCount");
        subsequentCommitmentPaymentsCount = json.optInt("subsequentCommitmentPaymentsCount");
    }
}
