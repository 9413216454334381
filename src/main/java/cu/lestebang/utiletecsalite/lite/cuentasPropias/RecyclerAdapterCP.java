/*
 * Shows the "id type name" strings built by CuentasPropiasFragment as rows whose text is the name,
 * colored by type. Tapping the text opens CPNuevoNautaActivity or CPNuevoPropiaActivity with the
 * parsed id as idNauta or idPropia. The delete button removes the row from the list and deletes
 * the record through BDCuentasPropias. The list passed in is kept by reference and changed in
 * place on delete.
 */
package cu.lestebang.utiletecsalite.lite.cuentasPropias;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cu.lestebang.utiletecsalite.lite.R;
import cu.lestebang.utiletecsalite.lite.cuentasPropias.database.BDCuentasPropias;

import java.util.List;

public class RecyclerAdapterCP extends RecyclerView.Adapter<RecyclerAdapterCP.ViewHolder>{
    private final List<String> mItems;

    RecyclerAdapterCP(List<String> items){
        this.mItems=items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view= LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_row_cuentas_propias,viewGroup,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final String item=mItems.get(position);

        // The search starts past the id's own space. For "12 N Casa" it returns 4, so the title is
        // " Casa" with its leading space. The title uses substring rather than split because names
        // may contain spaces.
        int idc=item.indexOf(" ",item.indexOf(" ")+1);

        String titleC=item.substring(idc);

        holder.mTextView.setText(titleC);

        // split(" ")[1] is the type letter; "N" rows get one color and every other type the other.
        if(item.split(" ")[1].equals("N")){
            holder.mTextView.setTextColor(Color.rgb(0,127,107));
        }
        else{
            holder.mTextView.setTextColor(Color.rgb(33,150,243));
        }

        // Context taken at bind time, used later by the delete handler to open the database.
        final Context ctxt=holder.mTextView.getContext();
        holder.mTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Context ctxx=view.getContext();

                // Example: "12 P Casa" opens CPNuevoPropiaActivity with idPropia 12. It is started
                // with startActivity, so no result comes back here; the fragment's onResume
                // rebuilds the list instead.
                if(item.split(" ")[1].equals("N")){
                    Intent intent=new Intent(ctxx,CPNuevoNautaActivity.class);
                    Bundle bundle=new Bundle();
                    bundle.putInt("idNauta",Integer.parseInt(item.split(" ")[0]));
                    intent.putExtras(bundle);
                    ctxx.startActivity(intent);
                }
                else{
                    Intent intent=new Intent(ctxx,CPNuevoPropiaActivity.class);
                    Bundle bundle=new Bundle();
                    bundle.putInt("idPropia",Integer.parseInt(item.split(" ")[0]));
                    intent.putExtras(bundle);
                    ctxx.startActivity(intent);
                }

            }
        });

        holder.ibDeleteCP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // NO_POSITION means the holder no longer maps to an adapter position, so the click
                // is ignored.
                int pos=holder.getAdapterPosition();
                if(pos==RecyclerView.NO_POSITION){
                    return;
                }
                // The list entry is removed first and the database row after. The id comes from
                // the string captured at bind time, not from pos.
                BDCuentasPropias admin=new BDCuentasPropias(ctxt);
                if(item.split(" ")[1].equals("N")){
                    // The click handler reads the holder's current position at click time. notifyItemRangeChanged
                    // rebinds the rows after it so their handlers get their new positions.
                    mItems.remove(pos);
                    notifyItemRemoved(pos);
                    notifyItemRangeChanged(pos,mItems.size());
                    admin.eliminarNauta(Integer.parseInt(item.split(" ")[0]));
                }
                else{
                    mItems.remove(pos);
                    notifyItemRemoved(pos);
                    notifyItemRangeChanged(pos,mItems.size());
                    admin.eliminarPropia(Integer.parseInt(item.split(" ")[0]));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Holds the row's text, divider layout and delete button, looked up once per inflated row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        private final TextView mTextView;
        private final LinearLayout mLinearDivider;
        private final ImageButton ibDeleteCP;

        ViewHolder(View v){
            super(v);
            mTextView=(TextView)v.findViewById(R.id.list_item);
            mLinearDivider=(LinearLayout) v.findViewById(R.id.dividerLLCP);
            ibDeleteCP=(ImageButton)v.findViewById(R.id.ibDeleteCP);
        }
    }
}
