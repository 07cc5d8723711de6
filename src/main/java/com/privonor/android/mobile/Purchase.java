package com.privonor.android.mobile;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a single purchase object.
 */
public final class Purchase {
	private static final String FIELD_TRACKING_ID = "trackingId";
	private static final String FIELD_PURCHASE_EVENT_ID = "purchaseEventId";
	private static final String FIELD_PURCHASE_TIME = "purchaseTime";
	private static final String FIELD_ORIGIN = "origin";

	/// Indicates where the purchase came from: a live purchase,
	/// or one restored from events or from the inventory.
	public enum Origin {
		LIVE("live"),
		EVENTS_RESTORE("eventsRestore"),
		INVENTORY_RESTORE("inventoryRestore"),
		;

		private final String wireName;

		/**
		 * This yields none for any string that matches no constant, null included, because
		 * equals(null) is false.
		 */
		static Maybe<Origin> parse(String wireName) {
			return Maybe.fromOptional(Arrays.stream(values())
					.filter(value -> value.wireName.equals(wireName))
					.findFirst());
		}

		public String getWireName() {
			return wireName;
		}

		Origin(String wireName) {
			this.wireName = wireName;
		}
	}

	@Retention(RetentionPolicy.SOURCE)
	public @interface PurchaseState {
		/// Indicates the purchase has an "unspecified" state.
		/// getPurchaseState() never reports this state.
		int UNSPECIFIED_STATE = 0;

		/// Indicates the purchase was purchased.
		int PURCHASED = 1;

		/// Indicates the purchase is still in processing and
		/// is not ready for delivery yet.
		int PENDING = 2;
	}

	/**
	 * The JSON is parsed here, so malformed input throws JSONException and no Purchase is built.
	 * Getters then read from the parsed object, while the raw string is kept for getOriginalJson
	 * and equality.
	 */
	private Purchase(String json, String sig) throws JSONException {
		jsonPurchaseInfo = json;
		signature = sig;
		this.json = new JSONObject(jsonPurchaseInfo);
	}

	/**
	 * @return The original JSON representing the purchase.
	 */
	@NonNull
	public String getOriginalJson() {
		return jsonPurchaseInfo;
	}

	/**
	 * @return The signature of the purchase data.
	 */
	@NonNull
	public String getSignature() {
		return signature;
	}

	/**
	 * @return The Order ID for the purchase, or null if it is absent or empty.
	 */
	@Nullable
	public String getOrderId() {
		final String orderId = json.optString("orderId");
		return TextUtils.isEmpty(orderId) ? null : orderId;
	}

	/**
	 * @return The original Order ID for the purchase, or null if it is absent or empty.
	 */
	@Nullable
	public String getOriginalOrderId() {
		final String originalOrderId = json.optString("originalOrderId");
		return TextUtils.isEmpty(originalOrderId) ? null : originalOrderId;
	}

	/**
	 * @return The tracking ID attached to the purchase, or null if it is absent or empty.
	 */
	@Nullable
	public String getTrackingId() {
		final String trackingId = json.optString("trackingId");
		return TextUtils.isEmpty(trackingId) ? null : trackingId;
	}

	/**
	 * @return The product ID or IDs for the purchase.
	 */
	@NonNull
	public List<String> getProducts() {
		return asProductIds();
	}

	public int getQuantity() {
		return json.optInt("quantity", 1);
	}

	/**
	 * @return The application package from which the purchase originated.
	 */
	@NonNull
	public String getPackageName() {
		return json.optString("packageName");
	}

	/**
	 * @return The token that identifies the purchase.
	 */
	@NonNull
	public String getPurchaseToken() {
		return json.optString("purchaseToken");
	}

	/**
	 * @return The time the product was purchased, in milliseconds since the epoch (Jan 1, 1970).
	 */
	public long getPurchaseTime() {
		return json.optLong("purchaseTime");
	}

	/** Indicates whether the purchase was restored or is a live one. */
	@NonNull
	public Origin getOrigin() {
		// An origin that is missing or matches no wire name falls back to LIVE, so JSON written
		// without the field never counts as restored.
		return Origin.parse(json.optString(FIELD_ORIGIN)).orElse(Origin.LIVE);
	}

	/** True if the purchase was restored, otherwise false. */
	public boolean isRestored() {
		return (getOrigin() != Origin.LIVE);
	}

	@PurchaseState
	public int getPurchaseState() {
		// Note, translate the Google Play state to PURCHASED or PENDING
		final int gpsState = json.optInt("purchaseState", 1);
		// Only a stored state of 4 maps to PENDING. Every other value, and a missing field (which
		// defaults to 1), maps to PURCHASED, so UNSPECIFIED_STATE is never returned.
		return (gpsState == 4) ? PurchaseState.PENDING : PurchaseState.PURCHASED;
	}

	@Nullable
	public String getDeveloperPayload() {
		return json.optString("developerPayload");
	}

	@Nullable
	public String getExternalTransactionId() {
		// An empty externalTransactionId is treated as absent
		return NonEmptyString.of(json.optString("externalTransactionId", ""))
				.map(NonEmptyString::getString).orElse(null);
	}

	public @Nullable AccountIdentifiers getAccountIdentifiers() {
		// Empty account or profile ids are treated as absent
		@Nullable String accountId = json.optString("obfuscatedAccountId");
		if (accountId.isEmpty()) {
			accountId = null;
		}
		@Nullable String profileId = json.optString("obfuscatedProfileId");
		if (profileId.isEmpty()) {
			profileId = null;
		}
		// This is null only when both ids are missing or empty. If just one is present, the other
		// is passed as null.
		return (accountId != null) || (profileId != null) ? new AccountIdentifiers(accountId, profileId) : null;
	}

	/**
	 * @return Whether the purchase has been acknowledged.
	 */
	public boolean isAcknowledged() {
		return json.optBoolean("acknowledged", false);
	}

	/**
	 * @return Whether the subscription renews automatically. Applies to subscriptions only.
	 */
	public boolean isAutoRenewing() {
		return json.optBoolean("autoRenewing", false);
	}

	/**
	 * @return True if the purchase has no Order ID and was not restored from the inventory.
	 */
	public boolean isFree() {
		// A purchase restored from the inventory never counts as free, even when it has no Order
		// ID.
		return (getOrderId() == null)
				&& (getOrigin() != Origin.INVENTORY_RESTORE);
	}

	@Override
	public int hashCode() {
		// Hashing only the JSON stays consistent with equals, because equal purchases always share
		// the same JSON.
		return jsonPurchaseInfo.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if ((obj instanceof Purchase) == false) {
			return false;
		}
		Purchase other = (Purchase) obj;
		return (TextUtils.equals(jsonPurchaseInfo, other.getOriginalJson())
				&& TextUtils.equals(signature, other.getSignature()));
	}

	@Override
	public String toString() {
		return "Purchase. Json: " + jsonPurchaseInfo;
	}

	private @NonNull ArrayList<String> asProductIds() {
		final ArrayList<String> products = new ArrayList<>();
		// When "productIds" exists it takes precedence. If it is not an array, the result is empty
		// and "productId" is not consulted. With neither field, the list is empty.
		if (json.has("productIds")) {
			final JSONArray productIds = json.optJSONArray("productIds");
			if (productIds != null) {
				for (int i = 0; i < productIds.length(); ++i) {
					products.add(productIds.optString(i));
				}
			}
		} else if (json.has("productId")) {
			products.add(json.optString("productId"));
		}
		return products;
	}

	Maybe<String> getProduct() {
		final List<String> products = getProducts();
		return Maybe.when(!products.isEmpty(), () -> products.get(0));
	}

	Maybe<Integer> getPurchaseEventId() {
		try {
			// getInt throws when the field is missing or not numeric. Any such failure yields none
			// instead of an error.
			return Maybe.of(json.getInt(FIELD_PURCHASE_EVENT_ID));
		}
		catch (Exception ignored) {
		}
		return Maybe.none();
	}

	/* namespace */ @Nullable static UUID generateSignature(long hash, long id) {
		try {
			// The name is "hash:id". For example, hash 5 and id 7 give "5:7". The name-based UUID
			// is deterministic, so the same pair always gives the same signature.
			final String name = (hash + ":" + id);
			return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e) {
			Logger.errorD(Error.of(e, "Failed to generate a signature (partA=%d partB=%d)", hash, id));
			return null;
		}
	}

	/* namespace */ static Either<Error, Purchase> create(String productId, int quantity, Origin origin, long purchaseTime, UUID signature, Long orderId, Long originalOrderId, String developerPayload, String externalTransactionId, String obfuscatedAccountId, String obfuscatedProfileId, String trackingId, Integer purchaseEventId, String purchaseToken) {
		try {
			// A new purchase always starts unacknowledged and always carries its origin. Every
			// other field is written only when it has a value.
			final JSONObject json = new JSONObject()
					.put("acknowledged", false)
					.put(FIELD_ORIGIN, origin.getWireName());
			// A zero or negative time is left out, so getPurchaseTime reads 0.
			if (purchaseTime > 0L) {
				json.put(FIELD_PURCHASE_TIME, purchaseTime);
			}
			if (!TextUtils.isEmpty(purchaseToken)) {
				json.put("purchaseToken", purchaseToken);
			}
			if (!TextUtils.isEmpty(productId)) {
				json.put("productId", productId);
			}
			// A quantity below 1 is left out, so getQuantity reports its default of 1.
			if (quantity >= 1) {
				json.put("quantity", quantity);
			}
			if (null != orderId) {
				// Order ids are stored as numbers, but getOrderId reads them back as strings. For
				// example, 42 becomes "42".
				json.put("orderId", orderId);
			}
			if (null != originalOrderId) {
				json.put("originalOrderId", originalOrderId);
			}
			if (!TextUtils.isEmpty(developerPayload)) {
				json.put("developerPayload", developerPayload);
			}
			if (!TextUtils.isEmpty(externalTransactionId)) {
				json.put("externalTransactionId", externalTransactionId);
			}
			if (!TextUtils.isEmpty(obfuscatedAccountId)) {
				json.put("obfuscatedAccountId", obfuscatedAccountId);
			}
			if (!TextUtils.isEmpty(obfuscatedProfileId)) {
				json.put("obfuscatedProfileId", obfuscatedProfileId);
			}
			if (!TextUtils.isEmpty(trackingId)) {
				json.put(FIELD_TRACKING_ID, trackingId);
			}
			if (null != purchaseEventId) {
				json.put(FIELD_PURCHASE_EVENT_ID, purchaseEventId);
			}
			// A null signature throws here and is returned as Left, like any JSON failure.
			return Either.right(new Purchase(json.toString(), signature.toString()));
		}
		catch (Exception e) {
			return Either.left(Error.of(e, "Failed to encode a purchase token"));
		}
	}

	@NonNull static Either<BillingResult, Purchase> createForPrivonor(NonEmptyString productId, int quantity, Origin origin, long purchaseTime, UUID signatureUuid, Long orderId, Long originalOrderId, String developerPayload, String externalTransactionId, String obfuscatedAccountId, String obfuscatedProfileId, String trackingId, Integer purchaseEventId) {
		// The purchase token is built first. If deflating fails, no purchase is created. Either
		// kind of Error is converted to a BillingResult.
		return DecodedPurchaseToken.forPrivonor(productId, orderId, originalOrderId, quantity).deflate()
				.flatMapRight(purchaseToken -> Purchase.create(productId.getString(), quantity, origin, purchaseTime, signatureUuid, orderId, originalOrderId, developerPayload, externalTransactionId, obfuscatedAccountId, obfuscatedProfileId, trackingId, purchaseEventId, purchaseToken))
				.mapLeft(Error::toBillingResult);
	}

	private final JSONObject json;
	private final String jsonPurchaseInfo;
	private final String signature;
}
