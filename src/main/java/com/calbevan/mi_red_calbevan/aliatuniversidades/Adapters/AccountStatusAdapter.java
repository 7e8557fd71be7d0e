/*
 * Android list adapter that renders account-status entries as one of three row layouts, chosen by
 * each item's type: charge rows with account, date and concept, a balance row showing totals, and
 * a footer row. Each getView call inflates the layout for the item's type, attaches a view holder
 * as the row tag and fills its text views. Balance rows take their figures from the
 * AccountStatusBalance passed to the three-argument constructor, not from the list item itself.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Payments.AccountStatus;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Payments.AccountStatusBalance;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.util.ArrayList;

public class AccountStatusAdapter extends ArrayAdapter<AccountStatus> {

    /**
     * Stays null with the two-argument constructor; balance rows read it, so a list holding a
     * balance item needs the three-argument constructor.
     */
    private AccountStatusBalance balance = null;

    private Context context;

    /**
     * Holds a charge row and looks up each text view on first request, caching it in the matching
     * field so later calls skip findViewById.
     */
    public class StatusViewHolder {
        private TextView status_concept = null;
        private TextView status_date = null;
        private TextView status_account = null;
        private View row;

        public StatusViewHolder(View row){
            this.row = row;
        }

        public TextView getStatusConcept() {
            if(null == status_concept) {
                status_concept = row.findViewById(R.id.status_concept);
            }
            return status_concept;
        }

        public TextView getStatusDate() {
            if(null == status_date) {
                status_date = row.findViewById(R.id.status_date);
            }
            return status_date;
        }

        public TextView getStatusAccount() {
            if(null == status_account) {
                status_account = row.findViewById(R.id.status_account);
            }
            return status_account;
        }
    }

    /**
     * Tag object for footer rows; it only keeps the row, since getView fills nothing in the footer
     * layout.
     */
    public class StatusFooterViewHolder {
        private View row;

        public StatusFooterViewHolder(View row){
            this.row = row;
        }
    }

    /**
     * Same lazy lookup-and-cache pattern as StatusViewHolder, for the charges, payments and
     * balance value views of the balance layout.
     */
    public class StatusBalanceViewHolder {
        private TextView balance_charges_value = null;
        private TextView balance_payments_value = null;
        private TextView balance_account_value = null;
        private View row;

        public StatusBalanceViewHolder(View row){
            this.row = row;
        }

        public TextView getBalanceCharges() {
            if(null == balance_charges_value) {
                balance_charges_value = row.findViewById(R.id.balance_charges_value);
            }
            return balance_charges_value;
        }

        public TextView getBalancePayments() {
            if(null == balance_payments_value) {
                balance_payments_value = row.findViewById(R.id.balance_payments_value);
            }
            return balance_payments_value;
        }

        public TextView getBalanceAccount() {
            if(null == balance_account_value) {
                balance_account_value = row.findViewById(R.id.balance_account_value);
            }
            return balance_account_value;
        }
    }

    public AccountStatusAdapter(Context context, ArrayList<AccountStatus> data) {
        // estado_item is given to ArrayAdapter as its default resource, but getView inflates its
        // own layout for each item type.
        super(context, R.layout.estado_item, data);
        this.context = context;
    }

    public AccountStatusAdapter(Context context, ArrayList<AccountStatus> data, AccountStatusBalance balance) {
        super(context, R.layout.estado_item, data);
        this.context = context;
        this.balance = balance;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = null;

        AccountStatus item = getItem(position);
        LayoutInflater inflater = LayoutInflater.from(context);

        // The item's type picks both the layout inflated and the holder attached, so charge,
        // balance and footer items each get a different row.
        switch (item.getType()) {
            case charge:
                row = inflater.inflate(R.layout.estado_item, parent, false);
                StatusViewHolder viewHolder = new StatusViewHolder(row);
                row.setTag(viewHolder);

                viewHolder.getStatusAccount().setText(item.getAccount());
                viewHolder.getStatusDate().setText(item.getDate());
                viewHolder.getStatusConcept().setText(item.getConcept());

                // Amounts whose text starts with a minus sign, such as "-350.00", turn red and
                // bold; this reads the first character, so the account string must be non-empty.
                if (item.getAccount().substring(0, 1).equals("-")) {
                    viewHolder.getStatusAccount().setTextColor(this.context.getResources().getColor(R.color.red));
                    viewHolder.getStatusAccount().setTypeface(null, Typeface.BOLD);
                }

                // Even positions (0, 2, 4, ...) get the bordered background, giving alternating
                // stripes; odd rows keep the layout's own background.
                if (position % 2 == 0) {
                    row.setBackgroundResource(R.drawable.border_white_blue);
                }
                break;
            case balance:
                row = inflater.inflate(R.layout.estado_balance_item, parent, false);
                StatusBalanceViewHolder viewBalanceHolder = new StatusBalanceViewHolder(row);
                row.setTag(viewBalanceHolder);

                viewBalanceHolder.getBalanceCharges().setText(this.balance.getCharges());
                viewBalanceHolder.getBalancePayments().setText(this.balance.getPayments());
                viewBalanceHolder.getBalanceAccount().setText(this.balance.getBalance());

                if (position % 2 == 0) {
                    row.setBackgroundResource(R.drawable.border_white_blue);
                }

                break;
            case footer:
                row = inflater.inflate(R.layout.estado_footer_item, parent, false);
                // Footer rows carry no data, only the tag.
                row.setTag(new StatusFooterViewHolder(row));

                break;
        }

        return row;
    }
}
