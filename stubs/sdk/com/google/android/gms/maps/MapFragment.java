// Stand-in for Google Play services Maps (not served by any registry here): the fragment that holds
// the map. Its view is the stand-in map's view.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private GoogleMap map;

    public GoogleMap getMap() {
        // Never null here; the SDK's getMap can return null when the map is unavailable.
        if (map == null) {
            map = new GoogleMap(getActivity());
        }
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getMap().getView();
    }
}
