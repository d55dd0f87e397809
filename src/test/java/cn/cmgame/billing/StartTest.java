/*
 * Builds GameOpenActivity with Robolectric and steps it with playFrames, tapSoundChoice and
 * playOpening. The tests check that the activity starts nothing until a sound choice is tapped,
 * then finishes and starts the example game's activity with music on or off to match the choice.
 * Another test mixes full window draws into the frame steps to show that the animation still
 * finishes. A last test checks that the scaled asset loader multiplies an image's width by the
 * factor given.
 */
package cn.cmgame.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.ui.GameOpenActivity;
import cn.cmgame.billing.util.ScaledBitmap;

/** The start: GameOpenActivity's sound prompt and logo animation, then the game's activity. */
public class StartTest extends SdkTestCase {

    private Intent chooseSound(boolean yes) {
        GameOpenActivity open = Robolectric.buildActivity(GameOpenActivity.class).setup().get();
        playFrames(open, 60);
        assertNull("the prompt waits for a choice", shadowOf(open).getNextStartedActivity());
        tapSoundChoice(open, yes);
        Intent game = playOpening(open);
        assertTrue(open.isFinishing());
        return game;
    }

    @Test
    public void yesStartsTheGameWithMusic() {
        Intent game = chooseSound(true);
        assertEquals("cn.cmgame.example.ExampleGameActivity", game.getComponent().getClassName());
        assertEquals(app.getPackageName(), game.getComponent().getPackageName());
        // isMusicEnabled is called on the class, so the choice tapped in the prompt is read back
        // from static state.
        assertTrue(GameInterface.isMusicEnabled());
    }

    @Test
    public void extraDrawsBetweenFramesDoNotStopTheAnimation() {
        GameOpenActivity open = Robolectric.buildActivity(GameOpenActivity.class).setup().get();
        playFrames(open, 1);
        tapSoundChoice(open, true);
        View window = open.getWindow().getDecorView();
        // The cap of 200 rounds makes a stalled animation fail the assertion below instead of
        // looping forever. Each round draws the decor view into a new bitmap of the window's own
        // size between two frames.
        for (int i = 0; i < 200 && !open.isFinishing(); i++) {
            playFrames(open, 1);
            window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        assertTrue(open.isFinishing());
    }

    @Test
    public void scaledAssetTakesTheCallersFactor() throws Exception {
        String yes = "/OpeningAnimation/g_yes.png";
        // The unscaled width is the baseline, and a factor of 2f must double it: 100 px would give
        // 200 px.
        assertEquals(2 * ScaledBitmap.fromContextAsset(app, yes).getWidth(),
                ScaledBitmap.fromContextAssetScaled(app, yes, 2f).getWidth());
    }

    @Test
    public void noStartsTheGameWithoutMusic() {
        Intent game = chooseSound(false);
        assertEquals("cn.cmgame.example.ExampleGameActivity", game.getComponent().getClassName());
        assertFalse(GameInterface.isMusicEnabled());
    }
}
