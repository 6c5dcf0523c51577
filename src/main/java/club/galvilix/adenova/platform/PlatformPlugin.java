/*
 * Exposes three groups of device services to Godot: a signed record and an encrypted record, both
 * kept as small JSON files in no-backup storage; a stat-based fingerprint of a file; and
 * background behaviour that keeps a world session alive through Picture-in-Picture and a
 * foreground service. On save, a record goes through bounded(), then an HMAC or AES-GCM step using
 * a key from secret(), then writeVault(). Reads reverse that path and turn every failure into an
 * empty string or false. configureWorldBackground writes the background flags on the UI thread,
 * and the pause and resume hooks read them to start or stop WorldPresenceService.
 */
package club.galvilix.adenova.platform;

import android.Manifest;
import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.Rational;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONObject;

/** Godot plugin for protected local records, file fingerprints and background presence. */
public final class PlatformPlugin extends GodotPlugin {
	/**
	 * Cap on a stored record file; readVault treats anything larger as an empty record instead of
	 * reading it.
	 */
	private static final int MAX_FILE_BYTES = 256 * 1024;
	/**
	 * Cap on the UTF-8 size of content accepted for storage. 131,072 bytes base64-encode to
	 * 174,764 characters, or 174,784 with the 16-byte GCM tag, which stays under MAX_FILE_BYTES
	 * with the JSON wrapping included.
	 */
	private static final int MAX_PAYLOAD_BYTES = 128 * 1024;
	/**
	 * Key store alias of the AES key for the account list; records written under one alias can't
	 * be read once the alias changes.
	 */
	private static final String LOGIN_KEY = "club.galvilix.adenova.saved.accounts.1";
	/**
	 * Key store alias of the HMAC key that signs the content proof.
	 */
	private static final String RECEIPT_KEY = "club.galvilix.adenova.content.proof.1";

	/**
	 * Set only inside configureWorldBackground's UI-thread block; together with pipRequested it
	 * decides both PiP auto-enter and whether a pause starts the service.
	 */
	private boolean inWorld;
	private boolean pipRequested;
	/**
	 * Keeps the notification permission dialog to at most one request per plugin instance, even if
	 * the user denies it.
	 */
	private boolean notificationRequested;
	/**
	 * True while the notification dialog is showing; the pause that dialog causes must not start
	 * the service, and onMainResume clears the flag.
	 */
	private boolean notificationPending;
	/**
	 * Makes onMainPause act only after a matching onMainResume.
	 */
	private boolean resumed;

	public PlatformPlugin(Godot godot) {
		super(godot);
	}

	@Override
	public String getPluginName() {
		return "AdenovaPlatform";
	}

	/** Returns a device-local identity of a regular file built from its stat metadata. */
	@UsedByGodot
	public String contentFingerprint(String path) {
		try {
			// lstat doesn't follow symbolic links, so a link fails the regular-file check instead
			// of fingerprinting its target.
			StructStat stat = Os.lstat(path);
			if (!OsConstants.S_ISREG(stat.st_mode)) return "";
			// The timespec fields are read only on API 27 and later; older devices fall through to
			// "". A result looks like "2049/77/512/10.5/11.0" (device, inode, size, mtime, ctime),
			// so replacing, editing or moving the file changes at least one field.
			if (Build.VERSION.SDK_INT >= 27) {
				return stat.st_dev + "/" + stat.st_ino + "/" + stat.st_size + "/" +
						stat.st_mtim.tv_sec + "." + stat.st_mtim.tv_nsec + "/" +
						stat.st_ctim.tv_sec + "." + stat.st_ctim.tv_nsec;
			}
		} catch (Exception ignored) { }
		return "";
	}

	@UsedByGodot
	public synchronized String readContentProof() {
		try {
			// A missing file ends in the catch. An oversized one yields an empty object, whose
			// empty document and tag fail the comparison below.
			JSONObject record = readVault("content-proof-v1");
			byte[] document = decode(record.optString("document"));
			byte[] tag = decode(record.optString("tag"));
			Mac mac = Mac.getInstance("HmacSHA256");
			// create is false, so reading never generates a key.
			mac.init(secret(RECEIPT_KEY, "HmacSHA256", false));
			// isEqual compares the whole arrays. On a mismatch the unverified document is
			// discarded and "" is returned.
			return MessageDigest.isEqual(tag, mac.doFinal(document))
					? new String(document, StandardCharsets.UTF_8) : "";
		} catch (Exception ignored) {
			return "";
		}
	}

	@UsedByGodot
	public synchronized boolean writeContentProof(String content) {
		try {
			// Content over MAX_PAYLOAD_BYTES throws here and the method returns false.
			byte[] bytes = bounded(content);
			Mac mac = Mac.getInstance("HmacSHA256");
			// The first write generates the HMAC key in the key store.
			mac.init(secret(RECEIPT_KEY, "HmacSHA256", true));
			// The document is stored as plain base64 beside its tag, so the record can be checked
			// for changes but is not hidden.
			return writeVault("content-proof-v1", new JSONObject()
					.put("document", encode(bytes))
					.put("tag", encode(mac.doFinal(bytes))));
		} catch (Exception ignored) {
			return false;
		}
	}

	/** Decrypts the device-local account list with a key held in the Android key store. */
	@UsedByGodot
	public synchronized String readSavedAccounts() {
		try {
			JSONObject record = readVault("accounts-v1");
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The IV stored at save time must be used again. GCM checks its 128-bit tag in
			// doFinal, so altered data or a different key throws and the result is "".
			cipher.init(Cipher.DECRYPT_MODE, secret(LOGIN_KEY, "AES", false),
					new GCMParameterSpec(128, decode(record.optString("iv"))));
			return new String(cipher.doFinal(decode(record.optString("data"))), StandardCharsets.UTF_8);
		} catch (Exception ignored) {
			return "";
		}
	}

	@UsedByGodot
	public synchronized boolean saveAccounts(String content) {
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// No IV is passed, so the cipher makes a fresh one for each save; getIV below reads it
			// back so it can be stored with the ciphertext.
			cipher.init(Cipher.ENCRYPT_MODE, secret(LOGIN_KEY, "AES", true));
			return writeVault("accounts-v1", new JSONObject()
					.put("iv", encode(cipher.getIV()))
					.put("data", encode(cipher.doFinal(bounded(content)))));
		} catch (Exception ignored) {
			return false;
		}
	}

	@UsedByGodot
	public synchronized void clearAccounts() {
		// Deletes only the record file; the key store entry stays and is reused by the next save.
		AtomicFile file = vault("accounts-v1");
		if (file != null) file.delete();
	}

	@UsedByGodot
	public void configureWorldBackground(
			boolean worldActive, boolean pictureInPicture, boolean backgroundNotifications
	) {
		Activity activity = getActivity();
		if (activity == null) return;
		// The flags change on the UI thread, where the lifecycle hooks that read them also run.
		activity.runOnUiThread(() -> {
			inWorld = worldActive;
			pipRequested = pictureInPicture;
			// Leaving the world or turning PiP off ends any running presence service at once
			// instead of waiting for the next resume.
			if (!worldActive || !pipRequested) {
				activity.stopService(new Intent(activity, WorldPresenceService.class));
			}
			// Reapplied here so auto-enter follows the new flags straight away.
			syncPictureInPicture(activity);
			if (backgroundNotifications && pipRequested && !notificationRequested &&
					Build.VERSION.SDK_INT >= 33 &&
					activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
							PackageManager.PERMISSION_GRANTED) {
				// The dialog pauses the activity, so both flags are set before the request is
				// made.
				notificationRequested = true;
				notificationPending = true;
				activity.requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 29648);
			}
		});
	}

	@Override
	public void onMainResume() {
		Activity activity = getActivity();
		if (activity == null) return;
		resumed = true;
		// Coming back to the foreground ends any pending dialog state and any background session.
		notificationPending = false;
		activity.stopService(new Intent(activity, WorldPresenceService.class));
		syncPictureInPicture(activity);
	}

	@Override
	public void onMainPause() {
		Activity activity = getActivity();
		if (activity == null || !resumed) return;
		resumed = false;
		// The service starts only when a world is active and PiP was requested, and never for
		// pauses caused by finishing, a configuration change or the notification dialog.
		if (!inWorld || !pipRequested || notificationPending || activity.isFinishing() ||
				activity.isChangingConfigurations()) return;
		Intent intent = new Intent(activity, WorldPresenceService.class);
		try {
			// From API 26 a service started while leaving the foreground must be a foreground
			// service. If the system refuses the start, the exception is swallowed so the pause
			// still completes.
			if (Build.VERSION.SDK_INT >= 26) activity.startForegroundService(intent);
			else activity.startService(intent);
		} catch (IllegalStateException | SecurityException ignored) {
		}
	}

	@Override
	public void onMainDestroy() {
		Activity activity = getActivity();
		if (activity != null) activity.stopService(new Intent(activity, WorldPresenceService.class));
	}

	private void syncPictureInPicture(Activity activity) {
		// setAutoEnterEnabled exists from API 31; devices without the PiP feature skip this step.
		// Auto-enter is on only when inWorld and pipRequested are both true.
		if (Build.VERSION.SDK_INT >= 31 &&
				activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
			try {
				activity.setPictureInPictureParams(new PictureInPictureParams.Builder()
						.setAspectRatio(new Rational(16, 9))
						.setAutoEnterEnabled(inWorld && pipRequested)
						.build());
			} catch (IllegalStateException | IllegalArgumentException ignored) { }
		}
	}

	/**
	 * Returns null without an activity, which the read path turns into an empty record and the
	 * write path into false.
	 */
	private AtomicFile vault(String name) {
		Context context = getActivity();
		return context == null ? null
				: new AtomicFile(new File(context.getNoBackupFilesDir(), name));
	}

	private JSONObject readVault(String name) throws Exception {
		AtomicFile file = vault(name);
		// The length check avoids reading a clearly oversized file.
		if (file == null || file.getBaseFile().length() > MAX_FILE_BYTES) return new JSONObject();
		try (FileInputStream stream = file.openRead()) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			while (true) {
				int count = stream.read(buffer);
				if (count == -1) break;
				// The file can grow after that check, so the cap is enforced again on each
				// 4096-byte chunk and reading stops on the chunk that would cross it.
				if (output.size() + count > MAX_FILE_BYTES) return new JSONObject();
				output.write(buffer, 0, count);
			}
			return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
		}
	}

	private boolean writeVault(String name, JSONObject value) throws Exception {
		AtomicFile file = vault(name);
		if (file == null) return false;
		// startWrite sits outside the try, so its failure reaches the caller's catch. After that,
		// finishWrite replaces the old record with the new one, and failWrite drops the partial
		// write and keeps the previous record.
		FileOutputStream output = file.startWrite();
		try {
			output.write(value.toString().getBytes(StandardCharsets.UTF_8));
			file.finishWrite(output);
			return true;
		} catch (Exception exception) {
			file.failWrite(output);
			return false;
		}
	}

	private SecretKey secret(String alias, String algorithm, boolean create) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		// The AndroidKeyStore instance has to be loaded before it can be queried.
		keyStore.load(null);
		// An existing alias is returned whatever algorithm is passed in; the alias alone picks the
		// key.
		if (keyStore.containsAlias(alias)) {
			return (SecretKey) keyStore.getKey(alias, null);
		}
		// Read paths pass create=false and get null here instead of a new key.
		if (!create) return null;

		KeyGenerator generator = KeyGenerator.getInstance(algorithm, "AndroidKeyStore");
		// "AES" gives a 256-bit GCM key without padding for encrypt and decrypt. Any other name,
		// such as "HmacSHA256" from the callers, gives a sign/verify key with a SHA-256 digest.
		if (algorithm.equals("AES")) {
			generator.init(new KeyGenParameterSpec.Builder(alias,
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
					.setKeySize(256)
					.build());
		} else {
			generator.init(new KeyGenParameterSpec.Builder(alias,
					KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
					.setDigests(KeyProperties.DIGEST_SHA256)
					.setKeySize(256)
					.build());
		}
		return generator.generateKey();
	}

	private static byte[] bounded(String value) {
		// The limit counts UTF-8 bytes, not characters. For example, 50,000 three-byte characters
		// make 150,000 bytes and are rejected.
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		if (bytes.length > MAX_PAYLOAD_BYTES) throw new IllegalArgumentException("Local record exceeds limit");
		return bytes;
	}

	private static byte[] decode(String value) {
		// NO_WRAP keeps the values free of line breaks inside the JSON. An empty string decodes to
		// an empty array.
		return Base64.decode(value, Base64.NO_WRAP);
	}

	private static String encode(byte[] value) {
		return Base64.encodeToString(value, Base64.NO_WRAP);
	}
}
