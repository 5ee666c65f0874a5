/*
 * Tests UpdateService through the WidgetHost helpers against a local HTTP server that serves the
 * scores endpoint. Each test sets the reply body or seeds the preferences with a cached reply and
 * a refresh count, places the widget, then checks the shown texts and icon, the request count, the
 * cache, the scheduled alarm or the reminder notification. Game JSON is built from dates relative
 * to now, so results do not depend on when the tests run.
 */
package com.evralin.atleticoprwidget;

import static com.evralin.atleticoprwidget.WidgetHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private HttpServer server;
	/**
	 * Read on the server's thread, hence volatile; it starts empty, so a test that sets nothing
	 * gets an empty 200 reply.
	 */
	private volatile String body = "";
	private volatile String query;
	private volatile int requests;
	/**
	 * Set to whichever thread asks the proxy selector, so a test can tell that the download left
	 * the main thread.
	 */
	private volatile Thread downloader;

	/** The scores server on this machine; the JVM's proxy selector sends the app's requests to it. */
	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port; server.getAddress reports it to the proxy
		// below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/widgets/getjson.php", exchange -> {
			requests++;
			query = exchange.getRequestURI().getQuery();
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		// Every URL the app opens is routed through this server as an HTTP proxy, so whatever host
		// the app names, the request lands on the context above by its path.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				downloader = Thread.currentThread();
				return List.of(new Proxy(Proxy.Type.HTTP, server.getAddress()));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private static String own() {
		return app().getString(R.string.time);
	}

	private static SharedPreferences prefs() {
		return app().getSharedPreferences(app().getString(R.string.pref), Context.MODE_PRIVATE);
	}

	/**
	 * For example, at(2, 20, 0) is two days from now at 20:00:00.000, and at(0, 0, 0) is today's
	 * midnight, already past.
	 */
	private static Calendar at(int days, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/**
	 * Example: a game at 20:00 on 5 March gives dia 05/03 and hora 20h00.
	 */
	private static String game(Calendar c, String timea, String timeb) {
		return "{\"dia\":\"" + new SimpleDateFormat("dd/MM").format(c.getTime()) + "\",\"hora\":\""
				+ new SimpleDateFormat("HH'h'mm").format(c.getTime()) + "\",\"timea\":\"" + timea + "\",\"timeb\":\""
				+ timeb + "\",\"campeonato\":\"Paranaense\",\"local\":\"Arena\"}";
	}

	private static String jogos(String... games) {
		return "{\"jogos\":[" + String.join(",", games) + "]}";
	}

	@Test
	public void nextGameIsDownloadedShownAtHomeAndCached() {
		Calendar next = at(2, 20, 0);
		// The first game is already over, so the widget is expected to show the second.
		body = jogos(game(at(0, 0, 0), own(), "Passado"), game(next, own(), "Coritiba"));

		View widget = place();

		assertTrue(query.startsWith("t=" + app().getString(R.string.url) + "&id="));
		assertNotSame(Looper.getMainLooper().getThread(), downloader);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, hence the minus one.
		String day = new String[] {"Dom", "Seg", "Ter", "Qua", "Qui", "Sex", "Sáb"}[next.get(Calendar.DAY_OF_WEEK) - 1];
		assertEquals(new SimpleDateFormat("dd/MM").format(next.getTime()) + " (" + day + ") - 20h00", text(widget, R.id.viewData));
		assertEquals("Coritiba", text(widget, R.id.viewAdv));
		assertEquals("Paranaense\nArena", text(widget, R.id.viewTime));
		// The own team as timea means the home icon; as timeb, the out icon is expected instead.
		assertEquals(R.drawable.home, icon(widget));
		assertEquals(body, prefs().getString("cache", ""));
	}

	@Test
	public void serverNotJsonAfterTwentyRefreshesShowsCacheAndServerDownWithoutCacheShowsSemDados() {
		// A cache plus times 21 is expected to force one download; the body is not JSON, so the
		// cached game stays on screen.
		prefs().edit().putString("cache", jogos(game(at(2, 20, 0), own(), "Coritiba"))).putInt("times", 21).commit();
		body = "<html>fora do ar</html>";

		assertEquals("Coritiba", text(place(), R.id.viewAdv));
		assertEquals(1, requests);

		prefs().edit().clear().commit();
		// With the preferences cleared and the server gone, no data source remains.
		server.stop(0);
		View widget = place();

		assertEquals("Sem dados", text(widget, R.id.viewAdv));
		assertEquals("", text(widget, R.id.viewData));
		assertNull(alarm());
	}

	@Test
	public void refreshSetsAlarmAnHourBeforeGameAndAlarmPostsReminder() {
		Calendar next = at(2, 20, 0);
		body = jogos(game(next, "Coritiba", own()));
		place();

		ScheduledAlarm alarm = alarm();
		// The trigger falls two days ahead at 19:00, one hour before the 20:00 kickoff.
		assertEquals(next.getTimeInMillis() - DateUtils.HOUR_IN_MILLIS, alarm.triggerAtTime);
		Notification notification = fire(shadowOf(alarm.operation).getSavedIntent());
		assertEquals("Jogo com o Coritiba", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("20h00 - Arena", notification.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void awayGameInCacheIsShownWithoutDownload() {
		prefs().edit().putString("cache", jogos(game(at(3, 16, 0), "Coritiba", own()))).commit();

		View widget = place();

		// A cache without a times entry is expected to be used without any request.
		assertEquals(0, requests);
		assertEquals("Coritiba", text(widget, R.id.viewAdv));
		assertEquals(R.drawable.out, icon(widget));
	}

	@Test
	public void noAlarmWithinTheHourBeforeTheGame() {
		// Thirty minutes ahead, the point one hour before the game is already past, so no alarm is
		// expected.
		Calendar soon = Calendar.getInstance();
		soon.add(Calendar.MINUTE, 30);
		body = jogos(game(soon, own(), "Coritiba"));

		assertEquals("Coritiba", text(place(), R.id.viewAdv));
		assertNull(alarm());
	}

	@Test
	public void reminderWithoutReadableCacheFallsBackToItsOwnText() {
		// Empty preferences mean there is no cached game for the reminder to describe.
		Notification notification = fire(new Intent(app(), UpdateService.class).setAction("ALARM"));

		assertEquals(app().getString(R.string.game), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app().getString(R.string.desc), notification.extras.getString(Notification.EXTRA_TEXT));
	}
}
