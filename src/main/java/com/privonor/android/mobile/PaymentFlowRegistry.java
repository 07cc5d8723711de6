/*
 * Records the active payment flows for the whole process, kept in registration order under one
 * lock and matched by nonce against incoming redirects. Only the oldest registered flow is
 * compared, so a redirect for a later flow matches only after the earlier ones are unregistered.
 */
package com.privonor.android.mobile;

import java.util.ArrayDeque;
import java.util.Deque;

final class PaymentFlowRegistry {
  static final String REDIRECT_SCHEME = "app";
  static final String REDIRECT_HOST_PREFIX = "xpayment.";
  static final String REDIRECT_NONCE_PARAM = "__xrn";

  enum NonceType {
    TAGGED, NON_TAGGED
  }

  /**
   * Static, so it reads false in a freshly started process until markProcessAlive runs.
   */
  private static volatile boolean processAlive;

  private static final Object activeFlowsLock = new Object();
  private static final Deque<ActiveFlow> activeFlows = new ArrayDeque<>();

  public static void markProcessAlive() {
    processAlive = true;
  }

  public static boolean isProcessAlive() {
    return processAlive;
  }

  public static boolean isPaymentFlowActive() {
    synchronized (activeFlowsLock) {
      return !activeFlows.isEmpty();
    }
  }

  public static void registerPayment(String nonce, NonceType type) {
    synchronized (activeFlowsLock) {
      activeFlows.addLast(new ActiveFlow(nonce, type));
    }
  }

  public static void unregisterPayment(String nonce) {
    synchronized (activeFlowsLock) {
      // Removes every flow with this nonce, including a nonce registered more than once.
      activeFlows.removeIf(flow -> flow.nonce.equals(nonce));
    }
  }

  public static boolean hasTaggedActivePayment(String nonce) {
    synchronized (activeFlowsLock) {
      final var flow = activeFlows.peekFirst();
      return flow != null &&
          flow.type == NonceType.TAGGED &&
          flow.nonce.equals(nonce);
    }
  }

  /**
   * Ignores nonces and is true whenever the oldest flow is non-tagged.
   */
  public static boolean hasNonTaggedActivePayment() {
    synchronized (activeFlowsLock) {
      final var flow = activeFlows.peekFirst();
      return flow != null && flow.type == NonceType.NON_TAGGED;
    }
  }

  private PaymentFlowRegistry() {
  }

  private static final class ActiveFlow {
    public final String nonce;
    public final NonceType type;

    ActiveFlow(String nonce, NonceType type) {
      this.nonce = nonce;
      this.type = type;
    }
  }
}
