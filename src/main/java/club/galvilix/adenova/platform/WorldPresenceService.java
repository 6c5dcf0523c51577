/*
 * Foreground service that PlatformPlugin starts when the activity pauses during a world with PiP
 * requested. It shows an ongoing low-importance notification that brings the app back. Each start
 * re-arms a 20-minute stop timer on the main looper. Removing the task also stops the service, and
 * destruction cancels the timer and removes the notification.
 */
package club.galvilix.adenova.platform;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Keeps the game session in a foreground service while Picture-in-Picture is
 * retained in the background, stopping itself after a fixed session limit.
 */
public final class WorldPresenceService extends Service {
	private static final String CHANNEL = "avenue_session";
	private static final int NOTIFICATION_ID = 2406;
	/**
	 * 20 × 60,000 ms = 1,200,000 ms from the most recent start.
	 */
	private static final long MAX_SESSION_MS = 20 * 60_000L;

	/**
	 * Runs on the main looper, the same thread as the service callbacks, so stopSelf from the
	 * deadline never races them.
	 */
	private final Handler clock = new Handler(Looper.getMainLooper());
	private final Runnable sessionDeadline = this::stopSelf;

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Build.VERSION.SDK_INT >= 26) {
			// Runs on every start; an existing channel with this id is kept rather than
			// duplicated.
			NotificationChannel channel = new NotificationChannel(
					CHANNEL, "Sessão do jogo", NotificationManager.IMPORTANCE_LOW);
			getSystemService(NotificationManager.class).createNotificationChannel(channel);
		}
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26
				? new Notification.Builder(this, CHANNEL)
				: new Notification.Builder(this);
		builder.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle("Adenova em segundo plano")
				.setContentText("Volte ao jogo para continuar a sessão.")
				.setOngoing(true);

		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launch != null) {
			// These flags bring the running activity forward instead of stacking a new copy.
			// FLAG_IMMUTABLE is required from API 31.
			launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			builder.setContentIntent(PendingIntent.getActivity(
					this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
		}

		if (Build.VERSION.SDK_INT >= 34) {
			// From API 34 startForeground needs a service type.
			startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
		} else {
			startForeground(NOTIFICATION_ID, builder.build());
		}
		// Removing before posting means a repeated start moves the deadline instead of adding a
		// second one.
		clock.removeCallbacks(sessionDeadline);
		clock.postDelayed(sessionDeadline, MAX_SESSION_MS);
		// The system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		stopSelf();
	}

	@Override
	public void onDestroy() {
		clock.removeCallbacks(sessionDeadline);
		stopForeground(STOP_FOREGROUND_REMOVE);
		super.onDestroy();
	}
}
