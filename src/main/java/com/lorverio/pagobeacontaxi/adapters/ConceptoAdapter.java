/*
 * Shows each Concepto as a row with its description and a checkbox, and keeps a separate list of
 * the ticked items that callers read through getConceptos. The constructor starts with every item
 * ticked: it copies all items into that list and sets each flag in a parallel boolean array.
 * getView restores each row's checkbox from the array. Its click listener then adds or removes the
 * row's item and flips the flag.
 */
package com.lorverio.pagobeacontaxi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorverio.pagobeacontaxi.R;
import com.lorverio.pagobeacontaxi.clases.Concepto;

import java.util.ArrayList;

public class ConceptoAdapter extends ArrayAdapter<Concepto>{

    private final Context context;
    /**
     * Holds the ticked items. It starts as a copy of the constructor list and is separate from the
     * list ArrayAdapter holds. Re-ticked items are appended at the end, so its order can differ
     * from row order.
     */
    private final ArrayList<Concepto> conceptos = new ArrayList<>();
    private boolean[] checked;

    public ConceptoAdapter(Context context, ArrayList<Concepto> conceptosAdapterList) {
        super(context, R.layout.adapter_custom_row, conceptosAdapterList);
        this.context = context;
        checked = new boolean[conceptosAdapterList.size()];
        int counter = 0;
        for (Concepto concepto:conceptosAdapterList) {
            conceptos.add(concepto);
            checked[counter] = true;
            counter++;
        }
    }

    public ArrayList<Concepto> getConceptos() {
        return conceptos;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ConceptoViewHolder viewHolder;
        LayoutInflater inflater = null;
        View rowView = convertView;
        final Concepto concepto = getItem(position);

        if (rowView == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.adapter_custom_row, null);
        }
        viewHolder = new ConceptoViewHolder(rowView);

        final CheckBox checkBox = viewHolder.checkBox;
        // Rows are recycled, so the box state must come from the array, not from whatever row was
        // reused.
        checkBox.setChecked(checked[position]);

        checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (checkBox.isChecked()) {
                    conceptos.add(concepto);
                    checked[position] = true;
                } else {
                    conceptos.remove(concepto);
                    checked[position] = false;
                }
            }
        });

        viewHolder.checkBox.setTag(concepto);
        viewHolder.descripcionView.setText(concepto.getDescripcion());

        return rowView;
    }

    static class ConceptoViewHolder {
        TextView descripcionView;
        CheckBox checkBox;

        ConceptoViewHolder(View v){
            descripcionView = v.findViewById(R.id.adapter_customRow_tvDescripcion);
            checkBox = v.findViewById(R.id.adapter_customRow_checkbox);
        }
    }
}
