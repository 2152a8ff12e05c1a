/*
 * Lists each Estado as a row with a description and a checkbox, with every row ticked at first.
 * The estados list mirrors what is ticked and is exposed through getEstados. A boolean array
 * indexed by row position records each box so recycled rows show the right state. Clicking a box
 * appends or removes the row's Estado and updates that flag.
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
import com.lorverio.pagobeacontaxi.clases.Estado;

import java.util.ArrayList;

public class EstadoAdapter extends ArrayAdapter<Estado>{

    private final Context context;
    /**
     * Separate from the list given to ArrayAdapter, which getItem reads. Unticking removes the
     * Estado, and ticking again appends it at the end.
     */
    private final ArrayList<Estado> estados = new ArrayList<>();
    private boolean[] checked;

    public EstadoAdapter(Context context, ArrayList<Estado> estadoArrayList) {
        super(context, R.layout.adapter_custom_row, estadoArrayList);
        this.context = context;
        checked = new boolean[estadoArrayList.size()];
        int counter = 0;
        for (Estado estado:estadoArrayList) {
            estados.add(estado);
            checked[counter] = true;
            counter++;
        }
    }

    public ArrayList<Estado> getEstados() {
        return estados;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        EstadoViewHolder viewHolder;
        LayoutInflater inflater = null;
        View rowView = convertView;
        final Estado estado = getItem(position);

        if (rowView == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.adapter_custom_row, null);
        }
        viewHolder = new EstadoViewHolder(rowView);

        final CheckBox checkBox = viewHolder.checkBox;
        checkBox.setChecked(checked[position]);

        // A new listener replaces the old one on each bind, so a recycled checkbox always updates
        // the position and Estado of its current row.
        checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (checkBox.isChecked()) {

                    estados.add(estado);
                    checked[position] = true;
                } else {
                    estados.remove(estado);
                    checked[position] = false;
                }
            }
        });

        viewHolder.checkBox.setTag(estado);
        viewHolder.descripcionView.setText(estado.getDescripcion());

        return rowView;
    }

    static class EstadoViewHolder {
        TextView descripcionView;
        CheckBox checkBox;

        EstadoViewHolder(View v){
            descripcionView = v.findViewById(R.id.adapter_customRow_tvDescripcion);
            checkBox = v.findViewById(R.id.adapter_customRow_checkbox);
        }
    }
}
