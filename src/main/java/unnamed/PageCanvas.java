/*
 * Displays a chapter page by page, with a title bar, a clock, a button bar and a scroll bar. The
 * three slots of lines and pageBounds hold the previous, current and next pages as a ring,
 * pageSlot marking the current one and pageBounds giving each page's [start, end) character
 * positions. A paging key first moves pageSlot and repaints, then refills the slot that went
 * stale, so the new page appears before any reading. Each text draw writes the bookmark, and
 * ReaderCanvas's thread reads pageDirty, lastFlipTime and flipInterval to decide on automatic
 * flips.
 */
package unnamed;

import Melsavo.MEMIDlet;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class PageCanvas extends FullCanvas {

	private ReaderCanvas owner = null;
	private TextReader reader = null;
	private String title = "";
	public int chapterIndex = -1;
	private int pageStart = 0;
	private int pageEnd = 0;
	private int textWidth = 0;
	private int textHeight = 0;
	private int linesPerPage = 6;
	private Font titleFont = Font
			.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private Font bodyFont = Font.getDefaultFont();
	private int screenHeight = 0;
	private int screenWidth = 0;
	private boolean showText = true;
	private boolean needsRedraw = true;
	public boolean pageDirty = false;
	private String clockText = "";
	public long lastFlipTime = System.currentTimeMillis();
	public long flipInterval = 30000;
	private int clockWidth = 0;
	@SuppressWarnings("unused")
	private long lastTime = 0;
	private long lastKeyTime = 0;
	private MenuList menu = MenuList.getInstance();
	private String[][] lines = null;
	private int[][] pageBounds = new int[3][2];
	private int pageSlot = 0;
	private int titleHeight = 0;

	public PageCanvas(String title, ReaderCanvas owner, TextReader content) {
		this.owner = owner;
		this.title = title;
		reader = content;

		screenHeight = getHeight();
		screenWidth = getWidth();
		clockWidth = titleFont.stringWidth("00:00");
		// The text area leaves one title-font row for the title bar and one for the button bar;
		// the width leaves 3 pixels for the scroll bar.
		textHeight = getHeight() - 2 * titleFont.getHeight();
		textWidth = getWidth() - 3;
		titleHeight = titleFont.getHeight();
		linesPerPage = textHeight / bodyFont.getHeight();

		lines = new String[3][linesPerPage];
		lastKeyTime = System.currentTimeMillis();

		try {
			RecordStore bookMark = RecordStore.openRecordStore("xdbook", false);
			byte[] b = bookMark.getRecord(1);
			// The saved position is used only when the bookmark's chapter byte matches the chapter
			// selected in the menu; otherwise reading starts at 0.
			if (menu.getSelectedIndex() == b[0]) {
				pageStart = Integer.parseInt(new String(b, 1, b.length - 1));
				content.setPosition(pageStart);
			}
			bookMark.closeRecordStore();
		} catch (RecordStoreException e) {
			Alert alert = new Alert("警告", "书签保存错误", null, AlertType.ERROR);
			Display.getDisplay(MEMIDlet.getInstance()).setCurrent(alert, this);
			try {
				Thread.sleep(2000);
			} catch (Exception ex) {
			}
			MEMIDlet.exitApp();
		}

		// Slot 0 is read backward from pageStart; the position is then reset so slot 1 starts
		// exactly at pageStart, and slot 2 continues from where slot 1 stopped.
		fillSlot(0, -1);// 前一页
		reader.setPosition(pageStart);
		fillSlot(1, 1); // 当前页
		fillSlot(2, 1); // 下一页
		pageSlot = 1;
	}

	public boolean isLoaded() throws IOException {
		reader.finish();
		return reader.eof;
	}

	protected void paint(Graphics g) {
		if (needsRedraw) {
			drawTitle(g); // 画标题栏
			drawText(g); // 画文字
			drawButtons(g); // 画按钮栏
			drawScrollbar(g); // 画滚动条
			needsRedraw = false;
		}
		if (showText) {
			drawClock(g);
		}
	}

	private void drawScrollbar(Graphics g) {
		int y = 0;
		int barW = 3;
		int h = 0;

		pageStart = pageBounds[pageSlot][0];
		pageEnd = pageBounds[pageSlot][1];
		// Thumb offset and height follow the page's share of the chapter: with 10000 characters,
		// textHeight 150 and a page 2000 to 2300, y = 30 and h = 4, raised to the 5-pixel minimum.
		y = pageStart * textHeight / reader.getLength();
		h = (pageEnd - pageStart) * textHeight / reader.getLength();
		if (h < 5) {
			h = 5;
		}
		g.setClip(screenWidth - barW, titleFont.getHeight(), barW, textHeight);
		g.setColor(200, 200, 255);
		g.fillRect(screenWidth - barW, titleFont.getHeight(), barW, textHeight);
		g.setColor(0, 0, 255);
		g.fillRect(screenWidth - barW, titleFont.getHeight() + y, barW, h);
		g.setClip(0, 0, screenWidth, screenHeight);

	}

	private void drawClock(Graphics g) {
		Calendar c = Calendar.getInstance();

		clockText = "";
		if (c.get(Calendar.HOUR_OF_DAY) < 10) {
			clockText = "0";
		}
		clockText += c.get(Calendar.HOUR_OF_DAY);
		clockText += ":";
		if (c.get(Calendar.MINUTE) < 10)
			clockText += "0";
		clockText += c.get(Calendar.MINUTE);
		// After 150 s without a key the backlight is switched off here; keyPressed then ignores
		// every key but * until it is turned back on.
		if (System.currentTimeMillis() - lastKeyTime > 150000) {
			ReaderCanvas.backlight = 0;
			DeviceControl.setLights(0, ReaderCanvas.backlight);
		}
		g.setColor(255, 255, 255);
		g.fillRect(screenWidth - clockWidth, 0, clockWidth,
				titleFont.getHeight());
		g.setColor(0, 0, 0);
		g.setFont(titleFont);
		g.drawString(clockText, screenWidth - clockWidth, 0, Graphics.TOP
				| Graphics.LEFT);
		g.setFont(bodyFont);
	}

	private void drawTitle(Graphics g) {
		g.setClip(0, 0, screenWidth, titleHeight);
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, screenWidth, titleHeight);
		g.setColor(100, 100, 255);
		g.drawRect(0, (titleFont.getHeight() / 2) - 1, screenWidth, 1);
		g.setColor(255, 255, 255);
		g.setFont(titleFont);

		int titleWidth = titleFont.stringWidth(title);
		g.fillRect((screenWidth - titleWidth - 2) / 2, 0, titleWidth + 2,
				titleHeight);
		g.setColor(0, 0, 0);
		g.drawString(title, screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
		g.setFont(bodyFont);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawButtons(Graphics g) {
		int h = screenHeight - titleFont.getHeight() - textHeight;
		g.setClip(0, screenHeight - h, screenWidth, h);
		g.setFont(titleFont);
		g.setColor(255, 255, 255);
		g.fillRect(0, screenHeight - h, screenWidth, h);
		g.setColor(0, 0, 0);
		// The left label goes with soft key -6, which opens the next chapter, and the right one
		// with -7, which returns to the menu.
		g.drawString("下一篇", 0, screenHeight - 2, Graphics.LEFT
				| Graphics.BOTTOM);
		g.drawString("返回", screenWidth - 1, screenHeight - 2, Graphics.RIGHT
				| Graphics.BOTTOM);
		g.setFont(bodyFont);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawText(Graphics g) {
		g.setClip(0, titleHeight, textWidth, textHeight);
		g.setColor(255, 255, 255);
		g.fillRect(0, titleHeight, textWidth, textHeight);
		g.setColor(0, 0, 0);
		g.setFont(bodyFont);
		for (int i = 0; i < linesPerPage; i++) {
			g.drawString(lines[pageSlot][i], 2, titleHeight + i * bodyFont.getHeight(),
					Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		long now = System.currentTimeMillis();
		// flipInterval becomes the time between the last two text draws, the delay ReaderCanvas
		// then waits before an automatic flip.
		flipInterval = now - lastFlipTime;
		lastFlipTime = now;
		if (reader.isAtEnd()) {
			pageDirty = false;
		}

		// 书签记录：首字节为章节序号，其后为当前页的开始位置
		try {
			RecordStore bookMark = RecordStore.openRecordStore("xdbook", false);
			// Chapter 3 with the page starting at 1520 is stored as {3, '1', '5', '2', '0'}; the
			// record is rewritten on every full redraw.
			byte[] digits = Integer.toString(pageBounds[pageSlot][0]).getBytes();
			byte[] record = new byte[digits.length + 1];
			record[0] = (byte) menu.getSelectedIndex();
			for (int i = 0; i < digits.length; i++) {
				record[i + 1] = digits[i];
			}
			bookMark.setRecord(1, record, 0, record.length);
			bookMark.closeRecordStore();
		} catch (RecordStoreException e) {
			Alert alert = new Alert("警告", "书签保存错误", null, AlertType.ERROR);
			Display.getDisplay(MEMIDlet.getInstance()).setCurrent(alert, this);
			try {
				Thread.sleep(2000);
			} catch (Exception ex) {
			}
			MEMIDlet.exitApp();
		} 
	}

	private String readLine(int dir) {
		return readLineBounded(dir, -1);
	}

	/**
	 * Reads in direction dir until a newline, the chapter edge, boundPos or the width limit. A
	 * '\r' is always dropped, and so is a '\n' read before any character. The character that
	 * passes textWidth - 2 is not kept: the position steps back over it so the next line starts
	 * with it. With a limit of 123 and 12-pixel characters, ten fit (120) and the eleventh (132)
	 * is pushed back. Backward reads insert at the front, so the line stays in reading order.
	 */
	private String readLineBounded(int dir, int boundPos) {
		int width = 0;
		char ch = 0;
		int charWidth = 0;
		int count = 0;
		StringBuffer line = new StringBuffer();
		while (!(reader.isAtStart() && dir < 0)
				&& !(reader.isAtEnd() && dir > 0)) {
			if (boundPos != -1 && reader.getPosition() == boundPos) {
				break;
			}
			ch = reader.readInDirection(dir);
			if (count == 0 && ch == '\n' || ch == '\r')
				continue;
			if (ch == '\n')
				break;
			charWidth = bodyFont.charWidth(ch);
			width += charWidth;
			count++;
			if (width > textWidth - 2) {
				if (ch == '\n') {
				} else if (dir < 0) {
					reader.movePosition(1);
				} else {
					reader.movePosition(-1);
				}
				break;
			}
			if (dir > 0)
				line.append(ch);
			else
				line.insert(0, ch);
		}
		return line.toString();
	}

	private int nextSlot(int dir) {
		if (dir > 0) {
			return (pageSlot + 1) % 3;
		} else {
			if (pageSlot - 1 < 0) {
				return 2;
			} else {
				return pageSlot - 1;
			}
		}
	}

	/**
	 * Leaves the reader at the filled page's end. Backward, it first reads linesPerPage lines back
	 * to find where the page ending at the current position starts, then rereads forward from
	 * there up to the old end, so the lines wrap as forward reading does. At position 0 the
	 * backward pass reads nothing, giving an empty [0, 0] page.
	 */
	public void fillSlot(int slot, int direction) {
		if (direction < 0) {
			pageBounds[slot][1] = reader.getPosition();
			for (int i = linesPerPage - 1; i >= 0; i--) {
				lines[slot][i] = readLine(-1);
			}
			pageBounds[slot][0] = reader.getPosition();
		}
		pageBounds[slot][0] = reader.getPosition();
		for (int i = 0; i < linesPerPage; i++) {
			lines[slot][i] = readLineBounded(1, direction < 0 ? pageBounds[slot][1] : -1);
		}
		pageBounds[slot][1] = reader.getPosition();
	}

	public void flipPage() {
		keyPressed(-2);
	}

	protected void keyPressed(int keyCode) {
		// With the backlight off, any key except * only reapplies the off state and does nothing
		// else.
		if (ReaderCanvas.backlight == 0 && keyCode != Canvas.KEY_STAR) {
			DeviceControl.setLights(0, ReaderCanvas.backlight);
			return;
		}

		lastKeyTime = System.currentTimeMillis();
		// This first switch readies the page to show; the second, after serviceRepaints, refills
		// neighbour slots while the new page is already on screen.
		switch (keyCode) {
		case Canvas.KEY_NUM7:
			reader.setPosition(reader.getLength());
			fillSlot(pageSlot, -1);
			break;
		case -7:
			owner.requestMenu();
			return;
		case Canvas.KEY_NUM1:
			reader.setPosition(0);
			fillSlot(pageSlot, 1);
			break;
		case Canvas.KEY_NUM3:
		case -3:
		case -1:
			// Moves back only when the current page does not start at 0. The old next slot becomes
			// the one before the new current page, and the second switch refills it.
			if (pageBounds[pageSlot][0] != 0) {
				pageSlot = nextSlot(-1);
			}
			break;
		case -10:
		case -2:
		case -4:
		case Canvas.KEY_NUM9:
		case Canvas.KEY_NUM5:
			// Moves forward only when the current page does not end the chapter; the old previous
			// slot becomes the one ahead and is refilled below.
			if (pageBounds[pageSlot][1] != reader.getLength()) {
				pageSlot = nextSlot(1);
			}
			break;

		case Canvas.KEY_STAR:
			ReaderCanvas.backlight = ReaderCanvas.backlight == 0 ? 100 : 0;
			DeviceControl.setLights(0, ReaderCanvas.backlight);
			return;
		case Canvas.KEY_NUM0:
			showText = !showText;
			break;

		case -6:
			// Wraps to the first chapter after the last one, so index 4 of 5 gives 0. openSelected
			// replaces owner.pageCanvas, and setting STATE_MENU makes ReaderCanvas's loop see a
			// state change and show the new page.
			menu.setSelectedIndex((chapterIndex + 1) % menu.size(), true);
			menu.openSelected();
			owner.setState(ReaderCanvas.STATE_MENU);
			owner.requestReading();
			return;
		case Canvas.KEY_POUND:
			// Font.SIZE_SMALL is titleFont's size, so # toggles between the default font and
			// titleFont.
			if (bodyFont.getSize() == Font.SIZE_SMALL)
				bodyFont = Font.getDefaultFont();
			else
				bodyFont = titleFont;
			// The font change alters how many lines fit, so the slot arrays are reallocated and
			// the current page is rewrapped from its start; the other slots are refilled after the
			// repaint.
			linesPerPage = textHeight / bodyFont.getHeight();
			lines = new String[3][linesPerPage];
			reader.setPosition(pageBounds[pageSlot][0]);
			fillSlot(pageSlot, 1);
			break;
		default:
			return;
		}
		needsRedraw = true;
		repaint();
		serviceRepaints();
		switch (keyCode) {
		case Canvas.KEY_NUM7:
			reader.setPosition(pageBounds[pageSlot][0]);
			fillSlot(nextSlot(-1), -1);
			break;

		case Canvas.KEY_NUM1:
			fillSlot(nextSlot(1), 1);
			break;

		case Canvas.KEY_NUM3:
		case -3:
		case -1:
			if (reader.getPosition() != pageBounds[pageSlot][0]) {
				reader.setPosition(pageBounds[pageSlot][0]);
			}
			if (!reader.isAtStart()) {
				fillSlot(nextSlot(-1), -1);
			}
			break;

		case -10:
		case -2:
		case -4:
		case Canvas.KEY_NUM9:
		case Canvas.KEY_NUM5:
			// The first switch leaves the reader at the end of the last filled slot; when that is
			// the chapter end, there is no further page to prepare.
			if (reader.isAtEnd()) {
				return;
			}
			if (reader.getPosition() != pageBounds[pageSlot][1]) {
				reader.setPosition(pageBounds[pageSlot][1]);
			}
			fillSlot(nextSlot(1), 1);
			break;

		case -6:
			menu.setSelectedIndex((chapterIndex + 1) % menu.size(), true);
			menu.openSelected();
			owner.setState(ReaderCanvas.STATE_MENU);
			owner.requestReading();
			return;
		case Canvas.KEY_POUND:
			fillSlot(nextSlot(1), 1);
			reader.setPosition(pageBounds[pageSlot][0]);
			fillSlot(nextSlot(-1), -1);
			break;
		default:
			return;
		}
	}

}
