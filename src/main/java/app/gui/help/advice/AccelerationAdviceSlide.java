/*
 * Builds the second page of the score advice pager. It inflates a layout of acceleration and
 * incident advice, inserts it into the pager and applies one font to its texts and buttons. It
 * then wires two buttons, one opening the main screen on the dashboard and one opening the map
 * screen. Callers construct it with a context, an inflater and the pager, then call createView;
 * the built page is kept in view and also returned.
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

import app.screens.DashboardFragment;

import com.prinovia.trekken.R;
import com.prinovia.trekken.gui.MainActivity;
import com.prinovia.trekken.gui.MapViewActivity;

public class AccelerationAdviceSlide
{
    public Context context;
    public LayoutInflater inflater;
    /**
     * Declared as View but cast to ViewPager in createView, so passing any other view type fails
     * there with a ClassCastException.
     */
    public View pager;

    public View view;

    public AccelerationAdviceSlide (Context context, LayoutInflater inflater, View pager)
    {
        this.context = context;
        this.inflater = inflater;
        this.pager = pager;
    }

    public View createView()
    {
        // Inflated with a null root, so the page is not attached here; the next line adds it to
        // the pager by hand at index 0, ahead of any pages already present.
        view = inflater.inflate(R.layout.fragment_help_advice_score_slide2, null);

        ((ViewPager) pager).addView(view,0);

        // Fonts and titles
        Typeface montserratFont = Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat_Regular.ttf");
        ((TextView) view.findViewById(R.id.advice_score2_title_acceleration)).setTypeface(montserratFont);
        ((TextView) view.findViewById(R.id.advice_score2_title_incidents)).setTypeface(montserratFont);

        ((TextView) view.findViewById(R.id.text_advice_acceleration_blue)).setTypeface(montserratFont);
        ((TextView) view.findViewById(R.id.text_advice_acceleration_green)).setTypeface(montserratFont);
        ((TextView) view.findViewById(R.id.text_advice_acceleration_yellow)).setTypeface(montserratFont);
        ((TextView) view.findViewById(R.id.text_advice_acceleration_red)).setTypeface(montserratFont);

        ((TextView) view.findViewById(R.id.advice_score2_txt_incidents1)).setTypeface(montserratFont);
        ((TextView) view.findViewById(R.id.advice_score2_txt_incidents2)).setTypeface(montserratFont);
        ((TextView) view.findViewById(R.id.advice_score2_txt_incidents3)).setTypeface(montserratFont);
        ((TextView) view.findViewById(R.id.advice_score2_txt_incidents4)).setTypeface(montserratFont);

        ((Button) view.findViewById(R.id.help_button_score_continue2)).setTypeface(montserratFont);

        Button dashboardButton = (Button) view.findViewById(R.id.advice_score2_button_dashboard);
        dashboardButton.setTypeface(montserratFont);

        dashboardButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(context, MainActivity.class);
                // NEW_TASK lets the start succeed when context is not an Activity. The extra
                // carries the toString form of the class, "class app.screens.DashboardFragment",
                // so whatever reads fragment_selection must compare against that exact string, not
                // the simple or plain class name.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("fragment_selection", DashboardFragment.class.toString());
                context.startActivity(intent);
            }
        });

        Button mapButton = (Button) view.findViewById(R.id.advice_score2_button_map);
        mapButton.setTypeface(montserratFont);

        mapButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Unlike the dashboard button, no extras or flags are set here; the intent is
                // built with the application context but started through context itself.
                Intent intent = new Intent(context.getApplicationContext(), MapViewActivity.class);
                context.startActivity(intent);
            }
        });

        return view;
    }
}
