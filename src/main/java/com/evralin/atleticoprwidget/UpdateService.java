/*
 * Refreshes the home-screen widget with the next game from a downloaded or cached JSON schedule,
 * and posts a reminder an hour before the game. Each start runs on the single worker. A start with
 * the alarm action posts the notification, and any other start refreshes the widget through
 * buildUpdate. buildUpdate and notifyAlarm load the schedule into the shared json and jogos
 * fields, then getCurrentGame moves json and myDate onto the next game, which the later steps
 * read. buildUpdate also re-arms the reminder alarm, whose pending intent comes back here with the
 * alarm action.
 */
package com.evralin.atleticoprwidget;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateService extends Service {
	
	/**
	 * The lead time of the game reminder.
	 */
	private static final long TIME = DateUtils.HOUR_IN_MILLIS;
	/**
	 * Marks a start as the reminder alarm; setAlarm puts it on the pending intent and onStart
	 * checks for it.
	 */
	private static final String ACTION_NOTIFY = "ALARM";
	/**
	 * After getCurrentGame, json holds one game rather than the whole schedule, and myDate holds
	 * that game's time.
	 */
	private JSONObject json = null;
	private JSONArray jogos = null;
	private Date myDate = null;
	/**
	 * Runs the starts one at a time and in order, so they never share the fields above at once.
	 */
	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
	
	@Override
	public void onStart(final Intent intent, final int startId) {

		// A refresh downloads, so each start runs on WORKER, off the main thread.
		WORKER.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Any exception thrown inside notifyAlarm also lands in the catch below, so a
					// failed reminder turns into a widget refresh.
					if (intent.getAction().equals(ACTION_NOTIFY)) {
						notifyAlarm();
					}
				} catch (Exception e) {
					// Intents without an action end up here and refresh the widget

					RemoteViews updateViews = buildUpdate(UpdateService.this);
					if (updateViews != null) {

						ComponentName thisWidget = new ComponentName(UpdateService.this,WidgetProvider.class);    
						AppWidgetManager manager = AppWidgetManager.getInstance(UpdateService.this);
						manager.updateAppWidget(thisWidget, updateViews);
					}
				}

				// Stops by this start's id, so the service stays up if a later start arrived
				// meanwhile.
				stopSelf(startId);
			}
		});
	}
	
	@Override
	public IBinder onBind(Intent intent) {

		// Returning null means the service can be started but not bound.
		return null;
		
	}
	
	private boolean haveInternet() {
		NetworkInfo info = ((ConnectivityManager) this.
				               getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no active network, or one that is not connected, no download is tried.
		return (info != null && info.isConnected());  
	}
	
	/**
	 * Scans the games in order and stops at the first one still ahead of now. It leaves json on
	 * that game and myDate on its time, and returns false. It returns true, meaning fresh data is
	 * needed, when every game is past, when jogos is null, or when any entry fails to parse. When
	 * every game is past, json and myDate stay on the last entry.
	 */
	public boolean getCurrentGame() {
		
		try {
			
			Date today = new Date();
			SimpleDateFormat date = new SimpleDateFormat("dd/MM");
			
			for (int i=0; i < jogos.length(); i++) {
				
				json = jogos.getJSONObject(i);
				myDate = date.parse(json.getString("dia"));
				// For hora "16h30", removing "h.." leaves "16" and removing "..h" leaves "30". A
				// one-digit hour such as "9h00" keeps its "h" in the minute text, so parseInt
				// throws and the method returns true.
				myDate.setHours(Integer.parseInt(json.getString("hora").replaceAll("h..","")));
				myDate.setMinutes(Integer.parseInt(json.getString("hora").replaceAll("..h","")));
				
				// The dd/MM format carries no year, so the current one is set; a January game seen
				// in December belongs to the next year.
				if (myDate.getMonth() == Calendar.JANUARY && today.getMonth() == Calendar.DECEMBER)
					myDate.setYear(today.getYear()+1);	
				else
					myDate.setYear(today.getYear());
					
				if (today.compareTo(myDate) < 0)
					return false;		
			}
		} catch (Exception e) {
			return true;
		}
		
		return true;
	}

	public RemoteViews buildUpdate(Context context) {
		
		SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.pref), Context.MODE_PRIVATE);
		
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);

		try {
			// Loads the cached schedule first, so getCurrentGame can decide whether a download is
			// needed.
			json = new JSONObject(settings.getString("cache", ""));
			jogos = json.getJSONArray("jogos");
		} catch (Exception e) {
			json = null;
			jogos = null;
		}
		
		boolean update  = getCurrentGame();
        int times = settings.getInt("times", 0);
        		
        // Every build increments times. After more than 20 builds without a successful download, a
        // refresh is forced even if an upcoming game is cached, and a successful download resets
        // the count to 1.
        if (times > 20)
        	update = true;
			
		settings.edit().putInt("times", times+1).commit();
		
		if (haveInternet() && update) {
	            				
			String android_id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
			
			String nomeTime = this.getResources().getString(R.string.url);
				
			String returnStr = Util.getData(android_id,nomeTime);
			
			try {
				
				// Util.getData returns an empty string on any failure, so the cached schedule is
				// reused.
				if (returnStr.length() == 0) {
					json = new JSONObject(settings.getString("cache", ""));
				} else {
					json = new JSONObject(returnStr);
					settings.edit().putString("cache", returnStr).commit();			 
					settings.edit().putInt("times", 1).commit();			
				}		
					
				jogos = json.getJSONArray("jogos");
				 
			} catch (Exception e) {
				json = null;
			} 
			
			// Moves json and myDate onto the next game of the schedule just loaded; its return
			// value is not needed here.
			getCurrentGame();
			
		}
		
		try {		
					
			// If no game was found, myDate is null and this call throws, so the widget shows the
			// no-data texts below.
			setAlarm(myDate);
			
			String advers = json.getString("timea");
						
			// When timea is this app's own team, the game is at home and timeb is the opponent;
			// otherwise timea is the opponent and the away icon is shown.
			if(advers.equals(this.getResources().getString(R.string.time))){
				advers = json.getString("timeb");
				updateViews.setImageViewResource(R.id.home, R.drawable.home);
			}
			else
				updateViews.setImageViewResource(R.id.home, R.drawable.out);
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(myDate);
			String diaSemana = "";
			switch(cal.get(Calendar.DAY_OF_WEEK)){
				case Calendar.SUNDAY: diaSemana = "Dom";break;
				case Calendar.MONDAY: diaSemana = "Seg";break;
				case Calendar.TUESDAY: diaSemana = "Ter";break;
				case Calendar.WEDNESDAY: diaSemana = "Qua";break;
				case Calendar.THURSDAY: diaSemana = "Qui";break;
				case Calendar.FRIDAY: diaSemana = "Sex";break;
				case Calendar.SATURDAY: diaSemana = "Sáb";break;
			}
									
			// The weekday comes from myDate, whose year was set in getCurrentGame, so it matches
			// the game's calendar day.
			updateViews.setTextViewText(R.id.viewData, json.getString("dia")+" ("+diaSemana+") - " + json.getString("hora"));
			updateViews.setTextViewText(R.id.viewAdv, advers);
			updateViews.setTextViewText(R.id.viewTime, json.getString("campeonato") + "\n" + json.getString("local"));
		
		} catch (Exception ex) {
			updateViews.setTextViewText(R.id.viewAdv, "Sem dados");
			updateViews.setTextViewText(R.id.viewData, "");
			updateViews.setTextViewText(R.id.viewTime,"");		
		}    
     
		return updateViews;
	 }
	 
	 
	 public void setAlarm(Date myDate) {
		 
		Intent i = new Intent();
		i.setClass(this, UpdateService.class);
		i.setAction(ACTION_NOTIFY);
		// The class, the action and request code 0 are the same every time, so the cancel below
		// removes any reminder set by an earlier build before a new one is armed.
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
	    AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	    alarmMgr.cancel(pi);
	    
	    // Remind one hour before the game
	    if ((myDate.getTime()-TIME) > System.currentTimeMillis()) 
	    	alarmMgr.set(AlarmManager.RTC_WAKEUP, (myDate.getTime()-TIME), pi);
	    
	}
	 
	/**
	 * Rebuilds the reminder from the cache, not the network. While the cache is unchanged,
	 * getCurrentGame picks the game the alarm was set for, since it is still an hour ahead.
	 */
	public void notifyAlarm() {
		 
		SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.pref), Context.MODE_PRIVATE);
		NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.icon,"Lembrete de Jogo", System.currentTimeMillis());
		Intent intent = new Intent(getApplicationContext(),UpdateService.class);
		// Tapping the notification starts this service with no action, which refreshes the widget.
		PendingIntent contentIntent = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
		
		try {
			json = new JSONObject(settings.getString("cache", ""));
			jogos = json.getJSONArray("jogos");
		} catch (Exception e) {
			json = null;
		}
		
		getCurrentGame();
		
		try {
			
			String advers = json.getString("timea");
			
			if(advers.equals(this.getResources().getString(R.string.time)))
				advers = json.getString("timeb");
			
			
			notification.setLatestEventInfo(getApplicationContext(),"Jogo com o " + advers,json.getString("hora") + " - " + json.getString("local"), contentIntent);
		
		} catch (Exception ex) {
			// Falls back to fixed texts when the cache or the next game cannot be read.
			notification.setLatestEventInfo(getApplicationContext(),this.getResources().getString(R.string.game),this.getResources().getString(R.string.desc),contentIntent);
		} 
		
		// No initial delay, then three 500 ms buzzes separated by 200 ms pauses.
		notification.vibrate = new long[]{0,500,200,500,200,500};
		notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// A fixed id of 0 means a new reminder replaces any earlier one still shown.
		manager.notify(0, notification);
		
	}

	
}
