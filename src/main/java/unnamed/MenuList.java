/*
 * Shows the chapter titles as an implicit list and, on selection, opens that chapter's text and
 * hands a new PageCanvas to the ReaderCanvas. Each items row is {title, resource path}, in list
 * order. Record 1 of the "xdbook" store is the bookmark shared with PageCanvas: byte 0 is the
 * chapter index, the rest are the ASCII digits of the page's start position. The constructor
 * creates that record when the store is empty and otherwise preselects the saved chapter.
 */
package unnamed;

import Melsavo.MEMIDlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MenuList extends List implements CommandListener {

	public String[][] items = null;
	public ReaderCanvas owner = null;
	public TextReader reader = null;

	private MenuList(ReaderCanvas owner, String[][] items) {
		super("菜单", List.IMPLICIT);
		this.owner = owner;
		this.items = items;
		for (int i = 0; i < this.items.length; i++) {
			super.append(items[i][0], null);
		}
		super.addCommand(new Command("退出", Command.EXIT, 1));
		try {
			RecordStore bookMark = RecordStore.openRecordStore("xdbook", true);
			// A new bookmark points at chapter 0, position "0": the record is {0, '0'}.
			byte[] digits = "0".getBytes();
			byte[] record = new byte[digits.length + 1];
			record[0] = 0;
			for (int i = 0; i < digits.length; i++) {
				record[i + 1] = digits[i];
			}
			if (bookMark.getNumRecords() < 1)
				bookMark.addRecord(record, 0, record.length);
			else {
				byte[] b = bookMark.getRecord(1);
				setSelectedIndex(b[0], true);
			}
			bookMark.closeRecordStore();
		} catch (RecordStoreException e) {
			// A bookmark store failure shows an alert, waits two seconds and quits.
			Alert alert = new Alert("警告", "书签读取错误", null, AlertType.ERROR);
			Display.getDisplay(MEMIDlet.getInstance()).setCurrent(alert, this);
			try {
				Thread.sleep(2000);
			} catch (Exception ex) {
			}
			MEMIDlet.exitApp();
		}
	}

	public static MenuList instance = null;

	/**
	 * Must run before any PageCanvas is built, since PageCanvas reads getInstance when its fields
	 * initialise.
	 */
	public static MenuList create(ReaderCanvas owner, String[][] items) {
		instance = new MenuList(owner, items);
		return getInstance();
	}

	public static MenuList getInstance() {
		return instance;
	}

	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.EXIT) {
			MEMIDlet.exitApp();
		} else if (c == List.SELECT_COMMAND) {
			openSelected();
		}
	}

	public void openSelected() {
		try {
			if (reader != null)
				reader.release();
			reader = null;
			System.gc();
			reader = new TextReader(items[getSelectedIndex()][1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		owner.pageCanvas = null;
		System.gc();
		owner.pageCanvas = new PageCanvas(items[getSelectedIndex()][0], owner,
				reader);
		owner.pageCanvas.chapterIndex = getSelectedIndex();
		System.gc();
		owner.requestReading();
	}
}
