package ru.vl.chat.com.xabber.android.ui.widget;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import ru.vl.chat.R;
import ru.vl.chat.com.xabber.android.utils.ChatUtils;

public class RadiusSeekerPanelWidget {

    /*
    *   minus value for calculate real radius value in meters by formula:
    *   1000 * 10^((SeekedValue - RADIUS_MINUS_VALUE)/100);
    * */
    public static final int RADIUS_MINUS_VALUE = 200;
    /*
    *   default radius seek value (when start selecting)
    * */
    public static final int RADIUS_SEEKER_DEFAULT_VALUE = 600;
    /*
    * maximum radius seek value
    * */
    public static final int RADIUS_SEEKER_MAX_VALUE = 600;
    /*
    * seek value starting from which radius is not limited
    * */
    public static final int RADIUS_SEEKER_SORTING_LIMIT_VALUE = 550;

    /*
    * holder view
    * */
    View rootView;
    /*
    * view may be hide
    * */
    View hideView;
    /*
    * seek bar to select radius
    * */
    SeekBar seekBar;
    /*
    * text view to display current seeker radius info
    * */
    TextView selectedRadiusTextView;
	
	public RadiusSeekerPanelWidget(View view,SeekBar.OnSeekBarChangeListener onSeekBarChangeListener){
	    rootView = view;
        hideView = view.findViewById(R.id.forHiding);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        seekBar.setMax(RADIUS_SEEKER_MAX_VALUE);
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        selectedRadiusTextView = (TextView) view.findViewById(R.id.textRadius);
	}
    /*
    *   update text selected radius info
    * */
    public void updateTextRadiusInfo(int radiusSeekValue){
        int radiusInMeters = getRealRadiusBySeekValue(radiusSeekValue);
        // Zero is the no-limit marker from getRealRadiusBySeekValue, not a real radius.
        if(radiusInMeters != 0){
            selectedRadiusTextView.setText(ChatUtils.getSelectedRadiusString(rootView.getContext(),R.string.panel_radius_seekbar_string,radiusInMeters));
        } else {
            selectedRadiusTextView.setText(R.string.panel_radius_not_selected_maximum_string);
        }
    }
    /*
    *   get selected radius in meters
    * */
    public int getSeekRadiusValueInMeters(){
        return getRealRadiusBySeekValue(seekBar.getProgress()+1);
    }

    /*
    *   get selected radius seek value
    * */
    public int getSeekRadiusValue(){
        // A seek value is progress plus one, so with a max progress of 600 it runs from 1 to 601.
        return seekBar.getProgress()+1;
    }

    /*
     *   set selected radius seek value
     * */
    public void setSeekRadiusSeekValue(int radiusSeekValue){
        // Subtracts the same one that getSeekRadiusValue adds, so setting a value and reading it
        // back give the same number.
        seekBar.setProgress(radiusSeekValue-1);
    }


    /**
     * Gives the holder and the forHiding view the same visibility, so they show and hide together.
     */
    public void setVisibility(int visibility){
        rootView.setVisibility(visibility);
        hideView.setVisibility(visibility);
    }

    public boolean isEnabled(){
        return rootView.isEnabled();
    }

    /*
    * get real filter radius by seek bar value
    * */
    static public int getRealRadiusBySeekValue(int seekValue){
        // Seek values of 550 and up return 0, meaning no limit. Below that, 200 gives 1000 m, 300
        // gives 10000 m and 1 gives 10 m, since the cast truncates.
        return seekValue<RADIUS_SEEKER_SORTING_LIMIT_VALUE ? (int)(1000.0*Math.pow(10, (double) (seekValue - RADIUS_MINUS_VALUE)/100)) : 0;
    }
}
