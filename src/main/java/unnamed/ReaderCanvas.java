/*
 * Shows the cover image while its thread loads the chapter index, then runs as the switcher
 * between the menu and reading screens. UI code only sets targetState through requestMenu and
 * requestReading; about every 100 ms the thread compares it with state and calls showMenu or
 * showPage. While reading, it also repaints the page once a minute to refresh the clock and
 * triggers automatic page flips.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Calendar;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ReaderCanvas extends FullCanvas implements Runnable {

	static public int STATE_MENU = 1;
	static public int STATE_READING = 2;
	static public int STATE_LOADING = 3;
	private Thread thread;

	private Display display;

	private TextReader reader = null;
	public MenuList menu = null;
	public PageCanvas pageCanvas = null;
	private Image cover;

	private int targetState = STATE_MENU;
	private int state = 0;
	@SuppressWarnings("unused")
	private int lastState = 0;
	/**
	 * Backlight level shared with PageCanvas: 100 for on, 0 for off.
	 */
	public static int backlight = 100;

	public ReaderCanvas(Display display) throws NullPointerException,
			Exception {
		DeviceControl.setLights(0, ReaderCanvas.backlight);
		this.display = display;
		reader = new TextReader("/index.txt");
		cover = Image.createImage("/cover.png");
		thread = new Thread(this);
		thread.start();
	}

	protected void paint(Graphics g) {
		g.drawImage(cover, g.getClipWidth() / 2, g.getClipHeight() / 2,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	public void run() {

		display.setCurrent(this);
		int count = 0;
		String s = "";

		// 读取目录
		while (!reader.eof) {
			try {
				reader.finish(); // 结束文件读取
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			// The index starts with the item count on its own line, then a title line and a path
			// line per item. A bad count leaves count at 0 and the menu empty.
			s = reader.readLine(); // 读菜单项目数
			count = Integer.parseInt(s);
		} catch (Exception e) {
			System.out.println("menulen=" + s);
			e.printStackTrace();
		}

		String[][] items = new String[count][2];
		try {
			for (int i = 0; i < count; i++) {
				items[i][0] = reader.readLine();
				items[i][1] = reader.readLine();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// When the items cannot be read the thread ends here, so no menu ever appears.
			return;
		}

		menu = MenuList.create(this, items); // 创建菜单
		menu.reader = reader;
		reader = null;
		try {
			// Keeps the cover up for three seconds; since state is still 0 and targetState is
			// STATE_MENU, the loop then shows the menu.
			Thread.sleep(3000);
		} catch (Exception e) {
		}

		int oldSec = 1;
		int dSec = Calendar.getInstance().get(Calendar.SECOND);
		oldSec = dSec;
		while (true) {
			Calendar c = Calendar.getInstance();
			// dSec goes negative when the seconds wrap, such as 59 to 0, which triggers the clock
			// repaint about once a minute.
			dSec = c.get(Calendar.SECOND) - oldSec;
			oldSec = c.get(Calendar.SECOND);
			long now = c.getTime().getTime();

			if (state == STATE_READING && pageCanvas != null) {
				if (dSec < 0
						|| (pageCanvas.pageDirty && (now - pageCanvas.lastFlipTime) > pageCanvas.flipInterval)) {
					// An automatic flip needs pageDirty set and more time since the last text draw
					// than the previous interval between draws.
					if (pageCanvas.pageDirty
							&& (now - pageCanvas.lastFlipTime) > pageCanvas.flipInterval) {
						pageCanvas.flipPage();
					} else {
						try {
							pageCanvas.repaint();
							pageCanvas.serviceRepaints();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else if (state == targetState) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						;
					}
				} else {
					if (targetState == STATE_READING)
						showPage();
					else
						showMenu();
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}
				}
			} else {
				if (state == targetState) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						;
					}
				} else {
					if (targetState == STATE_READING)
						showPage();
					else
						showMenu();
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}
				}
			}
		}
	}

	private void showMenu() {
		display.setCurrent(menu);
		menu.setCommandListener(menu);
		state = targetState;
	}

	private void showPage() {
		// The interim loading state keeps the loop calling showPage until isLoaded returns true.
		if (state != STATE_LOADING) {
			state = STATE_LOADING;
		}
		try {
			if (pageCanvas.isLoaded()) {
				display.setCurrent(pageCanvas);
				state = targetState;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void requestMenu() {
		targetState = STATE_MENU;
	}

	public void requestReading() {
		targetState = STATE_READING;
	}

	public void setState(int newState) {
		state = newState;
	}

	protected void keyPressed(int keyCode) {
		super.keyPressed(keyCode);
		System.out
				.print("Made in china.\nAuthor:Sample Author\nVer:Chinese 4.0\nSerial:0000400\nQQ:10000000\nEmail:author@mail.example\n");
	}
}
