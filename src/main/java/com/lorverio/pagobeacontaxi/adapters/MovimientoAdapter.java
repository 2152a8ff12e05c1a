/*
 * Renders each ElementoEstado as a row showing entity id, date, time with an " hs" suffix, amount
 * and status text. getView inflates a fresh row on each call. It reads every value from the same
 * list passed to ArrayAdapter. For status code 2 it colors the amount by sign; for any other
 * status it shades the row background.
 */
package com.lorverio.pagobeacontaxi.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorverio.pagobeacontaxi.R;
import com.lorverio.pagobeacontaxi.clases.ElementoEstado;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MovimientoAdapter extends ArrayAdapter<ElementoEstado>{

    private final Context context;
    private List<ElementoEstado> movimientos = new ArrayList<>();
    private static DecimalFormat decimalFormat = new DecimalFormat("0.00");

    public MovimientoAdapter(Context context, List<ElementoEstado> movimientos) {
        super(context, R.layout.layout_lista_movimientos, movimientos);
        this.context = context;
        // The same list goes to super, so positions from the ListView index both getItem and this
        // field alike.
        this.movimientos = movimientos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView= inflater.inflate(R.layout.layout_lista_movimientos, parent, false);
        TextView nombreCuentaView = rowView.findViewById(R.id.tv_nombre_ult_movi);
        TextView fechaView = rowView.findViewById(R.id.tv_fecha_ult_movi);
        TextView horaView = rowView.findViewById(R.id.tv_hora_ult_movi);
        TextView importeView = rowView.findViewById(R.id.tv_importe_ult_movi);
        TextView estadoView = rowView.findViewById(R.id.tv_estado_ult_movi);
        LinearLayout backgroundColorLayout = rowView.findViewById(R.id.ll_ultimo_movimiento);

        nombreCuentaView.setText(movimientos.get(position).getIdEntidad());
        fechaView.setText(movimientos.get(position).getFechaTransaccion());
        // A time of "14:30" shows as "14:30 hs".
        String hora = movimientos.get(position).getHoraTransaccion()+" hs";
        horaView.setText(hora);
        // DecimalFormat "0.00" rounds to two decimals in the default locale, then any dot becomes
        // a comma, so an importe of 1234.5 prints as "$ 1234,50". Where the locale already uses a
        // comma, replace has nothing to change.
        importeView.setText("$ " + decimalFormat.format(Double.valueOf(movimientos.get(position).getImporte())).replace(".", ","));
        estadoView.setText(movimientos.get(position).getEstado().getDescripcion());
        // Only code 2 colors the amount: below zero uses colorAccent, zero or above colorPrimary.
        // Any other code keeps the layout's amount color and paints the row light gray.
        if(movimientos.get(position).getEstado().getCodigoEstado() == 2){
            if(Double.valueOf(movimientos.get(position).getImporte()) < 0){
                importeView.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            }else{
                importeView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            }
        }else{
            backgroundColorLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.grisClaro));
        }

        return rowView;
    }
}
