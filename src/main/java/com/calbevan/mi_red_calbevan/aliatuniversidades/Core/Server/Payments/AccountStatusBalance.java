/*
 * Plain holder for the three text values of the account statement's totals row, set and read one
 * by one.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Payments;

/**
 * Totals row of the account statement: charges, payments and balance as display text.
 */
public class AccountStatusBalance {

    /**
     * Empty by default, so the getters give "" until a setter stores another value, null included.
     */
    private String charges = "";
    private String payments = "";
    private String balance = "";

    public AccountStatusBalance(){

    }

    public String getCharges() {
        return charges;
    }

    public void setCharges(String charges) {
        this.charges = charges;
    }

    public String getPayments() {
        return payments;
    }

    public void setPayments(String payments) {
        this.payments = payments;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }
}
