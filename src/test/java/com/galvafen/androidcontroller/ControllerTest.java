package com.galvafen.androidcontroller;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.HandlerThread;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Runs the app's jobs against the stand-in game, stubs/PongServer.java, on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {

	private Process game; //The stand-in game, started by startGame()
	private Writer commands; //Its standard input
	private final List<String> printed = Collections.synchronizedList(new ArrayList<String>()); //Its lines
	private ActivityController<PlayerSelectActivity> playerSelect;
	private ActivityController<ActiveGameActivity> gameScreen; //Opened by play()
	private Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	@After
	public void tearDown() throws InterruptedException {
		if (playerSelect != null) {
			playerSelect.pause(); //Stops its search
		}
		if (game != null) {
			game.destroy();
			game.waitFor();
		}
	}

	private void startGame() throws Exception {
		game = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PongServer.java")
				.redirectErrorStream(true).start();
		commands = new OutputStreamWriter(game.getOutputStream());
		BufferedReader out = new BufferedReader(new InputStreamReader(game.getInputStream()));
		new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null; ) {
					printed.add(line);
				}
			} catch (IOException e) {
			}
		}).start();
		awaitPrinted("ready");
	}

	private void awaitPrinted(String text) throws InterruptedException {
		for (int i = 0; i < 100 && !printed.toString().contains(text); i++) {
			Thread.sleep(100);
		}
		assertTrue(text + " not in " + printed, printed.toString().contains(text));
	}

	private void command(String line) throws IOException {
		commands.write(line + "\n");
		commands.flush();
	}

	/** Shows the game list until its first host's left paddle reads as given. */
	private ExpandableListView listShowing(String left) throws InterruptedException {
		ExpandableListView list = playerSelect.get().findViewById(R.id.lvExp);
		for (int i = 0; i < 100; i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
			if (list.getExpandableListAdapter().getGroupCount() > 0
					&& list.getExpandableListAdapter().getChild(0, 0).toString().startsWith(left)) {
				return list;
			}
			Thread.sleep(100);
		}
		fail("no game listed with: " + left);
		return null;
	}

	/** Taps a paddle (0 left, 1 right) of the first host and gives the screen that it opens. */
	private Intent tap(ExpandableListView list, int side) {
		list.expandGroup(0);
		assertTrue(list.getAdapter().isEnabled(1 + side)); //The list only passes on taps on enabled rows
		list.performItemClick(null, 1 + side, 0);
		return shadowOf(playerSelect.get()).getNextStartedActivity();
	}

	/** Finds the game, takes a paddle and opens the game screen, as a user would. */
	private ActiveGameActivity play(int side) throws Exception {
		startGame();
		shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
				.addSensor(accelerometer);
		playerSelect = Robolectric.buildActivity(PlayerSelectActivity.class).setup();
		Intent intent = tap(listShowing("Left player available!"), side);
		gameScreen = Robolectric.buildActivity(ActiveGameActivity.class, intent).setup();
		return gameScreen.get();
	}

	private void tilt(ActiveGameActivity activity, float y, int times) {
		SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		for (int i = 0; i < times; i++) {
			shadowOf(sensorManager).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, y, 0}).build());
		}
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500)); //The score updater runs every 500 ms
	}

	@Test
	public void findGames() throws Exception {
		startGame();
		playerSelect = Robolectric.buildActivity(PlayerSelectActivity.class).setup();
		ExpandableListView list = listShowing("Left player available!");
		assertEquals("127.0.0.1", list.getExpandableListAdapter().getGroup(0));
		assertEquals("Right player available!", list.getExpandableListAdapter().getChild(0, 1));

		//Coming back to the list during a search round shows the last whole round, not a half-filled one
		for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; ) {
			playerSelect.get().listAdapterNeedsNotify = true; //As onResume sets it
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		}

		//Closing the list ends its search thread and refresher
		PlayerSelectActivity closed = playerSelect.pause().stop().destroy().get();
		playerSelect = null;
		closed.searchThread.join(3000);
		assertFalse(closed.searchThread.isAlive());
		assertFalse(closed.timerHandler.hasCallbacks(closed.listRefresher));
	}

	@Test
	public void takeAFreePaddleButNotOneInUse() throws Exception {
		ActiveGameActivity game = play(0);
		Intent intent = game.getIntent();
		assertEquals(ActiveGameActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("127.0.0.1", intent.getStringExtra("hostID"));
		assertEquals(0, intent.getIntExtra("portNo", -1));

		//Coming back from the game redraws the list, where the left paddle is now in use
		playerSelect.pause().resume();
		assertNull(tap(listShowing("Left player in use"), 0));
	}

	@Test
	public void connect() throws Exception {
		ActiveGameActivity game = play(1);
		assertEquals("Playing as right player", ((TextView) game.findViewById(R.id.tvPlayer)).getText().toString());
		assertFalse(game.isFinishing());
		awaitPrinted("right taken by");

		//Turning the screen off ends its sensor thread and score polling; turning it on connects again
		HandlerThread sensorThread = game.handlerThread;
		gameScreen.pause();
		sensorThread.join(1000);
		assertFalse(sensorThread.isAlive());
		assertFalse(game.timerHandler.hasCallbacks(game.scoreUpdater));
		printed.clear();
		gameScreen.resume();
		assertFalse(game.isFinishing());
		awaitPrinted("right taken by");
	}

	@Test
	public void failedHandshakeClosesTheScreen() {
		//No host
		assertTrue(Robolectric.buildActivity(ActiveGameActivity.class).setup().get().isFinishing());
		//No game answers within 2 s
		Intent intent = new Intent().putExtra("hostID", "127.0.0.1").putExtra("portNo", 0);
		assertTrue(Robolectric.buildActivity(ActiveGameActivity.class, intent).setup().get().isFinishing());
	}

	@Test
	public void steer() throws Exception {
		ActiveGameActivity game = play(0);
		tilt(game, 2f, 1);
		tilt(game, -5f, 1);
		awaitPrinted("left position -60");
		awaitPrinted("left position 126");
	}

	@Test
	public void scores() throws Exception {
		ActiveGameActivity game = play(0);
		command("score 9 4");
		awaitPrinted("sent score 9:4");
		tilt(game, 0f, 100); //Every 100th sensor update reads one packet
		assertEquals("9:4", ((TextView) game.findViewById(R.id.tvPoints)).getText().toString());
		assertEquals("Last game:\n\nYOU WON!", ((TextView) game.findViewById(R.id.tvScore)).getText().toString());

		command("score 4 9");
		awaitPrinted("sent score 4:9");
		tilt(game, 0f, 100);
		assertEquals("4:9", ((TextView) game.findViewById(R.id.tvPoints)).getText().toString());
		assertEquals("Last game:\n\nYOU LOST!", ((TextView) game.findViewById(R.id.tvScore)).getText().toString());
	}

	@Test
	public void gameOver() throws Exception {
		ActiveGameActivity game = play(0);
		command("bye");
		awaitPrinted("sent PBYES");
		tilt(game, 0f, 100);
		assertTrue(game.isFinishing());
		awaitPrinted("left freed by PBYE");
	}

	@Test
	public void leave() throws Exception {
		ActiveGameActivity game = play(1);
		game.findViewById(R.id.btnClose).performClick();
		assertTrue(game.isFinishing());
		awaitPrinted("right freed by PBYE");
	}
}
