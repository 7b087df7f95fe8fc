package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.braleno.meteo60.R;

/**
 * The "Impacts" screen of the lightning group: the lightning impact maps impacts_1 to impacts_7,
 * one under the other in a scrolling list.
 */
public class MapListSecondaryFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.impacts, container, false);
    }
}
