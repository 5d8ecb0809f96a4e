/*
 * Drives GamblerActivity under Robolectric in native graphics mode, so the Panel really draws and
 * pixel colours can be checked against the placeholder atlas colours. Each test first writes a
 * saved game into the activity's preferences with save(), and then launch() builds the activity,
 * which restores that game. Touch, key and menu helpers play the game, settle() runs the queued
 * steps on the paused main looper, and board() and pair() read the game's arrays back as short
 * strings. A ScoreboardServer is started on a free local port before each test and stopped after
 * it, and toast() waits for the results of PixelTree calls.
 */
package yde.Gambler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pixeltree.ScoreboardServer;
import yde.PixelTree.MainActivity;

/**
 * Plays the game as a user does: touch and key events on the Panel, menu items, clicks on the
 * PixelTree screen, against the PixelTree stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GamblerTest
{
	// Colours of the placeholder atlases
	static final int LEVEL3 = 0xFF7CB342, LEVEL4 = 0xFF2E7D32, BACKGROUND = 0xFF37474F, STOP = 0xFF757575, BONUS = 0xFFCFD8DC, PEARL = 0xFFFFC107;

	/**
	 * Each test gets its own server, holding only the account tester with password secret, so any
	 * other password fails to log in.
	 */
	ScoreboardServer m_server;
	ActivityController<GamblerActivity> m_controller;
	GamblerActivity m_acti;
	Panel m_panel;

	@Before
	public void startServer() throws IOException
	{
		// Port 0 lets the system pick a free port, which Port() reads back. The property points
		// the game's PixelTree calls at this server, and the account screen test expects its visit
		// link to be exactly this address.
		m_server = new ScoreboardServer(0, "tester:secret");
		System.setProperty("pixeltree.url", "http://127.0.0.1:" + m_server.Port());
	}

	@After
	public void stopServer()
	{
		// Stops at once, with no grace delay, and the next test's @Before starts a new server with
		// no scores, sessions or stats.
		m_server.Stop();
	}

	SharedPreferences prefs()
	{
		// The same file that GamblerActivity restores from and saves to.
		return RuntimeEnvironment.getApplication().getSharedPreferences("GamblerActivity", Context.MODE_PRIVATE);
	}

	// A saved game as GamblerGame.Save keys it: columns bottom up, the pair, the next pair
	SharedPreferences.Editor save(int[][] columns, int left, int right, int next0, int next1)
	{
		// Column j, row i goes under the key "j,i", with row 0 at the bottom, so a short column
		// simply has no keys above its top. The second next pair is always 0 and 1, and the three
		// bonus slots hold 12, 13 and 14; tests put -1 into Bonus0 to mark one as used. The editor
		// comes back uncommitted, so a test can add keys before commit().
		SharedPreferences.Editor editor = prefs().edit();
		for (int j = 0; j < columns.length; j++)
			for (int i = 0; i < columns[j].length; i++)
				editor.putInt(j + "," + i, columns[j][i]);
		return editor.putInt("CurrentSelection0", left).putInt("CurrentSelection1", right)
			.putInt("NextSelection0", next0).putInt("NextSelection1", next1)
			.putInt("NextSelection20", 0).putInt("NextSelection21", 1)
			.putInt("Bonus0", 12).putInt("Bonus1", 13).putInt("Bonus2", 14);
	}

	GamblerApplication credentials(String user, String password)
	{
		// The application object is the one the activity uses, so credentials set here are what it
		// reads and saves.
		GamblerApplication application = (GamblerApplication) RuntimeEnvironment.getApplication();
		application.m_stPixelTreeUser = user;
		application.m_stPixelTreePassword = password;
		return application;
	}

	void launch()
	{
		// setup() takes the activity through create, start, resume and visible, so the saved game
		// is already restored and the Panel laid out when this returns.
		m_controller = Robolectric.buildActivity(GamblerActivity.class).setup();
		m_acti = m_controller.get();
		m_panel = m_acti.findViewById(R.id.gameplay);
	}

	// x and y in the 320-wide units of the board's layout
	void touch(int action, float x, float y)
	{
		// Board units are multiplied by m_ratio into Panel pixels. Every event gets down time and
		// event time 0 and no meta state.
		m_panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * m_panel.m_ratio, y * m_panel.m_ratio, 0));
	}

	void tap(float x, float y)
	{
		// A down and an up at the same point, with no move between. At (160, 250) the tests expect
		// this to turn the pair, and at (100, 30) to open the bonus choice.
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	void swipe(float dx, float dy)
	{
		// Each swipe starts at (160, 250) and moves by dx, dy before lifting. The tests move the
		// pair one column per 40 units sideways and drop it with dy = 120.
		touch(MotionEvent.ACTION_DOWN, 160, 250);
		touch(MotionEvent.ACTION_MOVE, 160 + dx, 250 + dy);
		touch(MotionEvent.ACTION_UP, 160 + dx, 250 + dy);
	}

	void key(int keyCode)
	{
		// Only a key-down is sent, and the tests expect it alone to move, turn or drop the pair.
		m_panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	// Lets falls, merges and chains play out
	void settle()
	{
		// Robolectric's paused main looper runs nothing until told. Idling 20 seconds of looper
		// time runs every delayed step queued within that span, without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
	}

	// Waits for the PixelTree task to end on its thread and gives the toast that it showed
	String toast() throws InterruptedException
	{
		// Makes up to 500 polls of 20 ms, about ten seconds of real time, because the task runs on
		// another thread and its toast is posted to the main looper. A null result means no toast
		// came in time. A test expecting a second toast must reset ShadowToast first, or the
		// earlier toast ends the wait at once.
		for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A last idle runs main-looper work queued by the time the toast appeared, before the text
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	// The colour on screen at x, y in board units
	int pixel(float x, float y)
	{
		// Draws the whole Panel into a fresh bitmap of its size; this gives real colours only
		// because the class runs in native graphics mode. Board units are scaled as for touches,
		// and the cast truncates to whole pixels.
		Bitmap bitmap = Bitmap.createBitmap(m_panel.m_width, m_panel.m_height, Bitmap.Config.ARGB_8888);
		m_panel.draw(new Canvas(bitmap));
		return bitmap.getPixel((int) (x * m_panel.m_ratio), (int) (y * m_panel.m_ratio));
	}

	int cell(int column, int row)
	{
		// Column 0 is centred at x 40, with each further column 40 units to the right; row 0 is at
		// y 400, with each further row 40 units higher. For example, cell(4, 0) reads (200, 400)
		// and cell(0, 1) reads (40, 360).
		return pixel(40 * column + 40, 400 - 40 * row);
	}

	float bonusY()
	{
		// The vertical middle of the Panel in board units, where the bonus buttons are expected.
		// Integer division halves the pixel height before the float division by m_ratio.
		return m_panel.m_height / 2 / m_panel.m_ratio;
	}

	// The columns' pieces bottom up, in hex, "|" between columns
	String board()
	{
		StringBuilder st = new StringBuilder();
		// Reads seven columns, each upward until the first -1 or the ninth row, so an empty column
		// leaves nothing between two bars. Hex keeps each piece to one character: 10 prints as a
		// and 12 as c.
		for (int k = 0; k < 7; k++)
		{
			st.append(k > 0 ? "|" : "");
			for (int kk = 0; kk < 9 && m_panel._game._gameplay[k][kk] != -1; kk++)
				st.append(Integer.toHexString(m_panel._game._gameplay[k][kk]));
		}
		return st.toString();
	}

	// The current pair as "column,slot=piece"
	String pair()
	{
		StringBuilder st = new StringBuilder();
		// Scans the seven columns and the three slots of the current pair, printing pieces in
		// decimal. Slot 1 holds a flat pair, while slots 0 and 2 hold a turned one.
		for (int k = 0; k < 7; k++)
			for (int kk = 0; kk < 3; kk++)
				if (m_panel._game._currentSelectionBitmap[k][kk] != -1)
					st.append(st.length() > 0 ? " " : "").append(k + "," + kk + "=" + m_panel._game._currentSelectionBitmap[k][kk]);
		return st.toString();
	}

	@Test
	public void startRestoresTheSavedGameAndDrawsItFromTheAtlases()
	{
		// The expected score is 27 + 81, three to the power of each piece on the board: 3 for the
		// piece in column 0 and 4 for the piece in column 4.
		save(new int[][]{{3}, {}, {}, {}, {4}}, 2, 1, 0, 0).commit();
		launch();
		assertEquals("3||||4||", board());
		assertEquals("3,1=2 4,1=1", pair());
		assertEquals(27 + 81, (int) m_panel._score);
		// Each placeholder atlas paints one flat colour, so a cell's centre pixel tells which
		// level is drawn there, and an empty cell shows the background.
		assertEquals(LEVEL3, cell(0, 0));
		assertEquals(LEVEL4, cell(4, 0));
		assertEquals(BACKGROUND, cell(2, 0));
	}

	@Test
	@Config(qualifiers = "w1200dp-h1800dp")
	public void aBoard1200WideTakesTheLargeAtlases()
	{
		save(new int[][]{{3}}, 2, 1, 0, 0).commit();
		launch();
		// With these qualifiers the Panel is expected to span 1200 pixels.
		assertEquals(1200, m_panel.m_width);
		assertEquals(LEVEL3, cell(0, 0));
		tap(100, 30);
		// The bonus's x is given in a 1536-wide layout: 160 + 215 × 320 / 1536 is about 204.8
		// board units. That bonus is expected to turn the left piece into 13.
		tap(160 + 215 * 320 / 1536f, bonusY());
		assertEquals("3,1=13 4,1=1", pair());
	}

	@Test
	public void playAPairWithSwipesAndTaps()
	{
		save(new int[][]{{2}, {2}}, 2, 4, 1, 0).commit();
		launch();
		// Two one-column swipes move the pair from columns 3 and 4 to columns 1 and 2. Each tap
		// then turns it, and two taps leave the left and right pieces swapped.
		swipe(-40, 0);
		swipe(-40, 0);
		assertEquals("1,1=2 2,1=4", pair());
		tap(160, 250);
		assertEquals("1,0=2 1,2=4", pair());
		tap(160, 250);
		assertEquals("1,1=4 2,1=2", pair());
		swipe(0, 120);
		settle();
		// The three 2s merge into a 3 at the lowest, leftmost cell, and the 4 falls into the hole
		assertEquals("3|4|||||", board());
		assertEquals(27 + 81, (int) m_panel._score);
		assertEquals("1422", m_panel._game._moves);
		// The next pair from the save, 1 and 0, becomes the current pair at the start position.
		assertEquals("3,1=1 4,1=0", pair());
		assertEquals(LEVEL3, cell(0, 0));
		assertEquals(LEVEL4, cell(1, 0));
	}

	@Test
	public void playAPairWithTheDpad()
	{
		// Three presses to the right should stop the pair at columns 5 and 6, the last of the
		// seven, so the third press changes nothing.
		save(new int[][]{}, 0, 1, 2, 2).commit();
		launch();
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("5,1=0 6,1=1", pair());
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		// LEFT moves the pair back to columns 4 and 5, and UP stands it upright in column 4. After
		// the drop, 1 is expected below 0.
		key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals("4,0=0 4,2=1", pair());
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		settle();
		assertEquals("||||10||", board());
		assertEquals("3,1=2 4,1=2", pair());
	}

	@Test
	public void chainsResolveAndThreeTopPiecesGivePearls()
	{
		// The drop puts the 10 in column 3 and the 5 in column 4. The expected result clears every
		// 10 and 11 and leaves only the 5: 3^5 = 243 for the 5, plus 3^11 = 177147 for each of the
		// three pearls.
		save(new int[][]{{11}, {11}, {10}, {10}}, 10, 5, 0, 1).commit();
		launch();
		swipe(0, 120);
		settle();
		assertEquals("||||5||", board());
		assertEquals(3, (int) m_panel._game._nbPerle);
		assertEquals(243 + 3 * 177147, (int) m_panel._score);
		assertEquals(PEARL, pixel(300, 180));
	}

	@Test
	public void undoRestoresTheBoardFromBeforeTheLastDropOnce()
	{
		// After two drops, the first tap at (20, 110) undoes only the second drop and brings back
		// its pair 0, 4. The second tap finds nothing more to undo.
		save(new int[][]{{1}}, 2, 3, 0, 4).commit();
		launch();
		swipe(0, 120);
		settle();
		swipe(0, 120);
		settle();
		assertEquals("1|||20|34||", board());
		tap(20, 110);
		assertEquals("1|||2|3||", board());
		assertEquals("3,1=0 4,1=4", pair());
		tap(20, 110);
		assertEquals("1|||2|3||", board());
		assertEquals("3,1=0 4,1=4", pair());
	}

	@Test
	public void dynamiteClearsItsColumnAndIsUsedUp()
	{
		save(new int[][]{{}, {}, {}, {1, 2, 1}}, 4, 0, 2, 3).commit();
		launch();
		// The bonus colour is expected 15 units below the middle. The bonus at x 105 turns the
		// left piece into 12, a dynamite, which clears 1, 2, 1 and itself from column 3, leaving
		// the 0 in column 4. The button then shows the stop colour, and picking it again leaves
		// the pair unchanged.
		tap(100, 30);
		assertEquals(BONUS, pixel(160, bonusY() + 15));
		tap(105, bonusY());
		assertEquals("3,1=12 4,1=0", pair());
		swipe(0, 120);
		settle();
		assertEquals("||||0||", board());
		tap(100, 30);
		assertEquals(STOP, pixel(105, bonusY()));
		assertEquals(BONUS, pixel(160, bonusY() + 15));
		tap(105, bonusY());
		assertEquals("3,1=2 4,1=3", pair());
	}

	@Test
	public void aGameStoppedWhileTheDynamiteFallsComesBackWithIt()
	{
		save(new int[][]{{}, {}, {}, {1, 2, 1}}, 4, 0, 2, 3).commit();
		launch();
		tap(100, 30);
		tap(105, bonusY());
		swipe(0, 120);
		// Ends the activity before settle() lets the drop play out, so the relaunch is expected to
		// restore the dynamite c still resting on 1, 2, 1. The score 3 + 9 + 3 + 1 counts only the
		// ordinary pieces; c adds nothing.
		m_controller.pause().stop().destroy();
		launch();
		assertEquals("|||121c|0||", board());
		assertEquals(3 + 9 + 3 + 1, (int) m_panel._score);
	}

	@Test
	public void rowDynamiteClearsItsRowAndTheBombThreeByThree()
	{
		// The row bonus lands in row 2 next to the 3, and both go with that row. The bomb then
		// takes the 3 by 3 square around its cell, which removes the second rows of columns 2 to 4
		// and the 3 beside it. Only bonus 12 is left unused.
		save(new int[][]{{0, 1}, {1, 0}, {0, 1}, {1, 0}, {0, 1}, {1, 0}, {0, 1}}, 2, 3, 2, 3).commit();
		launch();
		tap(100, 30);
		tap(160, bonusY());
		tap(100, 30);
		tap(215, bonusY());
		// The second pick turns the same piece
		assertEquals("3,1=13 4,1=3", pair());
		swipe(0, 120);
		settle();
		assertEquals("01|10|01|10|01|10|01", board());
		tap(100, 30);
		tap(160, bonusY());
		swipe(0, 120);
		settle();
		assertEquals("01|10|0|1|0|10|01", board());
		assertEquals(Arrays.asList(12), m_panel._game._bonusList);
	}

	// Drops the pair (2, 3) on a full column 3, with 3 pearls and one bonus used
	void playToOverflow(String selection)
	{
		// Column 3 already holds seven pieces, so the drop overflows and ends the game. The
		// credentials are set first so the result reaches the server.
		credentials("tester", "secret");
		save(new int[][]{{}, {}, {}, {0, 1, 0, 1, 0, 1, 0}}, 2, 3, 0, 0).putInt("Perle", 3).putInt("Bonus0", -1).putString("selections", selection).commit();
		launch();
		swipe(0, 120);
		settle();
	}

	String shown(int id)
	{
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void gameOverShowsTheScoreKeepsTheHighScoreAndSendsItOnce() throws Exception
	{
		// The dialog shows the new score next to the high score from before the game, 0, while the
		// preferences already hold the new high score. The server is expected to count one game,
		// the 500K mark but not 1M, three gold bars matching the saved pearls, and one bonus.
		playToOverflow("");
		assertEquals("531481 \u20ac", shown(R.id.scorevalue));
		assertEquals("0 \u20ac", shown(R.id.highscorevalue));
		assertEquals(531481, prefs().getInt("HighScore", 0));
		assertEquals("Score 531481 recorded for tester", toast());
		assertEquals(Arrays.asList("submitscore tester 531481 3243"), m_server.Scores());
		assertEquals(1, m_server.Stat("tester", "onGame"));
		assertEquals(1, m_server.Stat("tester", "on500K"));
		assertEquals(0, m_server.Stat("tester", "on1M"));
		assertEquals(3, m_server.Stat("tester", "onGoldBar"));
		assertEquals(1, m_server.Stat("tester", "onBonus"));

		// Turned while the result shows: closing the new dialog brings back the one that the
		// system rebuilt, with its values
		m_controller.recreate();
		m_acti = m_controller.get();
		m_acti.getFragmentManager().findFragmentByTag("score").getView().performClick();
		settle();
		assertEquals("531481 \u20ac", shown(R.id.scorevalue));
		assertEquals("0 \u20ac", shown(R.id.highscorevalue));
		Dialog dialog = ShadowDialog.getLatestDialog();
		m_acti.getFragmentManager().findFragmentByTag("score").getView().performClick();
		settle();
		assertFalse(dialog.isShowing());

		// The ended game comes back ended, and is not sent again
		m_controller.pause().stop().destroy();
		launch();
		assertEquals("531481 \u20ac", shown(R.id.highscorevalue));
		// Waits a second of real time so that any repeated submission from the restore would reach
		// the server before the count.
		Thread.sleep(1000);
		assertEquals(1, m_server.Scores().size());
	}

	@Test
	public void aChallengeGameGoesToTheChallengeBoard() throws Exception
	{
		// A non-empty selections string marks the saved game as a challenge, so the same result is
		// expected on the challenge board.
		playToOverflow("0123401234");
		toast();
		assertEquals(Arrays.asList("submitscore_challenge tester 531481 3243"), m_server.Scores());
	}

	@Test
	public void newGameStartsAFreshBoard()
	{
		save(new int[][]{{3}}, 2, 1, 0, 0).putInt("Bonus0", -1).commit();
		launch();
		shadowOf(m_acti).clickMenuItem(R.id.new_game);
		assertEquals("||||||", board());
		assertEquals(0, (int) m_panel._score);
		// All three bonuses come back although the save had one used, and every new piece lies in
		// the range 0 to 4.
		assertEquals(3, m_panel._game._bonusList.size());
		assertEquals(BACKGROUND, cell(0, 0));
		for (int piece : new int[]{m_panel._game._currentSelectionBitmap[3][1], m_panel._game._currentSelectionBitmap[4][1], m_panel._game._nextSelection[0], m_panel._game._nextSelection[1]})
			assertTrue(piece >= 0 && piece < 5);
	}

	// Asks for a new challenge over a saved game and gives the progress dialog
	Dialog newChallenge(String password)
	{
		credentials("tester", password);
		save(new int[][]{{3}}, 2, 1, 0, 0).commit();
		launch();
		shadowOf(m_acti).clickMenuItem(R.id.new_challenge);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void newChallengeDownloadsTheMonthsPiecesAndThenReusesThem() throws Exception
	{
		Dialog progress = newChallenge("secret");
		assertTrue(progress instanceof ProgressDialog);
		// Waits up to about ten seconds for the login and the download to close the progress
		// dialog.
		for (int i = 0; i < 500 && progress.isShowing(); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(progress.isShowing());
		String digits = ScoreboardServer.Distribution();
		// The download is stored under the current month, formatted as yyyyMM, together with the
		// digits themselves.
		assertEquals(new SimpleDateFormat("yyyyMM").format(new Date()), prefs().getString("ChallengeSelectionDate", ""));
		assertEquals(digits, prefs().getString("ChallengeSelectionString", ""));
		// The fresh board starts from the first four digits: the pair from digits 0 and 1, and the
		// next pair from digits 2 and 3.
		String start = "3,1=" + digits.charAt(0) + " 4,1=" + digits.charAt(1);
		assertEquals("||||||", board());
		assertEquals(start, pair());
		assertEquals(digits.charAt(2) - '0', (int) m_panel._game._nextSelection[0]);
		assertEquals(digits.charAt(3) - '0', (int) m_panel._game._nextSelection[1]);

		swipe(0, 120);
		settle();
		// A second request in the same month, made after a drop, is expected to show no new dialog
		// and to restart from the same stored digits.
		shadowOf(m_acti).clickMenuItem(R.id.new_challenge);
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertEquals("||||||", board());
		assertEquals(start, pair());
	}

	@Test
	public void newChallengeWithAFailedLoginKeepsTheGame() throws Exception
	{
		// The server knows only tester:secret, so this login fails, and the saved game is expected
		// to stay as it was.
		Dialog progress = newChallenge("wrong");
		assertEquals("Unable to login", toast());
		assertFalse(progress.isShowing());
		assertEquals("3||||||", board());
		assertEquals("3,1=2 4,1=1", pair());
	}

	@Test
	public void leaderboardOpensTheAccountScreen() throws Exception
	{
		launch();
		shadowOf(m_acti).clickMenuItem(R.id.leaderboard);
		// The leaderboard item is expected to start the account screen, which is then built from
		// that intent.
		Intent intent = shadowOf(m_acti).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		MainActivity account = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		((EditText) account.findViewById(R.id.editUser)).setText("tester");
		((EditText) account.findViewById(R.id.editPassword)).setText("wrong");
		account.findViewById(R.id.ok).performClick();
		assertEquals("Unable to login", toast());
		// The reset makes toast() wait for the next toast instead of returning this one.
		ShadowToast.reset();
		((EditText) account.findViewById(R.id.editPassword)).setText("secret");
		account.findViewById(R.id.ok).performClick();
		assertEquals("Account registered", toast());
		GamblerApplication application = (GamblerApplication) account.getApplication();
		assertEquals("tester", application.m_stPixelTreeUser);
		assertEquals("secret", application.m_stPixelTreePassword);
		account.findViewById(R.id.visitpixeltree).performClick();
		Intent visit = shadowOf(account).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, visit.getAction());
		assertEquals("http://127.0.0.1:" + m_server.Port(), visit.getDataString());
	}

	@Test
	public void pauseSavesTheGameAndTheNextStartRestoresIt()
	{
		save(new int[][]{{1}}, 2, 3, 0, 4).putInt("Perle", 3).commit();
		launch();
		// The credentials are set after launch, so only the pause can save them. Clearing them
		// before the relaunch shows that they come back from the preferences.
		GamblerApplication application = credentials("tester", "secret");
		// The dynamite takes the first drop, leaving only the 3 in column 4; the second drop then
		// adds 0 and 4.
		tap(100, 30);
		tap(105, bonusY());
		swipe(0, 120);
		settle();
		swipe(0, 120);
		settle();
		assertEquals("1|||0|34||", board());
		m_controller.pause().stop().destroy();
		credentials("", "");

		launch();
		assertEquals("1|||0|34||", board());
		assertEquals("3,1=0 4,1=1", pair());
		// _moves and the remaining bonuses 13 and 14 are expected back as saved, one bonus having
		// gone on the dynamite.
		assertEquals("3C433044", m_panel._game._moves);
		assertEquals(Arrays.asList(13, 14), m_panel._game._bonusList);
		assertEquals(3, (int) m_panel._game._nbPerle);
		assertEquals("tester", application.m_stPixelTreeUser);
		assertEquals("secret", application.m_stPixelTreePassword);
		// The undo step survives the restart as well: it brings back the board from before the
		// second drop, together with that drop's pair 0, 4.
		tap(20, 110);
		assertEquals("1||||3||", board());
		assertEquals("3,1=0 4,1=4", pair());
	}
}
