/*
 * Reads fixed labels once from resources: groups from drawer_groups, and each group's children
 * from the array at the same index in CHILD_ARRAYS. Two kinds of change keep the list current. The
 * saved-town and login setters overwrite entries in children. The located town and vigilance
 * counts are never stored in children; getChild appends them on each draw from dataLoader and the
 * two levels. Every setter ends with notifyDataSetChanged so the visible rows are rebuilt. Group
 * and child positions are the same numbers UltraMainActivity.selectMenuItem takes, so reordering
 * the arrays changes what each entry opens.
 */
package app.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.braleno.meteo60.R;
import com.braleno.meteo60.UltraMainActivity;

/**
 * The drawer menu: 8 groups (forecasts, radar, observations, community, satellite, lightning,
 * vigilance, more), whose children UltraMainActivity.selectMenuItem(group, child) opens. Some
 * labels change at run time: the saved town (0/3), the located town (0/4), the vigilance counts
 * (group 6) and the login/logout entry (7/2).
 */
public class Refresher extends BaseExpandableListAdapter {

    /**
     * Index g gives the children of group g. drawer_groups must have no more entries than this
     * array, or the constructor runs past its end.
     */
    public static final int[] CHILD_ARRAYS = {R.array.drawer_prevs, R.array.drawer_radar,
            R.array.drawer_obs, R.array.drawer_commu, R.array.drawer_sat, R.array.drawer_foudre,
            R.array.drawer_vigi, R.array.drawer_plus};

    public Context context;
    public DataLoader dataLoader;
    public UltraMainActivity activity;
    public String[] groups;
    public String[][] children;
    // -1 and 0 both mean no department
    public int orangeLevel = 0;
    public int redLevel = 0;

    public Refresher(Context context, DataLoader dataLoader, UltraMainActivity activity) {
        this.context = context;
        this.dataLoader = dataLoader;
        this.activity = activity;
        Resources res = context.getResources();
        groups = res.getStringArray(R.array.drawer_groups);
        children = new String[groups.length][];
        for (int g = 0; g < groups.length; g++) {
            children[g] = res.getStringArray(CHILD_ARRAYS[g]);
        }
    }

    /**
     * The redraw makes the located-town suffix on 0/4 read from the new loader.
     */
    public void setDataLoader(DataLoader dataLoader) {
        this.dataLoader = dataLoader;
        notifyDataSetChanged();
    }

    public void setVigilanceLevels(int orange, int red) {
        orangeLevel = orange;
        redLevel = red;
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Label of the login entry (7/2): "connexion" or "déconnexion".
     */
    public void setLoginLabel(String label) {
        // Writes into the stored labels, so the text persists across redraws, unlike the suffixes
        // added in getChild. Needs group 7 to have at least three children.
        children[7][2] = label;
        notifyDataSetChanged();
    }

    /**
     * Name of the saved town, shown on its forecast entry (0/3).
     */
    public void setSavedVilleName(String name) {
        // Needs group 0 to have at least four children.
        children[0][3] = name;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return groups.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children[groupPosition].length;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        String label = children[groupPosition][childPosition];
        // For a base label L and city "Lyon" this gives "L : Lyon"; a null or empty city leaves L
        // unchanged.
        if (groupPosition == 0 && childPosition == 4 && dataLoader != null
                && dataLoader.getCity() != null && !dataLoader.getCity().equals("")) {
            label = label + " : " + dataLoader.getCity();
        }
        // An orange level of 3 turns label L into "L (3)"; 0 or -1 adds nothing.
        if (groupPosition == 6 && childPosition == 1 && orangeLevel > 0) {
            label = label + " (" + orangeLevel + ")";
        }
        if (groupPosition == 6 && childPosition == 2 && redLevel > 0) {
            label = label + " (" + redLevel + ")";
        }
        return label;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Group 6, child 2 gives 62; ids stay distinct only while each group has fewer than ten
        // children.
        return groupPosition * 10 + childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Reuses the recycled row when there is one; the layout's root must be a TextView for the
        // cast.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_group, parent, false));
        view.setText(groups[groupPosition]);
        // Reset on every call because a recycled view keeps the colour it was last given.
        int colour = R.color.primaryDark;
        // The vigilance group takes the colour of the highest level in force.
        if (groupPosition == 6 && redLevel > 0) {
            colour = R.color.vigi_rouge;
        } else if (groupPosition == 6 && orangeLevel > 0) {
            colour = R.color.vigi_orange;
        }
        view.setTextColor(ContextCompat.getColor(context, colour));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_item, parent, false));
        // Goes through getChild so the computed suffixes appear.
        view.setText((String) getChild(groupPosition, childPosition));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
