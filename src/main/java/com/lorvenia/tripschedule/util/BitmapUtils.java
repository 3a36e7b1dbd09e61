package com.lorvenia.tripschedule.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

	/*
	 * 图片缩小系数算法
	 */
	public static float calculateRatio(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		float ratio = 1;
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;

		if (height > reqHeight || width > reqWidth) {
			final float heightRatio = (float) reqHeight / (float) height;
			final float widthRatio = (float) reqWidth / (float) width;

			// Choose the smallest ratio, so that both scaled dimensions fit
			// within the requested height and width.
			ratio = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return ratio;
	}

	public static Bitmap getSmallBitmap(String filePath) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		// Calculate scale ratio
		float ratio = calculateRatio(options, 400, 400);

		// Decode full bitmap and scale it by the ratio
		Bitmap factoryBitmap = BitmapFactory.decodeFile(filePath);
		return Bitmap.createScaledBitmap(factoryBitmap,
				Math.round(options.outWidth * ratio),
				Math.round(options.outHeight * ratio), false);
	}

	public static File getSmallBitmapFile(Context context, String path) {
		File f = null;
		try {
			File realFile = new File(path);
			String fname = realFile.getName();
			f = new File(context.getCacheDir(), fname);
			f.createNewFile();

			// get the bitmap, and convert bitmap to bytes array
			Bitmap bitmap = getSmallBitmap(path);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			byte[] bitmapdata = bos.toByteArray();

			FileOutputStream fos = new FileOutputStream(f);
			try {
				fos.write(bitmapdata);
			} finally {
				fos.close();
			}

			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
			f = null;
		}
		return f;
	}
}
