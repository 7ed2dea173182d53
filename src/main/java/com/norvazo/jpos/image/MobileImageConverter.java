package com.norvazo.jpos.image;

/**
 * Turns grey images into printer raster data: one bit a dot, eight dots a byte, the leftmost in
 * the high bit, row after row.
 */
public class MobileImageConverter {

	private int byteWidth;
	private int height;

	/**
	 * @param image Grey values as int[x][y].
	 * @param threshold Values below it become dots.
	 * @return The raster rows.
	 */
	public byte[] convertBitImage(int[][] image, int threshold) {
		byteWidth = getByteWidth(image.length);
		// The height comes from the first column, so an image with no columns throws here.
		height = image[0].length;
		byte[] data = new byte[byteWidth * height];

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < image.length; x++) {
				if (image[x][y] < threshold) {
					// Dot 10 of a row sets bit 0x80 >> 2 = 0x20 in that row's byte 1.
					data[y * byteWidth + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		return data;
	}

	public int getByteWidth(int width) {
		// 10 dots take 2 bytes, and the 6 padding bits print as paper.
		return (width + 7) / 8;
	}

	/**
	 * These getters give the last converted size: byteWidth 300 gives xL 44 and xH 1.
	 */
	public int getxL() {
		return byteWidth % 256;
	}

	public int getxH() {
		return byteWidth / 256;
	}

	public int getyL() {
		return height % 256;
	}

	public int getyH() {
		return height / 256;
	}
}
