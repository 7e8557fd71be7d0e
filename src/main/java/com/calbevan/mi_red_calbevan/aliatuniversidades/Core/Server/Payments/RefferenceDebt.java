/*
 * Turns a payment-reference response into a flat list of display rows, each tagged by
 * RefferenceDebtType as a section title, a debt, another debt or a closing button. parse walks the
 * sections of response.table. In the ins and col sections, the barcode data sits in each section's
 * last row, which all its debts share. In the der and pag sections, each row carries its own
 * barcode data. Setting a barcode reference also renders it as a CODE_128 bitmap, so a debt that
 * has a reference already holds its barcode image. A false or missing status returns an empty list
 * without reading anything else.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Payments;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RefferenceDebt {
    /**
     * Defaults to debt, so the rows built with the no-argument constructor in the ins and col
     * branches are plain debts.
     */
    private RefferenceDebtType type = RefferenceDebtType.debt;
    private String expiryDate = "";
    private String concept = "";
    private String ammount = "";
    private String codeReffernce = "";
    /**
     * Filled only by setBarcodeRefference. It stays null until a non-empty reference is set, and
     * an empty reference resets it to null.
     */
    private Bitmap barcodeImage = null;
    private String barcodeRefference = "";
    /**
     * For debt rows this holds a logo URL. For the button row, parse stores the response link here
     * instead.
     */
    private String brandImageUrl = "";

    public RefferenceDebt(){

    }

    /**
     * Used for title and button rows, which then get only a concept or a URL.
     */
    public RefferenceDebt(RefferenceDebtType type){
        setType(type);
    }

    public enum RefferenceDebtType{
        title,
        debt,
        otherDebt,
        button
    }

    /**
     * The list follows the name order of table and of each section. Each recognised section gives
     * a title row, then its debts. A button row is added last when response.link is non-empty.
     * Table keys other than ins, col, der and pag are ignored. A JSONException ends the table
     * walk, but rows already added stay, and the button is still appended.
     */
    public static ArrayList<RefferenceDebt> parse(JSONObject response){
        ArrayList<RefferenceDebt> debtArrayList = new ArrayList<>();
        if (response !=null){
            // A missing or non-boolean status counts as false.
            boolean status = response.optBoolean("status", false);
            if (!status){
                return debtArrayList;
            }
            JSONObject tableJsonObject = response.optJSONObject("table");
            if (tableJsonObject!=null){
                try {
                    JSONArray keys = tableJsonObject.names();
                    // An empty table has no names: no sections.
                    for (int i =0; keys != null && i< keys.length(); i++){
                        String key = keys.getString(i);
                        // ins and col sections share one layout: caption, then debt rows, then a
                        // final row holding the code and logo for the whole section.
                        if (key.equals("ins") || key.equals("col")){
                            JSONObject endRowJsonObject = tableJsonObject.optJSONObject(key);
                            if (endRowJsonObject!=null){
                                RefferenceDebt title = new RefferenceDebt(RefferenceDebtType.title);
                                title.setConcept(endRowJsonObject.optString("caption"));
                                debtArrayList.add(title);
                                // Removing caption changes the response object itself, so that
                                // names() lists only row keys. Parsing the same object again would
                                // give title rows with an empty concept.
                                endRowJsonObject.remove("caption");
                                JSONArray keysEndRows = endRowJsonObject.names();
                                // A section holding only its caption has no names: no rows.
                                for (int x=0; keysEndRows != null && x< keysEndRows.length(); x++){
                                    String keyRow = keysEndRows.getString(x);
                                    // the last row holds the barcode data, not a debt
                                    if (x+1 == keysEndRows.length())
                                        continue;

                                    JSONObject row = endRowJsonObject.optJSONObject(keyRow);
                                    JSONObject lastRow = endRowJsonObject.optJSONObject(keysEndRows.getString(keysEndRows.length()-1));
                                    // A row or last row that is not a JSON object is skipped, as
                                    // is a row without both label and value. label is only checked
                                    // for presence and never read.
                                    if (row!=null && lastRow!=null){
                                        JSONObject label = row.optJSONObject("label");
                                        JSONObject contentValues = row.optJSONObject("value");

                                        if (label!=null && contentValues !=null){
                                            RefferenceDebt debt = new RefferenceDebt();

                                            // Example: an ins row whose value lacks 002 gets the
                                            // concept "Ciclo --".
                                            if ( key.equals("ins")){
                                                debt.setExpiryDate(contentValues.optString("001"));
                                                debt.setConcept("Ciclo "+contentValues.optString("002", "--"));
                                                debt.setAmmount(contentValues.optString("003"));
                                                debt.setCodeReffernce(contentValues.optString("004"));
                                            }else if (key.equals("col")){
                                                debt.setExpiryDate(contentValues.optString("001"));
                                                debt.setConcept("Pago colegiatura");
                                                debt.setAmmount(contentValues.optString("002"));
                                                debt.setCodeReffernce(contentValues.optString("003"));
                                            }
                                            // Each debt in the section gets the same code, and the
                                            // setter renders a separate bitmap for each one.
                                            debt.setBarcodeRefference(lastRow.optString("code"));
                                            debt.setBrandImageUrl(lastRow.optString("logo"));

                                            debtArrayList.add(debt);

                                        }
                                    }
                                }
                            }
                        }else if (key.equals("der") || key.equals("pag")) {
                            JSONObject endRowJsonObject = tableJsonObject.optJSONObject(key);
                            if (endRowJsonObject != null) {
                                RefferenceDebt title = new RefferenceDebt(RefferenceDebtType.title);
                                title.setConcept(endRowJsonObject.optString("caption"));
                                debtArrayList.add(title);
                                endRowJsonObject.remove("caption");
                                JSONArray keysEndRows = endRowJsonObject.names();
                                // Here no row is reserved for barcode data, so every remaining
                                // row, the last included, can become a debt.
                                for (int x = 0; keysEndRows != null && x < keysEndRows.length(); x++) {
                                    String keyRow = keysEndRows.getString(x);

                                    JSONObject row = endRowJsonObject.optJSONObject(keyRow);
                                    if (row != null) {
                                        JSONObject label = row.optJSONObject("label");
                                        JSONObject contentValues = row.optJSONObject("value");

                                        if (label != null && contentValues != null) {
                                            RefferenceDebt debt = new RefferenceDebt();
                                            // Marked otherDebt, unlike ins and col rows, which
                                            // keep the default debt type.
                                            debt.setType(RefferenceDebtType.otherDebt);

                                            if (key.equals("der")) {
                                                // der rows have no expiry date. Their concept,
                                                // amount and reference come from 001, 005 and 006,
                                                // and the code and logo come from the row itself.
                                                debt.setExpiryDate("");
                                                debt.setConcept(contentValues.optString("001", "--"));
                                                debt.setAmmount(contentValues.optString("005"));
                                                debt.setCodeReffernce(contentValues.optString("006"));
                                                debt.setBarcodeRefference(row.optString("code"));
                                                debt.setBrandImageUrl(row.optString("logo"));
                                            } else {
                                                debt.setExpiryDate(contentValues.optString("001"));
                                                debt.setConcept(contentValues.optString("002", "--"));
                                                debt.setAmmount(contentValues.optString("003"));
                                                debt.setCodeReffernce(contentValues.optString("004"));
                                                // A pag row without a code keeps the default ""
                                                // reference, no logo and a null barcode image.
                                                if (row.optString("code").length()>0) {
                                                    debt.setBarcodeRefference(row.optString("code"));
                                                    debt.setBrandImageUrl(row.optString("logo"));
                                                }
                                            }
                                            debtArrayList.add(debt);

                                        }
                                    }
                                }
                            }
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
            // The button row is added whenever link has text, even if the table was missing or
            // failed to parse.
            String buttonURl = response.optString("link");
            if (!buttonURl.equals("")){
                RefferenceDebt button = new RefferenceDebt(RefferenceDebtType.button);
                button.setBrandImageUrl(buttonURl);
                debtArrayList.add(button);
            }
        }
        return debtArrayList;
    }

    public RefferenceDebtType getType() {
        return type;
    }

    public void setType(RefferenceDebtType type) {
        this.type = type;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getConcept() {
        return concept;
    }

    public void setConcept(String concept) {
        this.concept = concept;
    }

    public String getAmmount() {
        return ammount;
    }

    public void setAmmount(String ammount) {
        this.ammount = ammount;
    }

    public String getCodeReffernce() {
        return codeReffernce;
    }

    public void setCodeReffernce(String codeReffernce) {
        this.codeReffernce = codeReffernce;
    }

    public Bitmap getBarcodeImage() {
        return barcodeImage;
    }

    public void setBarcodeImage(Bitmap barcodeImage) {
        this.barcodeImage = barcodeImage;
    }

    public String getBarcodeRefference() {
        return barcodeRefference;
    }

    /**
     * Stores the text, then renders it as a 268 by 200 CODE_128 bitmap. An empty string clears the
     * image to null. On a WriterException, the new text is kept but the image set earlier stays
     * unchanged.
     */
    public void setBarcodeRefference(String barcodeRefference) {
        this.barcodeRefference = barcodeRefference;
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            if (!barcodeRefference.equals("")) {
                BitMatrix bitMatrix = multiFormatWriter.encode(this.barcodeRefference, BarcodeFormat.CODE_128, 268, 200);
                BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
                setBarcodeImage(bitmap);
            }else {
                setBarcodeImage(null);
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    public String getBrandImageUrl() {
        return brandImageUrl;
    }

    public void setBrandImageUrl(String brandImageUrl) {
        this.brandImageUrl = brandImageUrl;
    }
}
