/*
 * Shows the opening animation as this activity's whole content, then hands off to the game.
 * onCreate pins the orientation, reads the sound flag and builds the view with a callback. When
 * the animation ends, the callback stores the music choice, starts the activity named by the
 * g_class_name string in this application's package, and finishes. onDestroy releases the view's
 * images, sound and pending frames.
 */
package cn.cmgame.billing.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import cn.cmgame.billing.api.BillingManager;
import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.sdk.util.ResourceHelper;
import cn.cmgame.sdk.util.SdkUtil;

public class GameOpenActivity extends Activity{

	private OpeningAnimation mSplash;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lockOrientation();
		if (getIntent() == null) {
			return;
		}
		// Runs before the getStringSafe lookups below.
		ResourceHelper.init(this);
		boolean soundPrompt = false;
		String isNoSound = ResourceHelper
				.getStringSafe("gc_billing_is_no_sound");
		// A missing or empty flag, or any value other than "true", yields true, so the yes/no
		// sound question is shown.
		if (TextUtils.isEmpty(isNoSound)) {
			soundPrompt = true;
		} else {
			soundPrompt = !Boolean.parseBoolean(isNoSound);
		}
		boolean isLowVersion = SdkUtil.isLowVersion();
		mSplash = new OpeningAnimation(this,
				soundPrompt, isLowVersion,
				new GameInterface.AnimationCompleteCallback() {

					@Override
					public void onAnimationCompleted(boolean isMusicOn) {
						BillingManager.setMusicEnabled(isMusicOn);
						String className = ResourceHelper.getStringSafe("g_class_name");
						Intent intent = new Intent();
						intent.setClassName(getPackageName(), className);
						startActivity(intent);
						// Finishing takes the splash off the back stack, so Back from the game
						// does not return here.
						finish();
					}

				});
		setContentView(mSplash);
	}
	/**
	 * Pins the requested orientation to the current one. For any other orientation value it
	 * re-applies the setting already requested, leaving it as it was.
	 */
	private void lockOrientation() {
		Configuration conf = getResources().getConfiguration();
		if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			int current = getRequestedOrientation();
			setRequestedOrientation(current);
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Null when onCreate returned early for a missing intent.
		if (mSplash != null) {
			mSplash.destroySplash();
			mSplash = null;
		}
	}
}
