/*
 * Starts the MIDlet Melsavo.MEMIDlet in headless MicroEmulator, drives it with key presses and
 * command actions through DisplayAccess, and checks the results by reflecting on private fields of
 * the page canvas and by reading record 1 of the "xdbook" store. The expected chapter titles and
 * paths come from the index resource. The MIDlet keeps running from one test to the next, so each
 * test first goes through toMenu or open to reach a known screen. Every key press is followed by
 * settle, so assertions only see state after the event thread has handled the key and repainted.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator as its host does, presses its keys and reads its screens and
 * its bookmark store.
 */
public class ReaderTest {

	/**
	 * Filled from the index in its order: titles[i] is menu entry i and paths[i] is the resource
	 * holding that chapter's text.
	 */
	private static String[] titles;
	private static String[] paths;

	@BeforeClass
	public static void readIndexAndClearStores() throws Exception {
		String[] lines = text("/index.txt").split("\r\n");
		titles = new String[Integer.parseInt(lines[0])];
		paths = new String[titles.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = lines[1 + 2 * i];
			paths[i] = lines[2 + 2 * i];
		}
		// Removes MicroEmulator's saved state from earlier runs, so the first start begins without
		// an old bookmark.
		deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
	}

	@Before
	public void startUnlessRunning() throws Exception {
		// A running MIDlet is reused; a new one starts only before the first test or after a test
		// has left neither menu nor page current, as the exit test does.
		Displayable d = MIDletBridge.getMIDletAccess() == null ? null : current();
		if (!isMenu(d) && !isPage(d))
			start();
	}

	@Test
	public void startShowsTheMenuOfChapterTitlesWithExit() throws Exception {
		List menu = toMenu();
		assertEquals("菜单", menu.getTitle());
		String[] shown = new String[menu.size()];
		for (int i = 0; i < shown.length; i++)
			shown[i] = menu.getString(i);
		assertArrayEquals(titles, shown);
		assertEquals("退出", exitCommand(menu).getLabel());
	}

	@Test
	public void choosingAChapterShowsItsFirstPageAndBookmarksIt() throws Exception {
		// Takes the chapter after the bookmarked one, wrapping around, so the bookmark has to
		// change for the check to pass: with 5 chapters and a bookmark on 4, chapter 0 is opened.
		int chapter = (bookmark()[0] + 1) % titles.length;
		Canvas page = open(chapter);
		assertEquals(titles[chapter], field(page, "title"));
		assertEquals(0, bounds(page)[0]);
		assertTrue(shown(page).trim().length() > 0);
		assertArrayEquals(new int[] { chapter, 0 }, bookmark());
	}

	@Test
	public void pageKeysTurnForwardAndBackWithinTheChapter() throws Exception {
		Canvas page = open(0);
		// Jumps to the first page, so the following back key is pressed at position 0 whatever
		// page the bookmark reopened.
		key(Canvas.KEY_NUM1);
		String first = shown(page);
		key(-1);
		assertEquals(first, shown(page));
		assertEquals(0, bookmark()[1]);

		// Each forward key is paired with a back key, cycling the three back keys, so -4 at i = 3
		// pairs with -1; going back must restore exactly the text shown before.
		int[] nextKeys = { -2, -4, Canvas.KEY_NUM5, Canvas.KEY_NUM9 };
		int[] previousKeys = { -1, -3, Canvas.KEY_NUM3 };
		for (int i = 0; i < nextKeys.length; i++) {
			int start = bookmark()[1];
			String before = shown(page);
			key(nextKeys[i]);
			assertTrue(bookmark()[1] > start);
			key(previousKeys[i % previousKeys.length]);
			assertEquals(before, shown(page));
		}

		// Turns forward until the page's end equals the reader length, giving up after 100
		// presses; on the last page a further forward key must change neither text nor bookmark.
		for (int i = 0; i < 100 && bounds(page)[1] != length(page); i++)
			key(-2);
		String last = shown(page);
		int lastStart = bookmark()[1];
		key(-2);
		assertEquals(last, shown(page));
		assertEquals(lastStart, bookmark()[1]);
	}

	@Test
	public void sevenJumpsToTheLastPageAndOneToTheFirst() throws Exception {
		Canvas page = open(1);
		key(Canvas.KEY_NUM7);
		// Index 1 of the bounds is the page's end, which equals the text length only on the last
		// page.
		assertEquals(length(page), bounds(page)[1]);
		assertTrue(bookmark()[1] > 0);
		// Each page laid out backward ends where the page after it starts.
		for (int i = 0; i < 100 && bounds(page)[0] != 0; i++) {
			int start = bounds(page)[0];
			key(-1);
			assertEquals(start, bounds(page)[1]);
		}
		key(Canvas.KEY_NUM1);
		assertEquals(0, bounds(page)[0]);
		assertEquals(0, bookmark()[1]);
	}

	@Test
	public void leftSoftKeyOpensTheNextChapterAndWrapsAfterTheLast() throws Exception {
		// Starting at the second-to-last chapter, two next-chapter presses reach the last chapter
		// and then wrap to 0; the page turn first moves the bookmark off 0, so the later 0 comes
		// from the new chapter.
		open(titles.length - 2);
		key(Canvas.KEY_NUM5);
		Canvas page = nextChapter();
		assertEquals(titles[titles.length - 1], field(page, "title"));
		assertArrayEquals(new int[] { titles.length - 1, 0 }, bookmark());
		page = nextChapter();
		assertEquals(titles[0], field(page, "title"));
		assertArrayEquals(new int[] { 0, 0 }, bookmark());
	}

	@Test
	public void rightSoftKeyShowsTheMenuAgain() throws Exception {
		open(0);
		key(-7);
		waitFor(() -> isMenu(current()));
	}

	@Test
	public void poundSwitchesTheFontAndLaysOutTheSamePageAgain() throws Exception {
		Canvas page = open(0);
		key(Canvas.KEY_NUM1);
		key(-2);
		int start = bounds(page)[0];
		// Line count of the current page; the font switch must change it while keeping the page
		// start, and a second switch must restore it.
		int lines = ((String[][]) field(page, "lines"))[0].length;
		key(Canvas.KEY_POUND);
		assertEquals(start, bounds(page)[0]);
		assertNotEquals(lines, ((String[][]) field(page, "lines"))[0].length);
		assertLinesFilled(page, text(paths[0]));
		key(Canvas.KEY_POUND);
		assertEquals(lines, ((String[][]) field(page, "lines"))[0].length);
	}

	@Test
	public void readerGivesTheCharAtEachPositionAfterItsCacheIsRefilledBehind() throws Exception {
		// Loaded through the page's class loader, so the class is the one the emulator loaded for
		// the MIDlet rather than a separate copy.
		Class<?> type = open(0).getClass().getClassLoader().loadClass("unnamed.TextReader");
		Object reader = type.getConstructor(String.class).newInstance(paths[0]);
		String text = text(paths[0]);
		// Reads back from 300, then forward at 600 and at 301; the last read lies behind the
		// previous position, so the reader has to fill its data again behind it.
		type.getMethod("setPosition", int.class).invoke(reader, 300);
		assertEquals(text.charAt(299), type.getMethod("readPrevChar").invoke(reader));
		for (int at : new int[] { 600, 301 }) {
			type.getMethod("setPosition", int.class).invoke(reader, at);
			assertEquals(text.charAt(at), type.getMethod("readNextChar").invoke(reader));
		}
	}

	@Test
	public void zeroHidesTheClockAndShowsItAgain() throws Exception {
		Canvas page = open(0);
		assertTrue(paintsClock(page));
		key(Canvas.KEY_NUM0);
		assertFalse(paintsClock(page));
		key(Canvas.KEY_NUM0);
		assertTrue(paintsClock(page));
	}

	@Test
	public void starSwitchesTheBacklightAndAPageKeyWaitsForIt() throws Exception {
		Canvas page = open(0);
		key(Canvas.KEY_NUM1);
		// While the backlight value is 0, the first forward key leaves the page at 0; once it is
		// back at 100 the same key turns the page.
		key(Canvas.KEY_STAR);
		assertEquals(0, backlight(page));
		key(-2);
		assertEquals(0, bounds(page)[0]);
		key(Canvas.KEY_STAR);
		assertEquals(100, backlight(page));
		key(-2);
		assertTrue(bounds(page)[0] > 0);
	}

	@Test
	public void bookmarkReopensTheSavedPageAndSurvivesANewStart() throws Exception {
		// Two turns move the start past 0; reopening the chapter from the menu, and again after a
		// new start reads the store, must show that same page.
		Canvas page = open(2);
		key(-2);
		key(-2);
		int saved = bounds(page)[0];
		String text = shown(page);
		assertArrayEquals(new int[] { 2, saved }, bookmark());

		page = open(2);
		assertEquals(saved, bounds(page)[0]);
		assertEquals(text, shown(page));

		start();
		// The new menu's selection comes from the bookmarked chapter.
		assertEquals(2, ((List) current()).getSelectedIndex());
		page = open(2);
		assertEquals(saved, bounds(page)[0]);
		assertEquals(text, shown(page));
	}

	@Test
	public void exitCommandEndsTheMidlet() throws Exception {
		List menu = toMenu();
		// Sends the exit command directly, then waits until neither menu nor page is current; the
		// next test's setup then starts a new MIDlet.
		accessor().commandAction(exitCommand(menu), menu);
		waitFor(() -> !isMenu(current()) && !isPage(current()));
	}

	private static void start() throws Exception {
		Displayable before = MIDletBridge.getMIDletAccess() == null ? null : current();
		// "--rms file" keeps record stores in files, so the bookmark outlives a restart and
		// bookmark() reads the same store the MIDlet writes.
		Headless.main(new String[] { "--rms", "file", "Melsavo.MEMIDlet" });
		// Requires a menu other than the one shown before, so an earlier MIDlet's menu does not
		// count as the new start.
		waitFor(() -> isMenu(current()) && current() != before);
	}

	private static boolean isMenu(Displayable d) {
		return d != null && d.getClass().getName().equals("unnamed.MenuList");
	}

	private static boolean isPage(Displayable d) {
		return d != null && d.getClass().getName().equals("unnamed.PageCanvas");
	}

	private static boolean listens(Displayable d) {
		try {
			// The getter is not public on Displayable and is reached by reflection; any failure
			// there becomes an AssertionError that fails the test.
			Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
			listener.setAccessible(true);
			return listener.invoke(d) != null;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static int backlight(Canvas page) throws Exception {
		// backlight is a public static int on ReaderCanvas, read through the MIDlet's class
		// loader.
		return page.getClass().getClassLoader().loadClass("unnamed.ReaderCanvas").getField("backlight").getInt(null);
	}

	private static DisplayAccess accessor() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	private static Displayable current() {
		return accessor().getCurrent();
	}

	/** Sends a key and waits until the MIDlet's event thread has handled it. */
	private static void key(int code) throws Exception {
		accessor().keyPressed(code);
		settle();
	}

	/** Waits until the MIDlet's event thread has handled what is queued, repaints included. */
	private static void settle() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after the events already queued, so the count-down means the key and
		// its repaint are done; after 30 seconds the assertion fails.
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(done::countDown);
		assertTrue(done.await(30, TimeUnit.SECONDS));
	}

	private static List toMenu() throws Exception {
		// From a page, the -7 key goes back to the menu.
		if (isPage(current()))
			key(-7);
		// The menu gets its command listener just after it is shown.
		waitFor(() -> isMenu(current()) && listens(current()));
		return (List) current();
	}

	private static Canvas open(int chapter) throws Exception {
		List menu = toMenu();
		// Selecting the entry and then sending SELECT_COMMAND does what choosing it on the device
		// does; settle lets the new page finish laying out before its fields are read.
		menu.setSelectedIndex(chapter, true);
		accessor().commandAction(List.SELECT_COMMAND, menu);
		waitFor(() -> isPage(current()));
		settle();
		return (Canvas) current();
	}

	private static Canvas nextChapter() throws Exception {
		Displayable old = current();
		key(-6);
		// The current screen was already a page, so only a different page instance shows the next
		// chapter is open.
		waitFor(() -> isPage(current()) && current() != old);
		settle();
		return (Canvas) current();
	}

	private static Command exitCommand(Displayable d) throws Exception {
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		// Returns the first command of type EXIT; getCommands is read by reflection because it is
		// not public.
		for (Object c : (Vector<?>) commands.invoke(d))
			if (((Command) c).getCommandType() == Command.EXIT)
				return (Command) c;
		throw new AssertionError("no exit command");
	}

	/** Record 1 of the store: the chapter index in byte 0, then the decimal page start. */
	private static int[] bookmark() throws Exception {
		RecordStore store = RecordStore.openRecordStore("xdbook", false);
		byte[] b = store.getRecord(1);
		store.closeRecordStore();
		// For example, the bytes 2, '1', '2', '0' give chapter 2, start 120.
		return new int[] { b[0], Integer.parseInt(new String(b, 1, b.length - 1)) };
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the runtime class, so these fields must be declared on
		// that class itself, not on a superclass.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static int slot(Canvas page) throws Exception {
		// pageSlot selects which entry of pageBounds and lines is the page on screen.
		return (Integer) field(page, "pageSlot");
	}

	private static int[] bounds(Canvas page) throws Exception {
		return ((int[][]) field(page, "pageBounds"))[slot(page)];
	}

	private static String shown(Canvas page) throws Exception {
		return String.join("\n", ((String[][]) field(page, "lines"))[slot(page)]);
	}

	/** The text of a packed resource, after its 16-byte header. */
	private static String text(String path) throws Exception {
		byte[] b = Files.readAllBytes(new File("src/main/resources" + path).toPath());
		// Reads the source resource, not the packaged one, and decodes every byte after the header
		// as UTF-16LE.
		return new String(b, 16, b.length - 16, StandardCharsets.UTF_16LE);
	}

	/** Each shown line but the last ends at a line break of the text or where its next char would not fit. */
	private static void assertLinesFilled(Canvas page, String text) throws Exception {
		Font font = (Font) field(page, "bodyFont");
		String[] lines = ((String[][]) field(page, "lines"))[slot(page)];
		int at = bounds(page)[0];
		for (int i = 0; i < lines.length - 1; i++) {
			// Finds line i from the current position; at ends just after it. A line counts as full
			// when its width plus the next char's width exceeds textWidth - 2: with textWidth 100,
			// a 95-wide line before a 6-wide char gives 101 > 98.
			at = text.indexOf(lines[i], at) + lines[i].length();
			int width = font.charWidth(text.charAt(at));
			for (char c : lines[i].toCharArray())
				width += font.charWidth(c);
			assertTrue(lines[i], text.charAt(at) == '\r' || width > (Integer) field(page, "textWidth") - 2);
		}
	}

	private static int length(Canvas page) throws Exception {
		Object reader = field(page, "reader");
		return (Integer) reader.getClass().getMethod("getLength").invoke(reader);
	}

	/** Paints the page onto a white image and looks for dark pixels where the clock goes. */
	private static boolean paintsClock(Canvas page) throws Exception {
		// A new mutable image starts all white, so any dark pixel was painted by the page.
		Image image = Image.createImage(page.getWidth(), page.getHeight());
		Method paint = page.getClass().getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
		paint.setAccessible(true);
		paint.invoke(page, image.getGraphics());
		int[] rgb = new int[40 * 8];
		// Samples 40 by 8 pixels at the top right, starting 2 pixels down; a pixel counts as dark
		// when its blue byte is below 128.
		image.getRGB(rgb, 0, 40, page.getWidth() - 40, 2, 40, 8);
		for (int p : rgb)
			if ((p & 0xff) < 128)
				return true;
		return false;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms for up to 300 rounds, about 30 seconds, then checks the condition
		// once more and fails if it is still false.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		// Children go first because File.delete does not remove a non-empty directory; failed
		// deletes are ignored.
		f.delete();
	}
}
