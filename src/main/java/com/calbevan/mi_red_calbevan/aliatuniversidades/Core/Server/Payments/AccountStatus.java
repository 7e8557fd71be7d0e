/*
 * Models the rows of an account statement list, where the type field marks each row as a charge,
 * the balance or the footer. parse builds one charge row per key from three JSON objects that
 * share keys, then appends a balance row and a footer row that carry no text. parseBalance
 * separately reads three totals from a fixed-key object into an AccountStatusBalance.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Payments;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountStatus {

    /**
     * These start as "", so the balance and footer rows, which never get these setters called,
     * return empty strings rather than null.
     */
    private String concept = "";
    private String date = "";
    private String account = "";

    /**
     * Defaults to footer. The footer row appended by parse relies on this default, while charge
     * and balance rows set their type explicitly.
     */
    private AccountStatusType type = AccountStatusType.footer;

    public enum AccountStatusType{
        charge,
        balance,
        footer
    }

    public AccountStatus(){

    }

    /**
     * Returns an empty list when the response is null or any of concepto, fecha and movimiento is
     * missing. Example: a concepto with keys a and b gives four rows: two charges, then balance,
     * then footer.
     */
    public static ArrayList<AccountStatus> parse(JSONObject response){
        ArrayList<AccountStatus> statusList = new ArrayList<>();
        if (response !=null){
            JSONObject conceptJsonObject = response.optJSONObject("concepto");
            JSONObject dateJsonObject = response.optJSONObject("fecha");
            JSONObject accountJsonObject = response.optJSONObject("movimiento");
            // The keys of concepto drive the loop. A key absent from fecha or movimiento yields ""
            // there through optString.
            if (conceptJsonObject!=null && dateJsonObject!=null && accountJsonObject !=null){
                try {
                    JSONArray keys = conceptJsonObject.names();
                    // An empty concepto has no names: no charge rows.
                    for (int i =0; keys != null && i<keys.length(); i++){
                        String key = keys.getString(i);
                        AccountStatus status = new AccountStatus();
                        status.setConcept(conceptJsonObject.optString(key));
                        status.setDate(dateJsonObject.optString(key));
                        status.setAccount(accountJsonObject.optString(key));
                        status.setType(AccountStatusType.charge);
                        statusList.add(status);
                    }
                    // Appended after every charge row, so it sits just above the footer in the
                    // list.
                    AccountStatus balance = new AccountStatus();
                    balance.setType(AccountStatusType.balance);
                    statusList.add(balance);

                    AccountStatus footerObject = new AccountStatus();
                    statusList.add(footerObject);

                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }
        return statusList;
    }

    /**
     * Reads the fixed keys 001, 002 and 003 of ftd as charges, payments and balance. fth must also
     * be present, although none of its values are read. If either is missing, the balance is
     * returned as newly constructed.
     */
    public static AccountStatusBalance parseBalance(JSONObject response){
        AccountStatusBalance balance = new AccountStatusBalance();
        if (response != null){
            JSONObject fth = response.optJSONObject("fth");
            JSONObject ftd = response.optJSONObject("ftd");

            if (fth !=null && ftd !=null){
                balance.setCharges(ftd.optString("001"));
                balance.setPayments(ftd.optString("002"));
                balance.setBalance(ftd.optString("003"));
            }
        }
        return balance;
    }

    public String getConcept() {
        return concept;
    }

    public void setConcept(String concept) {
        this.concept = concept;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public AccountStatusType getType() {
        return type;
    }

    public void setType(AccountStatusType type) {
        this.type = type;
    }
}
