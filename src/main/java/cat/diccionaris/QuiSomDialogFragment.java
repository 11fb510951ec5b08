/*
 * Builds the about dialog from a layout with three icons, each of which opens a fixed web address
 * through an ACTION_VIEW intent.
 */
package cat.diccionaris;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Dialog per mostrar l'adreça dels partners.
 */
public class QuiSomDialogFragment extends DialogFragment{
	 @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the Builder class for convenient dialog construction
	        LayoutInflater inflater = getActivity().getLayoutInflater();
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        // The view is inflated with no parent, and click handlers are attached to its icons
	        // before it is set as the dialog content.
	        View v = inflater.inflate(R.layout.dialog_quisom, null);
	        
	        //Fer les accions del click
	        v.findViewById(R.id.icona_diccionaris).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					QuiSomDialogFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.wordsite.example")));
				}	        	
	        });
	        v.findViewById(R.id.icona_larousse).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					QuiSomDialogFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.publisher-one.example")));
				}
			});
	        v.findViewById(R.id.icona_vox).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					QuiSomDialogFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.publisher-two.example")));					
				}
	        });
	        
	        // No buttons are added, so this inflated view is the dialog's whole content.
	        builder.setView(v);

	        // Create the AlertDialog object and return it
	        return builder.create();
	    }
}
