/*
 * Fills the shared score advice page with cumulative figures: one stats object loaded from
 * BadgeStore feeds both the score and tips and the category advice.
 */
package app.gui.help.advice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import app.badge.BadgeStore;
import app.score.TripScore;

import com.prinovia.trekken.R;

public class TotalScoreSlide extends ScoreAdviceSlide
{
    public TotalScoreSlide(Context context, LayoutInflater inflater, View pager)
    {
        super(context, inflater, pager);
    }

    @Override
    public void bindContent()
    {
        dailyScoreTitle.setText(R.string.dashboard_title_score_total_2line);

        BadgeStore badgeStore = new BadgeStore(context);

        // Unlike the daily slide, the category advice is shown here whatever preferences are
        // stored.
        TripScore stats = badgeStore.loadTripStats();

        bindScore(stats);
        bindCategory(stats, badgeStore);
    }
}
