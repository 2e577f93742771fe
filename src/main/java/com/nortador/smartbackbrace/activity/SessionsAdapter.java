/*
 * Fills one session_item row of a ListView for each Session in the list it is given. getView shows
 * the session number, the start time converted by TimeUtility, the duration split into hours and
 * minutes, the warning count and a coloured circle chosen by that count. Rows are recycled through
 * convertView, so every field is set again on each call.
 */
package com.nortador.smartbackbrace.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortador.smartbackbrace.R;
import com.nortador.smartbackbrace.model.Session;
import com.nortador.smartbackbrace.utility.TimeUtility;

import java.util.List;

// An ArrayAdapter that shows the list of sessions in a ListView.
public class SessionsAdapter extends ArrayAdapter<Session> {
    private LayoutInflater inflater;

    public SessionsAdapter(Context context, List<Session> sessions) {
        super(context, R.layout.session_item, sessions);
        inflater = LayoutInflater.from(context);
    }
    public int getCount(){
        return super.getCount();
    }
    public View getView(int position, View convertView, ViewGroup parent) {
        // check if reuse view is available, if not create a new one
        if (null == convertView) {
            // A recycled row is only created when none is offered, and all its fields are
            // overwritten below, so no value from a previous session remains.
            convertView = inflater.inflate(R.layout.session_item, null);
        }
        TextView textViewSessionNumber = (TextView) convertView.findViewById(R.id.textViewSessionNumber);
        TextView textViewDate = (TextView) convertView.findViewById(R.id.textViewDate);
        TextView textViewDuration = (TextView) convertView.findViewById(R.id.textViewDuration);
        TextView textViewNumberOfWarnings = (TextView) convertView.findViewById(R.id.textViewNumWarnings);
        ImageView imageView =  (ImageView) convertView.findViewById(R.id.imageView);

        Session session = getItem(position);

        textViewSessionNumber.setText("Session "+ Integer.toString(session.getSessionNumber()));
        textViewDate.setText(TimeUtility.minutesSinceBaselineToDateString(session.getStartTime()));
        // The duration is split by 60, so 135 gives 2 and 15, which formatDuration shows as "2hrs
        // 15min".
        int hrs = session.getDuration() / 60;
        int minutes = session.getDuration()%60;
        textViewDuration.setText(formatDuration(hrs,minutes));
        textViewNumberOfWarnings.setText(Integer.toString(session.getNumberOfWarnings()) + " Warnings");

        int numberOfWarnings = session.getNumberOfWarnings();
        // Up to 3 warnings gives green, 4 to 6 gives orange, and 7 or more gives red.
        if( numberOfWarnings <= 3 )
            imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.greencircle));
        else if (numberOfWarnings <= 6 )
            imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.orangecircle));
        else
            imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.redcircle));

        return convertView;
    }
    /**
     * Zero hours gives no hour part, so (0, 45) gives " 45min" with a leading space and (0, 0)
     * gives an empty string, while (1, 0) gives "1hr".
     */
    private String formatDuration( int hrs, int min){
        String formattedString = Integer.toString(hrs) ;
        if (hrs == 0){
            formattedString = "";
        }
        else if (hrs == 1){
            formattedString = formattedString + "hr";
        }
        else{
            formattedString = formattedString + "hrs";
        }
        if (min > 0){
            formattedString = formattedString + " " + Integer.toString(min) + "min" ;
        }
        return formattedString;
    }
}
