/*
 * Checks the presence service as a real pause of the host activity starts it: the foreground
 * notification it posts, its own stop twenty minutes after its latest start command, and its stop
 * when the task is removed. Setup builds the service from the very intent that the pause asked to
 * start, so a change to that intent reaches every test here.
 */
package club.galvilix.adenova.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.TimeUnit;

import club.galvilix.adenova.stubs.GodotApp;

import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class WorldPresenceServiceTest {
	private ServiceController<WorldPresenceService> service;

	/** Registers the host as the app's launcher, pauses it in a world and starts what that pause asked for. */
	@Before
	public void startFromAPause() {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName launcher = new ComponentName(app, GodotApp.class);
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		// Robolectric's package manager knows no launcher activity for the app until this
		// registration, and the notification's tap target is checked against the host class below.
		packages.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(launcher, filter);

		ActivityController<GodotApp> host = Robolectric.buildActivity(GodotApp.class).setup();
		((PlatformPlugin) GodotPluginRegistry.getPluginRegistry().getPlugin("AdenovaPlatform"))
				.configureWorldBackground(true, true, false);
		host.pause();
		Intent start = shadowOf(app).getNextStartedService();
		// Creates the service and then delivers the start intent with flags 0 and start id 1, in
		// the order the system would.
		service = Robolectric.buildService(WorldPresenceService.class, start).create().startCommand(0, 1);
	}

	@Test
	public void startShowsAnOngoingNotificationThatReturnsToTheGame() {
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		// The id and channel name are checked exactly, so changing either in the service breaks
		// this test.
		assertEquals(2406, shadowOf(service.get()).getLastForegroundNotificationId());
		assertEquals("avenue_session", notification.getChannelId());
		// The ongoing flag keeps the user from swiping the notification away.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// The saved intent is what a tap on the notification launches.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(GodotApp.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void stopsTwentyMinutesAfterTheLatestStart() {
		// idleMainLooper moves the clock and runs what falls due: after 15 minutes a second start
		// arrives with id 2, and after 15 more, 30 minutes from the first start but 15 from the
		// latest, the service still runs; 5 more make 20 from the latest and it stops, so each
		// start resets the timer.
		ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
		service.startCommand(0, 2);
		ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void stopsWhenTheTaskIsRemoved() {
		// Removing the task alone stops the service, with no timer involved.
		service.get().onTaskRemoved(new Intent());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
