/*
 * Lists strings in the dialog_item layout's text1 view and, depending on mode, puts an icon
 * drawable to the left of each row's text. Mode 0 gives icons to the first six rows only, mode 1
 * gives one to every row, and any other mode shows plain text.
 */
package app.fragments;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.braleno.meteo60.R;

import java.util.Arrays;
import java.util.List;

public class IconArrayAdapter extends ArrayAdapter
{
/**
 * Drawable resource ids matched to rows by position; only the first constructor sets this list, so
 * modes 0 and 1 depend on that constructor.
 */
public List icons;
public Context context;
public final int mode;
public IconArrayAdapter(Context context,String[] params,Integer[] icons,int mode)
    {
    super(context,R.layout.dialog_item, R.id.text1, Arrays.asList(params));
    this.icons=Arrays.asList(icons);
    this.mode=mode;
    this.context=context;

    }

public IconArrayAdapter(Context context,String params[],int mode)
      {
      super(context,R.layout.dialog_item, R.id.text1, params);
      this.mode=mode;
      this.context=context;
      }

public IconArrayAdapter(Context context,List params,int mode)
      {
      super(context,R.layout.dialog_item, R.id.text1, params);
      this.mode=mode;
      this.context=context;
      }

@Override
public View getView(int position,View convertView, ViewGroup parent)
    {
    View view = null;
    // Any exception while binding is printed, and the view is returned as it stands, without an
    // icon.
    try
     {
     view=super.getView(position,convertView,parent);
     TextView textView=(TextView) view.findViewById(R.id.text1);
     if(mode==0 && position<6)
          {
          textView.setCompoundDrawablesWithIntrinsicBounds((Integer)icons.get(position),0, 0, 0);
          // The 12 dp gap is converted to pixels for the screen density; for example, it becomes
          // 36 px at a density of 3.
          textView.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,12,getContext().getResources().getDisplayMetrics()));
          }
if(mode==1)  {
     textView.setCompoundDrawablesWithIntrinsicBounds((Integer)icons.get(position),0, 0, 0);
     textView.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,12,getContext().getResources().getDisplayMetrics()));
     }

    }
   catch(Exception e)
       {e.printStackTrace(); }
    return view;
   }
}
