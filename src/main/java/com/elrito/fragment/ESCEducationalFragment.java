/*
 * Walks the user through a chain of help pages, each a new instance of this fragment that replaces
 * the last in R.id.container. An instance reads a layout id and a page index from its arguments;
 * newInstance gives only the layout, so the first page has index 2. onCreateView picks the
 * background eduesc1 to eduesc6 for indexes 2 to 7 and wires the buttons the layout has. The next
 * button moves from 2, 3 and 4 to layouts esc2, esc3 and esc4 and ends the activity at 7, while
 * the card button moves from 5 and 6 to esc5 and esc6; each new page gets index plus one.
 */
package com.elrito.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elrito.util.CBFont;
import com.fenbetec.R;

public class ESCEducationalFragment extends Fragment {

    public static final String TAG = "current_frag";
    /**
     * Static and shared by every instance. Each onCreate sets it to that page's own index, so
     * the first page created sees 2.
     */
    public static int screenIndex = 1;
    private static final String ARG_PARAM1 = "layout";
    private static final String ARG_INDEX = "index";
    /**
     * Layout resource id from the arguments; inflated as is in onCreateView.
     */
    private int layout;
    /**
     * Page index, 2 to 7 for the pages with a background; 2 is also the default when the arguments
     * hold no index.
     */
    private int index = 2;

    public ESCEducationalFragment() {

    }

    /**
     * Puts only the layout, so the page's index falls back to 2 in onCreate.
     */
    public static ESCEducationalFragment newInstance(int param1) {
        ESCEducationalFragment fragment = new ESCEducationalFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            layout = getArguments().getInt(ARG_PARAM1);
            index = getArguments().getInt(ARG_INDEX, 2);
        }
        // The index is kept in the arguments, so an instance the system recreates keeps its own
        // value, and the switches below read it.
        screenIndex = index;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(layout, container, false);

        // Indexes outside 2 to 7 keep the layout's own background.
        switch (index) {
            case 2:
                view.findViewById(R.id.helpContainer).setBackgroundResource(R.drawable.eduesc1);
                break;
            case 3:
                view.findViewById(R.id.helpContainer).setBackgroundResource(R.drawable.eduesc2);
                break;
            case 4:
                view.findViewById(R.id.helpContainer).setBackgroundResource(R.drawable.eduesc3);
                break;
            case 5:
                view.findViewById(R.id.helpContainer).setBackgroundResource(R.drawable.eduesc4);
                break;
            case 6:
                view.findViewById(R.id.helpContainer).setBackgroundResource(R.drawable.eduesc5);
                break;
            case 7:
                view.findViewById(R.id.helpContainer).setBackgroundResource(R.drawable.eduesc6);
                break;
        }

        // Looked up with no null check, so every layout shown here needs a skip button.
        Button skip = (Button) view.findViewById(R.id.skip);
        skip.setTypeface(CBFont.TYPEFACE.museoSans300());
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Finishing the host activity ends the whole guide from any page.
                getActivity().finish();
            }
        });

        Button next = (Button) view.findViewById(R.id.helpNext);
        // The next button and the card button may each be absent, depending on the layout.
        if (next != null) {
            next.setTypeface(CBFont.TYPEFACE.museoSans300());
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Bundle bundle = new Bundle();
                    // Example: on page 3 the new page gets index 4 and layout esc3.
                    bundle.putInt(ARG_INDEX, index + 1);
                    switch (index) {
                        case 2:
                            bundle.putInt(ARG_PARAM1, R.layout.fragment_help_esc2);
                            break;
                        case 3:
                            bundle.putInt(ARG_PARAM1, R.layout.fragment_help_esc3);
                            break;
                        case 4:
                            bundle.putInt(ARG_PARAM1, R.layout.fragment_help_esc4);
                            break;
                        case 7:
                            getActivity().finish();
                            break;
                    }

                    // Page 7 has already finished the activity above, so no page follows it.
                    if (index != 7) {
                        ESCEducationalFragment page = new ESCEducationalFragment();
                        page.setArguments(bundle);
                        FragmentTransaction ft = getActivity().getFragmentManager()
                                .beginTransaction();
                        // The four animations are for enter, exit, pop enter and pop exit.
                        ft.setCustomAnimations(R.animator.fade_in_500, R.animator.fade_out_500, R.animator.fade_in_500, R.animator.fade_out_500);
                        // Replace without addToBackStack, so back does not step to the previous
                        // page.
                        ft.replace(R.id.container, page);
                        ft.commit();
                    }

                }
            });
        }

        ImageButton imageButton = (ImageButton) view.findViewById(R.id.helpCard);
        if (imageButton != null) {
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Bundle bundle = new Bundle();
                    // Example: on page 5 the new page gets index 6 and layout esc5.
                    bundle.putInt(ARG_INDEX, index + 1);
                    switch (index) {
                        case 5:
                            bundle.putInt(ARG_PARAM1, R.layout.fragment_help_esc5);
                            break;
                        case 6:
                            bundle.putInt(ARG_PARAM1, R.layout.fragment_help_esc6);
                            break;
                    }

                    ESCEducationalFragment page = new ESCEducationalFragment();
                    page.setArguments(bundle);
                    FragmentTransaction ft = getActivity().getFragmentManager()
                            .beginTransaction();
                    ft.setCustomAnimations(R.animator.fade_in_500, R.animator.fade_out_500, R.animator.fade_in_500, R.animator.fade_out_500);
                    ft.replace(R.id.container, page);
                    ft.commit();

                }
            });
        }

        TextView escRemember = (TextView) view.findViewById(R.id.escRemember);
        if (escRemember != null) {
            // Optional text view, styled only when the layout has it.
            escRemember.setTypeface(CBFont.TYPEFACE.museoSans300Italic());
        }

        return view;
    }

}
