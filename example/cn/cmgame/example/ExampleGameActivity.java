/*
 * A sample game screen that drives the SDK the way a game would: onCreate initializes it, prints
 * whether music is on and starts the purchase of item "001". Whichever of the three billing
 * outcomes arrives, the callback prints it and then calls exitGame, which opens the SDK's exit
 * dialog and only prints the player's choice.
 */
package cn.cmgame.example;

import android.app.Activity;
import android.os.Bundle;

import cn.cmgame.billing.api.GameInterface;

/**
 * A game as a game developer writes one: it initializes the SDK, buys item 001 and exits through
 * the SDK's exit dialog. GameOpenActivity starts it, named by the string g_class_name.
 */
public class ExampleGameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameInterface.initializeApp(this);
        System.out.println("Music " + (GameInterface.isMusicEnabled() ? "on" : "off"));
        GameInterface.doBilling(this, true, false, "001", new GameInterface.BillingCallback() {
            public void onBillingSuccess(String index) {
                System.out.println("Item " + index + " bought");
                exitGame();
            }

            public void onBillingFail(String index) {
                System.out.println("Item " + index + " not bought");
                exitGame();
            }

            public void onUserOperCancel(String index) {
                System.out.println("Purchase of item " + index + " cancelled");
                exitGame();
            }
        });
    }

    private void exitGame() {
        GameInterface.exit(this, new GameInterface.GameExitCallback() {
            // Neither exit callback finishes the activity itself; ExampleRun checks isFinishing
            // after tapping the exit button.
            public void onConfirmExit() {
                System.out.println("Game exited");
            }

            public void onCancelExit() {
                System.out.println("Exit cancelled");
            }
        });
    }
}
