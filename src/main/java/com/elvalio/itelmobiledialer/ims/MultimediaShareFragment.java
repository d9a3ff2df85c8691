/*
 * Shows a grid of share option icons supplied by ShareOptionsAdapter, which is given this fragment
 * so its items can reach it. The host activity must implement OnOptionClickedListener, and it is
 * stored in optionClickListener when the fragment attaches.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.elvalio.mobiledialer.star_net.star_gold.R;

public class MultimediaShareFragment extends Fragment {

    OnOptionClickedListener optionClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multimedia_share, container, false);
        GridView grid = (GridView) view.findViewById(R.id.multimedia_share_grid_view);
        grid.setAdapter(new ShareOptionsAdapter(this, getActivity()));
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Any other activity fails attachment with a ClassCastException.
            optionClickListener = (OnOptionClickedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(getParentFragment().toString()
                    + " must implement OnOptionClickedListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
