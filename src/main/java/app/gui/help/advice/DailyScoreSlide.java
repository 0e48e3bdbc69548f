/*
 * Fills the shared score advice page with today's figures. The score and tips come from the
 * current trip, while the category advice comes from the cumulative stats kept by BadgeStore and
 * is shown only when no register code is stored.
 */
package app.gui.help.advice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import app.badge.AppPreferences;
import app.badge.BadgeStore;
import app.score.TripScore;

import com.prinovia.trekken.R;

public class DailyScoreSlide extends ScoreAdviceSlide
{
    public DailyScoreSlide(Context context, LayoutInflater inflater, View pager)
    {
        super(context, inflater, pager);
    }

    @Override
    public void bindContent()
    {
        // Runs from createView after every field has been looked up, so the text views and buttons
        // used here are already set.
        dailyScoreTitle.setText(R.string.txt_today_score);

        TripScore stats = new TripScore(context);
        stats.loadCurrentTrip();

        bindScore(stats);

        // Hide the reward sections and buttons when a register code is set
        AppPreferences prefs = new AppPreferences(context);
        // With a register code, both reward layouts and the continue and dashboard buttons are
        // hidden, and bindCategory is not called.
        if (prefs.hasRegisterCode())
        {
            LinearLayout rewardLayout = (LinearLayout) slideView.findViewById(R.id.help_advice_linear_reward1);
            LinearLayout categoryLayout = (LinearLayout) slideView.findViewById(R.id.help_advice_linear_reward2);

            rewardLayout.setVisibility(View.GONE);
            categoryLayout.setVisibility(View.GONE);

            continueButton.setVisibility(View.GONE);

            dashboardButton.setVisibility(View.GONE);
        }
        else
        {
            BadgeStore badgeStore = new BadgeStore(context);

            TripScore statsTotal = badgeStore.loadTripStats();

            bindCategory(statsTotal, badgeStore);
        }
    }
}
