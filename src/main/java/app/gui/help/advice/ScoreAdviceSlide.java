/*
 * Builds the first page of the score advice pager and fills it from a TripScore. createView
 * inflates the layout, inserts it into the pager at index 0, looks up the text views and buttons
 * into public fields, wires the route-cards and safe-driving buttons, then calls bindContent.
 * Subclasses override bindContent to choose which stats to load and to call bindScore, for the
 * score, verdict and tips, and bindCategory, for what is still needed to reach the next level.
 * Both bind methods rely on the fields createView assigns, so they must run after those lookups.
 */
package app.gui.help.advice;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.badge.BadgeStore;
import app.score.TripScore;

import com.prinovia.trekken.R;
import com.prinovia.trekken.gui.help.SafeDrivingHelpActivity;
import com.prinovia.trekken.gui.route.RouteCardsActivity;

public class ScoreAdviceSlide
{
    public Context context;
    public LayoutInflater inflater;
    public View pager;

    /**
     * Set by createView and null until then, as are all the view fields below.
     */
    public View slideView;

    public TextView scoreText;
    public TextView scoreTitle;
    public TextView dailyScoreTitle;

    public TextView adviceScoreText;
    public TextView adviceHeaderText2;
    public TextView adviceText2;
    public TextView adviceHeaderText3;
    public TextView adviceText3;

    public Button continueButton;

    public Button dashboardButton;
    public Button tipsButton;

    public ScoreAdviceSlide (Context context, LayoutInflater inflater, View pager)
    {
        this.context = context;
        this.inflater = inflater;
        this.pager = pager;
    }

    // -- DATA --

    // Score and Advice data load

    public void bindScore(TripScore stats)
    {
        float total = stats.getScore();

        float avg = stats.weightedAvg;
        float totalKm = stats.odometer;

        int cornersN = stats.totalIncidents;
        int corners  = stats.cornerCount;
        int acc      = stats.accelerationCount;
        int speed    = stats.speedCount;
        int device   = stats.useWhileDrivingCount;

        // Incident counts per 50 km driven
        int aux = 50;
        // Each count is divided by the number of 50 km stretches driven: with 120 km, totalAux is
        // 2.4 and 5 accelerations give (int) 2.08 = 2, which passes the > 1 test below. At 0 km
        // the float division gives NaN for a zero count, which casts to 0, and Infinity for a
        // positive count, which casts to Integer.MAX_VALUE.
        float totalAux = totalKm/aux;
        int cornersTips = (int) (corners / totalAux);
        int accTips     = (int) (acc     / totalAux);
        int speedTips   = (int) (speed   / totalAux);
        int deviceTips  = (int) (device  / totalAux);

        // Total score value
        scoreText.setText(String.format("%.1f", total));

        // String.format above uses the default locale, so 8.46 shows as 8.5 or 8,5 depending on
        // device settings; the empty case below replaces it with a dash.
        String totalScoreMsg;
        // Thresholds are strict: 9.3 is perfect, exactly 9.0 falls to good and exactly 8.0 falls
        // to bad. The empty message needs both score and distance at zero; a zero score over any
        // distance counts as bad.
        if (total > 9)
        {
            totalScoreMsg = context.getString(R.string.advice_header_score_perfect);
        }
        else if (total > 8)
        {
            totalScoreMsg = context.getString(R.string.advice_header_score_good);
        }
        else if (total == 0 && totalKm == 0)
        {
            scoreText.setText("-");
            totalScoreMsg = context.getString(R.string.advice_header_score_empty);
        }
        else
        {
            totalScoreMsg = context.getString(R.string.advice_header_score_bad);
        }

        // Each tip is appended on its own line as a bullet, so tipsMsg stays empty only when no
        // condition below fires.
        String prefix = "\n* ";
        String tipsHeaderMsg = context.getString(R.string.advice_header_tips);
        String tipsMsg = "";

        if (speedTips > 1)
        {
            tipsMsg += prefix + context.getString(R.string.advice_msg_speed_limit);
        }

        // Fires on a weighted average under 9.5 once more than 1 km is logged, regardless of the
        // incident rates, and adds two tips at once.
        if (avg < 9.5f && totalKm > 1)
        {
            tipsMsg += prefix + context.getString(R.string.advice_msg_speed_steady);
            tipsMsg += prefix + context.getString(R.string.advice_msg_acc2);
        }

        // An acceleration rate above the threshold yields both an acceleration tip and a braking
        // tip.
        if (accTips > 1)
        {
            tipsMsg += prefix + context.getString(R.string.advice_msg_acc);
            tipsMsg += prefix + context.getString(R.string.advice_msg_brake);
        }

        if (cornersTips > 1)
        {
            tipsMsg += prefix + context.getString(R.string.advice_msg_corner);
        }

        if (deviceTips > 1)
        {
            tipsMsg += prefix + context.getString(R.string.advice_msg_use_while_driving);
        }

        adviceScoreText.setText(totalScoreMsg);

        // Tips to improve the score
        adviceHeaderText2.setText(tipsHeaderMsg);
        // With no tips, the text tells driven distance apart from no driving at all: any distance
        // above 0 km gives the nothing-to-improve message.
        if (tipsMsg.equals(""))
        {
            if (totalKm > 0)
            {
                adviceText2.setText(R.string.advice_header_tips_nothing);
            }
            else
            {
                adviceText2.setText(R.string.advice_header_tips_empty);
            }

        }
        else
        {
            adviceText2.setText(tipsMsg);
        }
    }

    /**
     * Must run before any bind method; each call inflates a new page and adds another copy to the
     * pager.
     */
    public View createView()
    {
        slideView = inflater.inflate(R.layout.fragment_help_advice_score_slide1, null);

        ((ViewPager) pager).addView(slideView,0);

        // Fonts and titles
        Typeface montserratFont = Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat_Regular.ttf");

        scoreText = (TextView) slideView.findViewById(R.id.dashboard_number_score);
        scoreText.setTypeface(montserratFont);

        scoreTitle = (TextView) slideView.findViewById(R.id.dashboard_title_score);
        scoreTitle.setTypeface(montserratFont);

        dailyScoreTitle = (TextView) slideView.findViewById(R.id.dashboard_title_score_daily);
        dailyScoreTitle.setTypeface(montserratFont);

        ((TextView) slideView.findViewById(R.id.dashboard_slash_score)).setTypeface(montserratFont);

        adviceScoreText = (TextView) slideView.findViewById(R.id.text_advice_score1);
        adviceScoreText.setTypeface(montserratFont);

        adviceHeaderText2 = (TextView) slideView.findViewById(R.id.text_advice_header_score2);
        adviceHeaderText2.setTypeface(montserratFont);

        adviceText2 = (TextView) slideView.findViewById(R.id.text_advice_score2);
        adviceText2.setTypeface(montserratFont);

        adviceHeaderText3 = (TextView) slideView.findViewById(R.id.text_advice_header_score3);
        adviceHeaderText3.setTypeface(montserratFont);

        adviceText3 = (TextView) slideView.findViewById(R.id.text_advice_score3);
        adviceText3.setTypeface(montserratFont);

        continueButton = (Button) slideView.findViewById(R.id.help_button_score_continue);
        continueButton.setTypeface(montserratFont);

        dashboardButton = (Button) slideView.findViewById(R.id.help_advices_button_dashboard);
        dashboardButton.setTypeface(montserratFont);

        tipsButton = (Button) slideView.findViewById(R.id.help_advices_button_tips);
        tipsButton.setTypeface(montserratFont);

        dashboardButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(context.getApplicationContext(), RouteCardsActivity.class);
                context.startActivity(intent);
            }
        });

        tipsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(context.getApplicationContext(), SafeDrivingHelpActivity.class);
                context.startActivity(intent);
            }
        });

        // Runs last so the override can use every field assigned above.
        bindContent();

        return slideView;
    }

    // Filled in by the subclasses
    public void bindContent()
    {
        throw new NullPointerException();
    }

    /**
     * Shows how to reach the next category: the header names the target level and the body lists,
     * one bullet each, only the requirements stats does not meet yet. A null badgeStore leaves
     * both texts empty.
     */
    public void bindCategory(TripScore stats, BadgeStore badgeStore)
    {
        String categoryHeaderMsg = "";
        String categoryMsg = "";

        float km = stats.odometer;
        int days = stats.daysSinceFirst;

        String prefix = context.getString(R.string.advice_header_category);

        if (badgeStore != null)
        {
            if (! badgeStore.isProfessional())
            {
                // Level 1 is the target for anyone not yet professional; getLevelTitle gives a
                // string resource id that context resolves.
                categoryHeaderMsg = prefix + " " + context.getString(badgeStore.getLevelTitle(1)) + " ?";

                if (! badgeStore.hasScoreAtLeast8(stats))
                {
                    // The float concatenates as "8.0", so this bullet ends in "8.0;".
                    categoryMsg += "\n* " + context.getString(R.string.advice_msg_category_score) + " " + 8.0f + ";";
                }

                boolean kmSucceed = badgeStore.reachedProfessionalOdometer(stats);
                if (!kmSucceed)
                {
                    // The remaining distance is truncated toward zero by the int cast, so 99.9 km
                    // left shows as 99.
                    int kmLeft = (int) (BadgeStore.PROFESSIONAL_ODOMETER - km);
                    categoryMsg += "\n* " + context.getString(R.string.advice_msg_category_odometer_prefix) + " " + kmLeft + " " + context.getString(R.string.odometer_unit) + " " + context.getString(R.string.advice_msg_category_odomter_sufix);
                }

                if (! badgeStore.hasEnoughDays(stats))
                {
                    // Days left are counted against 30: 12 days since the first trip shows 18.
                    categoryMsg += "\n* " + context.getString(R.string.advice_msg_category_days_prefix) + " " + (30 - days) + " " + context.getString(R.string.txt_days) + " " + context.getString(R.string.advice_msg_category_days_sufix);
                }

            }
            else if (badgeStore.isProfessional() && ! badgeStore.isExpert())
            {
                // Professional but not expert: the targets become a 9.0 score, the expert odometer
                // and a count against 32 days.
                categoryHeaderMsg = prefix + " " + context.getString(badgeStore.getLevelTitle(2)) + " ?";

                if (! badgeStore.hasHighScore(stats))
                {
                    categoryMsg += "\n* " + context.getString(R.string.advice_msg_category_score) + " " + 9.0f + ";";
                }

                if (! badgeStore.reachedExpertOdometer(stats))
                {
                    int kmLeft = (int) (BadgeStore.EXPERT_ODOMETER - km);
                    categoryMsg += "\n* " + context.getString(R.string.advice_msg_category_odometer_prefix) + " " + kmLeft + " " + context.getString(R.string.odometer_unit) + " " + context.getString(R.string.advice_msg_category_odomter_sufix);
                }

                if (! badgeStore.hasEnoughDaysForLevel(stats))
                {
                    categoryMsg += "\n* " + context.getString(R.string.advice_msg_category_days_prefix) + " " + (32 - days) + " " + context.getString(R.string.txt_days) + " " + context.getString(R.string.advice_msg_category_days_sufix);
                }

            }
            else // Expert level
            {
                // At expert level there is no next target, so only the header is set and the body
                // stays empty.
                categoryHeaderMsg = context.getString(R.string.advice_header_category_all) + " " + context.getString(R.string.advice_msg_category_score) + "!";
            }
        }

        // Both views are always written, which clears any text left from an earlier call.
        adviceHeaderText3.setText(categoryHeaderMsg);
        adviceText3.setText(categoryMsg);
    }
}
