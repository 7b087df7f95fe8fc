/*
 * Lists department names from the activity's orange or red vigilance list, and on a tap on any row
 * offers to open the vigilance website in a browser. vigilanceType picks the list, with true for
 * orange and false for red; it is null until chosen. onCreate restores both the list and the type
 * from saved state. onStart fills whichever is missing from the activity, sets the red-list title,
 * copies the names into a String array for an ArrayAdapter and attaches the click handler.
 * showVigilanceDialog builds the confirm dialog, whose buttons call openVigilanceSite or
 * dismissDialog.
 */
package app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.braleno.meteo60.R;
import com.braleno.meteo60.UltraMainActivity;

import java.util.ArrayList;

public class VigilanceListFragment extends Fragment {
    public Bundle savedState;
    public UltraMainActivity activity;
    public View rootView;
    /**
     * Rebuilt from departmentList on every onStart.
     */
    public String[] departmentNames;
    /**
     * Raw list; onStart casts each element to String, so any other element type throws
     * ClassCastException there.
     */
    public ArrayList departmentList;
    /**
     * Kept boxed so that null can mark a type not yet chosen.
     */
    public Boolean vigilanceType;

    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            final String negative = getResources().getString(R.string.annuler);
            final String positive = getResources().getString(R.string.continuer);
            final String message = getResources().getString(R.string.cartevigm);
            final String title = getResources().getString(R.string.cartevig);
            final AlertDialog dialog = builder.create();

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialog.dismiss();
                    String url;
                    url = "https://vigilance.meteofrance.fr/fr";
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            };

            builder.setTitle(title);
            builder
                    .setMessage(message)
                    .setPositiveButton(positive, listener)
                    .setNegativeButton(negative, (dialogInterface, i) -> dialog.dismiss());
            builder.show();
            System.gc();
        }
    };

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        activity = (UltraMainActivity) act;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        // On a first creation there is no bundle, so both fields stay null and onStart fills them
        // from the activity.
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState saved under the same keys, so departmentList holds
            // strings.
            departmentList = (ArrayList) savedState.get("listedeps");
            // getBoolean yields false when the key is absent.
            vigilanceType = savedState.getBoolean("type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the view.
        View view = inflater.inflate(R.layout.activity_carte_list, container, false);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Only the key names matter here; they must match the reads in onCreate.
        state.putStringArrayList("listedeps", departmentList);
        // Unboxing throws NullPointerException if vigilanceType is still null, that is, if state
        // is saved before onStart has filled it.
        state.putBoolean("type", vigilanceType);
        super.onSaveInstanceState(state);
    }

    @Override
    public void onStart() {
        super.onStart();
        rootView = getView();

        // A null type means a fresh start: the activity's orange-list flag picks it, and the title keeps
        // its layout text.
        if (vigilanceType == null) {
            vigilanceType = activity.isOrangeListShown();
        } else {
            // A restored red type needs the title set here, because a restored list skips the
            // branch below that also sets it.
            if (!vigilanceType) {
                TextView title = rootView.findViewById(R.id.typevigilance);
                title.setText("Liste des départements en vigilance rouge");
            }
        }
        // Null on a fresh start, or when the saved list was itself null.
        if (departmentList == null) {
            if (vigilanceType) {
                departmentList = activity.getOrangeList();
            } else {
                departmentList = activity.getRedList();
                TextView title = rootView.findViewById(R.id.typevigilance);
                title.setText("Liste des départements en vigilance rouge");
            }
        }
        // If the activity's list is null, no adapter is set and the list view stays empty.
        if (departmentList != null) {
            // Copies the names in order, for example three entries become three rows.
            departmentNames = new String[departmentList.size()];
            for (int i = 0; i < departmentList.size(); i++) {
                departmentNames[i] = (String) departmentList.get(i);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, departmentNames);

            ListView listView = (ListView) rootView.findViewById(R.id.listCarte);
            listView.setAdapter(adapter);
            listView.setClickable(true);
            // Position and id are ignored, so every row opens the same dialog.
            listView.setOnItemClickListener((parent, view, position, id) -> showVigilanceDialog(parent, view, position, id));
        }
    }

    public final void showVigilanceDialog(AdapterView parent, View view, int position, long id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final String negative = getResources().getString(R.string.annuler);
        final String positive = getResources().getString(R.string.continuer);
        final String message = getResources().getString(R.string.cartevigm);
        final String title = getResources().getString(R.string.cartevig);

        final AlertDialog dialog = builder.create();
        builder.setTitle(title);
        DialogInterface.OnClickListener listener = (dialogInterface, i) -> openVigilanceSite(dialog, dialogInterface, i);
        builder.setMessage(message)
                .setPositiveButton(positive, listener)
                .setNegativeButton(negative, (dialogInterface, i) -> dismissDialog(dialog, dialogInterface, i));
        builder.show();
        System.gc();
    }

    /**
     * Static, and it ignores dialogInterface and i; the parameters only mirror the button-listener
     * signature used by the lambda that calls it.
     */
    public static void dismissDialog(AlertDialog dialog, DialogInterface dialogInterface, int i) {
        dialog.dismiss();
    }

    /**
     * Starts an ACTION_VIEW intent for the fixed address; startActivity throws
     * ActivityNotFoundException if no app handles it.
     */
    public final void openVigilanceSite(AlertDialog dialog, DialogInterface dialogInterface, int i) {
        dialog.dismiss();
        String url;
        url = "https://vigilance.meteofrance.fr/fr";
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }
}
