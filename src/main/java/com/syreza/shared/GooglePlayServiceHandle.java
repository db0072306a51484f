/*
 * Manages one shared Google Play Games client for sign-in, achievements, leaderboards and player
 * info. init must run first to supply the AppBase whose activity builds the client, and activate
 * then creates the client lazily and connects it. Connection results arrive in onConnected, which
 * calls connHandler, or in onConnectionFailed, which either starts a resolution screen with
 * request code 1100 or passes the error code to errorHandler. Activity results must be forwarded
 * to notifyActivityResult so that a finished resolution reconnects. Both handlers are called
 * without null checks, so they must be set before any connection callback arrives.
 */
package com.syreza.shared;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.syreza.dependent.AppBase;

import java.util.Set;

public class GooglePlayServiceHandle implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

	static GooglePlayServiceHandle inst = null;
	
	private GooglePlayServiceHandle(){
	}
	
	public static GooglePlayServiceHandle instance() {
		if(inst == null) {
			inst = new GooglePlayServiceHandle();
		}
		return inst;
	}
	
	public static final String DIALOG_ERROR = "dialog_error";
	
	AppBase app = null;
    /**
     * True from the start of a resolution until its 1100 result returns; while it is set, activate
     * and deactivate do nothing.
     */
    boolean resolvingError = false;
    /**
     * Records that an unforced activate has already tried to connect, so later unforced calls stay
     * quiet; unbind resets it.
     */
    boolean isActivationTried = false;
	/**
	 * Null until the first activate and again after unbind. Most methods use it directly, so they
	 * need activate to have run first.
	 */
	GoogleApiClient client = null;
	Action errorHandler = null;
	Action connHandler = null;
	
	public void init(AppBase app) {
		this.app = app;
	}
	
	/**
	 * Throws if called before activate has created the client.
	 */
	public boolean isActivated() {
		return this.client.isConnected();
	}
	
	/**
	 * Example: activate(false) at startup connects. If the user then cancels sign-in, another
	 * activate(false) does nothing, while activate(true) from a sign-in button connects again.
	 */
	public void activate(boolean force) {
		if(this.resolvingError) return ;
		
		if (this.client == null) {
			this.client = new GoogleApiClient.Builder(this.app.getActivity())
						    .addApi(Games.API)
						    .addScope(Games.SCOPE_GAMES)
						    .addConnectionCallbacks(this)
						    .addOnConnectionFailedListener(this)
						    .build();
		}
		// Skips a second connect while one is in progress or already established.
		if(this.client.isConnecting() || this.client.isConnected()) return ;
		
		// connect when forced, or on the first unforced attempt
		if(force || !this.isActivationTried) {
	    	this.client.connect();
	    	this.isActivationTried = true;
		}
	}
	
	/**
	 * Disconnects and drops the client, so the next activate builds a fresh one from the current
	 * activity; it needs an earlier activate.
	 */
	public void unbind() {
		this.client.disconnect();
		this.client = null; 
		this.resolvingError = false;
	    this.isActivationTried = false;
	}
	
	/**
	 * Signs out of Games and then disconnects. The client object is kept, so activate can
	 * reconnect it.
	 */
	public void deactivate() {
		if(this.resolvingError || !this.client.isConnected()) return ;
		
		Games.signOut(this.client);
		
		this.client.disconnect();
	}
	
	public void setErrorHandler(Action errorHandler) {
		this.errorHandler = errorHandler;
	}

	public void setConnHandler(Action connHandler) {
		this.connHandler = connHandler;
	}

	/**
	 * Request codes 1300 and 1200 are not handled by notifyActivityResult, so closing these
	 * screens triggers nothing here.
	 */
	public void showAchievement() {
		Activity activity = this.app.getActivity();
		if(activity==null) return ;
		
		if(this.client.isConnected()) {
	        Intent intent = Games.Achievements.getAchievementsIntent(this.client);
	        activity.startActivityForResult(intent, 1300);
		}
		else {
			Log.d("cocos2d-x plugin","GooglePlayServiceHandle::showAchievement(): client is not connected.");
		}
	}
	
	/**
	 * While the client is disconnected, the unlock is only logged and not queued, so it is lost.
	 */
	public void registerAchievement(String key) {
		if(this.client.isConnected()) {
			Games.Achievements.unlock(this.client, key);
		}
		else {
			Log.d("cocos2d-x plugin","GooglePlayServiceHandle::registerAchievement(): client is not connected.");
		}
	}
	
	public void showLeaderboard() {
		Activity activity = this.app.getActivity();
		if(activity==null) return ;
		
		if(this.client.isConnected()) {
	        Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(this.client);
	        activity.startActivityForResult(intent, 1200);
		}
		else {
			Log.d("cocos2d-x plugin","GooglePlayServiceHandle::showLeaderboard(): client is not connected.");
		}
	}
	
	public void showLeaderboard(String key) {
		Activity activity = this.app.getActivity();
		if(activity==null) return ;
		
		if(this.client.isConnected()) {
	        Intent intent = Games.Leaderboards.getLeaderboardIntent(this.client, key);
	        activity.startActivityForResult(intent, 1200);
		}
		else {
			Log.d("cocos2d-x plugin","GooglePlayServiceHandle::showLeaderboard(): client is not connected.");
		}
	}
	
	/**
	 * A score submitted while the client is disconnected is dropped after the log line.
	 */
	public void registerLeaderboard(String key, long score) {
		if(this.client.isConnected()) {
			Games.Leaderboards.submitScore(this.client, key, score);
		}
		else {
			Log.d("cocos2d-x plugin","GooglePlayServiceHandle::registerLeaderboard(): client is not connected.");
		}
	}
	
	/**
	 * Unlike most methods here, this one and getNickname allow a null client and return an empty
	 * string whenever the client is not connected.
	 */
	public String getPlayerId() {
		if(this.client == null){
			return "";
		}
		if(!this.client.isConnected()) {
			return "";
		}
		return Games.Players.getCurrentPlayerId(this.client);
	}
	
	public String getNickname() {
		if(this.client == null){
			return "";
		}
		if(!this.client.isConnected()) {
			return "";
		}
		return Games.Players.getCurrentPlayer(this.client).getDisplayName();
	}
	
	/**
	 * Only request code 1100, the resolution started in onConnectionFailed, is handled.
	 * resolvingError is cleared first so activate works again whatever the outcome.
	 */
	public void notifyActivityResult(int requestCode, int resultCode, final Intent data) {
		switch(requestCode)
		{
		case 1100:
			this.resolvingError = false;
			if(resultCode == Activity.RESULT_OK) {
				// account selection done
				if (!this.client.isConnecting() && !this.client.isConnected()) {
					// The resolution does not connect by itself, so this call resumes the sign-in
					// that failed.
					this.client.connect();
				}
			}
			else {
				// On cancel or error the extras are only written to the log. No handler is called,
				// so a cancelled sign-in is not reported to the caller.
				if(data!=null) {
					Bundle extras = data.getExtras();
					if(extras != null) {
						Set<String> ks = extras.keySet();
						Log.d("cocos2d-x plugin","notifyActivityResult() iterating...");
						for(String s : ks) {
							Log.d("cocos2d-x plugin","key: " + s);
							Log.d("cocos2d-x plugin","value: " + String.valueOf(extras.get(s)));
						}
						Log.d("cocos2d-x plugin","notifyActivityResult() iterating finished.");
					}
				}
				
				// cancel login, do nothing
			}
			break;
		}
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d("cocos2d-x plugin", "GooglePlayServiceHandle::onConnected()");
        // A null connHandler throws here, before the player id is logged.
        this.connHandler.run(connectionHint);
        
        // log the current player id
        try{
        	String id = Games.Players.getCurrentPlayerId(this.client);
            Log.d("cocos2d-x plugin", "PlayerId: " + id);
        }
        catch(Exception ex){
            Log.d("cocos2d-x plugin", "failed to get player id with error: " + ex.getMessage());
        }
	}
	@Override
	public void onConnectionSuspended(int cause) {
		// Only logged; connHandler is not called again until a later onConnected.
		Log.d("cocos2d-x plugin", "GooglePlayServiceHandle::onConnectionSuspended()");
		
	}

	/**
	 * Called when the client could not connect to Google Play
	 * services. The failure might be resolvable. In this case, the method
	 * starts the resolution.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d("cocos2d-x plugin", "GooglePlayServiceHandle::onConnectionFailed()");
		// When a resolution is initiated, the result is delivered to
		// notifyActivityResult, where the connection is reattempted.
		if (this.resolvingError) {
			Log.d("cocos2d-x plugin", "GooglePlayServiceHandle::onConnectionFailed() - already resolving error");
			return;
		}

	    if (connectionResult.hasResolution()) {
			Log.d("cocos2d-x plugin", "GooglePlayServiceHandle::onConnectionFailed() - begin");
			
			Activity activity = this.app.getActivity();
			// Returning here leaves resolvingError false, so a later forced activate can still try
			// again.
			if(activity==null) return ;
			
			// Set before the resolution starts, so a second failure callback while the screen is
			// open returns early above.
			this.resolvingError = true;
			try {
				Log.d("cocos2d-x plugin", "GooglePlayServiceHandle::onConnectionFailed() - startResolutionForResult");
				// The outcome comes back as request code 1100 in notifyActivityResult.
				connectionResult.startResolutionForResult(activity, 1100);
			} catch (IntentSender.SendIntentException e) {
				Log.d("cocos2d-x plugin", "GooglePlayServiceHandle::onConnectionFailed() - reconnect");
				// Try connecting again
				this.resolvingError = false;
				this.client.connect();
			}
	    } else {
			Log.d("cocos2d-x plugin", "GooglePlayServiceHandle::onConnectionFailed() - error");
			// hand the error code to the error handler; nothing is being resolved, so a later activate may retry
	    	this.resolvingError = false;
	    	// A null errorHandler throws here.
	    	this.errorHandler.run(connectionResult.getErrorCode());
	    }
	}
}
