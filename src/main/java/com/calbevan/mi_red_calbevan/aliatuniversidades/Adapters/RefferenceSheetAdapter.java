/*
 * Builds the rows of a payment-reference list, picking one of four layouts from each item's type:
 * a title row, a debt row, an other-debt row whose date, barcode and brand image may be hidden or
 * skipped, and a button row. Each row gets a view holder whose getters find a child view by id on
 * first use and keep it for later calls. Brand images are loaded into the rows with Picasso. The
 * button row appears only when the adapter was built with storage enabled; a tap downloads to a
 * randomly numbered file through Downloader and then opens it with Downloader.showPDF.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Downloader;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Payments.RefferenceDebt;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class RefferenceSheetAdapter extends ArrayAdapter<RefferenceDebt> {
    private Context context;
    /**
     * Copied from the constructor's storage flag; false hides the download button on button rows
     * instead of wiring its click listener.
     */
    private boolean almacenamiento;;

    public RefferenceSheetAdapter(Context context, ArrayList<RefferenceDebt> objects, boolean storage) {
        super(context, R.layout.referencia_item, objects);
        this.context = context;
        this.almacenamiento = storage;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Each call inflates a new row for the item's type instead of reusing convertView, so
        // every holder starts with empty caches.
        RefferenceDebt refferenceDebt = getItem(position);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View rowView = null;
        switch (refferenceDebt.getType()) {
            case title:
                rowView = layoutInflater.inflate(R.layout.referencia_title_item, parent, false);
                TitleViewHolder titleViewHolder = new TitleViewHolder(rowView);
                rowView.setTag(titleViewHolder);
                titleViewHolder.getRefferenceTitle().setText(refferenceDebt.getConcept());
                break;
            case debt:
                rowView = layoutInflater.inflate(R.layout.referencia_item, parent, false);
                DebtViewHolder debtViewHolder = new DebtViewHolder(rowView);
                rowView.setTag(debtViewHolder);
                // The amount is joined to a "$" prefix by string concatenation, so an amount of
                // 1500 shows as "$1500".
                debtViewHolder.getDebtAmmount().setText("$"+refferenceDebt.getAmmount());
                debtViewHolder.getDebtConcept().setText(refferenceDebt.getConcept());
                debtViewHolder.getDebtBarCode().setImageBitmap(refferenceDebt.getBarcodeImage());
                debtViewHolder.getDebtBarcodeRefference().setText(refferenceDebt.getBarcodeRefference());
                debtViewHolder.getDebtRefference().setText(refferenceDebt.getCodeReffernce());
                Picasso.get().load(refferenceDebt.getBrandImageUrl()).into(debtViewHolder.getDebtBrand());
                debtViewHolder.getDebtExpiry().setText(refferenceDebt.getExpiryDate());
                break;
            case otherDebt:
                rowView = layoutInflater.inflate(R.layout.referencia_other_item, parent, false);
                OtherDebtViewHolder otherDebtViewHolder = new OtherDebtViewHolder(rowView);
                rowView.setTag(otherDebtViewHolder);
                otherDebtViewHolder.getDebtAmmount().setText("$"+refferenceDebt.getAmmount());

                // A null or empty expiry sets the date view to GONE, so it takes no space in the
                // row instead of leaving a blank line.
                if(refferenceDebt.getExpiryDate() != null && !refferenceDebt.getExpiryDate().isEmpty() )
                {
                    otherDebtViewHolder.getDebtDate().setText( refferenceDebt.getExpiryDate() );
                }
                else
                {
                    otherDebtViewHolder.getDebtDate().setVisibility( View.GONE );
                }

                otherDebtViewHolder.getDebtConcept().setText(refferenceDebt.getConcept());
                // With no barcode bitmap the barcode view is hidden; otherwise the bitmap is
                // shown.
                if(refferenceDebt.getBarcodeImage() == null)
                {
                    otherDebtViewHolder.setDebtBarCodeGone();
                }
                else
                {
                    otherDebtViewHolder.getDebtBarCode().setImageBitmap(refferenceDebt.getBarcodeImage());
                }
                otherDebtViewHolder.getDebtRefference().setText(refferenceDebt.getCodeReffernce());

                // An empty brand URL skips the Picasso load, leaving the brand image as the layout
                // defines it.
                if( !refferenceDebt.getBrandImageUrl().equals("") )
                {
                    Picasso.get().load(refferenceDebt.getBrandImageUrl()).into(otherDebtViewHolder.getDebtBrand());
                }
                break;
            case button:
                rowView = layoutInflater.inflate(R.layout.referencia_button_item, parent, false);
                ButtonDebtViewHolder buttonDebtViewHolder = new ButtonDebtViewHolder(rowView);
                rowView.setTag(buttonDebtViewHolder);
                if(!almacenamiento){
                    buttonDebtViewHolder.getDebtButton().setVisibility(View.GONE);
                }else{
                    buttonDebtViewHolder.getDebtButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Disabling the pressed view stops the same button from starting a
                            // second save while this one runs.
                            v.setEnabled(false);
                            Toast.makeText(context, "Su archivo se intentará guardar en " + Downloader.getFilePath( "Mi_Referencia_Calbevan" ) + " por favor espere", Toast.LENGTH_LONG).show();
                            // Up to 20 tries to get a positive random suffix for the file name
                            String filename = "Mi_Referencia_Calbevan_";
                            Random random = new Random();
                            for (int i = 1; i <= 20; i++) {
                                // nextInt draws from the whole int range, so about half the draws
                                // are negative; a draw of -52 loops again, while 913 gives
                                // "Mi_Referencia_Calbevan_913".
                                Integer integer = random.nextInt();
                                if (integer > 0) {
                                    filename = "Mi_Referencia_Calbevan_" + integer;
                                    break;
                                }
                            }

                            // If all 20 draws were zero or negative, the name keeps the bare
                            // "Mi_Referencia_Calbevan_" prefix.
                            File file = Downloader.getFilePath(filename);
                            // The download source is the item's brand image URL, written into the
                            // file chosen above.
                            Downloader.downloadFile(refferenceDebt.getBrandImageUrl(), file);
                            // Build.VERSION_CODES.R is API level 30; from there on showPDF gets
                            // only the absolute path, while older versions call it first with the
                            // bare file name and then with the absolute path.
                            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R )
                            {

                                Downloader.showPDF(context, file.getAbsolutePath());
                            }
                            else
                            {
                                Downloader.showPDF(context, filename );
                                Downloader.showPDF(context, file.getAbsolutePath());
                            }
                        }
                    });
                }

                break;

        }

        return rowView;
    }


    /**
     * Caches the title text view after its first lookup, so later getter calls on the same row
     * skip findViewById.
     */
    public class TitleViewHolder{
        private View row;
        private TextView refference_title;
        public TitleViewHolder(View row){
            this.row = row;
        }
        public TextView getRefferenceTitle(){
            if(refference_title == null){
                refference_title = (TextView) row.findViewById(R.id.refference_title);
            }
            return refference_title;
        }
    }

    /**
     * Wraps the download button of a button row, found by id on the first getDebtButton call.
     */
    public class ButtonDebtViewHolder{
        private View row;
        private Button refference_download_pdf_button = null;
        public ButtonDebtViewHolder(View row){
            this.row = row;
        }
        public Button getDebtButton(){
            if(refference_download_pdf_button == null){
                refference_download_pdf_button = (Button) row.findViewById(R.id.refference_download_pdf_button);
            }
            return refference_download_pdf_button;
        }
    }

    /**
     * Holds the other-debt row's views; each getter finds its view on first call and returns the
     * cached one after that.
     */
    public class OtherDebtViewHolder{
        private View row;
        private TextView refference_account_debt = null;
        private TextView refference_account_date = null;
        private TextView refference_account_concept = null;
        private ImageView refference_account_barcode = null;
        private TextView refference_account_refference = null;
        private ImageView refference_account_brand = null;
        public OtherDebtViewHolder(View row){
            this.row = row;
        }
        public TextView getDebtAmmount(){
            if(refference_account_debt == null){
                refference_account_debt = (TextView) row.findViewById(R.id.refference_account_debt);
            }
            return refference_account_debt;
        }
        public TextView getDebtDate(){
            if(refference_account_date == null){
                refference_account_date = (TextView) row.findViewById(R.id.refference_account_date);
            }
            return refference_account_date;
        }
        public TextView getDebtConcept(){
            if(refference_account_concept == null){
                refference_account_concept = (TextView) row.findViewById(R.id.refference_account_concept);
            }
            return refference_account_concept;
        }
        public ImageView getDebtBarCode(){
            if(refference_account_barcode == null){
                // The barcode view has the id "barcode", not a refference_account_ id like the
                // others in this row.
                refference_account_barcode = (ImageView) row.findViewById(R.id.barcode);
            }
            return refference_account_barcode;
        }
        /**
         * Looks up the barcode view and hides it only while it is not yet cached; getView calls
         * this on a fresh holder before any getDebtBarCode call, so the lookup and hide both
         * happen.
         */
        public void setDebtBarCodeGone(){
            if(refference_account_barcode == null){
                refference_account_barcode = (ImageView) row.findViewById(R.id.barcode);
                refference_account_barcode.setVisibility( View.GONE );
            }
        }
        public TextView getDebtRefference(){
            if(refference_account_refference == null){
                refference_account_refference = (TextView) row.findViewById(R.id.refference_account_refference);
            }
            return refference_account_refference;
        }
        public ImageView getDebtBrand(){
            if(refference_account_brand == null){
                refference_account_brand = (ImageView) row.findViewById(R.id.refference_account_brand);
            }
            return refference_account_brand;
        }
    }


    /**
     * Holds the full debt row's views, which add a barcode reference text and an expiry text to
     * the other-debt set, looked up lazily the same way.
     */
    public class DebtViewHolder{
        private View row;
        private TextView refference_account_debt = null;
        private TextView refference_account_concept = null;
        private ImageView refference_account_barcode = null;
        private TextView refference_account_barcode_refference = null;
        private TextView refference_account_refference = null;
        private ImageView refference_account_brand = null;
        private TextView refference_account_expiry = null;
        public DebtViewHolder(View row){
            this.row = row;
        }
        public TextView getDebtAmmount(){
            if(refference_account_debt == null){
                refference_account_debt = (TextView) row.findViewById(R.id.refference_account_debt);
            }
            return refference_account_debt;
        }
        public TextView getDebtConcept(){
            if(refference_account_concept == null){
                refference_account_concept = (TextView) row.findViewById(R.id.refference_account_concept);
            }
            return refference_account_concept;
        }
        public ImageView getDebtBarCode(){
            if(refference_account_barcode == null){
                refference_account_barcode = (ImageView) row.findViewById(R.id.barcode);
            }
            return refference_account_barcode;
        }
        public TextView getDebtBarcodeRefference(){
            if(refference_account_barcode_refference == null){
                refference_account_barcode_refference = (TextView) row.findViewById(R.id.refference_account_barcode_refference);
            }
            return refference_account_barcode_refference;
        }
        public TextView getDebtRefference(){
            if(refference_account_refference == null){
                refference_account_refference = (TextView) row.findViewById(R.id.refference_account_refference);
            }
            return refference_account_refference;
        }
        public ImageView getDebtBrand(){
            if(refference_account_brand == null){
                refference_account_brand = (ImageView) row.findViewById(R.id.refference_account_brand);
            }
            return refference_account_brand;
        }
        public TextView getDebtExpiry(){
            if(refference_account_expiry == null){
                refference_account_expiry = (TextView) row.findViewById(R.id.refference_account_expiry);
            }
            return refference_account_expiry;
        }

    }
}
