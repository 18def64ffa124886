/*
 * Shows a list of order headers as RecyclerView cards and raises a toast, notification sound and
 * vibration when an order becomes done or partially done. Each card shows the table or dining
 * option, order number, item count, total, an app-type icon and a kitchen-status icon. Alerts come
 * from two paths: updateOrderState compares one row's status before and after it sets it, and
 * setOrders compares the new list with the statuses saved from the previous setOrders call.
 * Whether a finished order was acknowledged is kept in the database config under "NotifiedOrder"
 * with key "orderNo;posNo". Binding reads that flag to decide on blinking, a tap on the blinking
 * area sets it, and a waiting status clears it.
 */
package pl.com.galnolix.android.androbonownik.gastroset.adapter;

import android.content.Context;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import app.data.DataException;
import app.dialog.BaseApplication;

import order.type.OrderType;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.kitchen.KitchenConnection;
import pl.com.galnolix.android.androbonownik.receipt.Receipt;
import pl.com.galnolix.android.androbonownik.receipt.ReceiptList;
import pl.com.galnolix.android.androbonownik.receipt.ReceiptHeader;
import pl.com.galnolix.android.commonui.RecyclerTouchListener;

public class ReceiptListAdapter extends RecyclerView.Adapter<ReceiptListAdapter.ReceiptViewHolder> {

    /**
     * Maps each transaction UUID to the kitchen status it had in the list given to the last
     * setOrders call. Only checkStateChanges reads it and only updateStates refills it. The map is
     * empty before the first setOrders, so every lookup for that first list returns null and
     * raises no alert.
     */
    private final Map<String, Receipt.KitchenOrderStatus> errors = new ConcurrentHashMap<>();

    /**
     * Holds the card's views, looked up once when the holder is created, so that recycling a card
     * does not repeat findViewById.
     */
    class ReceiptViewHolder extends RecyclerView.ViewHolder {

        final TextView tableNoView;
        final TextView tableNoDescView;
        final TextView orderNoView;
        final TextView totalToPayView;
        final TextView orderNoDescView;
        final TextView itemsCountView;
        final ImageView applicationTypeIcon;
        final ImageView kitchenStatusIcon;
        final TextView descriptionView;
        final LinearLayout tableLayout;

        ReceiptViewHolder(View itemView) {
            super(itemView);

            tableNoView = itemView.findViewById(R.id.rowlayout_receiptlist_tvTableNo);
            tableNoDescView = itemView.findViewById(R.id.rowlayout_receiptlist_tvTableNoDesc);
            orderNoView = itemView.findViewById(R.id.rowlayout_receiptlist_tvOrderNo);
            totalToPayView = itemView.findViewById(R.id.rowlayout_receiptlist_tvTotalToPay);
            orderNoDescView = itemView.findViewById(R.id.rowlayout_receiptlist_tvOrderNoDesc);
            itemsCountView = itemView.findViewById(R.id.rowlayout_receiptlist_tvItemsCount);
            applicationTypeIcon = itemView.findViewById(R.id.rowlayout_receiptlist_imgApplicationType);
            kitchenStatusIcon = itemView.findViewById(R.id.rowlayout_receiptlist_imgKitchenStatus);
            descriptionView = itemView.findViewById(R.id.rowlayout_receiptlist_tvDescription);
            tableLayout = itemView.findViewById(R.id.rowlayout_receiptlist_layoutTable);
        }
    }

    /**
     * Builds the key from both numbers, so order 12 with pos 3 reads key "12;3".
     * Boolean.parseBoolean gives true only for "true" (case ignored), so a missing or other value
     * means not acknowledged. A DataException is printed and also counts as not acknowledged, so
     * the row may blink again.
     */
    private static boolean isNotified(int orderNo, int posNo) {
        try {
            return Boolean.parseBoolean(TAppAndroBiller
                    .getInstance()
                    .getDatabase().getConfigValue("NotifiedOrder", (orderNo + ";" + posNo)));
        } catch (DataException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void onItemClick(int position, View orderView) {
        clickListener.onItemClick(orderView, position);
    }

    /**
     * Returning true consumes the long press, so no ordinary click is delivered after it.
     */
    private boolean onItemLongClick(int position, View orderView) {
        clickListener.onItemLongClick(orderView, position);
        return true;
    }

    /**
     * Stores "true" or "false" under the same "orderNo;posNo" key that isNotified reads. A
     * DataException is only printed, so the stored flag may keep its old value.
     */
    private static void setNotified(int orderNo, int posNo, boolean value) {
        try {
            TAppAndroBiller
                    .getInstance()
                    .getDatabase().setConfigValue("NotifiedOrder", (orderNo + ";" + posNo), String.valueOf(value));
        } catch (DataException e) {
            e.printStackTrace();
        }
    }

    /**
     * The toast text is the done or partial-done phrase, then the pos prefix (empty when null)
     * followed by the order number padded to two digits, then the second phrase and the table
     * number. For example, prefix "A", order 7 and table 4 give "<phrase1> A07 <phrase2> 4.".
     */
    private static void notifyOrderReady(ReceiptHeader order) {
        final Context appContext = BaseApplication.getAppContext();
        final Locale locale = Locale.getDefault();
        final String partialMsg = order.getKosStatus() == Receipt.KitchenOrderStatus.ksDone ?
                TAppAndroBiller.getInstance().getString(R.string.fragment_receiptlist_orderDoneMsg1) :
                TAppAndroBiller.getInstance().getString(R.string.fragment_receiptlist_orderPartialDoneMsg);

        String msg = String.format(locale, "%s %s%02d %s %d.", partialMsg,
                order.getGastroOrderPosNo() != null ? order.getGastroOrderPosNo() : "",
                order.getGastroOrderNo(),
                TAppAndroBiller.getInstance().getString(R.string.fragment_receiptlist_orderDoneMsg2),
                order.getGastroTableNo());

        Toast toast = Toast.makeText(appContext, msg, Toast.LENGTH_LONG);
        toast.show();

        // The toast is already shown before this block, so a failure here only loses the sound and
        // vibration and is logged as a warning. If the ringtone throws, the vibration is skipped
        // as well.
        try {
            // notification sound and a short vibration
            Ringtone ringtone = RingtoneManager.getRingtone(BaseApplication.getAppContext(),
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            ringtone.play();

            Vibrator vibrator = (Vibrator) TAppAndroBiller.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // Vibrates for 500 milliseconds.
                vibrator.vibrate(500);
            }
        } catch (Exception e) {
            BaseApplication.getLogger().log(Level.WARNING, e.getMessage(), e);
        }
    }

    /**
     * Holds the views of the row it was created for at bind time. A tap saves the acknowledged
     * flag, stops the blinking on both views and removes this listener from the container, so
     * later taps do nothing until the row is bound again.
     */
    private class NotifyClickListener implements View.OnClickListener {
        private int orderNumber;
        private int receiptNumber;
        private View kitchenIcon;
        private View container;

        NotifyClickListener(int orderNumber, int receiptNumber, View kitchenIcon, View container) {
            this.orderNumber = orderNumber;
            this.receiptNumber = receiptNumber;
            this.kitchenIcon = kitchenIcon;
            this.container = container;
        }

        @Override
        public void onClick(View v) {
            setNotified(orderNumber, receiptNumber, true);

            kitchenIcon.clearAnimation();
            container.clearAnimation();
            container.setOnClickListener(null);
        }
    }

    /**
     * A single Animation instance, loaded once, is shared by every blinking icon and table area.
     */
    private final Animation blinkAnimation;
    /**
     * When false, done and partially done orders never blink and are never made tappable. The
     * kitchen-connection error icon still blinks regardless.
     */
    private final boolean blinkEnabled;
    private ReceiptList orders;
    /**
     * Only checked for emptiness: with no tables, orders that have no dining option show no table
     * number.
     */
    private List<Integer> tableNumbers;

    private final RecyclerTouchListener.ItemClickListener clickListener;

    ReceiptListAdapter(ReceiptList data, List<Integer> tables, boolean blinkEnable,
                       RecyclerTouchListener.ItemClickListener listener) {
        this.orders = data;
        this.tableNumbers = tables;
        this.blinkEnabled = blinkEnable;
        this.blinkAnimation = AnimationUtils.loadAnimation(BaseApplication.getAppContext(),
                R.anim.blink);
        this.clickListener = listener;
    }

    @Override
    public void onBindViewHolder(ReceiptViewHolder holder, final int position) {
        final ReceiptHeader order = orders.get(position);

        // Both click handlers pass the position this card was bound at to the shared click
        // listener.
        holder.itemView.setOnClickListener(v -> onItemClick(position, v));

        // ITEM LONG PRESS
        holder.itemView.setOnLongClickListener(v -> onItemLongClick(position, v));

        // TABLE No and description
        if (order.getDiningOption() != null && order.getDiningOption() == OrderType.EAT_IN) {
            // Eat-in shows the table number with the dine-in label, and takeaway shows only its
            // label. Without a dining option, the table number and the table label appear only
            // when the table list is not empty.
            holder.tableNoView.setText(String.valueOf(order.getGastroTableNo()));
            holder.tableNoDescView.setText(R.string.dineInShort);
        } else if (order.getDiningOption() != null && order.getDiningOption() == OrderType.TAKEAWAY) {
            holder.tableNoView.setText("");
            holder.tableNoDescView.setText(R.string.takeawayShort);
        } else {
            if (tableNumbers.isEmpty()) {
                holder.tableNoView.setText("");
                holder.tableNoDescView.setText("");
            } else {
                holder.tableNoView.setText(String.valueOf(order.getGastroTableNo()));
                holder.tableNoDescView.setText(R.string.table);
            }
        }

        // ORDER No and description
        if (order.getGastroOrderNo() == 0) {
            // An order number of 0 means there is no number. INVISIBLE keeps the label's space so
            // the layout does not shift.
            holder.orderNoDescView.setVisibility(View.INVISIBLE);
            holder.orderNoView.setText("");
        } else {
            holder.orderNoDescView.setVisibility(View.VISIBLE);
            if (order.getGastroOrderPosNo() != null) {
                // %02d pads to at least two digits: prefix "B" with order 5 gives "B05", while
                // order 123 gives "B123".
                holder.orderNoView.setText(String.format(Locale.getDefault(), "%s%02d",
                        order.getGastroOrderPosNo(), order.getGastroOrderNo()));
            } else {
                holder.orderNoView.setText(String.format(Locale.getDefault(), "%02d",
                        order.getGastroOrderNo()));
            }
        }

        // TOTAL AND ITEMS COUNT
        holder.itemsCountView.setText(String.valueOf(order.getPosCount() + order.getPositionIds().size()));
        // The count adds stored positions and pending position ids. The amount is printed as "0.00
        // " plus currency only when there are no pending ids; otherwise it is "? " plus currency,
        // for example "12.50 " versus "? ".
        holder.totalToPayView.setText((order.getPositionIds().size() == 0 ?
                new StringBuilder().append(order.getTotalToPay().format("0.00 ")) :
                new StringBuilder().append("? ")).append(TAppAndroBiller.getInstance().getCurrency()).toString());

        // APPLICATION TYPE
        if (order.getApplicationType() == Receipt.ApplicationType.AndroBiller) {
            holder.applicationTypeIcon.setImageResource(R.mipmap.icon_smartphone_120);
        } else {
            holder.applicationTypeIcon.setImageResource(R.mipmap.icon_empty_120);
        }

        // KITCHEN STATUS AND BACKGROUND
        final int orderNumber = order.getReceiptId();
        final int receiptNumber = order.getPosId();
        // Holders are recycled, so any animation, tap listener, clickability and icon left from
        // the previous order are cleared first. Without this, a reused card could keep blinking or
        // stay tappable.
        holder.kitchenStatusIcon.setAnimation(null);
        holder.tableLayout.setAnimation(null);
        holder.tableLayout.setOnClickListener(null);
        holder.tableLayout.setClickable(false);
        holder.kitchenStatusIcon.setImageResource(R.mipmap.icon_empty_120);
        switch (order.getKosStatus()) {
            case ksWaiting: {
                // A saved kitchen order for this receipt and pos selects the requested icon with a
                // yellow background. Otherwise the plain pot icon is shown on white.
                if (KitchenConnection.loadSavedOrder(orderNumber, receiptNumber) == null) {
                    holder.kitchenStatusIcon.setImageResource(R.mipmap.icon_pot_120);
                    holder.itemView.setBackgroundColor(Color.parseColor("#ffffff"));
                } else {
                    holder.kitchenStatusIcon.setImageResource(R.mipmap.icon_potrequested_120);
                    holder.itemView.setBackgroundColor(Color.parseColor("#FFEE93"));
                }
                // Clearing the flag here means that if the order later reaches done again, it
                // blinks until it is acknowledged once more.
                setNotified(orderNumber, receiptNumber, false);        		// remove info about notify
                break;
            }
            case ksDone: {
                holder.kitchenStatusIcon.setImageResource(R.mipmap.icon_potboiling_120);
                holder.itemView.setBackgroundColor(Color.parseColor("#ffffff"));
                // Blinks only while blinking is enabled and the order is not acknowledged. The
                // table area then becomes the tap target that acknowledges it.
                if (blinkEnabled && !isNotified(orderNumber, receiptNumber)) {      // blinking icons
                    holder.kitchenStatusIcon.setAnimation(blinkAnimation);
                    holder.tableLayout.setAnimation(blinkAnimation);
                    holder.tableLayout.setClickable(true);

                    View.OnClickListener notify = new NotifyClickListener(orderNumber, receiptNumber, holder.kitchenStatusIcon, holder.tableLayout);
                    holder.tableLayout.setOnClickListener(notify);
                }
                break;
            }
            case ksPartialDone: {
                holder.kitchenStatusIcon.setImageResource(R.mipmap.icon_gastroset_120);
                holder.itemView.setBackgroundColor(Color.parseColor("#ffffff"));
                // Same blink-and-acknowledge handling as done, but with the set icon.
                if (blinkEnabled && !isNotified(orderNumber, receiptNumber)) {         // blinking icons
                    holder.kitchenStatusIcon.setAnimation(blinkAnimation);
                    holder.tableLayout.setAnimation(blinkAnimation);
                    holder.tableLayout.setClickable(true);

                    View.OnClickListener notify = new NotifyClickListener(orderNumber, receiptNumber, holder.kitchenStatusIcon, holder.tableLayout);
                    holder.tableLayout.setOnClickListener(notify);
                }
                break;
            }
            case ksErrorKitchenConnection: {
                holder.kitchenStatusIcon.setImageResource(R.mipmap.icon_potrequested_120);
                // This blink ignores blinkEnabled and gets no tap listener, so it can only stop
                // when the status changes and the row is rebound.
                holder.kitchenStatusIcon.setAnimation(blinkAnimation);
                // falls through to set the error background
            }
            case ksErrorGastroConnection: {
                // Both connection errors get the yellow background. The gastro error keeps the
                // empty icon set before the switch.
                holder.itemView.setBackgroundColor(Color.parseColor("#FFEE93"));
                break;
            }
            default: {
                holder.itemView.setBackgroundColor(Color.parseColor("#ffffff"));
                holder.kitchenStatusIcon.setImageResource(R.mipmap.icon_empty_120);
            }
        }

        // The scrolling movement method is attached only when there is text, so a long description
        // can be scrolled inside the card.
        if (order.getDescription() == null || order.getDescription().isEmpty()) {
            holder.descriptionView.setText("");
        } else {
            holder.descriptionView.setText(order.getDescription());
            holder.descriptionView.setMovementMethod(new ScrollingMovementMethod());
        }
    }

    @Override
    public ReceiptViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.card_receiptlist, parent, false);
        return new ReceiptViewHolder(itemView);
    }

    /**
     * Replaces the whole list and rebinds every row, then compares the new statuses with the saved
     * ones. For example, a transaction that was ksWaiting and is now ksDone gets an alert, one
     * that stays ksDone does not, and one not seen before does not either.
     */
    void setOrders(ReceiptList orders) {
        this.orders = orders;
        this.notifyDataSetChanged();

        checkStateChanges(orders);
    }

    ReceiptList getOrders() {
        return orders;
    }

    ReceiptHeader getOrder(int position) {
        return orders.get(position);
    }

    /**
     * Finds the row by receipt id and pos id, replaces only the first match and rebinds that row.
     * A receipt with no match is ignored, not added. Status alerts are not raised here.
     */
    public void updateOrder(ReceiptHeader receipt) {
        for (int i = 0; i < orders.size(); i++) {
            final ReceiptHeader existReceipt = orders.get(i);
            if (existReceipt.getReceiptId() == receipt.getReceiptId()
                    && existReceipt.getPosId() == receipt.getPosId())
            {
                orders.getItems().set(i, receipt);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Changes the status in place on the matching row and alerts only on a move into done or
     * partial done. For example, ksWaiting to ksPartialDone and ksPartialDone to ksDone both
     * alert, while ksDone to ksDone does not.
     */
    public void updateOrderState(int receiptId, int posId, Receipt.KitchenOrderStatus status) {
        ReceiptHeader r;
        Receipt.KitchenOrderStatus oldStatus;
        for (int i = 0; i < orders.size(); i++) {
            r = orders.get(i);
            oldStatus = r.getKosStatus();
            if (r.getReceiptId() == receiptId && r.getPosId() == posId) {
                // oldStatus was read before this setter runs; reading it afterwards would make
                // every change look like no change, and no alert would fire.
                r.setKosStatus(status);
                notifyItemChanged(i);

                if (status == Receipt.KitchenOrderStatus.ksDone && oldStatus != Receipt.KitchenOrderStatus.ksDone ||
                        status == Receipt.KitchenOrderStatus.ksPartialDone && oldStatus != Receipt.KitchenOrderStatus.ksPartialDone
                        ) {
                    notifyOrderReady(r);
                }
                break;
            }
        }
    }

    /**
     * Applies updateOrder to each given header, so only rows already in the list change, and no
     * alerts or saved statuses are touched.
     */
    public void updateOrders(ReceiptList orders) {
        for (ReceiptHeader order: orders.getItems()) {
            updateOrder(order);
        }
    }

    /**
     * Clearing first means only transactions in the latest list are remembered. ConcurrentHashMap
     * rejects null keys and values, so each receipt needs a non-null transaction UUID and status.
     */
    private void updateStates(ReceiptList list) {
        errors.clear();
        for (int i =0; i < list.size(); i++) {
            final ReceiptHeader receipt = list.get(i);
            errors.put(receipt.getTransactionUuid(), receipt.getKosStatus());
        }
    }

    /**
     * Must compare before updateStates overwrites the saved statuses; otherwise old and new would
     * always match and no alert would fire.
     */
    private void checkStateChanges(ReceiptList newList) {
        ReceiptHeader receipt;
        Receipt.KitchenOrderStatus oldStatus;
        Receipt.KitchenOrderStatus newStatus;

        for (int i = 0; i < newList.size(); i++) {
            receipt = newList.get(i);
            oldStatus = errors.get(receipt.getTransactionUuid());
            if (oldStatus == null)
                continue;
            newStatus = receipt.getKosStatus();

            if (newStatus == Receipt.KitchenOrderStatus.ksDone && oldStatus != Receipt.KitchenOrderStatus.ksDone ||
                    newStatus == Receipt.KitchenOrderStatus.ksPartialDone && oldStatus != Receipt.KitchenOrderStatus.ksPartialDone
            ) {
                notifyOrderReady(receipt);
            }
        }

        updateStates(newList);
    }

    @Override
    public int getItemCount() {
        return this.orders.size();
    }
}
