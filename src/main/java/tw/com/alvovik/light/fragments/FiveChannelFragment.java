/*
 * Shows six percent sliders: red, green, blue, warm white, cool white and brightness. User moves
 * go through collectProgress. It sends either the brightness alone or all five channels in one
 * set5ch command, converting percent to 0..255, then stores the values and calls
 * OnChangedCallback. The setters store 0..255 channel values, with color packed as 0xRRGGBB, and
 * move the bars only if the view exists. onResume redraws every bar from the stored values, so
 * values set before the view was created appear once the fragment resumes. Brightness is kept and
 * sent in percent without conversion.
 */
package tw.com.alvovik.light.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BubbleChatSeekBar;

public class FiveChannelFragment extends Fragment {
    private static final String TAG = "FiveChannelFragment";

    public int meshAddress = 0;
    private BltcMeshCommand meshCommand = BltcMeshCommand.getInstance();

    private int brightness = 0;
    /**
     * Packed RGB as 0xRRGGBB; the top byte is left zero by getColor.
     */
    private int color = 0;
    private int ww = 0;
    private int cw = 0;

    private BubbleChatSeekBar seekBarRed;
    private BubbleChatSeekBar seekBarGreen;
    private BubbleChatSeekBar seekBarBlue;
    private BubbleChatSeekBar seekBarWW;
    private BubbleChatSeekBar seekBarCW;
    private BubbleChatSeekBar seekBarBri;


    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            BubbleChatSeekBar chatSeekBar = (BubbleChatSeekBar) seekBar;
            // Bubble text follows every change, including setProgress calls from the setters, but
            // only user moves reach collectProgress.
            chatSeekBar.setBubbleText(progress + "%");
            if (!fromUser) return;

            collectProgress(seekBar);


        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private OnChangedCallback mCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_five_channel, container, false);
        seekBarRed = rootView.findViewById(R.id.seekBarRed);
        seekBarGreen = rootView.findViewById(R.id.seekBarGreen);
        seekBarBlue = rootView.findViewById(R.id.seekBarBlue);
        seekBarWW = rootView.findViewById(R.id.seekBarWW);
        seekBarCW = rootView.findViewById(R.id.seekBarCW);
        seekBarBri = rootView.findViewById(R.id.seekBarBri);

        seekBarRed.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOn);
        seekBarGreen.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOn);
        seekBarBlue.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOn);
        seekBarWW.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOn);
        seekBarCW.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOn);
        seekBarBri.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOn);

        seekBarRed.setOnSeekBarChangeListener(seekBarChangeListener);
        seekBarGreen.setOnSeekBarChangeListener(seekBarChangeListener);
        seekBarBlue.setOnSeekBarChangeListener(seekBarChangeListener);
        seekBarWW.setOnSeekBarChangeListener(seekBarChangeListener);
        seekBarCW.setOnSeekBarChangeListener(seekBarChangeListener);
        seekBarBri.setOnSeekBarChangeListener(seekBarChangeListener);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Channel values are 0..255, the bars show percent
        seekBarRed.setProgress(Math.round(getRed(color) * 100.0f / 255));
        seekBarGreen.setProgress(Math.round(getGreen(color) * 100.0f / 255));
        seekBarBlue.setProgress(Math.round(getBlue(color) * 100.0f / 255));
        seekBarCW.setProgress(Math.round(cw * 100.0f / 255));
        seekBarWW.setProgress(Math.round(ww * 100.0f / 255));
        seekBarBri.setProgress(brightness);
    }

    private void collectProgress(SeekBar seekBar) {
        // The brightness bar sends only setBrightness; any other bar resends all five channel
        // values together.
        if (seekBar == seekBarBri) {
            int progress = seekBarBri.getProgress();
            meshCommand.setBrightness(meshAddress, progress);
            brightness = progress;
        } else {

            // progress * 255 / 100 is integer division, so it truncates before Math.floor runs.
            // For example, 50% gives 12750 / 100 = 127, and 1% gives 2. The reverse rounding in
            // setColor turns 127 back into 50 and 2 back into 1.
            int r = (int) Math.floor(seekBarRed.getProgress() * 255 / 100);
            int g = (int) Math.floor(seekBarGreen.getProgress() * 255 / 100);
            int b = (int) Math.floor(seekBarBlue.getProgress() * 255 / 100);
            int ww = (int) Math.floor(seekBarWW.getProgress() * 255 / 100);
            int cw = (int) Math.floor(seekBarCW.getProgress() * 255 / 100);
            // Note the argument order: cw comes before ww.
            meshCommand.set5ch(meshAddress, r, g, b, cw, ww);

            // The locals ww and cw shadow the fields, hence this. on these assignments.
            this.color = getColor(r, g, b);
            this.ww = ww;
            this.cw = cw;
            BltcDebug.DbgLog(TAG, "seekBar,ww="+ww+",cw="+cw);
        }

        if (mCallback != null) {
            // The callback always receives all four current values, including those the moved bar
            // did not change.
            mCallback.onChanged(color, ww, cw, brightness);
        }
        BltcDebug.DbgLog(TAG, "color=0x" + Integer.toHexString(color) + ",ww=" + ww + ",cw=" + cw+",bri="+brightness);
    }

    /**
     * Only stores the value and moves the bars. A setProgress call from code reports fromUser as
     * false, so no command is sent. Example: 0xFF8000 puts red at 100%, green at round(128 * 100 /
     * 255) = 50% and blue at 0%.
     */
    public void setColor(int c) {
        color = c;
        int red = getRed(color);
        int green = getGreen(color);
        int blue = getBlue(color);
        if (seekBarRed!=null) {
            int progress = Math.round(red * 100.0f / 255);
            seekBarRed.setProgress(progress);
        }
        if (seekBarGreen!=null) {
            int progress = Math.round(green * 100.0f / 255);
            seekBarGreen.setProgress(progress);
        }
        if (seekBarBlue!=null) {
            int progress = Math.round(blue * 100.0f / 255);
            seekBarBlue.setProgress(progress);
        }
    }

    public int getColor() {
        return color;
    }

    public void setWW(int ww) {
        this.ww = ww;

        if (seekBarWW!=null) {
            int progress = Math.round(ww * 100.0f / 255);
            seekBarWW.setProgress(progress);
        }
    }

    public int getWW() {
        return ww;
    }

    public void setCW(int cw) {
        this.cw = cw;
        if (seekBarCW!=null) {
            int progress = Math.round(cw * 100.0f / 255);
            seekBarCW.setProgress(progress);
        }
    }

    public int getCW() {
        return cw;
    }

    /**
     * Brightness is a percent and goes to the bar unchanged.
     */
    public void setBrightness(int brightness) {
        this.brightness = brightness;
        if (seekBarBri!=null) {
            seekBarBri.setProgress(brightness);
        }
    }

    public int getBrightness() {
        return brightness;
    }

    public void setOnChangedCallback(OnChangedCallback callback) {
        mCallback = callback;
    }

    public interface OnChangedCallback {

        void onChanged(int color, int ww, int cw, int brightness);
    }

    private int getBlue(int color) {
        return color & 0xff;
    }

    /**
     * Each input is assumed to be in 0..255. Larger values would spill into the next byte because
     * + is used, not a masked |. Example: (255, 128, 0) gives 0xFF8000.
     */
    private int getColor(int red, int green, int blue) {
        return (red << 16) + (green << 8) + blue;
    }

    private int getGreen(int color) {
        return (color >> 8) & 0xff;
    }

    private int getRed(int color) {
        return (color >> 16) & 0xff;
    }
}
