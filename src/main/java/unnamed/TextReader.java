/*
 * Gives character-level random access to a text resource stored as 16-bit little-endian characters
 * after a 16-byte header. position is a character index in [0, totalChars]; setPosition only moves
 * it, and the next read seeks lazily. Forward reads go through the open stream and keep the last
 * 5000 characters in a cache; backward reads outside the cache reopen the resource and reload up
 * to 200 characters behind the position.
 */
package unnamed;

import Melsavo.Loading;

import java.io.IOException;
import java.io.InputStream;

// 此类用来读取文本文件内容
public class TextReader {

	private String path = ""; // 文件路径名
	private int length = 0; // 文件容量
	private int totalChars = 0; // 总共的字符数
	private int position = 0; // 当前的读取位置（指向现在要读的位置）
	private int bytePos = 0; // 当前的字节读取位置
	private Loading loading = null;
	public boolean eof = false; // 文件是否读取到结尾
	public InputStream stream = null; // 文件输入流
	private StringBuffer cache = new StringBuffer(5000); // 数据缓冲区
	private int cacheLength = 0; // 缓冲区数据长度
	private int cacheStart = 0; // 缓冲区数据在文件中的开始位置

	public TextReader() {
	}

	// 需要传入路径参数
	public TextReader(String path) throws IOException {
		this.path = path;

		length = -1;
		stream = path.getClass().getResourceAsStream(this.path);
		// The header is 2 bytes, then 10 ASCII digits giving the text's byte length, then 4 bytes,
		// 16 in all; bytePos counts bytes after it.
		stream.skip(2);// 跳过文件开头的数据
		byte[] digits = new byte[10];
		stream.read(digits);
		length = Integer.parseInt(new String(digits));
		stream.skip(4);
		// Two bytes per character, so a length of 2000 gives 1000 characters.
		totalChars = length / 2;
		eof = false;
	}

	// 读取一行字符（遇到回车符结束）
	public String readLine() {
		char c = 0;
		System.gc();

		StringBuffer result = new StringBuffer();
		while (!isAtEnd() && (c = readNextChar()) != '\n') {
			result.append(c);
		}
		// The newline itself is never appended, so this drops the last character read before it.
		if (c == '\n') {
			result.deleteCharAt(result.length() - 1);
		}
		return result.toString();
	}

	public int getLength() {
		return totalChars;
	}

	/**
	 * Only marks the reader as finished; no data is read here.
	 */
	public void finish() {
		System.gc();
		eof = true;
	}

	// 按方向读入一个字符
	public char readInDirection(int dir) {
		if (dir > 0)
			return readNextChar();
		else
			return readPrevChar();
	}

	// 读入一个字符
	public char readNextChar() {
		if (isAtEnd()) {
			return 0;
		}
		char c = 0;
		int skipped = 0;
		// Chars cacheStart to cacheStart+cacheLength-1 come from the cache. Others come from the
		// stream, which is reopened when reading behind it; the cache starts again at position
		// whenever the stream skips or reopens.
		if (position < cacheLength + cacheStart && position >= cacheStart) {
			return cache.charAt(position++ - cacheStart);
		} else {
			try {
				if (position > bytePos / 2) {
					skipped = (int) stream.skip((position * 2 - bytePos));
					bytePos += skipped;
					cache = new StringBuffer(5000);
					cacheLength = 0;
					cacheStart = position;
				} else if (position < bytePos / 2) {
					closeStream();
					stream = path.getClass().getResourceAsStream(path);
					stream.skip(16);
					bytePos = (int) stream.skip((position * 2));
					cache = new StringBuffer(5000);
					System.gc();
					cacheLength = 0;
					cacheStart = position;
				}
				int low = stream.read();
				int high = stream.read();
				// Low byte first: bytes 65 and 0 give character 65.
				c = (char) (low + (high << 8));
				bytePos += 2;
				position++;
				// Once full, the cache slides: the oldest character is dropped and cacheStart
				// advances, so it holds the latest 5000 characters read in a row.
				if (cacheLength >= 5000) {
					cache.deleteCharAt(0);
					cacheStart++;
				}
				cache.append(c);
				if (cacheLength < 5000) {
					cacheLength++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return c;
	}

	// 向前读入一个字符
	public char readPrevChar() {

		if (isAtStart()) {
			return 0;// 已到文件开头，返回0
		}

		System.gc();
		// Strictly after cacheStart, because the character wanted is the one at position - 1.
		if (position < cacheLength + cacheStart && position > cacheStart) {// 位置在缓冲区内，直接返回缓存的字符
			return cache.charAt(--position - cacheStart);
		} else {
			closeStream();
			stream = path.getClass().getResourceAsStream(path);
			try {
				stream.skip(16);// 跳过16字节的文件头
				// From position 500 it loads characters 300 to 500 (201 of them), leaving the
				// stream and bytePos just after 500, and returns character 499.
				int start = position - 200;
				if (start < 0) {
					start = 0;
				}
				stream.skip(start * 2);
				bytePos = start * 2;
				cache = new StringBuffer(5000);
				System.gc();
				cacheLength = 0;
				cacheStart = start;
				int low = 0;
				for (int i = 0; i <= position - start; i++) {
					bytePos += 2;
					cacheLength++;
					low = stream.read();
					cache.append((char) (low + (stream.read() << 8)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return cache.charAt(--position - cacheStart);
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int pos) {
		position = pos;
	}

	/**
	 * Clamps the result into [0, totalChars].
	 */
	public void movePosition(int plus) {
		if (position + plus < 0) {
			position = 0;
		} else if (position + plus > totalChars) {
			position = totalChars;
		} else {
			position += plus;
		}
	}

	public boolean isAtEnd() {
		if (position == totalChars)
			return true;
		else
			return false;
	}

	public boolean isAtStart() {
		if (position == 0)
			return true;
		else
			return false;
	}

	public void closeStream() {
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			stream = null;
		}
	}

	public void release() {
		closeStream();
		if (cache != null) {
			cache = null;
		}
		System.gc();
	}
}
