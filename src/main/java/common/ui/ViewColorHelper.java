package common.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import app.game.level.GameLevelFragment;

/**
 * Colours the level progress bar of GameLevelFragment with a colour resource: the text of a
 * percent label, or the background of a bar segment.
 */
public class ViewColorHelper {

    public static void applyColor(GameLevelFragment fragment, int colorRes, TextView view) {
        view.setTextColor(fragment.getResources().getColor(colorRes));
    }

    public static void applyColor(GameLevelFragment fragment, int colorRes, LinearLayout view) {
        view.setBackgroundColor(fragment.getResources().getColor(colorRes));
    }
}
