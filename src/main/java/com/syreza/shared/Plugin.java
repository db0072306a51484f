/*
 * Bridges the native game and Android services in both directions. Callers pass a signal code and
 * a serialized parameter block to sendSignal, which decodes it into a Bundle with deserialize and
 * dispatches it through handleSignal to billing, game services, analytics, ads, intents, vibration
 * and alarms. Results and events go back through the native notifySignal as bytes built by
 * serialize. bind must run first, since sendSignal and handleSignal use the static inst and its
 * app. Local notifications collect across REGISTER signals in two index-aligned lists and reach
 * AlarmManager only on COMMIT.
 */
package com.syreza.shared;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.igaworks.adbrix.IgawAdbrix;
import com.syreza.dependent.AppBase;
import com.syreza.glowinvader.LocalPushReceiver;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * 네트워크, 게임센터 및 각종 플러그인 Signal처리
 */
public class Plugin {
	/**
	 * A character's index here (0 to 9) becomes the single digit after '%' in the escaped form, so
	 * the string can hold at most ten characters, and ns_escape and ns_unescape depend on the same
	 * order.
	 */
	static final String ns_control_chars = " \t\r\n[]{}:%";
	
	/**
	 * Replaces each control character with '%' plus its index digit, so the value contains no
	 * bracket or colon that would end a field in deserialize; for example "a:b" becomes "a%8b" and
	 * "%" becomes "%9". A null input returns null.
	 */
	static String ns_escape(String s) {
		if (s != null) {
			StringBuilder buf = new StringBuilder();
			
			for (int i=0; i<s.length(); i++) {
				char c = s.charAt(i);
				int index = ns_control_chars.indexOf(c);
				if (index == -1) {
					buf.append(c);
				}
				else {
					buf.append('%');
					buf.append((char)('0' + index));
				}
			}
			
			return buf.toString();
		}
		else
			return null;
	}
	
	/**
	 * Reverses ns_escape: a '%' consumes the next character as an index into ns_control_chars, so
	 * "a%0b" gives "a b". Input must be well formed; a trailing '%' or a non-digit after it
	 * throws.
	 */
	static String ns_unescape(String s) {
		if (s != null) {
			StringBuilder buf = new StringBuilder();
			
			for (int i=0; i<s.length(); i++) {
				char c = s.charAt(i);
				if (c == '%') {
					i++;
					int index = s.charAt(i) - '0';
					buf.append(ns_control_chars.charAt(index));
				}
				else {
					buf.append(c);
				}
			}
			
			return buf.toString();
		}
		else
			return null;
	}
	
	/**
	 * Returns the number of bytes written, or 0 when getBytes throws; a null str throws inside the
	 * try and is swallowed, so nothing is written.
	 */
	static int write_as_utf8(ByteArrayOutputStream buf, String str) {
		int result = 0;
		
		try {
			byte[] t = str.getBytes("UTF-8");
			buf.write(t);
			result = t.length;
		}
		catch (Exception e) {
		}
		return result;
	}	
	
	/**
	 * Encodes as "[smap:" plus "[:key][type:value]" per entry plus "]"; for example {n=5, s="a b"}
	 * gives "[smap:[:n][i4:5][:s][as:a%0b]]". Entry order follows keySet. Keys are written
	 * unescaped, so they must not contain ']'. A value of any other type, including null, makes
	 * the whole result null.
	 */
	public static byte[] serialize(Bundle bundle) {
		if (bundle == null) {
			bundle = new Bundle();
		}
		
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		write_as_utf8(buf, "[smap:");
		for (String key : bundle.keySet()) {
			Object obj = bundle.get(key);
			
			write_as_utf8(buf, "[:");
			write_as_utf8(buf, key);
			write_as_utf8(buf, "][");
			
			if (obj instanceof Boolean) {
				write_as_utf8(buf, "bool");
			}
			else if (obj instanceof Integer) {
				write_as_utf8(buf, "i4");
			}
			else if (obj instanceof Long) {
				write_as_utf8(buf, "i8");
			}
			else if (obj instanceof Float) {
				write_as_utf8(buf, "f4");
			}
			else if (obj instanceof Double) {
				write_as_utf8(buf, "f8");
			}
			else if (obj instanceof String) {
				write_as_utf8(buf, "as:");
				write_as_utf8(buf, ns_escape(obj.toString()));
				write_as_utf8(buf, "]");
				// Strings close their own field and skip the shared ":value]" tail, because their
				// text needs escaping and the other types do not.
				continue;
			}
			else {
				return null;
			}
			
			write_as_utf8(buf, ":");
			write_as_utf8(buf, obj.toString());
			write_as_utf8(buf, "]");
		}
		write_as_utf8(buf, "]");
		
		return buf.toByteArray();
	}
	
	/**
	 * Parses the serialize format by position. For "[smap:[:n][i4:5]]": pos starts at 0, the next
	 * '[' is at 6, and +2 reaches key "n"; the '[' after that ']' is at 10, so the type "i4"
	 * starts at 11 and ends at the ':' at 13; the value "5" runs to the ']' at 15; the search from
	 * 16 finds no '[' and stops. Unknown types are skipped, and malformed numbers or truncated
	 * text throw to the caller.
	 */
	public static Bundle deserialize(byte[] data) {
		Bundle result = new Bundle();
		
		// Null or empty input yields an empty Bundle, while an encoding failure yields null, so
		// handleSignal can receive a null param.
		if (data == null || data.length == 0) {
			return result;
		}
		
		String content;
		try {
			content = new String(data, "UTF-8");
		}
		catch (Exception e) {
			return null;
		}
		
		int pos;
		for (pos = content.indexOf('['); true; ) {
			pos = content.indexOf('[', pos+1);
			if (pos == -1)
				break;
			
			pos += 2;
			StringBuilder buf = new StringBuilder();
			while (true) {
				char c = content.charAt(pos);
				if (c == ']') {
					break;
				}
				else {
					buf.append(c);
				}
				
				pos++;
			}
			
			String key = buf.toString();
			
			buf = new StringBuilder();
			pos = content.indexOf('[', pos+1) + 1;
			while (true) {
				char c = content.charAt(pos);
				if (c == ':') {
					break;
				}
				else {
					buf.append(c);
				}
				
				pos++;
			}
			
			String type = buf.toString();
			
			buf = new StringBuilder();
			++pos;
			while (true) {
				char c = content.charAt(pos);
				if (c == ']') {
					break;
				}
				else {
					buf.append(c);
				}
				
				pos++;
			}
			
			String value = buf.toString();
			
			if (type.equals("bool"))
				result.putBoolean(key, Boolean.parseBoolean(value));
			else if (type.equals("i4"))
				result.putInt(key, Integer.parseInt(value));
			else if (type.equals("i8"))
				result.putLong(key, Long.parseLong(value));
			else if (type.equals("f4"))
				result.putFloat(key, Float.parseFloat(value));
			else if (type.equals("f8"))
				result.putDouble(key, Double.parseDouble(value));
			else if (type.equals("as"))
				result.putString(key, ns_unescape(value));
		}
		
		return result;
	}
	
	/**
	 * Set only by bind; until then sendSignal fails on it and the exception is swallowed.
	 */
	static Plugin inst = null;
	AppBase app = null;
	
	/**
	 * Only queues; noti_time and noti_msg must stay index-aligned, and nothing is scheduled until
	 * scheduleLocalNotiFinish.
	 */
	void scheduleLocalNoti(String msg, long time) {
		noti_time.add(time);
		noti_msg.add(msg);
	}
	
	/**
	 * Packs every queued entry into extras msg_i and time_i with count, start and a 60000 ms
	 * period. The lists are not cleared here, so a later REGISTER and COMMIT sends the earlier
	 * entries again.
	 */
	void scheduleLocalNotiFinish() {
		AlarmManager mgr = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(app, LocalPushReceiver.class);

		for (int i=0; i<noti_time.size(); i++) {
			intent.putExtra("msg_" + i, noti_msg.get(i));
			intent.putExtra("time_" + i, noti_time.get(i).longValue());
		}
		
		long period = 60 * 1000L;
		long start = System.currentTimeMillis();
		
		intent.putExtra("period", period);
		intent.putExtra("start", start);
		intent.putExtra("count", (long)noti_time.size());
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent, so a second
		// commit replaces the extras instead of adding a second alarm.
		PendingIntent sender = PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The first broadcast comes one minute after the commit and then one every minute.
		mgr.setRepeating(AlarmManager.RTC_WAKEUP, start + period, period, sender);
	}
	
	void unscheduleLocalNoti() {
		noti_time.clear();
		noti_msg.clear();
		AlarmManager mgr = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
		// Extras take no part in PendingIntent matching, so this bare intent for the same receiver
		// and request code finds and cancels the committed alarm.
		PendingIntent sender = PendingIntent.getBroadcast(app, 0, new Intent(app, LocalPushReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		mgr.cancel(sender);
	}

	ArrayList<Long> noti_time = new ArrayList<Long>();
	ArrayList<String> noti_msg = new ArrayList<String>();
	
	/**
	 * Removes all whitespace, so " Ace  Pilot " becomes "AcePilot". Returns "" for null, for an
	 * all-whitespace name, or when the result contains a listed word; the match is case-sensitive.
	 */
	String filterNickname(String name) {
		if (name != null) {
			StringBuilder buf = new StringBuilder();
			for (int i=0; i<name.length(); i++) {
				char c = name.charAt(i);
				if (!Character.isWhitespace(c))
					buf.append(c);
			}
			
			name = buf.toString();
		}
		else {
			return "";
		}
		if (name.length() == 0) {
			return "";
		}
		
		String[] bad_words = {
			"fuck",
		};
		for (String s : bad_words) {
			if (name.contains(s))
				return "";
		}

		return name;
	}
	
	/**
	 * Each call makes a new instance, which drops any notifications still queued in the old one.
	 */
	public static void bind(AppBase main) {
		inst = new Plugin();
		inst.app = main;
	}
	
	/**
	 * Implemented natively; handleSignal and every notify method reply through it with a
	 * serialized Bundle.
	 */
	public static native void notifySignal(int code, byte[] parameter);
	
	/**
	 * Codes shared with the native side; the same code is used for a request and its reply.
	 */
	public static final int PLUGIN_SIGNAL_TEST = 1000;
	public static final int PLUGIN_SIGNAL_REQUEST_NID = 2000;
	public static final int PLUGIN_SIGNAL_REQUEST_NN = 2001;
	public static final int PLUGIN_SIGNAL_VIBRATE = 2010;
	public static final int PLUGIN_SIGNAL_IAP_PURCHASE = 2020;
	public static final int PLUGIN_SIGNAL_IAP_RESTORE = 2021;
	public static final int PLUGIN_SIGNAL_LEADERBOARD = 2030;
	public static final int PLUGIN_SIGNAL_ACHIEVEMENT = 2040;
	public static final int PLUGIN_SIGNAL_TRACKING = 2050;
	public static final int PLUGIN_SIGNAL_GAMECENTER = 2060;
	public static final int PLUGIN_SIGNAL_WEBPAGE = 2070;
	public static final int PLUGIN_SIGNAL_APPSTORE = 2080;
	public static final int PLUGIN_SIGNAL_SCREEN = 2090;
	public static final int PLUGIN_SIGNAL_ACTIVITY = 2100;
	public static final int PLUGIN_SIGNAL_NETWORK = 2110;
	public static final int PLUGIN_SIGNAL_DLG_CLOSE = 2120;
	public static final int PLUGIN_SIGNAL_AD = 2130;
	public static final int PLUGIN_SIGNAL_NOTI_LOCAL = 2140;
	public static final int PLUGIN_SIGNAL_REWARD_NOTIFY = 2150;
	public static final int PLUGIN_SIGNAL_REWARD_REMOVE = 2151;
	public static final int PLUGIN_SIGNAL_MAIL = 2160;
	
	public static final int PLUGIN_SIGNAL_GC_ERROR = 2180;
	public static final int PLUGIN_SIGNAL_PLAY_SINGLE = 2190;
	public static final int PLUGIN_SIGNAL_PLAY_INVADE = 2200;
	public static final int PLUGIN_SIGNAL_BUY_PLANET = 2210;
	public static final int PLUGIN_SIGNAL_PLAY = 2220;
	
	public static final int PLUGIN_SIGNAL_QUIT = 2170;
	

	public static final int PLUGIN_KEY_AD_UNITY0 = 1000;
	public static final int PLUGIN_KEY_AD_ADMOB0 = 1100;
	public static final int PLUGIN_KEY_AD_TAPJOY0 = 1200;
	public static final int PLUGIN_KEY_AD_COLONY0 = 1300;
	public static final int PLUGIN_KEY_AD_LOVIN0 = 1400;
	public static final int PLUGIN_KEY_AD_MOVIE0 = 1500;

	/**
	 * Values carried under PLUGIN_PROPERTY_ACTION; a missing action reads as 0, which is SHOW.
	 */
	static final int PLUGIN_ACTION_SHOW   = 0;
	static final int PLUGIN_ACTION_REGISTER = 1;
	static final int PLUGIN_ACTION_TURN_ON  = 2;
	static final int PLUGIN_ACTION_TURN_OFF = 3;
	static final int PLUGIN_ACTION_TOGGLE   = 4;
	static final int PLUGIN_ACTION_CLEAR    = 5;
	static final int PLUGIN_ACTION_COMMIT   = 6;

	public static final String PLUGIN_PROPERTY_KEY  = "key";
	public static final String PLUGIN_PROPERTY_RETURN  = "return";
	public static final String PLUGIN_PROPERTY_ACTION = "action";
	public static final String PLUGIN_PROPERTY_COUNT = "count";
	/**
	 * Only the first five characters are used as a prefix; see notifyRestoreResult.
	 */
	public static final String PLUGIN_PROPERTY_ITEM_N = "item_%0";

	/**
	 * IAP and ad return codes share numbers (1000 appears in both), so the signal code decides
	 * which meaning applies.
	 */
	public static final int PLUGIN_RETURN_IAP_NOT_AVAILABLE = 1000;
	public static final int PLUGIN_RETURN_IAP_PROCESSING = 1001;
	public static final int PLUGIN_RETURN_IAP_FAILED = 1002;
	public static final int PLUGIN_RETURN_IAP_SUCCEED = 1003;

	public static final int PLUGIN_RETURN_AD_NOT_AVAILABLE = 1000;
	
	public static final int PLUGIN_RETURN_AD_SKIPPED = 1001;
	public static final int PLUGIN_RETURN_AD_WATCHED = 1002;
	
	public static final int PLUGIN_CATEGORY_AD_STANDARD = 1000;
	public static final int PLUGIN_CATEGORY_AD_VIDEO = 1001;
	
	public static final String PLUGIN_PROPERTY_CATEGORY = "category";
	public static final String PLUGIN_PROPERTY_VALUE = "value";
	public static final String PLUGIN_PROPERTY_LABEL = "label";
	
	public static final String PLUGIN_PROPERTY_PACKAGE = "package";
	public static final String PLUGIN_PROPERTY_URI = "uri";
	public static final String PLUGIN_PROPERTY_TIME = "time";
	
	long lastPlayedAd = 0;
	
	/**
	 * Always vibrates for a fixed 1000 ms.
	 */
	void vibrate() {
		Vibrator vb = (Vibrator)app.getSystemService(Context.VIBRATOR_SERVICE);
		vb.vibrate(1000);
	}
	
	/**
	 * Unknown codes are ignored. param may be null after a failed decode; cases that read it then
	 * throw, and sendSignal swallows the exception. Bundle getters return 0 or null for missing
	 * keys.
	 */
	void handleSignal(int code, Bundle param) {
		switch (code) 
		{
			case PLUGIN_SIGNAL_TEST:
			{
				Bundle bndl = new Bundle();
				bndl.putInt(PLUGIN_PROPERTY_RETURN, 100);
				// Replies with a fixed 100 so the native side can check the round trip.
				notifySignal(code, serialize(bndl));
			}break;
			
			case PLUGIN_SIGNAL_REQUEST_NID:
			{
				Bundle bndl = new Bundle();
				String pid = GooglePlayServiceHandle.instance().getPlayerId();
				bndl.putString(PLUGIN_PROPERTY_RETURN, pid);
				notifySignal(code, serialize(bndl));
			}break;
			
			case PLUGIN_SIGNAL_REQUEST_NN:
			{
				Bundle bndl = new Bundle();
				// The nickname is filtered first, so the reply may be "".
				String nick = filterNickname(GooglePlayServiceHandle.instance().getNickname());
				bndl.putString(PLUGIN_PROPERTY_RETURN, nick);
				notifySignal(code, serialize(bndl));

			}break;
			
			case PLUGIN_SIGNAL_VIBRATE:
			{
				vibrate();
			}break;
			
			case PLUGIN_SIGNAL_IAP_PURCHASE:
			{
				String key = param.getString(PLUGIN_PROPERTY_KEY);
				GooglePlayBillHandle.instance().purchase(key);
			}break;
			
			case PLUGIN_SIGNAL_IAP_RESTORE:
			{
				GooglePlayBillHandle.instance().restore();
			}break;
			
			case PLUGIN_SIGNAL_LEADERBOARD:
			{
				int action = param.getInt(PLUGIN_PROPERTY_ACTION);
				if (action == PLUGIN_ACTION_SHOW) 
				{
					String key = null;
					// Without a key the default leaderboard view is shown.
					if (param.containsKey(PLUGIN_PROPERTY_KEY))
						key = param.getString(PLUGIN_PROPERTY_KEY);
					
					if (key == null) 
					{
						GooglePlayServiceHandle.instance().showLeaderboard();
					}
					else 
					{
						GooglePlayServiceHandle.instance().showLeaderboard(key);
					}
				}
				else if (action == PLUGIN_ACTION_REGISTER) {
					String key = param.getString(PLUGIN_PROPERTY_KEY);
					// The value must be sent as type i8; Bundle.getLong on a stored Integer
					// returns the default 0.
					long value = param.getLong(PLUGIN_PROPERTY_VALUE);
					
					GooglePlayServiceHandle.instance().registerLeaderboard(key, value);
				}
			}break;
			
			case PLUGIN_SIGNAL_ACHIEVEMENT:
			{
				int action = param.getInt(PLUGIN_PROPERTY_ACTION);
				if (action == PLUGIN_ACTION_SHOW) {
					GooglePlayServiceHandle.instance().showAchievement();
				}
				else if (action == PLUGIN_ACTION_REGISTER) {
					String key = param.getString(PLUGIN_PROPERTY_KEY);
					GooglePlayServiceHandle.instance().registerAchievement(key);
				}
			}break;
			
			case PLUGIN_SIGNAL_TRACKING:
			{
				String category = param.getString(PLUGIN_PROPERTY_CATEGORY);
				String action = param.getString(PLUGIN_PROPERTY_ACTION);
				String label = param.getString(PLUGIN_PROPERTY_LABEL);
				
				// Sends a Google Analytics event; the label is optional and is set only when
				// present.
				HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
				builder.setCategory(category);
				builder.setAction(action);
				
				if (label != null) {
					builder.setLabel(label);
				}
				
				app.getTracker().send(builder.build());
			}break;
			
			case PLUGIN_SIGNAL_GAMECENTER:
			{
				// 0 turns the service off, any other value turns it on
				int action = param.getInt(PLUGIN_PROPERTY_VALUE);
				// Turning off always replies. Turning on replies at once only when already active;
				// after activate(true) this case sends no reply.
				if (action == 0) {
					if (GooglePlayServiceHandle.instance().isActivated()) {
						GooglePlayServiceHandle.instance().deactivate();
					}
					notifyGooglePlayDeactivated();
				}
				else {
					if (!GooglePlayServiceHandle.instance().isActivated()) {
						GooglePlayServiceHandle.instance().activate(true);
					}
					else {
						notifyGooglePlayActivated();
					}
				}
			}break;
			
			case PLUGIN_SIGNAL_WEBPAGE:
			{
				String uri = param.getString(PLUGIN_PROPERTY_URI);

				Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				// NEW_TASK is needed because the activity is started from app rather than from an
				// Activity.
				viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
				app.startActivity(viewIntent);
			}break;

			case PLUGIN_SIGNAL_MAIL:
			{
				String address = param.getString(PLUGIN_PROPERTY_VALUE);
				
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));				
				Intent chooser = Intent.createChooser(emailIntent, "Send email by");
				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				app.startActivity(chooser);
			}break;
			
			case PLUGIN_SIGNAL_APPSTORE:
			{
				String pkgname = param.getString(PLUGIN_PROPERTY_PACKAGE);
				
				// The market scheme is tried first; if no app handles it, startActivity throws and
				// the web store page opens instead.
				try{
					Uri uri = Uri.parse("market://details?id=" + pkgname);
					Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);				

					viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
					app.startActivity(viewIntent);
				}catch(Exception e) {
					Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + pkgname);
					Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);				
					
					viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
					app.startActivity(viewIntent);
				}
			}break;
			
			case PLUGIN_SIGNAL_NETWORK:
			{
				// Replies at once with the current connectivity.
				notifyNetworkState(app.isNetworkAvailable());
			}break;
			
			case PLUGIN_SIGNAL_AD:
			{
				// Ads need a live activity; without one the signal is dropped with no reply, and
				// unknown categories are ignored too.
				if (app.getActivity() == null) {
					break;
				}
				
				int category = param.getInt(PLUGIN_PROPERTY_CATEGORY);
				int key = param.getInt(PLUGIN_PROPERTY_KEY);
				
				switch (category) {
					case PLUGIN_CATEGORY_AD_STANDARD:
						app.getActivity().showAdvertisement(key);
						break;
						
					case PLUGIN_CATEGORY_AD_VIDEO:
						app.getActivity().showAdvertisementVideo(key);
						// Records when the video ad was started.
						lastPlayedAd = System.currentTimeMillis();
						break;
				}
			}break;
			
			case PLUGIN_SIGNAL_NOTI_LOCAL:
			{
				// The expected order is any number of REGISTER calls, then COMMIT; CLEAR empties
				// the queue and cancels the alarm.
				int action = param.getInt(PLUGIN_PROPERTY_ACTION);
				switch (action) {
					case PLUGIN_ACTION_REGISTER:
					{
						String msg = param.getString(PLUGIN_PROPERTY_VALUE);
						long time = param.getLong(PLUGIN_PROPERTY_TIME);
						
						scheduleLocalNoti(msg, time);
					}break;
					
					case PLUGIN_ACTION_COMMIT:
					{
						scheduleLocalNotiFinish();
					}break;
					
					case PLUGIN_ACTION_CLEAR:
					{
						unscheduleLocalNoti();
					}break;
				}
			}break;
			
			case PLUGIN_SIGNAL_REWARD_REMOVE:
			{
				// getActivity() is not checked in this and the following activity cases; a null
				// activity throws, and sendSignal swallows the exception.
				app.getActivity().removeReward(param.getInt(PLUGIN_PROPERTY_VALUE));
			}break;
			
			case PLUGIN_SIGNAL_QUIT:
			{
				app.getActivity().showQuitDialog(param.getString(PLUGIN_PROPERTY_VALUE));
			}break;
			
			case PLUGIN_SIGNAL_PLAY:
			{
				app.getActivity().checkPlay();
			}break;
			
			case PLUGIN_SIGNAL_PLAY_SINGLE:
			{
				IgawAdbrix.retention("PlaySingle");
				// The event name joins the value, so value "3" gives "Single_3" and a missing
				// value gives "Single_null".
				IgawAdbrix.retention("Single_" + param.getString(PLUGIN_PROPERTY_VALUE));
			}break;
			
			case PLUGIN_SIGNAL_PLAY_INVADE:
			{
				IgawAdbrix.retention("PlayInvade");
			}break;
			
			case PLUGIN_SIGNAL_BUY_PLANET:
			{
				// A missing value reads as 0 and gives "BuyPlanet_0".
				IgawAdbrix.retention("BuyPlanet_" + param.getInt(PLUGIN_PROPERTY_VALUE));
			}break;
			
			case PLUGIN_SIGNAL_GC_ERROR:
			{
				app.getActivity().showGameServiceError();
			}break;
		}
	}
	
	public static void notifyPurchaseResult(int value, String key) {
		// Only a successful purchase is reported to IgawAdbrix as a buy.
		if (value == PLUGIN_RETURN_IAP_SUCCEED)
			IgawAdbrix.buy(key);
		
		Bundle bndl = new Bundle();
		// The key goes back with the result so the native side can match it to its purchase
		// request.
		bndl.putString(PLUGIN_PROPERTY_KEY, key);
		bndl.putInt(PLUGIN_PROPERTY_RETURN, value);
		notifySignal(PLUGIN_SIGNAL_IAP_PURCHASE, serialize(bndl));
		
	}
	
	/**
	 * Reply layout: return, count, then item_0 to item_(count-1); a null list sends count 0 and no
	 * items.
	 */
	public static void notifyRestoreResult(int value, ArrayList<String> list) {
		Bundle bndl = new Bundle();
		bndl.putInt(PLUGIN_PROPERTY_RETURN, value);
		
		if (list != null) {
			bndl.putInt(PLUGIN_PROPERTY_COUNT, list.size());
			for (int i=0; i<list.size(); i++) {
				StringBuilder sb = new StringBuilder();
				// Copies characters 0 to 4, "item_", and drops "%0", so the keys become item_0,
				// item_1 and so on.
				sb.append(PLUGIN_PROPERTY_ITEM_N, 0, 5);
				sb.append(i);
				bndl.putString(sb.toString(), list.get(i));
			}
		} else {
			bndl.putInt(PLUGIN_PROPERTY_COUNT, 0);
		}
		

		notifySignal(PLUGIN_SIGNAL_IAP_RESTORE, serialize(bndl));
	}

	public static void notifyGooglePlayActivated() {
		Bundle bndl = new Bundle();
		// Reports the event each time activation is announced.
		IgawAdbrix.firstTimeExperience("GooglePlayActivatedOn");
		bndl.putInt(PLUGIN_PROPERTY_ACTION, PLUGIN_ACTION_TURN_ON);
		notifySignal(PLUGIN_SIGNAL_GAMECENTER, serialize(bndl));
	}
	
	public static void notifyGooglePlayDeactivated() {
		Bundle bndl = new Bundle();
		bndl.putInt(PLUGIN_PROPERTY_ACTION, PLUGIN_ACTION_TURN_OFF);
		notifySignal(PLUGIN_SIGNAL_GAMECENTER, serialize(bndl));
	}

	public static void notifyScreenTurnOn() {
		// Sends only after bind and while an activity exists; otherwise the event is dropped.
		if (inst != null && inst.app != null && inst.app.getActivity() != null) {
			Bundle bndl = new Bundle();
			bndl.putInt(PLUGIN_PROPERTY_ACTION, PLUGIN_ACTION_TURN_ON);
			notifySignal(PLUGIN_SIGNAL_SCREEN, serialize(bndl));
	
			Log.d("cocos2d-x plugin", "Plugin::notifyScreenTurnOn()");
		}
	}
	
	public static void notifyScreenTurnOff() {
		if (inst != null && inst.app != null && inst.app.getActivity() != null) {
			Bundle bndl = new Bundle();
			bndl.putInt(PLUGIN_PROPERTY_ACTION, PLUGIN_ACTION_TURN_OFF);
			notifySignal(PLUGIN_SIGNAL_SCREEN, serialize(bndl));
	
			Log.d("cocos2d-x plugin", "Plugin::notifyScreenTurnOff()");
		}
	}
	
	/**
	 * Unlike the screen events, this sends without checking inst or the activity.
	 */
	public static void notifyActivityStart() {
		Bundle bndl = new Bundle();
		bndl.putInt(PLUGIN_PROPERTY_ACTION, PLUGIN_ACTION_TURN_ON);
		notifySignal(PLUGIN_SIGNAL_ACTIVITY, serialize(bndl));
		
		Log.d("cocos2d-x plugin", "Plugin::notifyActivityStart()");
	}

	public static void notifyActivityStop() {
		Bundle bndl = new Bundle();
		bndl.putInt(PLUGIN_PROPERTY_ACTION, PLUGIN_ACTION_TURN_OFF);
		notifySignal(PLUGIN_SIGNAL_ACTIVITY, serialize(bndl));
		
		Log.d("cocos2d-x plugin", "Plugin::notifyActivityStop()");
	}

	public static void notifyNetworkState(boolean value) {
		Bundle bndl = new Bundle();
		if (value) {
			bndl.putInt(PLUGIN_PROPERTY_ACTION, PLUGIN_ACTION_TURN_ON);
		}
		else {
			bndl.putInt(PLUGIN_PROPERTY_ACTION, PLUGIN_ACTION_TURN_OFF);
		}
		notifySignal(PLUGIN_SIGNAL_NETWORK, serialize(bndl));
	}

	/**
	 * Carries the ad category, the key and one of the PLUGIN_RETURN_AD codes under the ad signal.
	 */
	public static void notifyPlayedAd(int category, int key, int result) {
		Bundle bndl = new Bundle();
		bndl.putInt(PLUGIN_PROPERTY_CATEGORY, category);
		bndl.putInt(PLUGIN_PROPERTY_KEY, key);
		bndl.putInt(PLUGIN_PROPERTY_RETURN, result);
		notifySignal(PLUGIN_SIGNAL_AD, serialize(bndl));
	}
	
	/**
	 * Entry point for incoming signals. Every exception, including a null inst, a malformed
	 * payload or a missing parameter, is swallowed, so a failed signal produces no reply.
	 */
	public static void sendSignal(int code, byte[] param) {
		try {
			inst.handleSignal(code, deserialize(param));
		}
		catch (Exception e) {
			
		}
	}
}
