/*
 * Static helpers that read little-endian numbers and pull one entry out of a packed resource file.
 * The file starts with a 4-byte entry count and one 4-byte offset per entry. loadEntry and
 * openEntryStream walk that table to reach an entry's bytes, and loadImage decodes those bytes
 * into an Image.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public class ResourceLoader {

	private static Random random;

	private static byte[] byteBuffer = new byte[1];

	private static byte[] shortBuffer = new byte[2];

	private static byte[] intBuffer = new byte[4];

	public static byte readByte(InputStream inputstream) throws IOException {
		inputstream.read(byteBuffer);
		return byteBuffer[0];
	}

	public static short readShort(InputStream inputstream) throws IOException {
		inputstream.read(shortBuffer);
		// Little-endian: byte 0 is the low byte and byte 1 the signed high byte, so 0x34, 0x12
		// gives 0x1234.
		return (short) ((shortBuffer[1] << 8) | shortBuffer[0] & 0xff);
	}

	/**
	 * Only the last, highest byte keeps its sign; the rest are masked to 0..255. {1,0,0,0} gives 1
	 * and four 0xFF bytes give -1.
	 */
	public static int bytesToInt(byte bytes[], int offset, int length) {
		int result = 0;
		int last = length - 1;
		for (int i = last; i >= 0; i--) {
			if (i == length - 1)
				result = result << 8 | bytes[i + offset];
			else
				result = result << 8 | bytes[i + offset] & 0xff;
		}

		return result;
	}

	public static Image loadImage(String filepath, int index) {
		byte buffer[] = loadEntry(filepath, index);
		Image image = Image.createImage(buffer, 0, buffer.length);
		buffer = null;
		System.gc();
		return image;
	}

	public static InputStream openEntryStream(String name, int entIdx) {
		InputStream ipts = null;
		int offset = 0;
		try {
			ipts = name.getClass().getResourceAsStream(name);

			ipts.read(intBuffer);

			int entriesCount = bytesToInt(intBuffer, 0, 4);

			for (int i = 0; i < entriesCount; i++) {
				ipts.read(intBuffer);
				if (i == entIdx) {
					offset = bytesToInt(intBuffer, 0, 4);
				}
			}

			// The skip starts after the whole offset table, so offsets count from the first byte
			// past the header.
			ipts.skip(offset);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}

		return ipts;
	}

	public static byte[] loadEntry(String filepath, int index) {
		InputStream ipts = null;
		int begin = 0;
		int length = 0;
		try {
			ipts = filepath.getClass().getResourceAsStream(filepath);

			ipts.read(intBuffer);

			int entriesCount = bytesToInt(intBuffer, 0, 4);

			for (int i = 0; i < entriesCount; i++) {
				ipts.read(intBuffer);
				if (i == index) {
					begin = bytesToInt(intBuffer, 0, 4);
				} else if (i == index + 1) {
					// Length is the next entry's offset minus this one; for the last entry it
					// stays 0, giving an empty array.
					length = bytesToInt(intBuffer, 0, 4) - begin;
				}
			}

			ipts.skip(begin);

			byte buffer[] = new byte[length];
			new DataInputStream(ipts).readFully(buffer);
			ipts.close();
			return buffer;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	static
	{
		random = new Random();
		// Seeded from the clock, so each run gets a different sequence.
		random.setSeed(System.currentTimeMillis());
	}

	private ResourceLoader() {
	}

}
