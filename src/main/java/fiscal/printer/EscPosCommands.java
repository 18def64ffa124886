package fiscal.printer;

import java.util.ArrayList;
import java.util.List;
import app.util.TextUtils;

/**
 * ESC/POS Commands Helper
 */
public class EscPosCommands {
	private static int lineWidth = 32;
	private static int defaultSize = 0x01;
	private static int defaultFlag = 0x00;
	private static int wideWidth = 32 / 2;
	private static int wideSize = 0x11;

	/**
	 *
	 * @return maximum characters count per line
	 */
	public static int getLineWidth() {
		return lineWidth;
	}

	/**
	 * Command set init.
	 * 
	 * @return list of command chunks
	 */
	public static List<CommandChunk> initCommands() {
		List<CommandChunk> res = new ArrayList<>();
		res.add(new CommandChunk(EscPosCommands.initialize()));
		return res;
	}

	public static List<CommandChunk> newLine() {
		List<CommandChunk> res = new ArrayList<>();
		res.add(new CommandChunk(EscPosCommands.newLines(1)));
		return res;
	}

	/**
	 * Prints given text with default settings.
	 * 
	 * @param text
	 *            text to print
	 * @return list of command chunks
	 */
	public static List<CommandChunk> printText(String text) {
		return printTextWithFlags(text, false, false, false);
	}

	/**
	 * Prints given text and wraps lines according to maximum line width.
	 * 
	 * @param text
	 *            text to print
	 * @param charactersPerLine
	 *            maximum line width
	 * @return list of command chunks
	 */
	public static List<CommandChunk> printWrapped(String text, int charactersPerLine) {

		List<CommandChunk> res = new ArrayList<>();

		res.add(new CommandChunk(EscPosCommands.setKanjiMode()));
		res.add(new CommandChunk(EscPosCommands.setPrintMode((byte) -1)));

		String lines[] = TextUtils.wrap(text, charactersPerLine);

		for (String line : lines) {
			res.add(new CommandChunk(line.getBytes()));
			res.add(new CommandChunk(EscPosCommands.newLines(1)));
		}

		return res;
	}

	/**
	 * Prints two columns, separated with space.
	 * 
	 * @param leftColumn
	 *            column text
	 * @param rightColumn
	 *            column text
	 * @return list of command chunks
	 */
	public static List<CommandChunk> printTwoColumns(String leftColumn, String rightColumn) {
		return printRow(leftColumn, rightColumn, false, false, false);
	}

	/**
	 * Prints two column row.
	 * 
	 * @param leftColumn
	 *            column text
	 * @param rightColumn
	 *            column text
	 * @param doubleLeftColumn
	 *            double mode for left column
	 * @param doubleRightColumn
	 *            double mode for right column
	 * @param wide
	 *            wide chars mode
	 * @return list of command chunks
	 */
	public static List<CommandChunk> printRow(String leftColumn, String rightColumn, boolean doubleLeftColumn, boolean doubleRightColumn,
	        boolean wide) {
		List<CommandChunk> res = new ArrayList<>();

		if ((leftColumn == null || leftColumn.length() == 0) && (rightColumn == null || rightColumn.length() == 0)) {
			return res;
		}

		if (leftColumn == null || leftColumn.length() == 0) {
			leftColumn = "";
		}

		if (rightColumn == null || rightColumn.length() == 0) {
			rightColumn = "";
		}

		int charsPerLine = EscPosCommands.lineWidth;

		res.add(wide ? new CommandChunk(EscPosCommands.setCharSize((byte) EscPosCommands.defaultSize))
		        : new CommandChunk(EscPosCommands.setCharSize((byte) EscPosCommands.defaultFlag)));

		// Check whether columns fit on single line.

		if (leftColumn.length() + rightColumn.length() > charsPerLine) {

			// print left
			res.add(doubleLeftColumn ? new CommandChunk(EscPosCommands.noopDouble()) : new CommandChunk(EscPosCommands.noop()));
			res.add(new CommandChunk(EscPosCommands.setAlignment((byte) 0x00)));
			res.addAll(printWrapped(leftColumn, charsPerLine));

			// print right
			res.add(doubleRightColumn ? new CommandChunk(EscPosCommands.noopDouble())
			        : new CommandChunk(EscPosCommands.noop()));
			res.add(new CommandChunk(EscPosCommands.setAlignment((byte) 0x02)));
			res.addAll(printWrapped(rightColumn, charsPerLine));

		} else {

			res.add(new CommandChunk(EscPosCommands.setAlignment((byte) 0x00)));
			String text = TextUtils.padRight(leftColumn, charsPerLine - rightColumn.length(),
			        charsPerLine - rightColumn.length(), ' ');

			// Both columns on one line
			res.add(doubleLeftColumn ? new CommandChunk(EscPosCommands.noopDouble()) : new CommandChunk(EscPosCommands.noop()));
			res.add(new CommandChunk(EscPosCommands.setKanjiMode()));
			res.add(new CommandChunk(EscPosCommands.setPrintMode((byte) -1)));
			res.add(new CommandChunk(text.getBytes()));

			res.add(doubleRightColumn ? new CommandChunk(EscPosCommands.noopDouble()) : new CommandChunk(EscPosCommands.noop()));
			res.add(new CommandChunk(EscPosCommands.setKanjiMode()));
			res.add(new CommandChunk(EscPosCommands.setPrintMode((byte) -1)));
			res.add(new CommandChunk(rightColumn.getBytes()));
			res.add(new CommandChunk(EscPosCommands.newLines(1)));
		}

		return res;
	}

	/**
	 * Prints given text with provided settings.
	 * 
	 * @param text
	 *            text to print
	 * @param doubleHeight
	 *            double height mode
	 * @param alignCenter
	 *            center alignment
	 * @param wide
	 *            wide text mode
	 * @return list of command chunks
	 */
	public static List<CommandChunk> printTextWithFlags(String text, boolean doubleHeight, boolean alignCenter, boolean wide) {

		List<CommandChunk> b = new ArrayList<>();

		if (text == null || text.length() == 0) {
			return b;
		}

		int charsPerLine = wide ? EscPosCommands.wideWidth : EscPosCommands.lineWidth;

		b.add(doubleHeight ? new CommandChunk(EscPosCommands.noopDouble()) : new CommandChunk(EscPosCommands.noop()));
		b.add(alignCenter ? new CommandChunk(EscPosCommands.setAlignment((byte) 0x01))
		        : new CommandChunk(EscPosCommands.setAlignment((byte) 0x00)));
		b.add(wide ? new CommandChunk(EscPosCommands.setCharSize((byte) EscPosCommands.wideSize))
		        : new CommandChunk(EscPosCommands.setCharSize((byte) EscPosCommands.defaultFlag)));
		b.addAll(printWrapped(text, charsPerLine));

		return b;
	}

	/**
	 * Feeds three empty lines.
	 * 
	 * @return list of command chunks
	 */
	public static List<CommandChunk> feedLines() {
		List<CommandChunk> res = new ArrayList<>();
		res.add(new CommandChunk(EscPosCommands.newLines(3)));
		return res;
	}

	/**
	 * Command chunk.
	 */
	protected static class CommandChunk {
		private byte bytes[];

		CommandChunk(byte[] cmd) {
			bytes = cmd;
		}

		public byte[] getBytes() {
			return bytes;
		}

	}

	private static byte[] noop() {
		return new byte[] {};
	}

	private static byte[] noopDouble() {
		return new byte[] {};
	}

	private static byte[] setCharSize(byte scale) {
		return new byte[] { 0x1D, 0x21, scale };
	}

	/**
	 *
	 * Printer command set init.
	 */
	private static byte[] initialize() {
		return new byte[] { 0x1B, 0x40 };
	}

	private static byte[] newLines(int count) {
		byte[] b = new byte[count];
		for (int i = 0; i < count; i++) {
			b[i] = 0x0a;
		}
		return b;
	}

	private static byte[] setAlignment(byte align) {
		return new byte[] { 0x1B, 0x61, align };
	}

	private static byte[] setPrintMode(byte modeMask) {
		return new byte[] { 0x1C, 0x43, modeMask };
	}

	private static byte[] setKanjiMode() {
		return new byte[] { 0x1C, 0x26 };
	}

}
