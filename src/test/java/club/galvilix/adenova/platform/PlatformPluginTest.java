/*
 * Checks the platform plugin through the host activity that loads it: the account list and content
 * proof stores, the UTF-8 size limit they share, the file fingerprint, and the presence service
 * that a pause can start and a resume can stop. Each test builds a new host in startHost, and the
 * host empties the plugin registry before Godot loads the plugins again, so the platform field
 * points at the instance loaded for that test. The alter helper edits a stored record on disk, and
 * the tests expect an altered record to read back as an empty string rather than as the edited
 * value.
 */
package club.galvilix.adenova.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import club.galvilix.adenova.stubs.GodotApp;
import club.galvilix.adenova.voice.VoicePlugin;

import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class PlatformPluginTest {
	private ActivityController<GodotApp> host;
	private PlatformPlugin platform;
	/**
	 * The application's shadow records the services started and stopped, and each queue is read
	 * one intent at a time.
	 */
	private ShadowApplication app;

	@Before
	public void startHost() {
		host = Robolectric.buildActivity(GodotApp.class).setup();
		// The lookup must come after setup, since creating the host is what registers the plugins.
		platform = (PlatformPlugin) GodotPluginRegistry.getPluginRegistry().getPlugin("AdenovaPlatform");
		app = shadowOf((Application) RuntimeEnvironment.getApplication());
	}

	@Test
	public void godotLoadsBothPluginsFromTheManifest() {
		GodotPluginRegistry registry = GodotPluginRegistry.getPluginRegistry();
		// Exactly two, so a plugin loaded twice would also fail here.
		assertEquals(2, registry.getAllPlugins().size());
		assertTrue(registry.getPlugin("AdenovaPlatform") instanceof PlatformPlugin);
		assertTrue(registry.getPlugin("AdenovaVoice") instanceof VoicePlugin);
	}

	@Test
	public void accountListIsSavedReadAndCleared() {
		assertTrue(platform.saveAccounts("[{\"user\":\"ana\"}]"));
		assertEquals("[{\"user\":\"ana\"}]", platform.readSavedAccounts());
		platform.clearAccounts();
		// Clearing leaves an empty string, not null, for the next read.
		assertEquals("", platform.readSavedAccounts());
	}

	@Test
	public void alteredAccountRecordReadsEmpty() throws Exception {
		// Any text is accepted, not only JSON.
		assertTrue(platform.saveAccounts("secret list"));
		alter("accounts-v1", "data");
		// One flipped bit in the stored data makes the read give an empty string.
		assertEquals("", platform.readSavedAccounts());
	}

	@Test
	public void contentLimitCountsUtf8Bytes() {
		// 131,072 ASCII letters are 131,072 UTF-8 bytes, and this is still accepted, so the limit
		// is inclusive at 128 × 1024 bytes.
		String atLimit = "a".repeat(128 * 1024);
		assertTrue(platform.saveAccounts(atLimit));
		assertEquals(atLimit, platform.readSavedAccounts());
		// 65,537 characters, but 131,074 bytes of UTF-8.
		assertFalse(platform.saveAccounts("é".repeat(65537)));
		assertFalse(platform.writeContentProof("é".repeat(65537)));
		// The refused save leaves the earlier list in place rather than clearing it.
		assertEquals(atLimit, platform.readSavedAccounts());
	}

	@Test
	public void contentProofReadsBackOnlyWhenUnaltered() throws Exception {
		// With nothing written yet, the read gives an empty string.
		assertEquals("", platform.readContentProof());
		assertTrue(platform.writeContentProof("{\"level\":3}"));
		assertEquals("{\"level\":3}", platform.readContentProof());
		alter("content-proof-v1", "document");
		assertEquals("", platform.readContentProof());
		// A new write replaces the altered record, so the second check alters only the tag.
		assertTrue(platform.writeContentProof("{\"level\":3}"));
		alter("content-proof-v1", "tag");
		assertEquals("", platform.readContentProof());
	}

	@Test
	public void fingerprintIsForRegularFilesAndFollowsTheirChanges() throws Exception {
		File file = new File(host.get().getFilesDir(), "world.pck");
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		String before = platform.contentFingerprint(file.getPath());
		assertFalse(before.isEmpty());
		Files.write(file.toPath(), new byte[] { 1, 2, 3, 4 });
		assertNotEquals(before, platform.contentFingerprint(file.getPath()));
		// A directory gives an empty fingerprint even though it exists, and so does a path with no
		// file.
		assertEquals("", platform.contentFingerprint(host.get().getFilesDir().getPath()));
		assertEquals("", platform.contentFingerprint(new File(file.getParent(), "missing").getPath()));
	}

	@Test
	public void pauseInAWorldWithPictureInPictureStartsPresence() {
		// With the first two arguments true and the third false, the pause below starts the
		// presence service.
		platform.configureWorldBackground(true, true, false);
		host.pause();
		Intent started = app.getNextStartedService();
		assertNotNull(started);
		assertEquals(WorldPresenceService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void pauseForTheNotificationDialogStartsNothing() {
		platform.configureWorldBackground(true, true, true);
		// With the third argument true, an activity starts at once, and the host's pause that
		// follows must start no service.
		assertNotNull(shadowOf(host.get()).getNextStartedActivity());
		host.pause();
		assertNull(app.getNextStartedService());
	}

	@Test
	public void leavingTheWorldOrResumingStopsPresence() {
		platform.configureWorldBackground(true, true, false);
		host.pause();
		// Drains every stop recorded so far, so the checks below see only the stops caused by the
		// calls after this loop.
		while (app.getNextStoppedService() != null) { }
		platform.configureWorldBackground(false, true, false);
		// False as the first argument stops the running service at once, without waiting for a
		// resume.
		assertNotNull(app.getNextStoppedService());
		platform.configureWorldBackground(true, true, false);
		// Setting it back to true while still paused records no further stop.
		assertNull(app.getNextStoppedService());
		host.resume();
		// Resuming the host records a stop.
		assertNotNull(app.getNextStoppedService());
	}

	/** Flips one bit of a base64 field of a stored record, as an edit on disk would. */
	private void alter(String name, String field) throws Exception {
		// Records are files in the no-backup files directory, each holding one JSON object whose
		// fields are base64 without line breaks.
		File file = new File(host.get().getNoBackupFilesDir(), name);
		JSONObject record = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		byte[] value = Base64.decode(record.getString(field), Base64.NO_WRAP);
		// Flips the lowest bit of the first decoded byte, so the field must decode to at least one
		// byte or this throws.
		value[0] ^= 1;
		record.put(field, Base64.encodeToString(value, Base64.NO_WRAP));
		// Writes the whole object back, so every other field keeps its value.
		Files.write(file.toPath(), record.toString().getBytes(StandardCharsets.UTF_8));
	}
}
