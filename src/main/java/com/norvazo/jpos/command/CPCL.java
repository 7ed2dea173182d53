package com.norvazo.jpos.command;

import java.io.UnsupportedEncodingException;

/**
 * Builds a CPCL label form.
 */
public class CPCL {

	private static final String CRLF = "\r\n";

	private StringBuffer buffer = new StringBuffer();

	/**
	 * The label height in dots: the lowest edge of what the form holds.
	 */
	private int formHeight;

	public StringBuffer getBuffer() {
		return buffer;
	}

	public void clearBuffer() {
		buffer = new StringBuffer();
		formHeight = 0;
	}

	/**
	 * Closes the form: the header line (offset, 200 dpi both ways, label height, one copy) goes
	 * in front of the commands and PRINT after them.
	 */
	public void printForm() throws UnsupportedEncodingException {
		// The header goes in front only now, because formHeight is known once every graphic has
		// been added.
		buffer.insert(0, "! 0 200 200 " + formHeight + " 1" + CRLF);
		buffer.append("PRINT" + CRLF);
	}

	/**
	 * CG: a binary graphic, byteWidth bytes by height rows, at x, y.
	 */
	public void printGraphic(int byteWidth, int height, int x, int y, byte[] data) {
		// data must hold at least byteWidth * height bytes, or the loop below throws.
		buffer.append("CG " + byteWidth + " " + height + " " + x + " " + y + " ");
		// Each byte becomes the char of the same value, which ISO-8859-1 turns back into it.
		for (int i = 0; i < byteWidth * height; i++) {
			buffer.append((char) (data[i] & 0xFF));
		}
		buffer.append(CRLF);
		// A graphic at y 40 with 100 rows makes the label at least 140 dots high.
		formHeight = Math.max(formHeight, y + height);
	}
}
