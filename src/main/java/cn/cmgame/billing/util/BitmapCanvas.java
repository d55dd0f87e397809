package cn.cmgame.billing.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

/**
 * 位图画布
 * 
 */
public class BitmapCanvas {
	private Canvas canvas;
	private Bitmap bitmap;

	/**
	 * Int标识符之基线. The alignment constants are distinct powers of two, so they combine with |,
	 * for example TOP | LEFT = 20.
	 */
	public static final int BASELINE = 1;
	/**
	 * Int标识符之下
	 */
	public static final int BOTTOM = 2;
	/**
	 * Int标识符之左
	 */
	public static final int LEFT = 4;
	/**
	 * Int标识符之右
	 */
	public static final int RIGHT = 8;
	/**
	 * Int标识符之上
	 */
	public static final int TOP = 16;
	/**
	 * Int标识符之垂直居中
	 */
	public static final int VCENTER = 32;
	/**
	 * Int标识符之水平居中
	 */
	public static final int HCENTER = 64;

	/**
	 * 应用填充画笔风格
	 */
	public static final int STYLE_FILL = 1;
	/**
	 * 应用描边画笔风格
	 */
	public static final int STYLE_STROKE = 2;

	/**
	 * 画笔
	 */
	private Paint paint;
	/**
	 * 描边画笔
	 */
	Paint strokePaint;

	/**
	 * 以图像为依赖,创建新的画布
	 */
	public BitmapCanvas(Bitmap bmp) {
		// The Canvas draws into bmp, so getBitmap returns the drawn pixels.
		this(new Canvas(bmp), bmp);
	}

	/**
	 * 构造画布,并构造画笔与描边画笔
	 */
	public BitmapCanvas(Canvas g, Bitmap bmp) {
		// initPaint must run before strokePaint copies paint. Otherwise the copy is made from a
		// null paint.
		initPaint();
		canvas = g;
		bitmap = bmp;
		g.save();
		// strokePaint copies paint once here. Later setColor or setTextStyle calls do not reach
		// it.
		strokePaint = new Paint(paint);
		strokePaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * 返回画布上的图片内容
	 * 
	 * @return Bitmap 图片内容
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * 设置当前画笔的颜色 <br>
	 * <li>画笔会默认加上不透明的Alpha值</li>
	 * 
	 * @param color
	 *            RGB颜色
	 */
	public void setColor(int color) {
		// Alpha is forced to opaque, so any alpha in the argument is overwritten: 0x80336699
		// becomes 0xFF336699.
		paint.setColor(0xFF000000 | color);
	}

	/**
	 * 使用当前画笔在坐标为(x,y)的地方画一个矩形
	 * 
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	public void fillRect(int x, int y, int width, int height) {
		// The arguments are a size, not a corner: (10, 20, 30, 40) fills from (10, 20) to (40,
		// 60).
		canvas.drawRect(x, y, x + width, y + height, paint);
	}

	/**
	 * 为画笔对象进行初始化操作
	 */
	public void initPaint() {
		// Calling this again replaces paint, which drops its color and text settings.
		paint = new Paint();
	}

	/**
	 * 设置画布的裁剪区域
	 * 
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	public void setClip(int x, int y, int w, int h) {
		// REPLACE discards the previous clip instead of intersecting with it.
		canvas.clipRect(x, y, x + w, y + h, Region.Op.REPLACE);
	}

	/**
	 * 按对齐标识设置画笔后,在指定位置绘制图片
	 * 
	 * @param src
	 *            图片源
	 * @param x
	 *            X位
	 * @param y
	 *            Y位
	 * @param rel
	 *            对齐标识符
	 */
	public void drawAligned(Bitmap src, int x, int y, int rel) {
		// Alignment only changes the paint's text settings. The bitmap's top-left corner is still
		// placed at (x, y).
		setTextStyle(rel);
		drawBitmap(src, x, y);
	}

	/**
	 * 按对齐标识设置画笔,记录图片位置后将其绘制在画布上
	 * 
	 * @param src
	 *            图片源
	 * @param x
	 *            X位
	 * @param y
	 *            Y位
	 * @param rel
	 *            对齐标识符
	 */
	public void drawScaledBitmap(ScaledBitmap src, int x, int y, int rel) {
		// A null wrapper or an already recycled wrapper is skipped without drawing anything.
		if (src == null || src.getBitmap() == null) {
			return;
		}

		setTextStyle(rel);
		src.setPosX(x);
		src.setPosY(y);
		drawBitmap(src.getBitmap(), x, y);
	}

	/**
	 * 使用当前画笔在指定位置绘制图片
	 * 
	 * @param bmp
	 * @param x
	 * @param y
	 */
	public void drawBitmap(Bitmap bmp, int x, int y) {
		canvas.drawBitmap(bmp, x, y, paint);
	}

	/**
	 * 设置画笔的文字渲染格式
	 * 
	 * @param rel
	 *            对齐标识符
	 */
	public void setTextStyle(int rel) {
		// Only the exact combinations listed match. Others, such as BOTTOM | HCENTER, leave the
		// alignment and size unchanged.
		if (LEFT == rel || (TOP | LEFT) == rel
				|| (BOTTOM | LEFT) == rel) {
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setTextSize(22f);
		} else if (HCENTER == rel || (TOP | HCENTER) == rel) {
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(22f);
		} else if (RIGHT == rel || (TOP | RIGHT) == rel) {
			paint.setTextAlign(Paint.Align.RIGHT);
			paint.setTextSize(22f);
		}
	}

}
