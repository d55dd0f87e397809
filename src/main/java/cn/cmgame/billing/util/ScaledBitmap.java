/*
 * Wraps a Bitmap that is resized by BillingManager.getDensity() as it is constructed. The
 * factories decode from a stream, from assets through the shared appContext or a given Context, or
 * from a drawable. fromContextAssetScaled scales a second time by a caller factor. The stored
 * position is only kept here; BitmapCanvas.drawScaledBitmap sets it before drawing.
 */
package cn.cmgame.billing.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

import cn.cmgame.billing.api.BillingManager;

/**
 * 适应当前分辨率图片包装器
 * 
 */
public class ScaledBitmap {
	/**
	 * Must be assigned before fromAssetPath runs; while it is null that method throws
	 * NullPointerException.
	 */
	public static Context appContext = null;

	private Bitmap bitmap;

	private int posX;
	private int posY;

	public static ScaledBitmap fromStream(InputStream input) throws IOException {
		Bitmap b = BitmapFactory.decodeStream(input);
		// A stream that does not decode to an image gives null rather than an exception.
		if (b != null) {
			return new ScaledBitmap(b);
		} else {
			return null;
		}
	}

	public static ScaledBitmap fromAssetPath(String path) throws IOException {
		// Asset paths are relative to the assets root, so one leading slash is dropped:
		// "/img/a.png" becomes "img/a.png".
		if (path.startsWith("/")) {
			path = path.substring(1, path.length());
		}

		InputStream input = appContext.getAssets().open(path);
		// The stream is closed in finally whether decoding succeeds, returns null or throws.
		try {
			return fromStream(input);
		} finally {
			input.close();
		}
	}

	public static ScaledBitmap fromDrawable(Drawable d) {
		if (d == null) {
			return null;
		}
		// The cast is unchecked, so a Drawable that is not a BitmapDrawable raises
		// ClassCastException.
		return new ScaledBitmap(((BitmapDrawable) d).getBitmap());
	}

	/**
	 * 从包中读取图片资源
	 * 
	 * @param context
	 * @param path
	 * @return
	 * @throws IOException
	 */
	public static ScaledBitmap fromContextAsset(Context context, String path)
			throws IOException {
		if (path.startsWith("/")) {
			path = path.substring(1, path.length());
		}

		InputStream input = context.getAssets().open(path);
		try {
			return fromStream(input);
		} finally {
			input.close();
		}
	}

	public static ScaledBitmap fromContextAssetScaled(Context context,
			String path, float scale) throws IOException {
		if (path.startsWith("/")) {
			path = path.substring(1, path.length());
		}

		InputStream input = context.getAssets().open(path);
		try {
			ScaledBitmap scaled = fromStream(input);
			// The density-scaled image is scaled once more by the caller's factor.
			if (scaled != null) {
				// Example: at density 2.0 and scale 0.5, a 100x50 image becomes 200x100 in the
				// constructor, then 100x50 here.
				scaled.applyScale(scaled.bitmap, scale);
			}
			return scaled;
		} finally {
			input.close();
		}
	}

	/**
	 * 构造方法,内部调用
	 * 
	 * @param b
	 */
	protected ScaledBitmap(Bitmap b) {
		applyScale(b, BillingManager.getDensity());
	}

	/**
	 * 按缩放系数调整图片尺寸,结果尺寸无效时保留原图
	 * 
	 * @param b
	 *            图片
	 */
	private void applyScale(Bitmap b, float factor) {
		int srcW = b.getWidth();
		int srcH = b.getHeight();

		// The size is multiplied by the factor and truncated: 100x50 at 1.5 gives 150x75.
		int newW = (int) (srcW * factor);
		int newH = (int) (srcH * factor);

		// A factor that truncates a side to 0, such as 0.4 on a 2-pixel side, keeps the source
		// bitmap unscaled.
		if (newW > 0 && newH > 0) {
			this.bitmap = Bitmap.createScaledBitmap(b, newW, newH, true);
		} else {
			this.bitmap = b;
		}
	}

	/**
	 * 将会立刻释放图片占用的内存
	 */
	public void recycle() {
		// The isRecycled check stops a second recycle. Afterwards bitmap is null, so getWidth and
		// getHeight throw NullPointerException.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}

		bitmap = null;
	}

	/**
	 * 获取当前缩放后的Bitmap
	 * 
	 * @return 图像
	 */
	public Bitmap getBitmap() {
		return this.bitmap;
	}

	/**
	 * 返回缩放后图片的宽度
	 * 
	 * @return
	 */
	public int getWidth() {
		return bitmap.getWidth();
	}

	/**
	 * 返回缩放后图片的高度
	 * 
	 * @return
	 */
	public int getHeight() {
		return bitmap.getHeight();
	}

	/**
	 * 制作图像的缩放复制
	 * 
	 * @return Bitmap 新复制的图像
	 */
	public Bitmap scaledCopy() {
		// The copy has the same size as the current bitmap.
		int width = getWidth() * 1;
		int height = getHeight() * 1;
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * 设置X点屏幕坐标
	 */
	public void setPosX(int position) {
		this.posX = position;
	}

	/**
	 * 返回X点屏幕坐标
	 */
	public int getX() {
		return this.posX;
	}

	/**
	 * 设置Y点屏幕坐标
	 */
	public void setPosY(int position) {
		this.posY = position;
	}

	/**
	 * 返回Y点屏幕坐标
	 */
	public int getY() {
		return this.posY;
	}

}
