// Stand-in for the kankan wheel widget's AbstractWheelTextAdapter (rows of a wheel picker, each a text in an inflated layout), not served by Maven Central.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {

    protected Context context;
    protected LayoutInflater inflater;
    /** The layout of one row. */
    protected int itemResourceId;
    /** The id of the row's TextView; 0 when the row layout is itself the TextView. */
    protected int itemTextResourceId;

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.itemResourceId = itemResource;
        this.itemTextResourceId = itemTextResource;
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    /**
     * The row for index, reusing cachedView when given, with the item's text set; null for an
     * index outside the items.
     */
    public View getItem(int index, View cachedView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        View view = cachedView != null ? cachedView : inflater.inflate(itemResourceId, parent, false);
        TextView textView;
        if (itemTextResourceId == 0) {
            textView = view instanceof TextView ? (TextView) view : null;
        } else {
            textView = (TextView) view.findViewById(itemTextResourceId);
        }
        if (textView != null) {
            CharSequence text = getItemText(index);
            textView.setText(text != null ? text : "");
        }
        return view;
    }
}
