/*
 * On each appearance sends a screen name to GATrackerHelper.sendView. Inside a NavigationFragment
 * the name joins the titles of every TrackFragment in its stack, root first, each after a "/":
 * root "Inspire" under top "Look" gives "/Inspire/Look". Without a NavigationFragment it sends its
 * own title alone.
 */
package com.galvarex.cottonon;

import com.galvarex.cottonon.ga.GATrackerHelper;

import java.util.List;

public class TrackFragment extends ViewFragment {
    private String _trackTitle;

    public String getTrackTitle() {
        return _trackTitle;
    }

    public void setTrackTitle(String trackTitle) {
        _trackTitle = trackTitle;
    }

    @Override
    public void viewDidAppear() {
        super.viewDidAppear();

        String trackTitle = "";

        if (getNavigationFragment() != null)
        {
            List<ViewFragment> viewFragments = getNavigationFragment().getViewFragments();
            for (ViewFragment fragment: viewFragments)
            {
                if (fragment instanceof TrackFragment)
                    trackTitle+=String.format("/%s", ((TrackFragment)fragment).getTrackTitle());
            }
        }
        else
        {
            trackTitle = getTrackTitle();
        }

        GATrackerHelper.sendView(trackTitle);
    }
}
