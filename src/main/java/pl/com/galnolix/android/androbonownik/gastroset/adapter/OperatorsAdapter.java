/*
 * Adapts the operator list into a RecyclerView of cards, each showing the operator's name and role
 * label. Cashier and Supervisor rows also show a receipt count, and turn grey with a desaturated
 * avatar when the shift map holds true for the operator ID. updateData replaces the list and the
 * map together and redraws every row. getOperator lets click handlers turn a row position back
 * into an operator.
 */
package pl.com.galnolix.android.androbonownik.gastroset.adapter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.gastro.set.Operator;
import app.gastro.set.OperatorList;
import app.gastro.set.OperatorProfile;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;

class OperatorsAdapter extends RecyclerView.Adapter<OperatorsAdapter.OperatorViewHolder> {

    /**
     * Holds a card's child views, looked up once when the card is inflated and reused on every
     * bind.
     */
    class OperatorViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView roleView;
        final TextView receiptsCountView;
        final CardView cardLayout;
        final ImageView avatarView;

        OperatorViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView
                    .findViewById(R.id.row_login_tvName);
            roleView = (TextView) itemView
                    .findViewById(R.id.row_login_tvRole);
            receiptsCountView = (TextView) itemView
                    .findViewById(R.id.row_login_tvReceiptsCount);
            cardLayout = (CardView) itemView
                    .findViewById(R.id.login_operator_card_layout);

            avatarView = (ImageView) itemView.findViewById(R.id.row_login_avatarimg);
        }
    }

    private OperatorList operators;
    /**
     * Keyed by operator ID, not by row position. An ID missing from the map reads as false, so
     * that row is drawn as having an open shift.
     */
    private SparseBooleanArray closedShifts;

    OperatorsAdapter(OperatorList operatorList, SparseBooleanArray closedShifts) {
        this.operators = operatorList;
        this.closedShifts = closedShifts;
    }

    /**
     * A saturation of 0 turns the image grey; passing false removes any filter.
     */
    private void setGrayscale(ImageView target, boolean value) {
        if (value) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            target.setColorFilter(filter);
        } else {
            target.setColorFilter(null);
        }
    }

    @Override
    public OperatorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View operatorCardView = inflater.inflate(R.layout.card_loginoperators, parent, false);
        return new OperatorViewHolder(operatorCardView);
    }

    /**
     * Stores the passed references without copying and rebinds every row. The refresh task calls
     * this from the UI thread.
     */
    void updateData(OperatorList operatorList, SparseBooleanArray updatedClosedShifts) {
        operators = operatorList;
        closedShifts = updatedClosedShifts;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The count always follows the list most recently passed to the constructor or updateData.
        return operators.size();
    }

    Operator getOperator(int position) {
        return operators.get(position);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(OperatorViewHolder holder, int position) {
        Operator curOperator = operators.get(position);

        holder.nameView.setText(curOperator.getFullName());
        holder.roleView.setText(curOperator.getType().getLabelRes());

        if (curOperator.getType() == OperatorProfile.OperatorRole.Cashier ||
                curOperator.getType() == OperatorProfile.OperatorRole.Supervisor) {
            // For example, a receipt count of 4 shows as "4 " followed by the localized label.
            holder.receiptsCountView.setText(curOperator.getReceiptCount() + " " + TAppAndroBiller.getInstance().getString(R.string.fragment_login_receiptsCount));
            holder.receiptsCountView.setVisibility(View.VISIBLE);

            // show is shift closed by cards color
            holder.cardLayout.setCardBackgroundColor(
                    closedShifts.get(curOperator.getOperatorId()) ?
                            TAppAndroBiller.getInstance().getResources().getColor(R.color.grey) :
                            Color.WHITE);
            this.setGrayscale(holder.avatarView, closedShifts.get(curOperator.getOperatorId()));
        } else {
            // Recycled holders may carry a grey card or filter from an earlier bind, so these rows
            // reset both.
            holder.cardLayout.setCardBackgroundColor(Color.WHITE);
            this.setGrayscale(holder.avatarView, false);
            //Hide receipts count field when it's not cashier
            holder.receiptsCountView.setVisibility(View.INVISIBLE);
        }
    }
}
