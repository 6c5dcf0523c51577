/*
 * Checks the voice plugin's hidden web view: open adds one 1×1 view that loads the voice page, the
 * view's client serves only that page's own assets and answers 403 to everything else, a
 * JavaScript bridge queues the page's messages for poll, and dispatch hands Godot's messages to
 * the page. The microphone tests drive the system permission dialog and the page's permission
 * prompts together, checking both the state messages that poll reports and what the page is
 * granted. The helpers find the single web view, answer the dialog, call the client's request hook
 * directly and record how a prompt was answered.
 */
package club.galvilix.adenova.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;

import club.galvilix.adenova.stubs.GodotApp;

import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class VoicePluginTest {
	/**
	 * The voice page's address: open loads it, and the client serves it as HTML.
	 */
	private static final String PAGE = "https://voice-host.example/native-voice-local/index.html";

	private ActivityController<GodotApp> host;
	private VoicePlugin voice;

	@Before
	public void startHost() {
		host = Robolectric.buildActivity(GodotApp.class).setup();
		voice = (VoicePlugin) GodotPluginRegistry.getPluginRegistry().getPlugin("AdenovaVoice");
	}

	@Test
	public void openAddsOneHiddenViewThatLoadsThePage() {
		voice.open();
		// A second open while the view is attached adds no second view, and web() fails if it
		// finds two.
		voice.open();
		WebView web = web();
		// A 1×1 layout keeps the view in the hierarchy, so its page runs, while it shows next to
		// nothing.
		assertEquals(1, web.getLayoutParams().width);
		assertEquals(1, web.getLayoutParams().height);
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void onlyThePagesAssetsAreServed() throws Exception {
		voice.open();
		WebView web = web();
		String[][] assets = {
				{ PAGE, "text/html" },
				{ "https://voice-host.example/native-voice-local/voice.js", "application/javascript" },
				{ "https://voice-host.example/ui/voice-microphone-v2.png", "image/png" },
		};
		for (String[] asset : assets) {
			// Each allowed asset comes back with its type and a non-empty body, supplied by the
			// client itself rather than fetched.
			WebResourceResponse response = serve(web, "GET", asset[0]);
			assertEquals(asset[1], response.getMimeType());
			assertTrue(response.getData().available() > 0);
		}
		// Each refused address differs from an allowed one in a single part: a query string, a
		// non-default port, plain http, or a path outside the allowed set.
		String[] refused = { PAGE + "?x=1", "https://voice-host.example:8443/native-voice-local/index.html",
				"http://voice-host.example/native-voice-local/index.html", "https://voice-host.example/other.js" };
		// Refusals are 403 responses rather than null, so the view never goes on to load these
		// addresses itself.
		for (String url : refused) assertEquals(url, 403, serve(web, "GET", url).getStatusCode());
		// Even the allowed page is refused when asked for with POST.
		assertEquals(403, serve(web, "POST", PAGE).getStatusCode());
	}

	@Test
	public void bridgeQueuesPagesMessagesAndDispatchQuotesGodots() {
		voice.open();
		ShadowWebView web = shadowOf(web());
		VoicePlugin.VoiceMessages bridge = (VoicePlugin.VoiceMessages) web.getJavascriptInterface("AdenovaVoiceBridge");
		bridge.post("{\"type\":\"ready\"}");
		bridge.post("{\"type\":\"offer\",\"peer\":\"7\"}");
		// Messages come out of poll in the order they were posted, and an empty queue gives an
		// empty string, not null.
		assertEquals("{\"type\":\"ready\"}", voice.poll());
		assertEquals("{\"type\":\"offer\",\"peer\":\"7\"}", voice.poll());
		assertEquals("", voice.poll());

		voice.dispatch("{\"type\":\"call\",\"peer\":\"7\"}");
		// Godot's JSON is quoted as a JavaScript string literal and parsed in the page, and the
		// optional call does nothing when the page has not defined the dispatch function.
		String call = "window.adenovaVoiceDispatch?.(JSON.parse(\"{\\\"type\\\":\\\"call\\\",\\\"peer\\\":\\\"7\\\"}\"));";
		assertEquals(call, web.getLastEvaluatedJavascript());
		// An array instead of an object is dropped without evaluating anything.
		voice.dispatch("[\"call\"]");
		// This object is 9 + 4,090 + 2 = 4,101 characters long and is dropped too, so the last
		// evaluated script is still the call above.
		voice.dispatch("{\"type\":\"" + "x".repeat(4090) + "\"}");
		assertEquals(call, web.getLastEvaluatedJavascript());
	}

	@Test
	public void grantedDialogAnswersGodotAndThePage() {
		// Before open there is no page, so the request reports unavailable at once.
		voice.requestMicrophone();
		assertEquals("{\"type\":\"permission\",\"state\":\"unavailable\"}", voice.poll());
		voice.open();
		voice.requestMicrophone();
		Prompt prompt = prompt("https://voice-host.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
		// The page's prompt stays unanswered while the system dialog is open.
		assertNull(prompt.granted);
		answerDialog(PackageManager.PERMISSION_GRANTED);
		// Granting in the dialog both queues granted for Godot and grants the pending page prompt.
		assertEquals("{\"type\":\"permission\",\"state\":\"granted\"}", voice.poll());
		assertEquals(Boolean.TRUE, prompt.granted);
	}

	@Test
	public void deniedDialogDeniesThePageThenReportsBlocked() {
		voice.open();
		// The page's prompt alone, with no requestMicrophone call, opens the system dialog that
		// answerDialog then answers.
		Prompt prompt = prompt("https://voice-host.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
		answerDialog(PackageManager.PERMISSION_DENIED);
		assertEquals(Boolean.FALSE, prompt.granted);
		assertEquals("{\"type\":\"permission\",\"state\":\"denied\"}", voice.poll());
		voice.requestMicrophone();
		// After a denial, asking again reports blocked and, as the next check shows, opens no
		// dialog.
		assertEquals("{\"type\":\"permission\",\"state\":\"blocked\"}", voice.poll());
		assertNull(shadowOf(host.get()).getNextStartedActivity());
	}

	@Test
	public void heldMicrophoneGrantsOnlyThePagesAudioCapture() {
		// With the permission already held, the page's prompts are answered at once with no
		// dialog.
		shadowOf(host.get().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		voice.open();
		assertEquals(Boolean.TRUE, prompt("https://voice-host.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE).granted);
		// Another origin, or video instead of audio, is denied even though the app holds the
		// microphone permission.
		assertEquals(Boolean.FALSE, prompt("https://other.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE).granted);
		assertEquals(Boolean.FALSE, prompt("https://voice-host.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE).granted);
	}

	@Test
	public void onlyTheMicrophoneDialogsPauseKeepsTheView() {
		voice.open();
		voice.requestMicrophone();
		// This pause comes while the dialog is open, and the view stays attached, since web()
		// still finds it.
		host.pause();
		WebView web = web();
		host.resume();
		answerDialog(PackageManager.PERMISSION_DENIED);
		// Drains the denied message, so the next poll sees only what the pause adds.
		voice.poll();
		host.pause();
		// Once the dialog is answered, a pause removes and destroys the view and queues a
		// suspended message.
		assertNull(web.getParent());
		assertTrue(shadowOf(web).wasDestroyCalled());
		assertEquals("{\"type\":\"suspended\"}", voice.poll());
	}

	@Test
	public void closeRemovesAndDestroysTheView() {
		voice.open();
		WebView web = web();
		voice.close();
		assertNull(web.getParent());
		assertTrue(shadowOf(web).wasDestroyCalled());
		// Close queues nothing, so poll gives an empty string.
		assertEquals("", voice.poll());
	}

	/** The activity's only WebView. */
	private WebView web() {
		ViewGroup content = host.get().findViewById(android.R.id.content);
		WebView found = null;
		// Scans every child of the content view and fails on a second WebView, so each caller also
		// checks that only one view was added.
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof WebView) {
				assertNull(found);
				found = (WebView) content.getChildAt(i);
			}
		}
		assertNotNull(found);
		return found;
	}

	/** Answers the open permission dialog as the user would. */
	private void answerDialog(int result) {
		if (result == PackageManager.PERMISSION_GRANTED) {
			// The grant goes into the app's permissions before the result is delivered, so a
			// permission check made while handling the result already sees it.
			shadowOf(host.get().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		}
		// The dialog is the activity that the permission request started, and the result carries
		// the permission names and results as extras, as the system's dialog returns them.
		Intent dialog = shadowOf(host.get()).getNextStartedActivity();
		shadowOf(host.get()).receiveResult(dialog, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { Manifest.permission.RECORD_AUDIO })
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
	}

	private static WebResourceResponse serve(WebView web, String method, String url) {
		// Calls the client's hook directly with a request that carries only the address and the
		// method; its headers are empty and it counts as a main-frame request without a gesture.
		return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
			@Override public Uri getUrl() { return Uri.parse(url); }
			@Override public boolean isForMainFrame() { return true; }
			@Override public boolean isRedirect() { return false; }
			@Override public boolean hasGesture() { return false; }
			@Override public String getMethod() { return method; }
			@Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		});
	}

	/** A page's permission request, made to the view's chrome client. */
	private Prompt prompt(String origin, String resource) {
		Prompt prompt = new Prompt(origin, resource);
		shadowOf(web()).getWebChromeClient().onPermissionRequest(prompt);
		return prompt;
	}

	/**
	 * Keeps the answer in granted: null while unanswered, TRUE after grant and FALSE after deny;
	 * which resources were granted is not kept.
	 */
	private static final class Prompt extends PermissionRequest {
		private final String origin;
		private final String resource;
		Boolean granted;

		Prompt(String origin, String resource) {
			this.origin = origin;
			this.resource = resource;
		}

		@Override public Uri getOrigin() { return Uri.parse(origin); }
		/**
		 * Offers a single resource, the one given to the constructor.
		 */
		@Override public String[] getResources() { return new String[] { resource }; }
		@Override public void grant(String[] resources) { granted = Boolean.TRUE; }
		@Override public void deny() { granted = Boolean.FALSE; }
	}
}
