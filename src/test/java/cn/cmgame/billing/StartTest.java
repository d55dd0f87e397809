package cn.cmgame.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.ui.GameOpenActivity;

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
        assertTrue(GameInterface.isMusicEnabled());
    }

    @Test
    public void noStartsTheGameWithoutMusic() {
        Intent game = chooseSound(false);
        assertEquals("cn.cmgame.example.ExampleGameActivity", game.getComponent().getClassName());
        assertFalse(GameInterface.isMusicEnabled());
    }
}
