/*
 * The example: under Robolectric it starts the Godot host stand-in, which loads both plugins, and
 * makes the calls a Godot game makes, printing what each returns. Run it with
 * mvn -q test -Dtest=AdenovaExample
 */
package club.galvilix.adenova;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import club.galvilix.adenova.platform.PlatformPlugin;
import club.galvilix.adenova.stubs.GodotApp;
import club.galvilix.adenova.voice.VoicePlugin;

import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdenovaExample {
	@Test
	public void run() throws Exception {
		ActivityController<GodotApp> host = Robolectric.buildActivity(GodotApp.class).setup();
		GodotPluginRegistry registry = GodotPluginRegistry.getPluginRegistry();
		// Prints the name of each loaded plugin; these are the names that getPlugin looks up
		// below.
		for (GodotPlugin plugin : registry.getAllPlugins()) show("singleton", plugin.getPluginName());

		PlatformPlugin platform = (PlatformPlugin) registry.getPlugin("AdenovaPlatform");
		show("saveAccounts", platform.saveAccounts("[{\"user\":\"ana\"}]"));
		show("readSavedAccounts", platform.readSavedAccounts());
		platform.clearAccounts();
		show("readSavedAccounts after clearAccounts", platform.readSavedAccounts());
		show("writeContentProof", platform.writeContentProof("{\"pack\":\"forest\",\"level\":3}"));
		show("readContentProof", platform.readContentProof());

		// The file lives in the activity's files directory and is written as three bytes, then
		// four, so the two prints show whether the fingerprint changes with the content.
		File file = new File(host.get().getFilesDir(), "world.pck");
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		show("contentFingerprint", platform.contentFingerprint(file.getPath()));
		Files.write(file.toPath(), new byte[] { 1, 2, 3, 4 });
		show("contentFingerprint after an edit", platform.contentFingerprint(file.getPath()));

		VoicePlugin voice = (VoicePlugin) registry.getPlugin("AdenovaVoice");
		voice.open();
		ViewGroup content = host.get().findViewById(android.R.id.content);
		// GodotApp adds each non-null onMainCreate view to the content frame with addContentView,
		// so the plugin views are the frame's last children and the last one is taken as the voice
		// WebView.
		WebView web = (WebView) content.getChildAt(content.getChildCount() - 1);
		show("open loads", shadowOf(web).getLastLoadedUrl());
		// What the page's voice.js sends on load, through the bridge that VoicePlugin gives it.
		((VoicePlugin.VoiceMessages) shadowOf(web).getJavascriptInterface("AdenovaVoiceBridge"))
				.post("{\"type\":\"ready\"}");
		// Polled only after the page's ready message has gone through the bridge.
		show("poll", voice.poll());
		voice.dispatch("{\"type\":\"call\",\"peer\":\"7\"}");
		// Robolectric's WebView shadow records the last script passed to evaluateJavascript, which
		// shows what dispatch ran in the page.
		show("dispatch runs in the page", shadowOf(web).getLastEvaluatedJavascript());
		voice.close();
		show("voice view attached after close", web.getParent() != null);

		// Configured before the pause, so that host.pause(), which passes the pause on to Godot,
		// is the step that may start a service.
		platform.configureWorldBackground(true, true, false);
		host.pause();
		Application app = RuntimeEnvironment.getApplication();
		Intent started = shadowOf(app).getNextStartedService();
		// getNextStartedService returns null when no service was started, which is why the result
		// is checked before reading the component.
		show("service started by the pause", started == null ? null : started.getComponent().getClassName());
		host.resume();
	}

	private static void show(String call, Object result) {
		// String concatenation turns a null result into the text "null" instead of throwing.
		System.out.println(call + " -> " + result);
	}
}
