/*
 * Lets the user choose and adjust the lines of a product set handed over through SessionHolder,
 * then commits them to the selected receipt item. onViewCreated takes the set from SessionHolder,
 * applies it to the app session, calls reject(), and binds the set to a GastrosetAdapter. A tap
 * toggles a line's selection, and a long press on a selected line opens a popup that raises or
 * lowers its quantity. Every change goes through updateTotal, which refreshes the list, the total
 * and the OK button. OK runs editProduct, which accepts the set, puts the item back on its
 * receipt, offers an undo that reopens this fragment, and navigates back.
 */
package pl.com.galnolix.android.androbonownik.gastroset.adapter;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.data.DataException;
import app.decimal.Decimals;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.application.AndroBaseApp;
import pl.com.galnolix.android.androbonownik.receipt.Receipt;
import pl.com.galnolix.android.androbonownik.receipt.ReceiptItem;
import pl.com.galnolix.android.androbonownik.order.OptionNode;
import pl.com.galnolix.android.androbonownik.order.OrderLine;
import pl.com.galnolix.android.androbonownik.order.ProductSet;
import pl.com.galnolix.android.androbonownik.ui.activities.BaseActivity;
import pl.com.galnolix.android.commonui.RecyclerTouchListener;

public class GastrosetFragment extends ProductBaseFragment {

	private ProductSet gastroSet;
	private GastrosetAdapter adapter;
	private TextView totalView;
	private FloatingActionButton okButton;

	/**
	 * Adds one to the line's effective quantity and stores the result as its edited quantity, so a
	 * line at 2 becomes 3; the total and the OK state are then recomputed.
	 */
	private void addQuantity(OrderLine line) {
		line.setEditedQuantity(line.getEffectiveQuantity().add2(Decimals.ONE));
		updateTotal();
	}

	/**
	 * Nothing here stops the quantity from reaching zero or going below it; updateTotal then
	 * leaves OK disabled while the set total is not positive.
	 */
	private void subQuantity(OrderLine line) {
		line.setEditedQuantity(line.getEffectiveQuantity().subtract(Decimals.ONE));
		updateTotal();
	}

	/**
	 * The OK handler calls accept() on the set before it touches the receipt. The item is added
	 * back only if it is not already among the receipt's non-deleted items, which keeps it from
	 * being listed twice.
	 */
	private void editProduct(View view) {
		ReceiptItem item = SessionHolder.getInstance().selectedItem;
		gastroSet.accept();
		Receipt order = item.getOwner();
		if (!order.getNonDeletedItems().contains(item)) {
			order.addItem(item);
		}

		if (item.getProduct().getGastroAttribs() != null && item.getProduct().getGastroAttribs().length != 0) {
			chooseAttributes(item);
		}

		if (getActivity() != null && getActivity() instanceof BaseActivity) {
			final BaseActivity activity = (BaseActivity) getActivity();
			activity.showUndo(item.getProduct().getName(), R.string.edit_caps);
			// The undo action reopens this fragment on the item's own set, but it is refused with
			// a warning unless the item's quantity is exactly one.
			activity.setUndoClickListener(v -> {
				if (item.getQuantity().compareTo2(Decimals.ONE) != 0) {
					AndroBaseApp.getProvider().showWarning(activity,
							R.string.fragment_receiptitems_cannoteditgastro_causequantitychanged);
					return;
				}

				SessionHolder holder = SessionHolder.getInstance();
				holder.selectedItem = item;

				if (item.getQuantity().compareTo2(Decimals.ONE) != 0) {
					for (OrderLine line: item.getGastroSet().getSelectedLines()) {
						line.setEditedQuantity(line.getEffectiveQuantity().divide(item.getQuantity(), 4));
					}
				}

				// The new fragment reads holder.gastroSet in onViewCreated, so it has to be stored
				// before the transaction is committed.
				holder.gastroSet = item.getGastroSet();
				activity.getSupportFragmentManager()
					.beginTransaction()
					.setCustomAnimations(R.anim.fadein, R.anim.fadeout)
					.replace(R.id.content_frame, new GastrosetFragment(), GastrosetFragment.class.getName())
					.addToBackStack(GastrosetFragment.class.getName())
					.commit();
			});
		}
		
		// Back navigation leaves this screen, which in turn leads to onDetach.
		if (getActivity() != null) {
			getActivity().onBackPressed();
		}
	}

	@SuppressLint("SetTextI18n")
	private void updateTotal() {
		adapter.notifyDataSetChanged();
		totalView.setText(gastroSet.getTotalPrice().format("0.00 ") + TAppAndroBiller.getInstance().getCurrencySymbol());
		okButton.setEnabled(gastroSet.needsSelection() && gastroSet.getTotalPrice().isPositive());
		okButton.setBackgroundTintList(ColorStateList.valueOf(
				okButton.isEnabled() ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.grey)));
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// The caller must fill SessionHolder.gastroSet before this fragment is shown, because
		// everything below reads it.
		gastroSet = SessionHolder.getInstance().gastroSet;

		// A DataException is reported to the user but does not stop setup; reject() still runs
		// afterwards.
		try {
			gastroSet.applyGastroSet(TAppAndroBiller.getInstance().getSession());
		} catch (DataException e) {
			AndroBaseApp.getProvider().showException(getActivity(), R.string.app_err_DatabaseError, e);
		}
		gastroSet.reject();

		adapter = new GastrosetAdapter(gastroSet);
		RecyclerView listView = view.findViewById(R.id.listGastroElements);
		listView.setLayoutManager(new LinearLayoutManager(getContext()));
		listView.setItemAnimator(new DefaultItemAnimator());
		listView.setAdapter(adapter);

		listView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), listView,
				new RecyclerTouchListener.ItemClickListener() {
					@Override
					public void onItemClick(View view, int position) {
						OptionNode node = adapter.getItem(position);
						// Only OrderLine rows react to taps; any other option node in the list is
						// ignored.
						if (!(node instanceof OrderLine)) return;
						OrderLine line = (OrderLine) node;
						line.setSelected(!line.isSelected());
						updateTotal();
					}

					@Override
					public void onItemLongClick(View view, int position) {
						OptionNode node = adapter.getItem(position);
						if (!(node instanceof OrderLine)) return;
						OrderLine line = (OrderLine) node;
						// The quantity menu opens only for lines that are already selected.
						if (!line.isSelected()) return;
						PopupMenu popup = new PopupMenu(view.getContext(), view);
						popup.inflate(R.menu.popup_gastroset_product);
						popup.setOnMenuItemClickListener(item -> handleMenuItem(line, item));
						popup.show();
					}

					// Returns true only for the two quantity actions; any other menu id is left
					// unhandled.
					private boolean handleMenuItem(OrderLine line, MenuItem item) {
						switch (item.getItemId()) {
							case R.id.menu_gastroset_product_addQuantity:
								addQuantity(line);
								return true;
							case R.id.menu_gastroset_product_subQuantity:
								subQuantity(line);
								return true;
						}
						return false;
					}
				}
		));

		// okButton was assigned in onCreateView, which the fragment lifecycle runs before
		// onViewCreated.
		okButton.setOnClickListener(this::editProduct);
		updateTotal();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAppAndroBiller.openBaseActivityIfNotReady(getActivity());
		if (getActivity() != null) {
			((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_activity_gastroset));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The total view and the OK button are cached here because updateTotal uses them on every
		// change.
		View view = inflater.inflate(R.layout.fragment_gastroset, container, false);
		totalView = view.findViewById(R.id.fragment_gastroset_sale_tvTotal);
		okButton = view.findViewById(R.id.fragment_gastroset_sale_btnOk);
		return view;
	}

	@Override
	public void onDestroyView() {
		// Whatever undo state BaseActivity saved is restored when this view goes away.
		if (getActivity() != null && getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).restoreUndo();
		}
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		// This runs on every onDetach, including after OK has already called accept().
		gastroSet.reject();
		super.onDetach();
	}
}
