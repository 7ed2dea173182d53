package com.norvazo.jpos.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

/**
 * Loads images as int[x][y] arrays of grey values, 0 black to 255 white.
 */
public class ImageLoader {

	private int thresHoldValue = 128;

	/**
	 * Loads a bitmap file.
	 * @param path The file location.
	 * @return The grey values, or null when the file cannot be read as an image.
	 */
	public int[][] imageLoad(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return null;
		}
		return getByteArray(bitmap);
	}

	public int[][] getByteArray(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Indexed x first: image[x] is one column of height values.
		int[][] image = new int[width][height];

		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				int pixel = bitmap.getPixel(x, y);
				// A transparent pixel prints as paper.
				if (Color.alpha(pixel) == 0) {
					image[x][y] = 255;
				} else {
					// Partly transparent pixels go by their colour alone. The weights add up to
					// 1000, so the result stays within 0 to 255: pure red gives 255 * 299 / 1000 =
					// 76.
					image[x][y] = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
				}
			}
		}
		return image;
	}

	/**
	 * Grey values below this print as dots.
	 */
	public int getThresHoldValue() {
		return thresHoldValue;
	}
}
