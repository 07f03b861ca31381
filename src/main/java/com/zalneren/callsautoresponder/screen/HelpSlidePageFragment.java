/*
 * Shows one help slide: a fragment that carries an image, an optional background colour and a text
 * resource id in its arguments Bundle, reads them back in onCreate, and applies them to the
 * inflated page in onCreateView. The three-argument factory must be used for content, because the
 * no-argument one leaves every id at 0 and the page then shows the bare layout.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalneren.callsautoresponder.R;
import app.res.ViewIds;
import app.logging.Logger;

public class HelpSlidePageFragment extends Fragment {

    /**
     * Resource ids copied from the arguments. 0 means unset, which is also their value when no
     * arguments were given.
     */
    private int imageResId;
    private int backgroundResId;
    private int stringResId;

    public static HelpSlidePageFragment newInstance() {
        HelpSlidePageFragment fragment = new HelpSlidePageFragment();
        return fragment;
    }

    public static HelpSlidePageFragment newInstance(int imageResId, int bgResId, int stringResId) {
        HelpSlidePageFragment fragment = new HelpSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt("image_resoutce_id", imageResId);
        args.putInt("image_background_resource_id", bgResId);
        args.putInt("string_resource_id", stringResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading from the arguments rather than from constructor values lets the ids survive the
        // fragment being recreated by the system.
        Bundle arguments = getArguments();
        if (arguments != null) {
            imageResId = arguments.getInt("image_resoutce_id");
            backgroundResId = arguments.getInt("image_background_resource_id");
            stringResId = arguments.getInt("string_resource_id");
        }
        Logger.debug("HelpSlidePageFragment", "onCreate imageResId=" + imageResId +" stringResId=" + stringResId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.debug("HelpSlidePageFragment", "onCreateView");
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_screen_help_page, container, false);

        ImageView imageView = (ImageView) root.findViewById(ViewIds.help_img);
        TextView textView = (TextView) root.findViewById(ViewIds.help_text);

        // The text id gates the whole page, so a slide with an image but stringResId 0 shows
        // neither. The background is applied only for a positive id, and it is treated as a colour
        // resource.
        if (stringResId > 0) {
            imageView.setImageResource(imageResId);
            if (backgroundResId > 0) {
                imageView.setBackgroundColor(getResources().getColor(backgroundResId, null));
            }

            textView.setText(stringResId);
        }
        return root;
    }
}
