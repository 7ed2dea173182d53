package com.norvazo.jpos.command;

/**
 * Builds the ESC/POS command sequences.
 */
public class ESCPOS {

	private static final byte DLE = 0x10;
	private static final byte EOT = 0x04;
	private static final byte ESC = 0x1B;
	private static final byte FS  = 0x1C;
	private static final byte GS  = 0x1D;

	/**
	 * ESC a n: selects the justification (0 left, 1 centre, 2 right).
	 */
	public byte[] ESC_a(int n) {
		// Each int parameter in this class is cast to a byte, so only its low eight bits go out:
		// 258 is sent as 2.
		return new byte[] {ESC, 'a', (byte) n};
	}

	/**
	 * ESC ! n: selects the print mode.
	 */
	public byte[] ESC_EXCLAMATION(int n) {
		return new byte[] {ESC, '!', (byte) n};
	}

	/**
	 * GS ! n: selects the character size.
	 */
	public byte[] GS_EXCLAMATION(int n) {
		return new byte[] {GS, '!', (byte) n};
	}

	/**
	 * GS v 0 m xL xH yL yH d1...dk: prints a raster bit image.
	 */
	public byte[] GS_v(int m, int xL, int xH, int yL, int yH, byte[] data) {
		// The eight-byte header, then data as given. data should hold (xL + 256 * xH) * (yL + 256
		// * yH) bytes, width counted in bytes and height in rows.
		byte[] command = new byte[8 + data.length];

		command[0] = GS;
		command[1] = 'v';
		// The character '0' (0x30), not the value zero.
		command[2] = '0';
		command[3] = (byte) m;
		command[4] = (byte) xL;
		command[5] = (byte) xH;
		command[6] = (byte) yL;
		command[7] = (byte) yH;
		System.arraycopy(data, 0, command, 8, data.length);

		return command;
	}

	/**
	 * GS w n: sets the bar code module width.
	 */
	public byte[] GS_w(int n) {
		return new byte[] {GS, 'w', (byte) n};
	}

	/**
	 * GS h n: sets the bar code height.
	 */
	public byte[] GS_h(int n) {
		return new byte[] {GS, 'h', (byte) n};
	}

	/**
	 * GS H n: selects the printing position of the bar code text.
	 */
	public byte[] GS_H(int n) {
		return new byte[] {GS, 'H', (byte) n};
	}

	/**
	 * GS k m n d1...dn: prints a bar code.
	 */
	public byte[] GS_k(int m, int n, byte[] data) {
		// Sized by n, so data needs at least n bytes. n should stay within 0 to 255 to match the
		// count byte.
		byte[] command = new byte[4 + n];

		command[0] = GS;
		command[1] = 'k';
		command[2] = (byte) m;
		command[3] = (byte) n;
		System.arraycopy(data, 0, command, 4, n);

		return command;
	}

	/**
	 * DLE EOT n: real-time status transmission.
	 */
	public byte[] DLE_EOT(int n) {
		return new byte[] {DLE, EOT, (byte) n};
	}

	/**
	 * FS p n m: prints NV bit image n in mode m.
	 */
	public byte[] FS_p(int n, int m) {
		return new byte[] {FS, 'p', (byte) n, (byte) m};
	}

	/**
	 * FS M n: sets the card reader's mode.
	 */
	public byte[] FS_M(int n) {
		return new byte[] {FS, 'M', (byte) n};
	}

	/**
	 * FS M R: asks the card reader to read a card and send its data.
	 */
	public byte[] msrdataRequest() {
		// The char 'R' widens to its code and is sent as that byte.
		return FS_M('R');
	}
}
