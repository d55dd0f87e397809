/*
 * Plays one whole session under Robolectric. The opening activity runs its animation and sound
 * choice and yields the Intent for the game, and the example game is started with that Intent. Its
 * billing dialog is saved as an image and bought by SMS, the SMS sent report is delivered by hand,
 * and the exit dialog is tapped. Each stage prints what it saw, and two PNG screenshots land under
 * target.
 */
package cn.cmgame.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.SmsManager;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSmsManager;

import cn.cmgame.billing.SdkTestCase;
import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.ui.GameOpenActivity;

/**
 * Runs the example game under Robolectric, which plays only Android's part (and the player's
 * taps): the launcher, the screen, the SMS sent report, and the servers' stand-in.
 * Run with: mvn -B -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun extends SdkTestCase {

    @Test
    public void run() throws Exception {
        GameOpenActivity open = Robolectric.buildActivity(GameOpenActivity.class).setup().get();
        View splash = open.getWindow().getDecorView();
        playFrames(open, 5);
        save(splash, "target/opening-animation.png");
        tapSoundChoice(open, true);
        Intent game = playOpening(open);
        System.out.println("Opening animation done, starting " + game.getComponent().getClassName());

        startServer();
        // Built with the Intent the opening produced, so the game starts the way the opening chain
        // would start it.
        Activity example = Robolectric.buildActivity(ExampleGameActivity.class, game).setup().get();
        Dialog billing = nextSdkDialog(null, 20);
        // The screenshot waits until the server has issued a charging code, plus 200 ms more, so
        // the dialog is captured after its request has been answered.
        waitUntil("charging code", () -> !server.chargingCodes.isEmpty());
        pause(200);
        save(billing.getWindow().getDecorView(), "target/billing-dialog.png");
        System.out.println("Billing dialog: " + shown(billing));

        tap(billing, "Buy");
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        System.out.println("SMS to " + sms.getDestinationAddress() + ": " + sms.getText());
        // Plays the radio's part: firing the message's sent PendingIntent with RESULT_OK is the
        // report the SDK waits for. pause(0) lets the main looper deliver it before the result is
        // read.
        sms.getSentIntent().send(app, Activity.RESULT_OK, null);
        pause(0);
        System.out.println("getBillingResult(001) = " + GameInterface.getBillingResult("001"));

        tap(nextSdkDialog(billing, 20), "Exit game");
        System.out.println("Game activity finishing: " + example.isFinishing());
    }

    /**
     * Draws the view at its current laid-out size into an ARGB bitmap and writes it as PNG. A view
     * with zero width or height makes createBitmap throw.
     */
    private static void save(View view, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(path);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Saved " + path);
    }
}
