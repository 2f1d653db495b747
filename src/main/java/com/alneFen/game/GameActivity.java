/*
 * Creates the game's one Android activity. It goes full screen with no title bar, reads the
 * display size into static fields, and uses a new GameView as its content. Other classes reach
 * this activity and view through the static fields.
 */
package com.alneFen.game;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature has to be requested before setContentView, which is why this comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        instance = this;

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        gameView = new GameView(this);
        setContentView(gameView);
    }

    /**
     * Returns true without adding any items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public static GameActivity instance;
    public static GameView gameView;

    public static int screenWidth;

    public static int screenHeight;
}
