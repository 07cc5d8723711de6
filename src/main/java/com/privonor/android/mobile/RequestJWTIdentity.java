/*
 * Builds a validated pair of device name and device ID for a JWT request. Each public factory
 * chooses where the name and raw ID come from, then hands both to createIdentity. createIdentity
 * parses the name first and parses the ID only if the name is accepted, so when both are bad the
 * name's error is the one returned. DeviceName and DeviceId trim their input and enforce length
 * bounds, so every identity made through these factories holds only in-range values.
 */
package com.privonor.android.mobile;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;

import java.security.SecureRandom;
import java.util.UUID;

public final class RequestJWTIdentity {
	@NonNull public static Either<Error, RequestJWTIdentity> withDeviceId(@NonNull Context context) {
		final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A missing ANDROID_ID becomes an error here rather than reaching DeviceId.parse, which
		// would call trim on null.
		if (androidId == null) {
			return Either.left(Error.of("The device reports no identifier to derive a device ID from"));
		}
		// The manufacturer and model joined by a space form the name; it is still trimmed and
		// length-checked by DeviceName.parse.
		return createIdentity(Build.MANUFACTURER + " " + Build.MODEL, androidId);
	}

	@NonNull public static Either<Error, RequestJWTIdentity> withUuid() {
		return createIdentity(UUID.randomUUID().toString(), randomDeviceId());
	}

	private static String randomDeviceId() {
		// The %016x format zero-pads to exactly 16 hex digits (255 gives 00000000000000ff), and a
		// negative long prints as 16 two's-complement digits, so the result always meets
		// DeviceId.MIN_LENGTH.
		return String.format("%016x", new SecureRandom().nextLong());
	}

	@NonNull public static Either<Error, RequestJWTIdentity> withCustomId(@NonNull String deviceId) {
		return createIdentity("EXTERNAL_CUSTOM_DEVICE_ID", deviceId);
	}

	@NonNull private static Either<Error, RequestJWTIdentity> createIdentity(String deviceName, String deviceId) {
		Logger.debug("Creating an identity for JWT request:\n  DeviceName: %s\n  DeviceId: %s", deviceName, deviceId);
		return DeviceName.parse(deviceName)
				.flatMapRight(name -> DeviceId.parse(deviceId)
						.mapRight(id -> new RequestJWTIdentity(name, id)));
	}

	RequestJWTIdentity(@NonNull DeviceName aDeviceName, @NonNull DeviceId aDeviceId) {
		deviceName = aDeviceName;
		deviceId = aDeviceId;
	}

	public final DeviceName deviceName;
	public final DeviceId deviceId;

	public static final class DeviceName {
		@NonNull public static Either<Error, DeviceName> parse(@NonNull String rawName) {
			// Trimming happens before the checks, so a name of only spaces counts as empty, and
			// only the trimmed text is stored.
			final String name = rawName.trim();
			if (name.isEmpty()) {
				return Either.left(Error.of("Device name cannot be empty"));
			}
			else if (name.length() > MAX_LENGTH) {
				return Either.left(Error.of("Device name is too long (max=%d)", MAX_LENGTH));
			}
			return Either.right(new DeviceName(name));
		}

		public final String name;

		private DeviceName(@NonNull String aName) {
			name = aName;
		}

		static final int MAX_LENGTH = 100;
	}

	public static final class DeviceId {
		@NonNull public static Either<Error, DeviceId> parse(@NonNull String rawId) {
			final String id = rawId.trim();
			// Lengths are measured after trimming, so surrounding whitespace cannot pad a short
			// ID: 15 characters fail, while 16 to 36 pass.
			if (id.length() < MIN_LENGTH) {
				return Either.left(Error.of("Device ID is too short (min=%d)", MIN_LENGTH));
			}
			else if (id.length() > MAX_LENGTH) {
				return Either.left(Error.of("Device ID is too long (max=%d)", MAX_LENGTH));
			}
			return Either.right(new DeviceId(id));
		}

		public final String id;

		private DeviceId(@NonNull String aId) {
			id = aId;
		}

		static final int MAX_LENGTH = 36;
		static final int MIN_LENGTH = 16;
	}
}
