/*
 * Runs a voice client as JavaScript in a hidden WebView and relays JSON messages between it and
 * Godot. Godot calls open() to build the view, dispatch() to push a message into the page, and
 * poll() to pull queued messages. Those messages come from the page's bridge object and from
 * status events the plugin raises itself. close(), a pause or destruction tears the view down.
 * Every request the page makes is intercepted: three fixed paths on one HTTPS origin are served
 * from bundled assets and everything else gets 403. A page's microphone request is tied to the
 * Android RECORD_AUDIO permission, and only one page request is held while the dialog is open.
 */
package club.galvilix.adenova.voice;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONException;
import org.json.JSONObject;

/** Hosts the voice client in a 1x1, non-focusable WebView served from bundled assets. */
public final class VoicePlugin extends GodotPlugin {
	/**
	 * This host is never contacted: shouldInterceptRequest answers every request, and the name
	 * only fixes the page origin that isOrigin checks.
	 */
	private static final String HOST = "voice-host.example";
	private static final String ADDRESS = "https://" + HOST + "/native-voice-local/";
	/**
	 * Request code that onMainRequestPermissionsResult uses to pick out its own result.
	 */
	private static final int MIC_REQUEST = 29942;

	/**
	 * offer drops new messages once 32 are waiting, so when Godot stops polling the newest events
	 * are lost but nothing blocks.
	 */
	private final ArrayBlockingQueue<String> messages = new ArrayBlockingQueue<>(32);
	/**
	 * volatile because the bridge's post runs on a WebView background thread while the UI thread
	 * replaces the view.
	 */
	private volatile WebView web;
	/**
	 * The page's permission request that is waiting for the Android dialog; at most one at a time.
	 */
	private PermissionRequest micPrompt;
	/**
	 * After the first request, a false rationale result is taken to mean the user blocked the
	 * prompt.
	 */
	private boolean permissionPreviouslyRequested;
	private boolean requestingMicrophone;

	public VoicePlugin(Godot godot) {
		super(godot);
	}

	@Override
	public String getPluginName() {
		return "AdenovaVoice";
	}

	@Override
	public View onMainCreate(Activity activity) {
		// Returning null adds no view at creation; the WebView is attached later in openVoice.
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		return null;
	}

	@UsedByGodot
	public void open() {
		Activity activity = getActivity();
		if (activity == null) { sendStatus("error", "reason", "activity-unavailable"); return; }
		activity.runOnUiThread(() -> openVoice(activity));
	}

	@UsedByGodot
	public void requestMicrophone() {
		Activity activity = getActivity();
		if (activity == null) {
			sendStatus("permission", "state", "unavailable");
			return;
		}
		activity.runOnUiThread(() -> requestMicrophoneOnMain(activity));
	}

	private void requestMicrophoneOnMain(Activity activity) {
		// The permission is only requested while a voice view exists.
		if (web == null || activity.isFinishing()) {
			sendStatus("permission", "state", "unavailable");
			return;
		}
		if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
				PackageManager.PERMISSION_GRANTED) {
			sendStatus("permission", "state", "granted");
			return;
		}
		// A second call while the dialog is open is dropped; the result reports the state.
		if (requestingMicrophone) return;
		// A false rationale after an earlier request is reported as "blocked" without showing the
		// dialog again.
		if (permissionPreviouslyRequested &&
				!activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
			finishPermission("blocked");
			return;
		}

		requestingMicrophone = true;
		permissionPreviouslyRequested = true;
		try {
			activity.requestPermissions(
					new String[] { Manifest.permission.RECORD_AUDIO }, MIC_REQUEST);
		} catch (RuntimeException ignored) {
			// Cleared so a later call can try again.
			requestingMicrophone = false;
			finishPermission("unavailable");
		}
	}

	private void sendStatus(String type, String name, String value) {
		// quote escapes each part, so sendStatus("permission","state","granted") queues
		// {"type":"permission","state":"granted"}.
		messages.offer("{\"type\":" + JSONObject.quote(type) + "," +
				JSONObject.quote(name) + ":" + JSONObject.quote(value) + "}");
	}

	@UsedByGodot
	public void dispatch(String message) {
		// Messages over 4096 characters or that aren't a JSON object are dropped without notice.
		// Parsing and re-serialising keeps only a well-formed object.
		if (message == null || message.length() > 4096) return;
		String normalized;
		try { normalized = new JSONObject(message).toString();
		} catch (JSONException exception) { return; }
		// Quoting makes the text a JavaScript string literal that JSON.parse turns back into the
		// object, so the page receives data rather than script text.
		String json = JSONObject.quote(normalized);
		Activity activity = getActivity();
		if (activity != null) activity.runOnUiThread(() -> {
			// ?.() makes the call do nothing until the page has defined the handler.
			if (web != null) web.evaluateJavascript(
					"window.adenovaVoiceDispatch?.(JSON.parse(" + json + "));", null);
		});
	}

	@UsedByGodot
	public String poll() {
		// Doesn't block; "" means nothing is queued.
		String event = messages.poll();
		return event == null ? "" : event;
	}

	@UsedByGodot
	public void close() {
		Activity activity = getActivity();
		if (activity != null) activity.runOnUiThread(this::closeVoice);
	}

	private void openVoice(Activity activity) {
		// A second open while a view exists does nothing.
		if (web != null || activity.isFinishing()) return;
		// Drops events left from an earlier session, including "suspended".
		messages.clear();
		WebView view;
		try { view = new WebView(activity); }
		catch (RuntimeException ignored) {
			sendStatus("error", "reason", "webview-unavailable");
			return;
		}
		// web is assigned before the clients are attached because every callback compares its view
		// with web to ignore stale views.
		web = view;
		view.setFocusable(false);
		view.setClickable(false);
		view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
		view.getSettings().setJavaScriptEnabled(true);
		// File and content URIs are off; the page gets its assets only through interception.
		view.getSettings().setAllowFileAccess(false);
		view.getSettings().setAllowContentAccess(false);
		// Audio may start without a tap because the 1x1 view can't be tapped.
		view.getSettings().setMediaPlaybackRequiresUserGesture(false);
		view.addJavascriptInterface(new VoiceMessages(view), "AdenovaVoiceBridge");
		view.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView source, WebResourceRequest request) {
				// Returning true cancels every navigation, so the page stays at its loaded
				// address.
				return true;
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(
					WebView source, WebResourceRequest request
			) {
				Uri uri = request.getUrl();
				// Only query-free GETs to the exact origin match. For example, index.html?x=1
				// falls through to 403.
				if ("GET".equals(request.getMethod()) && isOrigin(uri) && uri.getQuery() == null) {
					String path = uri.getPath();
					if ("/native-voice-local/index.html".equals(path)) {
						return local(activity, "index.html", "text/html");
					}
					if ("/native-voice-local/voice.js".equals(path)) {
						return local(activity, "voice.js", "application/javascript");
					}
					if ("/ui/voice-microphone-v2.png".equals(path)) {
						return local(activity, "microphone.png", "image/png");
					}
				}
				return new WebResourceResponse(
						"text/plain", "UTF-8", 403, "Denied", Collections.emptyMap(),
						new ByteArrayInputStream(new byte[0]));
			}

			@Override
			public void onReceivedError(
					WebView source, WebResourceRequest request, WebResourceError error
			) {
				// Only main-frame failures of the current view are reported.
				if (web == source && request.isForMainFrame())
					sendStatus("error", "reason", "page-unavailable");
			}

			@Override
			public boolean onRenderProcessGone(WebView source, RenderProcessGoneDetail detail) {
				// Returning true marks the crash as handled; closeVoice drops and destroys the
				// dead view.
				closeVoice();
				sendStatus("error", "reason", "webview-crashed");
				return true;
			}
		});
		view.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onPermissionRequest(PermissionRequest request) {
				// Denied unless the request comes from the current view and this origin and asks
				// for audio capture alone.
				if (web != view || !isOrigin(request.getOrigin()) || request.getResources().length != 1 ||
						!PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(request.getResources()[0])) {
					request.deny();
					return;
				}
				if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
						PackageManager.PERMISSION_GRANTED) {
					request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
				} else if (micPrompt == null) {
					micPrompt = request;
					requestMicrophoneOnMain(activity);
				} else request.deny();
			}

			@Override
			public void onPermissionRequestCanceled(PermissionRequest request) {
				// A cancelled request is forgotten so the dialog's result is not applied to it.
				if (micPrompt == request) micPrompt = null;
			}
		});
		activity.addContentView(view, new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.END));
		view.loadUrl(ADDRESS + "index.html");
	}

	private static boolean isOrigin(Uri uri) {
		// Requires https, the exact host, no user info and the default port. For example, port
		// 8443 is rejected.
		return "https".equals(uri.getScheme()) && HOST.equals(uri.getHost()) &&
				uri.getUserInfo() == null &&
				(uri.getPort() == -1 || uri.getPort() == 443);
	}

	/**
	 * Assets come from adenova_voice/; a missing one gets an empty 404.
	 */
	private static WebResourceResponse local(Activity activity, String name, String type) {
		try {
			return new WebResourceResponse(type, "UTF-8",
					activity.getAssets().open("adenova_voice/" + name));
		} catch (IOException ignored) {
			return new WebResourceResponse("text/plain", "UTF-8", 404, "Missing",
					Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
		}
	}

	@Override
	public void onMainRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults
	) {
		if (requestCode != MIC_REQUEST) return;
		requestingMicrophone = false;
		// An empty grantResults, as from a cancelled dialog, counts as "denied".
		finishPermission(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED ?
				"granted" : "denied");
	}

	private void finishPermission(String state) {
		// The prompt is taken and cleared first so it is answered only once.
		PermissionRequest prompt = micPrompt;
		micPrompt = null;
		// Once the view is closed no status is queued; closeVoice has already denied any pending
		// prompt.
		if (web == null) return;
		if (prompt != null) {
			if ("granted".equals(state)) prompt.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
			else prompt.deny();
		}
		sendStatus("permission", "state", state);
	}

	private void closeVoice() {
		WebView view = web;
		// Clearing web first makes callbacks and bridge calls still in flight treat this view as
		// stale.
		web = null;
		PermissionRequest prompt = micPrompt;
		if (prompt != null) { prompt.deny(); micPrompt = null; }
		if (view != null) {
			view.stopLoading();
			view.removeJavascriptInterface("AdenovaVoiceBridge");
			if (view.getParent() instanceof ViewGroup)
				((ViewGroup) view.getParent()).removeView(view);
			view.destroy();
		}
		messages.clear();
	}

	@Override
	public void onMainPause() {
		// A pause caused by the microphone dialog keeps the view so the request can finish.
		if (web == null || requestingMicrophone) return;
		closeVoice();
		// Queued after closeVoice has cleared the queue, so Godot sees the pause ended the session
		// and has to call open again.
		messages.offer("{\"type\":\"suspended\"}");
	}

	@Override
	public void onMainDestroy() {
		closeVoice();
	}

	public final class VoiceMessages {
		private final WebView source;

		VoiceMessages(WebView source) { this.source = source; }

		@JavascriptInterface
		public void post(String message) {
			// Runs on a WebView background thread. Messages from a closed view or over 4096
			// characters are dropped, and offer drops any that arrive while the queue is full.
			if (web == source && message != null && message.length() <= 4096) messages.offer(message);
		}
	}
}
