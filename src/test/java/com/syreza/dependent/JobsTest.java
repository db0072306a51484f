/*
 * Robolectric tests that start BaseActivity under AppBase, send signals through Plugin.sendSignal
 * with Bundles built from key and value pairs, and read the replies that ShadowPlugin recorded.
 * setUp binds a fresh BillingService before every test. start clears the recorded signals and
 * drains the main looper, and tearDown destroys any activity a test left alive. Play services and
 * an account are absent unless NativeSide adds them before start, and most tests differ only in
 * that setup and in the signals they send.
 */
package com.syreza.dependent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;

import adnetworks.AdNetworks;
import com.android.vending.billing.BillingService;
import com.syreza.glowinvader.LocalPushReceiver;
import com.syreza.shared.Plugin;
import nativeside.NativeSide;
import nativeside.ShadowPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The jobs of ../shared/JOBS.md, run as the game runs them: AppBase and BaseActivity started,
 * signals sent through Plugin.sendSignal, replies read from the native side's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	AppBase app;
	/**
	 * Shared with the app through NativeSide.bindBilling; tests switch it to paying and buy from
	 * it directly.
	 */
	BillingService billing;
	/**
	 * This is null until start runs, and tearDown checks it before destroying.
	 */
	ActivityController<BaseActivity> controller;

	@Before
	public void setUp() {
		this.app = (AppBase)RuntimeEnvironment.getApplication();
		this.billing = new BillingService(this.app);
		NativeSide.bindBilling(this.app, this.billing);
	}

	@After
	public void tearDown() {
		// An activity that a test already destroyed is not destroyed a second time.
		if (this.controller != null && !this.controller.get().isDestroyed()) {
			this.controller.pause().stop().destroy();
		}
	}

	BaseActivity start() {
		// Cleared before setup, so only the notices sent while the activity starts are recorded.
		ShadowPlugin.clear();
		this.controller = Robolectric.buildActivity(BaseActivity.class).setup();
		// setup drives create, start and resume. Idling then runs whatever they posted to the main
		// looper before any reply is read.
		shadowOf(Looper.getMainLooper()).idle();
		return this.controller.get();
	}

	BaseActivity startSignedIn() {
		// Play services and the account must exist before setup, since onStart asks the services
		// handle to activate.
		NativeSide.installPlayServices(this.app);
		NativeSide.addAccount(this.app, "Jo Smith@example.com");
		return start();
	}

	/** Sends the signal as the native side does; returns the last reply with the same code, or null. */
	static Bundle send(int code, Object... pairs) {
		// pairs must alternate a String key and a value, with an even length. An Integer goes in
		// with putInt, a Long with putLong, and any other value is cast to String.
		Bundle param = new Bundle();
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] instanceof Integer) param.putInt((String)pairs[i], (Integer)pairs[i + 1]);
			else if (pairs[i + 1] instanceof Long) param.putLong((String)pairs[i], (Long)pairs[i + 1]);
			else param.putString((String)pairs[i], (String)pairs[i + 1]);
		}
		// Clearing first means last(code) can only return a reply caused by this signal or by work
		// it started.
		ShadowPlugin.clear();
		Plugin.sendSignal(code, Plugin.serialize(param));
		// Replies that are posted to the main thread arrive only after idling.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowPlugin.last(code);
	}

	/**
	 * Returns the messages logged under tag, one per line, or an empty string when nothing was
	 * logged.
	 */
	static String logs(String tag) {
		StringBuilder buf = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) buf.append(item.msg).append('\n');
		return buf.toString();
	}

	/**
	 * Each call takes the next activity started for a result, so successive calls see them in the
	 * order they were started.
	 */
	IntentForResult startedForResult() {
		return shadowOf(this.controller.get()).getNextStartedActivityForResult();
	}

	@Test
	public void echoNetworkAndVibrate() {
		start();
		assertEquals(100, send(1000).getInt("return"));
		assertEquals(2, send(2110).getInt("action"));
		shadowOf((ConnectivityManager)this.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The 2110 reply follows the active network: action 2 with Robolectric's default connected
		// network, and action 3 once it is set to null.
		assertEquals(3, send(2110).getInt("action"));
		send(2010);
		assertEquals(1000, shadowOf((Vibrator)this.app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void activityAndScreenNotices() {
		start();
		// The 2100 notice comes from notifyActivityStart in BaseActivity.onStart during setup,
		// with action 2; stopping the activity gives action 3.
		assertEquals(2, ShadowPlugin.last(2100).getInt("action"));
		// The broadcast reaches the receiver that AppBase registered, and 2090 carries 3 for
		// screen off and 2 for screen on.
		this.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, ShadowPlugin.last(2090).getInt("action"));
		this.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ShadowPlugin.last(2090).getInt("action"));
		this.controller.pause().stop();
		assertEquals(3, ShadowPlugin.last(2100).getInt("action"));
	}

	@Test
	public void signedInPlayerIdNicknameAndOff() {
		start();
		// Without Play services the 2000 reply is empty. After a restart with an account, it is
		// longer than one character.
		assertEquals("", send(2000).getString("return"));
		this.controller.pause().stop().destroy();
		startSignedIn();
		assertEquals(2, ShadowPlugin.last(2060).getInt("action"));
		assertTrue(send(2000).getString("return").length() > 1);
		// 2001 answers with the added account name as filterNickname reduces it; PluginTest covers
		// the filter's own cases.
		assertEquals("JoSmith", send(2001).getString("return"));
		// value 0 is answered with action 3, after which 2000 is empty again; value 1 brings back
		// action 2.
		assertEquals(3, send(2060, "value", 0).getInt("action"));
		assertEquals("", send(2000).getString("return"));
		assertEquals(2, send(2060, "value", 1).getInt("action"));
	}

	@Test
	public void leaderboardsAndAchievements() {
		startSignedIn();
		// Action 1 submits 1200 under "high", and action 0 with that key opens the board for
		// request 1200 with the score in its extras.
		send(2030, "action", 1, "key", "high", "value", 1200L);
		send(2030, "action", 0, "key", "high");
		IntentForResult board = startedForResult();
		assertEquals(1200, board.requestCode);
		assertEquals(1200L, board.intent.getLongExtra("score", 0));
		// Action 0 without a key opens a screen whose "scores" bundle holds every submitted score.
		send(2030, "action", 0);
		assertEquals(1200L, startedForResult().intent.getBundleExtra("scores").getLong("high"));
		// After first_win is unlocked with action 1, showing the achievements uses request 1300
		// and marks first_win in "unlocked".
		send(2040, "action", 1, "key", "first_win");
		send(2040, "action", 0);
		IntentForResult achievements = startedForResult();
		assertEquals(1300, achievements.requestCode);
		assertTrue(achievements.intent.getBundleExtra("unlocked").getBoolean("first_win"));
	}

	@Test
	public void withoutPlayServicesTheErrorIsKeptAndShown() {
		start();
		// Without Play services, activation fails and the error handler stores the code and sends
		// action 3.
		assertEquals(3, ShadowPlugin.last(2060).getInt("action"));
		// 2180 and 2220 both show the stored code in a dialog.
		send(2180);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("error 1"));
		// Reset so that the second check proves 2220 opened its own dialog rather than re-reading
		// the first.
		ShadowAlertDialog.reset();
		send(2220);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("error 1"));
	}

	@Test
	public void withoutAccountTheChooserResolvesAndConnects() {
		NativeSide.installPlayServices(this.app);
		BaseActivity activity = start();
		// With Play services but no account, start opens an account chooser for request 1100, and
		// no 2060 notice is sent until it resolves.
		IntentForResult chooser = startedForResult();
		assertEquals(1100, chooser.requestCode);
		assertNull(ShadowPlugin.last(2060));
		// The account is added before RESULT_OK comes back, so the next connection attempt finds
		// it and sends action 2.
		NativeSide.addAccount(this.app, "jo@example.com");
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ShadowPlugin.last(2060).getInt("action"));
	}

	@Test
	public void purchaseUnpaidCancelledAndPaid() throws Exception {
		BaseActivity activity = start();
		// Unpaid billing answers 1000 at once, with no buy screen and nothing logged under
		// IgawAdbrix.
		assertEquals(1000, send(2020, "key", "gem").getInt("return"));
		assertEquals("", logs("IgawAdbrix"));

		this.billing.setPaying(true);
		send(2020, "key", "gem");
		IntentForResult screen = startedForResult();
		assertEquals(1400, screen.requestCode);
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
		// A cancelled buy screen is reported as 1002.
		assertEquals(1002, ShadowPlugin.last(2020).getInt("return"));

		send(2020, "key", "gem");
		screen = startedForResult();
		// Passing the screen's own intent back as the result data returns the purchase JSON that
		// BillingService put in it.
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, screen.intent);
		// The paid reply comes asynchronously, so the loop polls for up to about 5 s (500 × 10
		// ms), idling the main looper each time.
		for (int i = 0; i < 500 && ShadowPlugin.last(2020) == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Bundle paid = ShadowPlugin.last(2020);
		assertEquals(1003, paid.getInt("return"));
		assertEquals("gem", paid.getString("key"));
		assertEquals("buy gem\n", logs("IgawAdbrix"));
		// After a paid purchase the restore lists 0 items. Only consumePurchase removes an owned
		// item, so the purchase was consumed.
		assertEquals(0, send(2021).getInt("count"));
	}

	@Test
	public void restoreListsOwnedItems() throws Exception {
		start();
		this.billing.setPaying(true);
		// Buying straight from the service makes a and b owned without a buy screen. 2021 then
		// lists them as item_0 and item_1 in purchase order.
		this.billing.getBuyIntent(3, "", "a", "inapp", "");
		this.billing.getBuyIntent(3, "", "b", "inapp", "");
		Bundle restored = send(2021);
		assertEquals(1003, restored.getInt("return"));
		assertEquals(2, restored.getInt("count"));
		assertEquals("a", restored.getString("item_0"));
		assertEquals("b", restored.getString("item_1"));
	}

	@Test
	public void analyticsAndRetentionEvents() {
		start();
		send(2050, "category", "stage", "action", "clear", "label", "one");
		// The analytics hit is read from the GAv4 log. It starts with the tracking id and carries
		// the event category, action and label as ec, ea and el.
		String hit = logs("GAv4");
		assertTrue(hit, hit.startsWith(this.app.getString(com.syreza.glowinvader.R.string.ga_tracking_id)));
		assertTrue(hit, hit.contains("&ec=stage") && hit.contains("&ea=clear") && hit.contains("&el=one"));
		send(2190, "value", "3");
		send(2200);
		send(2210, "value", 4);
		// 2190 with "3" logs two retention events, while 2200 and 2210 with 4 log one each, in
		// this order.
		assertEquals("retention PlaySingle\nretention Single_3\nretention PlayInvade\nretention BuyPlanet_4\n", logs("IgawAdbrix"));
	}

	@Test
	public void linksStoreAndMail() {
		start();
		// A URI opens through ACTION_VIEW, and a package name becomes a market details URI. An
		// address is wrapped in a chooser whose EXTRA_INTENT is an ACTION_SENDTO mailto intent.
		send(2070, "uri", "https://example.com/a");
		Intent page = shadowOf(this.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://example.com/a", page.getDataString());
		send(2080, "package", "com.example.game");
		assertEquals("market://details?id=com.example.game", shadowOf(this.app).getNextStartedActivity().getDataString());
		send(2160, "value", "help@example.com");
		Intent mail = shadowOf(this.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("help@example.com", mail.getData().getSchemeSpecificPart());
	}

	@Test
	public void adsAndReward() {
		start();
		// No ad is loaded for key 1100, so the end is 0 (not available), reported as 1000. The
		// loaded video ends watched and gives 1002, and the skipped standard ad gives 1001.
		assertEquals(1000, send(2130, "category", 1000, "key", 1100).getInt("return"));
		// load queues one ad per key and kind, and show removes it, so each loaded ad plays only
		// once.
		AdNetworks.load(1500, true, AdNetworks.WATCHED);
		Bundle video = send(2130, "category", 1001, "key", 1500);
		assertEquals(1002, video.getInt("return"));
		assertEquals(1001, video.getInt("category"));
		AdNetworks.load(1200, false, AdNetworks.SKIPPED);
		assertEquals(1001, send(2130, "category", 1000, "key", 1200).getInt("return"));

		// The balance is topped up first, so spending 3 stays within it and is taken off.
		AdNetworks.give(10);
		int before = AdNetworks.getBalance();
		send(2151, "value", 3);
		assertEquals(before - 3, AdNetworks.getBalance());

		this.controller.pause().stop().destroy();
		AdNetworks.load(1500, true, AdNetworks.WATCHED);
		// After destroy, AppBase holds no activity and the test expects no reply at all.
		assertNull(send(2130, "category", 1001, "key", 1500));
	}

	@Test
	public void quitDialogFinishesOnOk() {
		BaseActivity activity = start();
		send(2170, "value", "Leave?");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Leave?", shadowOf(dialog).getMessage().toString());
		// Clicking OK on the dialog built by showQuitDialog finishes the activity.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void localNotificationsQueueCommitAndClear() {
		start();
		AlarmManager alarms = (AlarmManager)this.app.getSystemService(Context.ALARM_SERVICE);
		// Two entries are queued with action 1, with offsets in ms, and then committed with action
		// 6. The alarm repeats every 60000 ms and targets LocalPushReceiver with count 2, with
		// entries indexed from 0 in queue order.
		send(2140, "action", 1, "value", "come back", "time", 3600000L);
		send(2140, "action", 1, "value", "daily gift", "time", 86400000L);
		send(2140, "action", 6);
		ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(60000L, alarm.getIntervalMs());
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(LocalPushReceiver.class.getName(), fired.getComponent().getClassName());
		assertEquals(2L, fired.getLongExtra("count", 0));
		assertEquals("daily gift", fired.getStringExtra("msg_1"));
		assertEquals(86400000L, fired.getLongExtra("time_1", 0));

		// Action 5 cancels the alarm. Committing again afterwards schedules one with count 0,
		// which shows the queue was emptied too.
		send(2140, "action", 5);
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		send(2140, "action", 6);
		assertEquals(0L, shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getLongExtra("count", -1));
	}

	@Test
	public void receiverPostsOnlyDueEntries() {
		long now = System.currentTimeMillis();
		// start is 90 s back and period is 60 s, so only time_1 (due 30 s ago) lies in the window
		// and posts, under id 1.
		Intent intent = new Intent(this.app, LocalPushReceiver.class)
			.putExtra("period", 60000L).putExtra("start", now - 90000L).putExtra("count", 3L)
			.putExtra("msg_0", "past").putExtra("time_0", 0L)
			.putExtra("msg_1", "due").putExtra("time_1", 60000L)
			.putExtra("msg_2", "later").putExtra("time_2", 120000L);
		new LocalPushReceiver().onReceive(this.app, intent);
		NotificationManager mgr = (NotificationManager)this.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(mgr).size());
		assertNotNull(shadowOf(mgr).getNotification(1));
		assertEquals("due", shadowOf(shadowOf(mgr).getNotification(1)).getContentText());
	}
}
