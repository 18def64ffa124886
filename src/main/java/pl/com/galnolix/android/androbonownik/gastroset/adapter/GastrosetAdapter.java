/*
 * Shows the lines of a product set in a RecyclerView as two kinds of rows: option groups, drawn as
 * a titled block whose background reflects validity and selection, and order lines, drawn with
 * name, description, price or computed value, and a selection border. The lines are copied once
 * into a list, and the list index is the adapter position. View type 0 marks a group and 1
 * anything else; getItemViewType, onCreateViewHolder and onBindViewHolder must agree on this,
 * since binding casts holders and nodes by that type.
 */
package pl.com.galnolix.android.androbonownik.gastroset.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.decimal.Decimal;
import app.gastro.set.Product;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.order.OptionGroup;
import pl.com.galnolix.android.androbonownik.order.OptionNode;
import pl.com.galnolix.android.androbonownik.order.OrderLine;
import pl.com.galnolix.android.androbonownik.order.ProductSet;

class GastrosetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the three text views of an order-line row, looked up once when the row is inflated.
     */
    class ProductViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView descriptionView;
        final TextView valueView;

        ProductViewHolder(View view) {
            super(view);
            nameView = (TextView)view.findViewById(R.id.row_gastroset_tvName);
            descriptionView = (TextView)view.findViewById(R.id.row_gastroset_tvDescription);
            valueView = (TextView)view.findViewById(R.id.row_gastroset_tvValue);
        }// ProductViewHolder()
    }// class

    /**
     * Holds the title and the layout whose background shows a group's state.
     */
    class ElementViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final LinearLayout elementLayout;

        ElementViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.row_gastroset_tvElementTitle);
            elementLayout = (LinearLayout)view.findViewById(R.id.row_gastroset_elementlayout);
        }// ElementViewHolder()
    }// class

    /**
     * Binding casts every non-group node in this list to OrderLine.
     */
    private final ArrayList<OptionNode> items = new ArrayList<>();

    /**
     * Lines added to the set after construction are not shown, since the list is filled only here.
     */
    GastrosetAdapter(ProductSet productSet) {
        for (int i = 0; i < productSet.getLineCount(); i++) {
            items.add(productSet.getLine(i));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof OptionGroup ? 0 : 1;
    }// getItemViewType()

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final OptionNode node = items.get(position);
        if (holder.getItemViewType() == 0) {
            final OptionGroup group = (OptionGroup)node;
            ElementViewHolder h = (ElementViewHolder) holder;
            h.titleView.setText(group.getProduct().getName());
            // Invalid groups get the not-valid shape; a valid group with 0 selected is gray, and
            // one with, say, 2 selected gets the valid shape.
            if (!group.isValid()) h.elementLayout.setBackgroundResource(R.drawable.shp_gastroset_element_notvalid);
            else {
                int count = group.countSelected();
                h.elementLayout.setBackgroundResource(
                        count == 0 ? R.drawable.shp_gastroset_element_gray
                                   : R.drawable.shp_gastroset_element_valid);
            }// else
        } // if
        else {
            final OrderLine line = (OrderLine)node;
            ProductViewHolder h = (ProductViewHolder) holder;
            Product product = line.getProduct().getProductItem();
            h.nameView.setText(product.getName());
            String description = product.getDescription1();
            h.descriptionView.setText(description);
            // Visibility changes only for a non-null description: empty hides the view, any other
            // text shows it.
            if (description != null) h.descriptionView.setVisibility(description.isEmpty() ? View.GONE : View.VISIBLE);
            // A non-positive effective price, such as 0, falls back to the product's own price.
            Decimal price = line.getEffectivePrice().isPositive() ? line.getEffectivePrice() : line.getProduct().getPrice();
            String currency = TAppAndroBiller.getInstance().getCurrency();
            if (line.isSelected()) {
                String quantityText = line.getEffectiveQuantity().toPlainString(3);
                String priceText = price.format("0.00");
                String netValueText = line.getTotal().format("0.00");
                // For a recipe set, the value is quantity × price rounded half up to 2
                // places, e.g. 1.5 × 3.33 = 4.995 → 5.00. Otherwise the line total is shown.
                String grossValueText = line.getGroup().getParentEditor().getGastroSet().isRecipe()
                        ? line.getEffectiveQuantity().multiply(price).roundHalfUp(2).format("0.00")
                        : netValueText;
                // Reads as quantity, " x ", price, currency, " = ", value, currency, with price
                // and value formatted to two decimals.
                String resultText = quantityText + " x " + priceText + currency + " = " + grossValueText + currency;

                h.valueView.setText(resultText);
            } else h.valueView.setText(price.format("0.00") + currency);
            // Set on every bind so a recycled row never keeps the previous line's border.
            boolean selected = line.isSelected();
            h.itemView.setBackgroundResource(selected ? R.drawable.listsitem_border_selected : R.drawable.listsitem_border);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than 0 gets a product row.
        if (viewType == 0) {
            return new ElementViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rowlayout_gastroset_element, parent, false));
        }// if
        return new ProductViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rowlayout_gastroset_product, parent, false));
    }// onCreateViewHolder()

    /**
     * Callers index by adapter position, which is also the line's index in the set at
     * construction.
     */
    public OptionNode getItem(int position) {
        return items.get(position);
    }

}// class
