/*
 * Draws an opening splash as a custom View: an optional yes/no sound question, then three logos
 * spinning on a rocker, after which a callback gets the music choice and the images and sound
 * player are freed. A FrameHandler message drives each step: onFrame calls update to move between
 * states and phases, posts an invalidate and books the next message about 85 ms later. onDraw then
 * calls drawFrame, which paints the current state and advances frameCounter, the clock that update
 * reads. While the question is shown, the loop waits until a finger lifts on a button.
 */
package cn.cmgame.billing.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import cn.cmgame.billing.api.BillingManager;
import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.util.BitmapCanvas;
import cn.cmgame.billing.util.ScaledBitmap;
import cn.cmgame.sdk.util.ResourceHelper;
import cn.cmgame.sdk.util.SdkUtil;

import java.util.Iterator;
import java.util.List;

public class OpeningAnimation extends View {
	/**
	 * Intent action and category that isGameLauncherInstalled looks for among this app's own
	 * activities.
	 */
	private static final String ACTION_OMS_GAME = "android.intent.action.CHINAMOBILE_OMS_GAME";
	private static final String CATEGORY_GAMES = "android.intent.category.CHINAMOBILE_GAMES";
	private static final int STATE_INTRO = 0;
	private static final int STATE_PROMPT = 1;
	private static final int STATE_LOADING = 2;
	private static final int STATE_DONE = 3;
	private static final int PHASE_START = 0;
	private static final int PHASE_LOGO_FADE = 1;
	private static final int PHASE_SPIN = 2;
	private static final int PHASE_FINISH = 3;
	private static final int INTRO_FRAMES = 20;
	private static final long FRAME_DELAY_MS = 85L;
	/**
	 * Codes that handleTouch writes into touchState; resolveChoice also accepts other codes set
	 * through setTouchState.
	 */
	private static final int TOUCH_YES = -21;
	private static final int TOUCH_NO = -22;
	/**
	 * Shared by all instances and set only by resolveChoice. When no question is asked, the
	 * callback receives the value left by an earlier choice, or false.
	 */
	public static boolean sIsMusicOn = false;
	/**
	 * Cleared only in STATE_DONE; once it is false, onFrame tears the view down instead of
	 * updating.
	 */
	private boolean running = true;
	private int state = STATE_PROMPT;
	private int phase;
	private int frameCounter;
	private int touchState;
	private int shakeOffset = 3;
	private int margin = 10;
	private ScaledBitmap[] logoFrames;
	private ScaledBitmap[] rotateFrames;
	private ScaledBitmap cmgcLogo;
	private ScaledBitmap cmgcLogoSmall;
	private ScaledBitmap gameTitle;
	private ScaledBitmap overlay;
	private ScaledBitmap soundAsk;
	private ScaledBitmap yesButton;
	private ScaledBitmap noButton;
	private ScaledBitmap yesButtonHighlight;
	private ScaledBitmap noButtonHighlight;
	private ScaledBitmap rocker;
	private FrameHandler frameHandler;
	private MediaPlayer mediaPlayer;
	private Bitmap frameBitmap;
	private BitmapCanvas canvasWrapper;
	private int screenWidth;
	private int screenHeight;
	private Activity activity;
	private Resources resources = null;
	private boolean landscape = false;
	private boolean soundPrompt;
	public static final int HDPI_WIDTH = 480;
	public static final int HDPI_HEIGHT = 800;
	/**
	 * Gates the frame loop: onFrame books the next frame only while this is true, so false halts
	 * the animation until handleTouch sets it again.
	 */
	private boolean needsRedraw;
	private GameInterface.AnimationCompleteCallback completeCallback;

	/**
	 * Only stores the activity: no screen size, images or frame loop are set up, so nothing
	 * animates.
	 */
	public OpeningAnimation(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	public OpeningAnimation(Activity activity, GameInterface.AnimationCompleteCallback completeCallback) {
		super(activity);
		start(activity, true, false, completeCallback);
	}
	
	public OpeningAnimation(Activity activity, boolean soundPrompt,
			GameInterface.AnimationCompleteCallback completeCallback) {
		super(activity);
		start(activity, soundPrompt, false, completeCallback);
	}

	public OpeningAnimation(Activity activity, boolean soundPrompt,
			boolean isLowerVersion, GameInterface.AnimationCompleteCallback completeCallback) {
		super(activity);
		start(activity, soundPrompt, isLowerVersion, completeCallback);
	}

	/**
	 * Order matters: initScreen sets the density that margin is scaled by next, and loadImages
	 * starts the frame loop last. If the package lookup fails, resources stays null and landscape
	 * stays false.
	 */
	private void start(Activity activity, boolean soundPrompt,
			boolean isLowVersion, GameInterface.AnimationCompleteCallback completeCallback) {
		this.activity = activity;
		ScaledBitmap.appContext = activity;
		this.completeCallback = completeCallback;
		try {
			resources = activity.getPackageManager().getResourcesForApplication(
					activity.getApplicationInfo());
			int orientation = activity.getResources().getConfiguration().orientation;
			landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		initScreen(isLowVersion);
		// Example: at 320 dpi the factor is 320 / 240 ≈ 1.33, so margin becomes (int) 13.3 = 13
		// pixels.
		margin = (int) (margin * BillingManager.getDensity());
		loadImages(50, soundPrompt, activity);
		// Without a matching activity, a dialog is shown whose button finishes the host activity.
		if (!isGameLauncherInstalled()) {
			SdkUtil.createDefaultDialog(this.activity, ResourceHelper
					.getStringSafe("gc_billing_cmgc_game_tag"),
					new OnClickListener() {
						public void onClick(View v) {
							activity.finish();
						}
					});
		}
	}

	// Per-frame state of the three logo slots: values >= 0 draw the rotating
	// frame, negative values draw the logo with a vertical offset.
	private static final int phaseTable[][] = new int[][] {
			{ -1, -1, -1 },
			{ -1, 0, -1 },
			{ -1, -1, -1 },
			{ -1, 0, 1 },
			{ 1, -1, 2 },
			{ 2, 0, 1 },
			{ 1, -1, 2 },
			{ -1, -2, 0 },
			{ 0, -4, -1 },
			{ -1, -3, 0 },
			{ -2, -3, -1 },
			{ -4, -3, 0 },
			{ -3, -3, -1 },
			{ -3, -3, -2 },
			{ -3, -3, -3 } };

	/**
	 * Stores the display size in pixels and publishes a scale factor relative to 240 dpi. Example:
	 * 480 dpi gives 2.0, which also trims 50 pixels off the usable height. On a low version, 240
	 * dpi gives 1.0 × 0.7 = 0.7.
	 */
	public void initScreen(boolean isLowVersion) {
		DisplayMetrics dm = new DisplayMetrics();
		Display display = activity.getWindowManager().getDefaultDisplay();
		display.getMetrics(dm);
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		SdkUtil.logDebug("GameBillling", "Screen_Size=" + screenWidth + "_"
				+ screenHeight);
		float factor = dm.densityDpi / 240.0f;
		if (factor > 1.0f) {
			screenHeight -= 50;
		}
		if (isLowVersion) {
			if (dm.densityDpi == 240) {
				factor *= 0.7;
			}
		}
		BillingManager.setDensity(factor);
	}

	/**
	 * Checks whether this application itself declares an activity answering the action and
	 * category above; matches from other packages are not counted.
	 */
	private boolean isGameLauncherInstalled() {
		Intent intent = new Intent(ACTION_OMS_GAME);
		intent.addCategory(CATEGORY_GAMES);
		List<ResolveInfo> resolveInfos = activity.getPackageManager()
				.queryIntentActivities(intent, 0);
		String packageName = activity.getApplication().getPackageName();
		Iterator<ResolveInfo> iterator = resolveInfos.iterator();
		while (iterator.hasNext()) {
			String tempName = iterator.next().activityInfo.packageName;
			if (tempName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With the question, the state is STATE_PROMPT and needsRedraw is false, so the first frame
	 * runs one update and the loop then waits for a touch. Without it, loading starts and the loop
	 * keeps running. A failed asset load stops loading at that asset, leaving it and later images
	 * null.
	 */
	public void loadImages(int startDelay, boolean soundPrompt,
			Context context) {
		this.soundPrompt = soundPrompt;
		if (!this.soundPrompt) {
			state = STATE_LOADING;
			needsRedraw = true;
		} else {
			state = STATE_PROMPT;
			needsRedraw = false;
		}
		try {
			logoFrames = new ScaledBitmap[3];
			logoFrames[0] = ScaledBitmap
					.fromAssetPath("/OpeningAnimation/g_logo_sp.png");
			logoFrames[1] = ScaledBitmap
					.fromAssetPath("/OpeningAnimation/g_logo_cmcc.png");
			logoFrames[2] = ScaledBitmap
					.fromAssetPath("/OpeningAnimation/g_logo_cp.png");
			rotateFrames = new ScaledBitmap[3];
			rotateFrames[0] = ScaledBitmap
					.fromAssetPath("/OpeningAnimation/g_rotate_left.png");
			rotateFrames[1] = ScaledBitmap
					.fromAssetPath("/OpeningAnimation/g_rotate_mid.png");
			rotateFrames[2] = ScaledBitmap
					.fromAssetPath("/OpeningAnimation/g_rotate_right.png");
			cmgcLogo = ScaledBitmap
					.fromAssetPath("/OpeningAnimation/g_logo_cmgc.png");
			gameTitle = ScaledBitmap
					.fromAssetPath("/OpeningAnimation/g_game_title.png");
			soundAsk = ScaledBitmap
					.fromAssetPath("/OpeningAnimation/g_sound_ask.png");
			yesButton = ScaledBitmap
					.fromAssetPath("/OpeningAnimation/g_yes.png");
			noButton = ScaledBitmap.fromAssetPath("/OpeningAnimation/g_no.png");
			yesButtonHighlight = ScaledBitmap
					.fromAssetPath("/OpeningAnimation/g_yes_hl.png");
			noButtonHighlight = ScaledBitmap
					.fromAssetPath("/OpeningAnimation/g_no_hl.png");
			cmgcLogoSmall = ScaledBitmap
					.fromAssetPath("/OpeningAnimation/g_logo_cmgc_s.png");
			rocker = ScaledBitmap.fromAssetPath("/OpeningAnimation/g_rocker.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A new handler replaces any earlier one; sleep books the first frame after startDelay
		// milliseconds.
		frameHandler = new FrameHandler();
		frameHandler.sleep(startDelay);
	}

	/**
	 * Clearing needsRedraw first stops onFrame from booking more frames. Images are recycled and
	 * nulled and the player is stopped and released, so a repeat call finds nothing left to free
	 * and only requests a garbage collection.
	 */
	public void releaseResources() {
		needsRedraw = false;
		for (int i = 0; i < 3; i++) {
			if (logoFrames != null) {
				if (logoFrames[i] != null) {
					logoFrames[i].recycle();
					logoFrames[i] = null;
				}
			}
			if (rotateFrames != null) {
				if (rotateFrames[i] != null) {
					rotateFrames[i].recycle();
					rotateFrames[i] = null;
				}
			}
		}
		if (frameBitmap != null && !frameBitmap.isRecycled()) {
			frameBitmap.recycle();
		}
		if (overlay != null) {
			overlay.recycle();
		}
		if (soundAsk != null) {
			soundAsk.recycle();
		}
		if (cmgcLogo != null) {
			cmgcLogo.recycle();
		}
		if (gameTitle != null) {
			gameTitle.recycle();
		}
		if (rocker != null) {
			rocker.recycle();
		}
		if (cmgcLogoSmall != null) {
			cmgcLogoSmall.recycle();
		}
		if (yesButton != null) {
			yesButton.recycle();
		}
		if (noButton != null) {
			noButton.recycle();
		}
		if (yesButtonHighlight != null) {
			yesButtonHighlight.recycle();
		}
		if (noButtonHighlight != null) {
			noButtonHighlight.recycle();
		}
		logoFrames = null;
		rotateFrames = null;
		overlay = null;
		soundAsk = null;
		yesButton = null;
		noButton = null;
		yesButtonHighlight = null;
		noButtonHighlight = null;
		cmgcLogoSmall = null;
		cmgcLogo = null;
		gameTitle = null;
		rocker = null;
		frameBitmap = null;
		canvasWrapper = null;
		if (mediaPlayer != null) {
			try {
				if (mediaPlayer.isPlaying())
					mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			} catch (Exception e) {
				System.gc();
			}
		}
		System.gc();
	}

	/**
	 * Runs once per frame message and only changes state; drawing and counting happen in
	 * drawFrame. Each prompt step resets frameCounter and touchState.
	 */
	public void update() {
		switch (state) {
		case STATE_INTRO:
			if (frameCounter >= INTRO_FRAMES) {
				if (soundPrompt)
					state = STATE_PROMPT;
				else
					state = STATE_LOADING;
				frameCounter = 0;
				touchState = 0;
				break;
			}
			break;
		case STATE_PROMPT:
			if (soundPrompt) {
				if (resolveChoice())
					state = STATE_LOADING;
			} else {
				state = STATE_LOADING;
			}
			frameCounter = 0;
			touchState = 0;
			break;
		case STATE_LOADING:
			// Sound starts once, on the first loading step after music was chosen. If creation
			// fails, the player stays null and the next step tries again; other errors are
			// ignored.
			if (mediaPlayer == null && sIsMusicOn)
				try {
					mediaPlayer = MediaPlayer.create(activity, resources
							.getIdentifier("opening_sound", "raw", activity
									.getPackageName()));
					mediaPlayer.start();
				} catch (Exception exception) {
				}
			// frameCounter advances only in drawFrame, once per onDraw, and is compared with >=, so
			// an extra draw between two updates cannot skip a phase's end. Each phase lasts at least
			// its number of drawn frames: 8 logo, 3 blank, 15 spin (one per phaseTable row) and 20
			// final. That is 46 frames, about 3.9 s at 85 ms each.
			switch (phase) {
			case PHASE_START:
				if (frameCounter >= 8) {
					frameCounter = 0;
					phase = PHASE_LOGO_FADE;
				}
				break;
			case PHASE_LOGO_FADE:
				if (frameCounter >= 3) {
					frameCounter = 0;
					phase = PHASE_SPIN;
				}
				break;
			case PHASE_SPIN:
				if (frameCounter >= phaseTable.length) {
					frameCounter = 0;
					phase = PHASE_FINISH;
				}
				break;
			case PHASE_FINISH:
				if (frameCounter >= INTRO_FRAMES) {
					frameCounter = 0;
					state = STATE_DONE;
				}
				break;
			}
			break;
		// The callback fires before resources are freed. In GameOpenActivity it finishes the
		// activity, whose onDestroy calls destroySplash again on the already emptied view.
		case STATE_DONE:
			running = false;
			needsRedraw = false;
			if (completeCallback != null)
				completeCallback.onAnimationCompleted(sIsMusicOn);
			destroySplash();
			break;

		}
	}

	private void clearCanvas(BitmapCanvas canvasWrapper) {
		canvasWrapper.setColor(0x0);
		canvasWrapper.fillRect(0, 0, screenWidth, screenHeight);
	}

	static boolean paused = false;

	/**
	 * Removes the pending frame and sets the shared static flag so that onResume restarts the
	 * loop.
	 */
	protected void onPause() {
		paused = true;
		cancelScheduledFrame();
	}

	/**
	 * Restarts the loop with a fresh handler 50 ms later, but only after onPause has run.
	 */
	public void onResume() {
		if (paused) {
			frameHandler = new FrameHandler();

			frameHandler.sleep(50L);
		}
	}

	public void onIdle() {
	}
	
	public void cancelScheduledFrame() {
		if (frameHandler != null) {
			frameHandler.removeMessages(0);
			frameHandler = null;
		}
	}

	/**
	 * Each draw allocates a new screen-sized ARGB_8888 bitmap and wraps it with the view's canvas
	 * for drawFrame. Any drawing exception, such as a null image, is logged, and that frame adds
	 * no count.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			frameBitmap = Bitmap.createBitmap(screenWidth, screenHeight,
					Bitmap.Config.ARGB_8888);
			canvasWrapper = new BitmapCanvas(canvas, frameBitmap);
			drawFrame(canvasWrapper);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Advances frameCounter exactly once per call: loading branches return after their own
	 * increment, and other states fall through to the one at the end.
	 */
	protected void drawFrame(BitmapCanvas canvasWrapper) {
		switch (state) {
		case STATE_INTRO:
			clearCanvas(canvasWrapper);
			canvasWrapper.drawScaledBitmap(gameTitle,
					(screenWidth / 2 - gameTitle.getWidth() / 2),
					screenHeight / 4,
					80);
			canvasWrapper.setClip(0, 0, screenWidth, screenHeight);
			break;
		case STATE_PROMPT:
			clearCanvas(canvasWrapper);
			// The prompt stacks upwards from the bottom. Example: height 750, button height 60 and
			// margin 15 put both buttons at 675. In portrait, a 40-pixel question moves y up by
			// 160 to 515, a 50-pixel small logo to 450, and a 100-pixel title is centred above at
			// (450 - 100) / 2 = 175. In landscape the question shares the button row.
			int y = screenHeight - yesButton.getHeight() - margin;
			canvasWrapper
					.drawScaledBitmap((touchState == TOUCH_YES ? yesButtonHighlight
							: yesButton), margin,
							y,
							96);
			canvasWrapper
					.drawScaledBitmap((touchState == TOUCH_NO ? noButtonHighlight
							: noButton), screenWidth - noButton.getWidth()
							- margin, y,
							96);
			y -= landscape ? 0 : (soundAsk.getHeight() + margin * 8);
			canvasWrapper.drawScaledBitmap(soundAsk,
					(screenWidth - soundAsk.getWidth()) / 2, y,
					96);
			y -= cmgcLogoSmall.getHeight() + margin;
			canvasWrapper.drawScaledBitmap(cmgcLogoSmall,
					(screenWidth - cmgcLogoSmall.getWidth()) / 2, y,
					96);
			y = (y - gameTitle.getHeight()) / 2;
			canvasWrapper.drawScaledBitmap(gameTitle,
					((screenWidth - gameTitle.getWidth()) / 2), y,
					96);
			break;
		case STATE_LOADING:
			clearCanvas(canvasWrapper);
			canvasWrapper.drawScaledBitmap(rocker,
					((screenWidth - rocker.getWidth()) / 2),
					((screenHeight - rocker.getHeight()) / 2),
					96);
			switch (phase) {
			case PHASE_START:
				canvasWrapper.drawScaledBitmap(cmgcLogo,
						((screenWidth - cmgcLogo.getWidth()) / 2),
						((screenHeight - cmgcLogo.getHeight()) / 2),
						96);
				frameCounter++;
				return;
			case PHASE_SPIN:
				int rockerWidth = rocker.getWidth();
				int rockerX = (screenWidth - rockerWidth) / 2;
				for (int i = 0; i < 3; i++) {
					// Reads row frameCounter of phaseTable, one row per drawn frame, so the
					// counter must stay below its 15 rows here.
					int action = phaseTable[frameCounter][i];
					// Each slot is centred in its own third of the rocker. Example: a rocker 300
					// wide on a 480-pixel screen gives rockerX = 90, so a 60-wide logo in slot 1
					// lands at 90 + (100 - 60) / 2 + 100 = 210.
					int rotateX = rockerX + (rockerWidth / 3 - logoFrames[i].getWidth()) / 2
							+ i * rockerWidth / 3;
					int rotateY = (screenHeight - logoFrames[i].getHeight()) / 2;
					// The rotating image is picked by slot, not by the table value. -1 draws
					// nothing in that slot; with shakeOffset 3, -2 drops the logo 6 pixels and -4
					// lifts it 3.
					if (action >= 0) {
						rotateX = rockerX
								+ (rockerWidth / 3 - rotateFrames[i]
										.getWidth()) / 2 + i * rockerWidth
								/ 3;
						rotateY = (screenHeight - rotateFrames[i].getHeight()) / 2;
						canvasWrapper
								.drawScaledBitmap(rotateFrames[i],
										rotateX,
										rotateY,
										96);
					} else if (action == -2) {
						canvasWrapper
								.drawScaledBitmap(logoFrames[i],
										rotateX,
										rotateY + shakeOffset * 2,
										96);
					} else if (action == -3) {
						canvasWrapper.drawScaledBitmap(logoFrames[i], rotateX,
								rotateY, 96);
					} else if (action == -4) {
						canvasWrapper
								.drawScaledBitmap(logoFrames[i],
										rotateX,
										rotateY - shakeOffset,
										96);
					}
				}
				frameCounter++;
				return;
			// Draws nothing beyond the rocker, so the logos vanish for these frames.
			case PHASE_LOGO_FADE:
				frameCounter++;
				return;
			// Logos rest unshifted in their slots until the final count runs out.
			case PHASE_FINISH:
				rockerWidth = rocker.getWidth();
				rockerX = (screenWidth - rockerWidth) / 2;
				for (int i = 0; i < 3; i++) {
					int logoX = rockerX
							+ (rockerWidth / 3 - logoFrames[i].getWidth()) / 2
							+ i * rockerWidth / 3;
					int logoY = (screenHeight - logoFrames[i].getHeight()) / 2;
					canvasWrapper.drawScaledBitmap(logoFrames[i], logoX, logoY,
							96);
				}
				frameCounter++;
				return;
			}
			break;
		}
		frameCounter++;
	}

	/**
	 * Reports whether a choice has been made and records it. Three codes mean yes, three mean no,
	 * and anything else leaves the prompt waiting.
	 */
	public boolean resolveChoice() {
		if (touchState == TOUCH_YES || touchState == 21 || touchState == -6) {
			sIsMusicOn = true;
			return true;
		} else if (touchState == TOUCH_NO || touchState == 22 || touchState == -7) {
			sIsMusicOn = false;
			return true;
		}
		return false;
	}

	/**
	 * Keeps an 85 ms cadence by subtracting the time update took. Example: 20 ms spent books the
	 * next frame in 65 ms; 85 ms or more books it in 10 ms. postInvalidate only queues the draw,
	 * so drawing time is not counted.
	 */
	public void onFrame() {
		if (running) {
			long frameStartTime = System.currentTimeMillis();
			update();
			if (needsRedraw) {
				postInvalidate();
				long spentTime = System.currentTimeMillis() - frameStartTime;
				if (spentTime < FRAME_DELAY_MS)
					frameHandler.sleep(FRAME_DELAY_MS - spentTime);
				else
					frameHandler.sleep(10);
			}
		} else {
			destroySplash();
		}
	}

	/**
	 * Bound to the looper of the thread that creates it, the one running start or onResume. Only
	 * what 0 drives frames; other messages are ignored.
	 */
	class FrameHandler extends Handler {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				onFrame();
			}
		}

		public void sleep(long timemillis) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), timemillis);
		}

		public void postAltDelayed(long timemillis) {
			removeMessages(1);
			sendMessageDelayed(obtainMessage(1), timemillis);
		}
	}

	public void setTouchState(int touchState) {
		this.touchState = touchState;
	}

	/**
	 * Hit areas extend each button by margin on every side, and yes wins where they overlap. A
	 * press only highlights and repaints. A release also sets needsRedraw and restarts the loop 85
	 * ms later, whose update then resolves the choice. Once the loop runs, touches on buttons are
	 * ignored; a touch elsewhere clears touchState.
	 */
	public void handleTouch(int tx, int ty, boolean shouldRedraw) {
		if (yesButton == null || noButton == null) {
			return;
		}
		if ((tx >= yesButton.getX() - margin)
				&& (tx <= yesButton.getX() + yesButton.getWidth() + margin)
				&& ty >= yesButton.getY() - margin
				&& (ty <= yesButton.getY() + yesButton.getHeight() + margin)) {
			if (this.needsRedraw) {
				return;
			}
			setTouchState(TOUCH_YES);
			this.needsRedraw = shouldRedraw;
			if (this.needsRedraw)
				frameHandler.sleep(FRAME_DELAY_MS);
			else
				postInvalidate();
		} else if (tx >= noButton.getX() - margin
				&& tx <= noButton.getX() + noButton.getWidth() + margin
				&& ty >= noButton.getY() - margin
				&& (ty <= noButton.getY() + noButton.getHeight() + margin)) {
			if (this.needsRedraw) {
				return;
			}
			setTouchState(TOUCH_NO);
			this.needsRedraw = shouldRedraw;
			if (this.needsRedraw)
				frameHandler.sleep(FRAME_DELAY_MS);
			else
				postInvalidate();
		} else {
			setTouchState(0);
		}
	}

	/**
	 * Returning true consumes ACTION_DOWN, which is needed for the later ACTION_UP of the same
	 * gesture to arrive here.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) (event.getX());
		int y = (int) (event.getY());
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			handleTouch(x, y, false);
			break;
		case MotionEvent.ACTION_UP:
			handleTouch(x, y, true);
			break;
		}
		return true;
	}

	/**
	 * Called from STATE_DONE, from onFrame once running is false, and from the host's onDestroy.
	 * Errors are logged rather than thrown.
	 */
	public void destroySplash() {
		try {
			releaseResources();
			cancelScheduledFrame();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}

}
