/*
 * Adapts a list of Abstract rows to a ListView. Each row shows the title plus a line built from
 * the type, number and category, prefixed with a score when all marks for that type are present.
 * The row background is set to an "evaluated" or a "not evaluated" colour. The list is used as
 * given and not copied, so changes to it show on the next redraw.
 */
package evaluation.numerotec.com.evaluation;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class CustomAbstractListAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<Abstract> abstractItems;

    public CustomAbstractListAdapter(Activity activity, List<Abstract> _abstractItems) {
        this.activity = activity;
        abstractItems = _abstractItems;
    }

    @Override
    public int getCount() {
        return abstractItems.size();
    }

    @Override
    public Object getItem(int position) {
        return abstractItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflater is fetched once, on the first row drawn.
        if (inflater == null)
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row view is reused as-is, which is why every branch below sets the background
        // again.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.abstract_listview_row, null);

        TextView title = (TextView) convertView.findViewById(R.id.lblTitle);
        TextView absNo = (TextView) convertView.findViewById(R.id.lblAbsNo);

        Abstract m = abstractItems.get(position);

        title.setText(m.Title);

        String s = "";
        // The marks needed depend on the type: IC needs M1 to M4, FP needs M1 and M2, and VT needs
        // M1 to M5. For example, IC with marks 5, 4, 3 and 2 gives "Score: 14 / ". If any needed
        // mark is null, the row counts as not evaluated.
        if(m.Type.equals("IC") && m.M1!=null && m.M2!=null && m.M3!=null && m.M4!=null){
            int total = m.M1 + m.M2 + m.M3 + m.M4;
            s = "Score: " + total + " / ";
            convertView.setBackgroundColor(activity.getResources().getColor(R.color.bg_list_evaluated));
        }
        else if(m.Type.equals("FP") && m.M1!=null && m.M2!=null){
            int total = m.M1 + m.M2;
            s = "Score: " + total + " / ";
            convertView.setBackgroundColor(activity.getResources().getColor(R.color.bg_list_evaluated));
        }
        else if(m.Type.equals("VT") && m.M1!=null && m.M2!=null && m.M3!=null && m.M4!=null && m.M5!=null){
            int total = m.M1 + m.M2 + m.M3 + m.M4 + m.M5;
            s = "Score: " + total + " / ";
            convertView.setBackgroundColor(activity.getResources().getColor(R.color.bg_list_evaluated));
        }
        else{
            convertView.setBackgroundColor(activity.getResources().getColor(R.color.bg_list_not_evaluated));
        }

        // For example, "Score: 14 / IC12 - Cornea". Unevaluated rows start directly with the type
        // and number.
        absNo.setText(s + m.Type + m.No + " - " + m.Category);

        return convertView;
    }
}
