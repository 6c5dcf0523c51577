/*
 * Stand-in for the Godot game's activity, which hosts the plugins. Godot's own GodotActivity extends
 * androidx's FragmentActivity, which no registry here serves, and the engine's native library can't
 * load on a JVM. This plain Activity drives the real Godot class from Godot's Android library, which
 * loads both plugins from the manifest, and itself takes the two steps of Godot's that need the native
 * layer: handing each plugin onMainCreate and onMainRequestPermissionsResult.
 */
package club.galvilix.adenova.stubs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotHost;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.GodotPluginRegistry;

public class GodotApp extends Activity implements GodotHost {
	private Godot godot;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The platform has its key store provider in place before any app code runs.
		AndroidKeyStoreProvider.install();
		// Each launch of the app on a device is a new process with an empty plugin registry.
		try {
			java.lang.reflect.Field instance = GodotPluginRegistry.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException exception) {
			throw new IllegalStateException(exception);
		}
		godot = new Godot(this);
		godot.onCreate(this);
		for (GodotPlugin plugin : GodotPluginRegistry.getPluginRegistry().getAllPlugins()) {
			View view = plugin.onMainCreate(this);
			if (view != null) addContentView(view, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		godot.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		godot.onPause(this);
	}

	@Override
	protected void onDestroy() {
		godot.onDestroy(this);
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		for (GodotPlugin plugin : GodotPluginRegistry.getPluginRegistry().getAllPlugins()) {
			plugin.onMainRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public Godot getGodot() {
		return godot;
	}
}
