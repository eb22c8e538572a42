/*
 * Supplies amount strings to a wheel picker, each item drawn from amount_layout with its text
 * placed in amount_text. The list is copied at construction, so later changes to the caller's list
 * do not reach the wheel.
 */
package com.selnonex.piefivepizza.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.selnonex.piefivepizza.R;

import java.util.ArrayList;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class RedeemAmountAdapter extends AbstractWheelTextAdapter {

    private ArrayList<String> amountArray;

    /**
     * Constructor
     *
     * @param context the current context
     */
    public RedeemAmountAdapter(Context context, ArrayList<String> amountArray) {
        // The zero text resource is replaced just below by setItemTextResource.
        super(context, R.layout.amount_layout, 0);

        this.amountArray = new ArrayList<String>(amountArray);

        setItemTextResource(R.id.amount_text);
    }

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        View view = super.getItem(index, cachedView, parent);
        return view;
    }

    @Override
    public int getItemsCount() {
        return amountArray.size();
    }

    @Override
    public CharSequence getItemText(int index) {
        return amountArray.get(index);
    }
}
