/*
 * Binds the single button row of a one-button switch to the shared drawing code in
 * WsSettingBaseFragment. key and layoutId are set before super.onCreateView because that call
 * inflates the layout and sizes the arrays.
 */
package tw.com.alvovik.light.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import tw.com.alvovik.light.R;

public class WsSettingKey1Fragment extends WsSettingBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        key = 1;
        layoutId = R.layout.fragment_ws_setting_key1;
        View view = super.onCreateView(inflater, container, savedInstanceState);

        wsClickLayouts[0] = view.findViewById(R.id.ws_1key_button_setting1_click_layout);
        ConstraintLayout layout1 = view.findViewById(R.id.ws_1key_button_setting1);
        actionTexts[0] = layout1.findViewById(R.id.item_ws_button_setting_action);
        targetTexts[0] = layout1.findViewById(R.id.item_ws_button_setting_target);
        // Row child ids are looked up inside layout1, so the same ids can repeat in every row.
        wsNotSettings[0] = layout1.findViewById(R.id.item_ws_button_setting_not_setting_img);

        for (int i = 0; i < wsClickLayouts.length; i++) {
            // Index i becomes the position reported on click, and the listener held at this moment
            // is the one used.
            OnKeyClickListener deviceListener = new OnKeyClickListener(i, listener);
            wsClickLayouts[i].setOnClickListener(deviceListener);
        }

        return view;
    }
}
