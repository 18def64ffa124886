/*
 * Shows the current operator's active frozen receipts in a list, lets the user create a new
 * receipt or open an existing one for editing, and resends receipts whose kitchen or server
 * delivery failed. The list first loads on a BackgroundTask in onViewCreated, which builds the
 * adapter. After that, a periodic thread reloads the same query, compares it with the adapter's
 * rows and pushes any changes to the UI thread. Opening, creating and sending run on worker
 * threads and hop back with runOnUiThread for dialogs and fragment transactions. Send actions
 * pause the application's sync first, and their finally blocks or the fragment's onStop and
 * onDestroy resume it.
 */
package pl.com.galnolix.android.androbonownik.gastroset.adapter;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;

import app.data.DataException;
import app.data.DataRepository;
import app.data.PosEntity;
import app.data.ReceiptFilter;
import app.gastro.set.Operator;
import app.dialog.BaseApplication;
import app.dialog.LoadingDialog;
import app.ui.progress.DialogReporter;
import app.ui.progress.ProgressDialogReporter;
import app.sync.SyncTimes;
import resource.callback.ExtendedCallback;
import order.type.OrderType;
import pl.com.galnolix.utils.threads.PeriodicTask;
import app.datetime.CalendarDate;

import pl.com.galnolix.android.androbonownik.BackgroundTask;
import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.application.AndroBaseApp;
import pl.com.galnolix.android.androbonownik.database.DataExchangeStore;
import pl.com.galnolix.android.androbonownik.kitchen.KitchenConnection;
import pl.com.galnolix.android.androbonownik.receipt.Receipt;
import pl.com.galnolix.android.androbonownik.receipt.ReceiptHeader;
import pl.com.galnolix.android.androbonownik.receipt.ReceiptList;
import pl.com.galnolix.android.androbonownik.ui.activities.BaseActivity;
import pl.com.galnolix.android.androbonownik.ui.dialogs.ErrorListDialog;
import pl.com.galnolix.android.androbonownik.ui.dialogs.TableNumberDialog;
import pl.com.galnolix.android.commonui.RecyclerTouchListener;

@SuppressWarnings("TypeMayBeWeakened")
public class ReceiptListFragment extends Fragment {


	/**
	 * Periodic worker that reloads the list in the background. It is built paused, its thread is
	 * started in onCreate, and it does no work until onResume unpauses it; onPause pauses it again
	 * and onDestroy stops it.
	 */
	private class RefreshRunnable extends PeriodicTask {

		RefreshRunnable() {
			// 2000 is the period passed to PeriodicTask, which sets how often onTick fires.
			super(2000);
			this.setPaused(true);
		}

		@Override
		protected void onTick() {
			refreshReceiptsInBackground();
		}
	}

	/**
	 * Returns true, after showing a warning, only when an operator is logged in and the database
	 * reports no open shift for that operator. With no operator, or when the shift lookup throws
	 * DataException, it logs the error and returns false, so callers carry on as if the shift were
	 * open.
	 */
	private boolean isShiftClosedWarning() {

	    try {
	        TAppAndroBiller app = TAppAndroBiller.getInstance();
	        final Operator operator = app.getCurrentOperator();
		    if (operator != null && app.getDatabase2().hasNoOpenShift(operator.getOperatorId())) {
			    AndroBaseApp.getProvider().showWarning(
					    this.getActivity(),
					    R.string.fragment_receiptlist_cannotCreateNewReceiptDueToClosedShift);
			    return true;
		    }
		} catch (DataException exception) {
		    BaseApplication.getLogger().log(Level.SEVERE, exception.getMessage(), exception);
	    }
		return false;
	}

	/**
	 * Starts new-receipt creation from either the empty-list text or the floating button. The flow
	 * moves between threads: count frozen receipts in the background, check the license and shift
	 * on the result, read the order-type setting on a plain thread, show the table dialog on the
	 * UI thread, wait for its answer on another plain thread, then open the product screen on the
	 * UI thread.
	 */
	private class NewReceiptClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			new BackgroundTask<>(getActivity(), new BackgroundTask.Callback2<Integer>() {

				private boolean isAskForOrderType() {
					try {
						// Only the exact config value "1" turns on the order-type question; a
						// missing value, any other value or a read error means it is not asked.
						return "1".equals(TAppAndroBiller.getInstance().getDatabase2().getConfigValue("Application", "GastroAskForOrderType"));
					} catch (DataException e) {
						BaseApplication.getLogger().log(Level.WARNING, e.getMessage(), e);
					}
					return false;
				}

				// Runs on the UI thread because it commits a fragment transaction. Takeaway orders
				// always get table number 0, whatever the dialog returned. Any failure while
				// setting up the receipt or switching screens is shown to the user and logged, and
				// the screen stays on the list.
				private void createNewReceipt(TableNumberDialog tableDialog, int tableNo) {
					try {
						if (tableDialog.getOrderType() == OrderType.TAKEAWAY) {
							TAppAndroBiller.getInstance().setTableNumber(0);
						}
						else {
							TAppAndroBiller.getInstance().setTableNumber(tableNo);
						}
						TAppAndroBiller.getInstance().getCurrentReceipt().setDiningOption(tableDialog.getOrderType());
						TAppAndroBiller.getInstance().getCurrentReceipt().setPeopleAtTable(tableDialog.getPeopleCount());

						final Bundle bundle = new Bundle();
						// The "NewReceipt" flag tells ProductParentFragment that it is starting a
						// new receipt rather than editing the one loaded by the receipt click
						// path.
						bundle.putBoolean("NewReceipt", true);
						Fragment fragment = new ProductParentFragment();
						fragment.setArguments(bundle);
						getActivity()
								.getSupportFragmentManager()
								.beginTransaction()
								.setCustomAnimations(
										R.anim.fadein,
										R.anim.fadeout,
										R.anim.fadein,
										R.anim.fadeout)
								.replace(R.id.content_frame,
										fragment, ProductParentFragment.class.getName())
								.addToBackStack(ProductParentFragment.class.getName())
								.commit();
					} catch (Exception exception) {
						AndroBaseApp.getProvider().showException(ReceiptListFragment.this.getActivity(),
								R.string.fragment_receiptlist_cannotCreateNewReceipt, exception);
						BaseApplication.getLogger().log(Level.WARNING, exception.getMessage(), exception);
					}
				}

				// Runs on its own thread because waitForResult blocks until the dialog closes. A
				// negative table number is accepted only for takeaway orders. Nothing happens if
				// the fragment is no longer attached to an activity.
				private void onParametersChosen(TableNumberDialog tableDialog) {
					final int tableNo = tableDialog.waitForResult();
					if ((tableNo >= 0 || tableDialog.getOrderType() == OrderType.TAKEAWAY) && getActivity() != null) {
						getActivity().runOnUiThread(() -> createNewReceipt(tableDialog, tableNo));
					}
				}

				// Must run on the UI thread because it builds a dialog. highlightedIds holds the
				// table numbers read in onCreate.
				private void showReceiptParameters(boolean isAskForOrderType) {
					try {
						final TableNumberDialog tableDialog = TableNumberDialog.create(
								highlightedIds, ReceiptListFragment.this.getActivity(), true, isAskForOrderType, TAppAndroBiller.getInstance().isPeopleAtTableRequired(),
								R.string.receipt_parameters);
						// The wait for the dialog's answer is moved to a separate thread so the UI
						// thread stays free while the user fills in the dialog.
						new Thread(() -> onParametersChosen(tableDialog), "ReceiptListFragment.NewReceipt").start();

					} catch (Exception exception) {
						AndroBaseApp.getProvider().showException(ReceiptListFragment.this.getActivity(),
								R.string.fragment_receiptlist_cannotOpenReceipt, exception);
						BaseApplication.getLogger().log(Level.WARNING, exception.getMessage(), exception);
					}
				}

				// Called from a plain thread so that the config read in isAskForOrderType stays
				// off the UI thread; only showing the dialog is posted back.
				private void checkAndShowParameters() {
					final boolean isAskForOrderType = isAskForOrderType();
					ReceiptListFragment.this.requireActivity().runOnUiThread(() -> showReceiptParameters(isAskForOrderType));
				}

				@Override
				public Integer compute() throws DataException {
					try {
						return TAppAndroBiller.getInstance().getDatabase2().countReceipts(null, true, DataRepository.DocumentType.dtFrozenReceipt);
					} catch (DataException exception) {
						BaseApplication.getLogger().log(Level.SEVERE, exception.getMessage(), exception);
						throw exception;
					}
				}

				@Override
				public void onResult(Integer receiptId) {
					if (receiptId != null && !isShiftClosedWarning()) {
						if (!TAppAndroBiller.getInstance().getLicense().isLicensed() && receiptId >= 5) {
							AndroBaseApp.getProvider().showWarning(
									getActivity(),
									R.string.fragment_receiptlist_cannotCreateNewReceiptDueToSerialCondition);
							return;
						}
						new Thread(() -> checkAndShowParameters()).start();
					}
				}
			}, R.string.fragment_receiptlist_CreatingNewReceipt).startTask();
		}
	}

	/**
	 * Wraps loadReceipts with a single receipt-id filter; the operator, frozen-type and active
	 * filters are still added, so a receipt that fails any of them gives an empty result.
	 */
	private ReceiptList loadReceipt(int receiptId) throws DataException {
		final ArrayList<ReceiptFilter> filters = new ArrayList<>();
		filters.add(ReceiptFilter.byReceiptId(receiptId));
		return loadReceipts(filters);
	}

	/**
	 * Adds filters to the list it receives, so callers pass a fresh list. When no operator is
	 * logged in the operator filter is left out and receipts of all operators match.
	 */
	private ReceiptList loadReceipts(ArrayList<ReceiptFilter> filters) throws DataException {

		// dodaj kryterium - identyfikator operatora
		final Operator operator = TAppAndroBiller.getInstance().getCurrentOperator();
		if (operator != null)
			filters.add(ReceiptFilter.byOperatorId(operator.getOperatorId()));
		// dodaj kryterium - tylko te co nie wysłane
		filters.add(ReceiptFilter.byDocType(DataRepository.DocumentType.dtFrozenReceipt));
		filters.add(ReceiptFilter.byActive(true));

		return TAppAndroBiller.getInstance().getDatabase2().queryReceipts(filters.toArray(new ReceiptFilter[0]));
	}

	/**
	 * Handles taps on list rows. A tap either opens the receipt for editing or, for rows with a
	 * failed delivery status, offers a popup to resend. A long press offers the send actions for
	 * rows with no error status.
	 */
	private class ReceiptClickListener implements RecyclerTouchListener.ItemClickListener {

		/**
		 * Shows the loading dialog on the calling UI thread and then runs the load and edit-flag
		 * exchange on a new thread named after the same string.
		 */
		private void openReceiptEditor(ReceiptHeader order) {
			LoadingDialog dlgProgress = new LoadingDialog(requireActivity());
			dlgProgress.setTitle(R.string.fragment_receiptlist_receiptOpening);
			dlgProgress.show();

			final ExtendedCallback reporter = new DialogReporter(dlgProgress, requireActivity());
			new Thread(() -> openReceiptInBackground(reporter, order), getString(R.string.fragment_receiptlist_receiptOpening))
					.start();
		}

		/**
		 * Runs on a worker thread. It loads the full receipt and opens it only when it is active
		 * and getConnectedIds is empty; a non-empty list raises an error that the catch block
		 * shows. A null receipt or a closed shift ends the method quietly. The finally block
		 * always releases the progress dialog and resumes sync, even on Throwable.
		 */
		private void openReceiptInBackground(@NonNull ExtendedCallback reporter, ReceiptHeader order) {

			try {
				reporter.onMessage(getString(R.string.fragment_receiptlist_receiptOpening));
				final Receipt currentReceipt = TAppAndroBiller.getInstance().getDatabase2().loadReceipt(order.getReceiptId(), order.getPosId());
				if (currentReceipt != null && !isShiftClosedWarning()) {
					if (!currentReceipt.isActive()) {
						AndroBaseApp.getProvider().showAlertText(
								ReceiptListFragment.this.getActivity(),
								getString(R.string.app_attention),
								getString(R.string.cannot_open_receipt_inactive, currentReceipt.getKitchenOrderLabel()));
						BaseApplication.getLogger().logMessage(Level.INFO,
								getString(R.string.cannot_open_receipt_inactive, currentReceipt.getKitchenOrderLabel()) +
										", ReceiptId: " + currentReceipt.getReceiptId() + ", PosId: " + currentReceipt.getPosId());
					} else if (currentReceipt.getConnectedIds().size() == 0) {
						sendOrOpenReceipt(currentReceipt, reporter);
					} else {
						throw new Exception(getString(R.string.fragment_receiptlist_cannotOpenReceiptNotExistedProductIds));
					}
				}
			} catch (Throwable exception) {
				BaseApplication.getLogger().log(Level.SEVERE, exception.getMessage(), exception);
				AndroBaseApp.getProvider().showErrorWithCause(ReceiptListFragment.this.getActivity(),
						getString(R.string.alertUi_error),
						getString(R.string.fragment_receiptlist_cannotOpenReceipt), exception);
			} finally {
				reporter.release();
				TAppAndroBiller.getInstance().setSyncPaused(false);
			}
		}

		/**
		 * Makes the receipt the application's current one before the product screen is created, so
		 * that screen finds it; this runs on the UI thread through openReceiptOnUi.
		 */
		private void openReceiptFragment(Receipt currentReceipt) {
			TAppAndroBiller.getInstance().setCurrentReceipt(currentReceipt);
			requireActivity().getSupportFragmentManager()
					.beginTransaction()
					.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
					.replace(R.id.content_frame,
							new ProductParentFragment(), ProductParentFragment.class.getName())
					.addToBackStack(ProductParentFragment.class.getName())
					.commit();
		}

		/**
		 * Menu handler for rows whose server delivery failed. Returns true only for the two items
		 * it handles, so any other item falls through to default popup handling.
		 */
		private boolean handleSendToAllMenu(final ReceiptHeader order, MenuItem menuItem) {
			if (menuItem.getItemId() == R.id.menu_receiptlist_sendToAll) {
				// Sync is paused before the worker starts, and SendToAllRunnable resumes it in its
				// finally block.
				TAppAndroBiller.getInstance().setSyncPaused(true);
				final Thread thread = new Thread(new SendToAllRunnable(order),
						"ReceiptListFragment.TSendToKitchenRunnable");
				thread.start();
				return true;
			} else if (menuItem.getItemId() == R.id.menu_receiptlist_editReceipt) {
				openReceiptEditor(order);
				return true;
			}
			return false;
		}

		/**
		 * Menu handler for rows whose kitchen delivery failed; it uses the same pause-then-thread
		 * pattern with SendToKitchenRunnable.
		 */
		private boolean handleKitchenMenu(final ReceiptHeader order, MenuItem menuItem) {
			if (menuItem.getItemId() == R.id.menu_receiptlist_sendToKitchen) {
				TAppAndroBiller.getInstance().setSyncPaused(true);
				final Thread thread = new Thread(new SendToKitchenRunnable(order),
						"ReceiptListFragment.TSendToKitchenRunnable");
				thread.start();
				return true;
			} else if (menuItem.getItemId() == R.id.menu_receiptlist_editReceipt) {
				openReceiptEditor(order);
				return true;
			}
			return false;
		}

		/**
		 * Long-press menu handler. Both send items pause sync and start a worker thread whose
		 * finally block resumes it; any other item returns false.
		 */
		private boolean handleGastronomMenu(final ReceiptHeader order, MenuItem menuItem) {
			if (menuItem.getItemId() == R.id.menu_receiptlist_sendToKitchen) {
				TAppAndroBiller.getInstance().setSyncPaused(true);
				final Thread thread = new Thread(new SendToKitchenRunnable(order),
						"ReceiptListFragment.TSendToKitchenRunnable");
				thread.start();
			} else if (menuItem.getItemId() == R.id.menu_receiptlist_sendToGastronom) {
				TAppAndroBiller.getInstance().setSyncPaused(true);
				final Thread thread = new Thread(new SendToGastronomRunnable(order),
						"ReceiptListFragment.TSendToGastronomRunnable");
				thread.start();
			}
			else {
				return false;
			}
			return true;
		}

		private void showGastronomWarning() {
			AndroBaseApp.getProvider().showNotice(
					ReceiptListFragment.this.requireActivity(),
					R.string.app_connection_gastronom_warning
			);
		}

		private void showEditConflictMessage() {
			AndroBaseApp.getProvider().showInfo(
					ReceiptListFragment.this.requireActivity(),
					R.string.alertUi_info,
					R.string.app_edit_flag_conflict_last_update
			);
		}

		private void showBeingEditedMessage(String posTitle, String posNo) {
			AndroBaseApp.getProvider().showAlertText(ReceiptListFragment.this.requireActivity(), getString(R.string.alertUi_info), getString(R.string.receipt_is_being_edited, posTitle, posNo));
		}

		private void openReceiptOnUi(final Receipt currentReceipt) {
			ReceiptListFragment.this.requireActivity().runOnUiThread(() -> openReceiptFragment(currentReceipt));
		}

		/**
		 * Before opening, the receipt is marked as being edited on the server by sending an edit
		 * flag with the last receipt-import sync time. That step is skipped, and the receipt opens
		 * directly, only when the status is ksErrorGastroConnection and nextKitchenOrderNo(false)
		 * returns 0. On CONFLICT the receipts are synced from the server, the receipt is reloaded
		 * and checked again, and the flag is sent a second time. Any result other than SUCCESS,
		 * after at most two attempts, shows a message and leaves the receipt closed.
		 */
		private void sendOrOpenReceipt(Receipt currentReceipt, final ExtendedCallback reporter) throws Exception {
			if (currentReceipt.getKitchenOrderStatus() != Receipt.KitchenOrderStatus.ksErrorGastroConnection ||
					currentReceipt.nextKitchenOrderNo(false) != 0) {
				// wyślij edycyjną status
				SyncTimes receiptsSyncTime = new SyncTimes(
						new DataExchangeStore(TAppAndroBiller.getInstance().getDatabase2())
				);

				// Example: a receipt in any status other than ksErrorGastroConnection always takes
				// this path, even when nextKitchenOrderNo(false) is 0, because the condition is an
				// OR.
				TAppAndroBiller.EditFlagResult result = sendReceipt(
						currentReceipt.getReceiptId(),
						currentReceipt.getPosId(),
						true,
						receiptsSyncTime.loadTime(SyncTimes.SyncKey.t12_ReceiptsImport));
				if (result == TAppAndroBiller.EditFlagResult.CONFLICT) {
					// ktoś wyprzedził w edycji paragonu -> pobierz wszystkie paragony
					TAppAndroBiller.getInstance().syncReceiptsFromServer(
							TAppAndroBiller.getInstance().getPreferences(),
							reporter);
					// The sync may have replaced or deactivated the receipt, so it is reloaded,
					// and the same null, shift, active and connected-id checks as the first open
					// are applied again.
					currentReceipt = TAppAndroBiller.getInstance().getDatabase2().loadReceipt(
							currentReceipt.getReceiptId(),
							currentReceipt.getPosId());
					if (currentReceipt == null || isShiftClosedWarning()) {
						return;
					}
					if (!currentReceipt.isActive()) {
						AndroBaseApp.getProvider().showAlertText(
								ReceiptListFragment.this.getActivity(),
								getString(R.string.app_attention),
								getString(R.string.cannot_open_receipt_inactive, currentReceipt.getKitchenOrderLabel()));
						BaseApplication.getLogger().logMessage(Level.INFO,
								getString(R.string.cannot_open_receipt_inactive) +
										", ReceiptId: " + currentReceipt.getReceiptId() + ", PosId: " + currentReceipt.getPosId());
						return;
					}
					if (currentReceipt.getConnectedIds().size() != 0) {
						throw new Exception(getString(R.string.fragment_receiptlist_cannotOpenReceiptNotExistedProductIds));
					}

					// wyślij ponownie żeby rozpocząć edycję
					result = sendReceipt(
							currentReceipt.getReceiptId(),
							currentReceipt.getPosId(),
							true,
							receiptsSyncTime.loadTime(SyncTimes.SyncKey.t12_ReceiptsImport));
				}
				// The result here is from the second send when the first one conflicted. CONFLICT
				// at this point means the retry failed too.
				if (result != TAppAndroBiller.EditFlagResult.SUCCESS) {
					if (result == TAppAndroBiller.EditFlagResult.NO_CONNECTION) {
						requireActivity().runOnUiThread(this::showGastronomWarning);
					}
					else if (result == TAppAndroBiller.EditFlagResult.CONFLICT){
						requireActivity().runOnUiThread(this::showEditConflictMessage);
					}
					else {
						// For any other failure, showSendError asks who holds the edit flag and
						// tells the user which device is editing the receipt.
						showSendError(currentReceipt.getReceiptId(), currentReceipt.getPosId());
					}
					return;
				}
			}
			openReceiptOnUi(currentReceipt);
		}

		private TAppAndroBiller.EditFlagResult sendReceipt(int receiptId, int posId, boolean editFlag, CalendarDate lastSyncTime) {
			return TAppAndroBiller.getInstance().sendEditFlag(
					receiptId,
					posId,
					editFlag,
					lastSyncTime
			);
		}

		/**
		 * Looks up the device holding the edit flag; a null id shows nothing. A device of type 5
		 * shows its number through toColumnLabel under the title "Bonownik", and any other type
		 * shows the plain number under "Pos". A failed device lookup is only logged.
		 */
		private void showSendError(int receiptId, int posId) {
			final Integer posEntityId = TAppAndroBiller.getInstance().fetchEditFlag(receiptId, posId);
			if (posEntityId != null) {
				try {
					PosEntity receiptPos = TAppAndroBiller.getInstance().getDatabase2().loadPos(posEntityId);
					String number, posTitle;
					if (receiptPos.getType() == 5) {
						number = TAppAndroBiller.toColumnLabel(receiptPos.getNumber());
						posTitle = "Bonownik";
					}
					else {
						number = Integer.toString(receiptPos.getNumber());
						posTitle = "Pos";
					}
					// The strings are copied into final locals so the UI-thread lambda can capture
					// them.
					final String finalNumber = number;
					final String finalPosTitle = posTitle;
					requireActivity().runOnUiThread(() -> showBeingEditedMessage(finalPosTitle, finalNumber));
				} catch (DataException e) {
					BaseApplication.getLogger().log(Level.SEVERE, e.getMessage(), e);
				}
			}
		}

		@Override
		public void onItemClick(View view, int position) {
			// Taps behave differently by status. A server-connection error offers "send to all" or
			// edit, a kitchen-connection error offers "send to kitchen" or edit, and any other
			// status opens the editor directly without a popup.
			final ReceiptHeader order = adapter.getOrder(position);
			if (order.getKosStatus() == Receipt.KitchenOrderStatus.ksErrorGastroConnection) {
				final PopupMenu popup = new PopupMenu(view.getContext(), view);
				popup.getMenuInflater().inflate(R.menu.popup_receiptlist, popup.getMenu());
				popup.getMenu().findItem(R.id.menu_receiptlist_sendToKitchen).setVisible(false);
				popup.getMenu().findItem(R.id.menu_receiptlist_sendToAll).setVisible(true);
				popup.getMenu().findItem(R.id.menu_receiptlist_sendToGastronom).setVisible(false);
				popup.getMenu().findItem(R.id.menu_receiptlist_editReceipt).setVisible(true);
				popup.setOnMenuItemClickListener(menuItem -> handleSendToAllMenu(order, menuItem));
				popup.show();
			} else if (order.getKosStatus() == Receipt.KitchenOrderStatus.ksErrorKitchenConnection) {
				final PopupMenu popup = new PopupMenu(view.getContext(), view);
				popup.getMenuInflater().inflate(R.menu.popup_receiptlist, popup.getMenu());
				popup.getMenu().findItem(R.id.menu_receiptlist_sendToKitchen).setVisible(true);
				popup.getMenu().findItem(R.id.menu_receiptlist_sendToAll).setVisible(false);
				popup.getMenu().findItem(R.id.menu_receiptlist_sendToGastronom).setVisible(false);
				popup.getMenu().findItem(R.id.menu_receiptlist_editReceipt).setVisible(true);
				popup.setOnMenuItemClickListener(menuItem -> handleKitchenMenu(order, menuItem));
				popup.show();
			} else {
				openReceiptEditor(order);
				return;
			}
		}

		@Override
		public void onItemLongClick(View view, int position) {
			// Long presses are ignored for rows in either error status. Other rows get a popup
			// where "send to kitchen" is visible only when either kitchen preference is on; the
			// send-to-server item keeps its visibility from the menu resource.
			final ReceiptHeader order = ReceiptListFragment.this.adapter.getOrder(position);
			if (order.getKosStatus() == Receipt.KitchenOrderStatus.ksErrorGastroConnection ||
					order.getKosStatus() == Receipt.KitchenOrderStatus.ksErrorKitchenConnection) {
				// ignoruj
			} else {
				final PopupMenu popup = new PopupMenu(view.getContext(), view);
				popup.getMenuInflater().inflate(R.menu.popup_receiptlist, popup.getMenu());
				popup.getMenu().findItem(R.id.menu_receiptlist_sendToAll).setVisible(false);
				popup.getMenu().findItem(R.id.menu_receiptlist_editReceipt).setVisible(false);
				popup.getMenu().findItem(R.id.menu_receiptlist_sendToKitchen).setVisible(
						ReceiptListFragment.this.prefs.getBoolean("pl.com.galnolix.android.androbiller.kitchenActive", false) ||
								ReceiptListFragment.this.prefs.getBoolean("pl.com.galnolix.android.androbiller.kitchenFiscalActive", false));
				popup.setOnMenuItemClickListener(menuItem -> handleGastronomMenu(order, menuItem));
				popup.show();
			}
		}
	}

	/**
	 * Application preferences, read once in onCreate, for the long-press menu.
	 */
	private SharedPreferences prefs;
	private TextView noDataView;
	private RecyclerView recyclerView;
	/**
	 * Volatile because it is assigned on the UI thread in onViewCreated's result callback but read
	 * on the refresh thread. It stays null until the first load finishes.
	 */
	private volatile ReceiptListAdapter adapter;
	private SwipeRefreshLayout swipeRefresh;
	private RefreshRunnable refreshRunnable = new RefreshRunnable();
	/**
	 * Table numbers read in onCreate, used to highlight rows and passed to the table dialog.
	 */
	private List<Integer> highlightedIds = null;
	private boolean blinkOnNew = false;

	/**
	 * Sends one receipt to the server again. The constructor runs on the UI thread inside the menu
	 * handler, which is why it can build and show the spinner dialog there, while run works on the
	 * worker thread.
	 */
	private class SendToGastronomRunnable implements Runnable {

		private final ProgressDialogReporter reporter;
		private final ReceiptHeader order;

		SendToGastronomRunnable(ReceiptHeader order) {
			this.order = order;

			final ProgressDialog progressDialog = new ProgressDialog(ReceiptListFragment.this.getActivity());
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();

			this.reporter = new ProgressDialogReporter(progressDialog, ReceiptListFragment.this.getActivity());
		}

		@Override
		public void run() {

			try {
				reporter.onMessage(getString(R.string.app_receiptSendingToGastronom));
				final Receipt currentReceipt = TAppAndroBiller.getInstance().getDatabase2().loadReceipt(order.getReceiptId(), order.getPosId());
				// The status is reset to ksWaiting before prepareRestReceipt so the receipt is
				// queued for another send.
				currentReceipt.setKitchenOrderStatus(Receipt.KitchenOrderStatus.ksWaiting);
				TAppAndroBiller.getInstance().prepareRestReceipt(currentReceipt, true);
			} catch (Exception exception) {
				BaseApplication.getLogger().log(Level.SEVERE, exception.getMessage(), exception);
				AndroBaseApp.getProvider().showErrorWithCause(ReceiptListFragment.this.getActivity(),
						getString(R.string.alertUi_error), Thread.currentThread().getName(), exception);
			} finally {
				reporter.release();
				TAppAndroBiller.getInstance().setSyncPaused(false);
			}
		}
	}

	/**
	 * Resends one receipt to the kitchen printer, with its progress dialog built on the UI thread
	 * in the constructor as in the gastro runnable.
	 */
	private class SendToKitchenRunnable implements Runnable {

		private final ProgressDialogReporter reporter;
		private final ReceiptHeader order;

		SendToKitchenRunnable(ReceiptHeader order) {
			this.order = order;

			final ProgressDialog progressDialog = new ProgressDialog(ReceiptListFragment.this.getActivity());
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();

			this.reporter = new ProgressDialogReporter(progressDialog, ReceiptListFragment.this.getActivity());
		}

		@Override
		public void run() {
			final KitchenConnection kitchenPrinter = TAppAndroBiller.getInstance().getKitchenPrinter();
			// With no kitchen printer configured there is nothing to send. The dialog is closed
			// and sync resumed here because this early return happens before the try block and its
			// finally.
			if (kitchenPrinter == null) {
				// nothing to send to; close the progress dialog and resume sync
				reporter.release();
				TAppAndroBiller.getInstance().setSyncPaused(false);
				return;
			}

			try {
				final Receipt currentReceipt = TAppAndroBiller.getInstance().getDatabase2().loadReceipt(order.getReceiptId(), order.getPosId());
				// Receipts already in ksDone are left alone. Otherwise the receipt is pushed, then
				// marked ksWaiting and saved through prepareRestReceipt.
				if (currentReceipt.getKitchenOrderStatus() != Receipt.KitchenOrderStatus.ksDone) {
					kitchenPrinter.pushToKitchen(currentReceipt, ReceiptListFragment.this.getActivity(),
							null, false,
							reporter);
					currentReceipt.setKitchenOrderStatus(Receipt.KitchenOrderStatus.ksWaiting);
					TAppAndroBiller.getInstance().prepareRestReceipt(currentReceipt, true);
				}
			} catch (Throwable exception) {
				BaseApplication.getLogger().log(Level.SEVERE, exception.getMessage(), exception);
				AndroBaseApp.getProvider().showErrorWithCause(ReceiptListFragment.this.getActivity(),
						getString(R.string.alertUi_error), Thread.currentThread().getName(), exception);
			}
			finally {
				reporter.release();
				TAppAndroBiller.getInstance().setSyncPaused(false);
			}
		}
	}

	/**
	 * Resends one receipt to both the server and, when a kitchen printer exists, the kitchen. The
	 * finally block also calls onSendFinished before releasing the dialog and resuming sync.
	 */
	private class SendToAllRunnable implements Runnable {

		private final ProgressDialogReporter reporter;
		private final ReceiptHeader order;

		SendToAllRunnable(ReceiptHeader order) {
			this.order = order;

			final ProgressDialog progressDialog = new ProgressDialog(ReceiptListFragment.this.getActivity());
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();

			this.reporter = new ProgressDialogReporter(progressDialog, ReceiptListFragment.this.getActivity());
		}

		@Override
		public void run() {
			try {
				reporter.onMessage(getString(R.string.app_receiptSendingToGastronom));
				final Receipt currentReceipt = TAppAndroBiller.getInstance().getDatabase2().loadReceipt(order.getReceiptId(), order.getPosId());
				// The receipt is first marked ksNotSent and passed to prepareRestReceipt for the
				// server, then pushed to the kitchen and set to ksWaiting with a second
				// prepareRestReceipt call.
				currentReceipt.setKitchenOrderStatus(Receipt.KitchenOrderStatus.ksNotSent);
				TAppAndroBiller.getInstance().prepareRestReceipt(currentReceipt, true);

				final KitchenConnection kitchenPrinter = TAppAndroBiller.getInstance().getKitchenPrinter();
				if (kitchenPrinter != null && currentReceipt.getKitchenOrderStatus() != Receipt.KitchenOrderStatus.ksDone) {
					kitchenPrinter.pushToKitchen(currentReceipt, ReceiptListFragment.this.getActivity(),
							null, false,
							reporter);
					currentReceipt.setKitchenOrderStatus(Receipt.KitchenOrderStatus.ksWaiting);
					TAppAndroBiller.getInstance().prepareRestReceipt(currentReceipt, true);
				}
			} catch (Exception exception) {
				BaseApplication.getLogger().log(Level.SEVERE, exception.getMessage(), exception);
				AndroBaseApp.getProvider().showErrorWithCause(ReceiptListFragment.this.getActivity(),
						getString(R.string.alertUi_error), Thread.currentThread().getName(), exception);
			}
			finally {
				TAppAndroBiller.getInstance().onSendFinished();
				reporter.release();
				TAppAndroBiller.getInstance().setSyncPaused(false);
			}
		}
	}

	/**
	 * Runs on the UI thread from a swipe. It starts a manual frozen-receipt sync, redraws the
	 * current rows, and always stops the swipe spinner, even when the adapter is not built yet.
	 */
	private void refreshReceipts() {
		TAppAndroBiller.getInstance().syncFrozenReceiptsManually(getActivity(), true);
		if (adapter != null)
			adapter.notifyDataSetChanged();
		swipeRefresh.setRefreshing(false);
	}

	private void onSwipeRefresh() {
		Objects.requireNonNull(getActivity()).runOnUiThread(this::refreshReceipts);
	}

	/**
	 * Handles the "update_receipt" fragment result. It reloads only the receipt whose id is in the
	 * bundle under "receiptId" and merges it into the adapter. Failures, including a null adapter,
	 * are only logged.
	 */
	private void onReceiptUpdated(String filterKey, Bundle result) {
		try {
			ReceiptList receiptList = loadReceipt(result.getInt("receiptId"));
			adapter.updateOrders(receiptList);
		} catch (Exception exception) {
			BaseApplication.getLogger().log(Level.WARNING, exception.getMessage(), exception);
		}
	}

	private void updateReceipts(ReceiptList receiptList) {
		adapter.setOrders(receiptList);
		updateEmptyView();
	}

	/**
	 * Rebuilds the toolbar menu so the error-log item follows the connection state, then clears
	 * the sync-pending flag so the refresh thread stops asking for this rebuild.
	 */
	private void refreshOptionsMenu() {
		getActivity().invalidateOptionsMenu();
		if (TAppAndroBiller.getInstance().isSyncPending()) {
			TAppAndroBiller.getInstance().setSyncPending(false);
		}
	}

	/**
	 * Compares two lists row by row in order, so the same receipts in a different order also count
	 * as a change. Example: old rows A,B and new rows B,A differ in transaction UUID at index 0
	 * and return true. Any exception during the comparison, such as a null field, also returns
	 * true so the list gets redrawn.
	 */
	private boolean isChanged(ReceiptList oldReceiptList, ReceiptList receiptList) {
		if (oldReceiptList.size() != receiptList.size()) return true;
		try {
			for (int i = 0; i < oldReceiptList.size(); ++i) {
				final ReceiptHeader oldReceipt = oldReceiptList.get(i);
				final ReceiptHeader receipt = receiptList.get(i);

				if (!oldReceipt.getTransactionUuid().equals(receipt.getTransactionUuid()))
					return true;
				if (oldReceipt.isActive() != receipt.isActive()) return true;
				if (oldReceipt.getKosStatus() != receipt.getKosStatus()) return true;
				if (oldReceipt.getGastroTableNo() != receipt.getGastroTableNo()) return true;
				if (!oldReceipt.getDescription().equals(receipt.getDescription())) return true;
				if (oldReceipt.getOperatorId() != receipt.getOperatorId()) return true;
				// Amounts are compared with compareTo rather than equals, so values that differ
				// only in scale are treated as equal.
				if (oldReceipt.getTotalBrutto().compareTo(receipt.getTotalBrutto()) != 0)
					return true;
				if (oldReceipt.getTotalToPay().compareTo(receipt.getTotalToPay()) != 0)
					return true;
				if (oldReceipt.getPosCount() != receipt.getPosCount()) return true;
				if (oldReceipt.getGastroOrderNo() != receipt.getGastroOrderNo()) return true;
			}
		} catch (Exception e) {
			BaseApplication.getLogger().log(Level.WARNING, "[TReceiptListRefreshRunnable.isChanged]", e);
			return true;
		}
		return false;
	}

	/**
	 * Swaps the list for the "no data" text when the adapter is empty; that text also starts a new
	 * receipt when tapped.
	 */
	private void updateEmptyView() {
		if (adapter.getItemCount() == 0) {
			recyclerView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		} else {
			recyclerView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
	}

	private void showReceipts(ReceiptList receiptList) {
		adapter.setOrders(receiptList);
		updateEmptyView();
	}

	/**
	 * The error-log item opens the application's message list and also logs a severe entry. The
	 * sync item starts the same manual frozen-receipt sync as a swipe.
	 */
	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.action_showErrorLog:
				ErrorListDialog.show(
						this,
						TAppAndroBiller.getInstance().getMessages());
				BaseApplication.getLogger().logMessage(Level.SEVERE, getString(R.string.error_check_remote_connection));
				return true;
			case R.id.action_syncReceipts:
				TAppAndroBiller.getInstance().syncFrozenReceiptsManually(getActivity(), true);
				return true;
			default:
				return super.onOptionsItemSelected(menuItem);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the background reload while the fragment is not in the foreground.
		this.refreshRunnable.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sends the user to the base activity when the application is not ready.
		TAppAndroBiller.openBaseActivityIfNotReady(getActivity());

		// Clearing the undo bar makes this list the base screen each time it resumes.
		if (getActivity() != null && getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).clearUndo();
			((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_fragment_receiptlist));
			((BaseActivity) getActivity()).setDrawerEnabled(true);
		}
		setHasOptionsMenu(true);
		// Unpausing here starts the periodic reload that onCreate left paused.
		refreshRunnable.setPaused(false);
	}

	@Override
	public void onStop() {
		// Resumes sync in case a send or open started from this screen left it paused.
		TAppAndroBiller.getInstance().setSyncPaused(false);
		super.onStop();
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		// The list starts without an adapter; it is set only after the first load finishes, which
		// is why refreshReceiptsInBackground and updateEmptyView-based paths depend on adapter
		// being non-null.
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		// zainicjuj listę paragonów
		new BackgroundTask<ReceiptList>(getActivity(), new BackgroundTask.Callback2<ReceiptList>() {

			@Override
			public ReceiptList compute() throws DataException {
				try {
					return loadReceipts(new ArrayList<>());
				}
				catch (DataException exception) {
					AndroBaseApp.getProvider().showErrorWithCause(ReceiptListFragment.this.getActivity(),
							getString(R.string.alertUi_error),
							getString(R.string.fragment_receiptlist_cannotCreateReceiptList), exception);
					BaseApplication.getLogger().log(Level.SEVERE, exception.getMessage(), exception);
					throw exception;
				}
			}

			@Override
			public void onResult(ReceiptList receiptList) {
				if (receiptList != null) {
					adapter = new ReceiptListAdapter(receiptList, highlightedIds, blinkOnNew, new ReceiptClickListener());
					TAppAndroBiller.getInstance().setOrderStatusListener(adapter);

					updateEmptyView();
					recyclerView.setAdapter(adapter);
				}
				TAppAndroBiller.getInstance().setSyncPaused(false);
			}
		}, R.string.fragment_receiptlist_loading).startTask();

		// The empty-list text acts as a second "new receipt" button next to the floating button.
		noDataView.setOnClickListener(new NewReceiptClickListener());

		// Registered with this fragment as lifecycle owner, so results are delivered only while
		// the fragment is at least started.
		getParentFragmentManager().setFragmentResultListener("update_receipt", this, (requestKey, result) -> {
			onReceiptUpdated(requestKey, result);
		});

	}

	/**
	 * Runs on the refresh thread. It reads the adapter once into a local so a concurrent
	 * assignment cannot change it mid-check. It reloads the list and posts it to the UI only when
	 * isChanged finds a difference, or unconditionally when the application flags pending
	 * receipts. A DataException is logged and the next tick tries again.
	 */
	public void refreshReceiptsInBackground() {

		try {
			final ReceiptListAdapter currentAdapter = adapter;
			// Nothing to compare with until the first load has created the adapter.
			if (currentAdapter == null) {
				return;
			}
			final ReceiptList receiptList = loadReceipts(new ArrayList<>());
			if (isChanged(currentAdapter.getOrders(), receiptList) && this.getActivity() != null) {
				getActivity().runOnUiThread(() -> updateReceipts(receiptList));
			}
			// A connection error or pending sync triggers a menu rebuild on every tick while it
			// lasts. The sync-pending flag is cleared in refreshOptionsMenu, but a connection
			// error keeps this running until it clears.
			if ((TAppAndroBiller.getInstance().isConnectionError() || TAppAndroBiller.getInstance().isSyncPending()) && this.getActivity() != null) {
				// uaktualnij menu
				getActivity().runOnUiThread(this::refreshOptionsMenu);
			}
			if (TAppAndroBiller.getInstance().isReceiptsPending()) {
				if (getActivity() != null) getActivity().runOnUiThread(() -> {
					showReceipts(receiptList);
				});
				// The pending flag is cleared even when no activity was attached to show the list.
				TAppAndroBiller.getInstance().setReceiptsPending(false);
			}

		} catch (DataException exception) {
			BaseApplication.getLogger().log(Level.WARNING, "[TReceiptListRefreshRunnable]", exception);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences and table numbers are read once per fragment creation and reused by the
		// adapter, dialogs and menus.
		prefs = TAppAndroBiller.getInstance().getPreferences();
		highlightedIds = TAppAndroBiller.getInstance().getTableNumbers();
		blinkOnNew = prefs.getBoolean("pl.com.galnolix.android.androbiller.blinkOnNew", true);

		// ustaw taski w tle
		new Thread(refreshRunnable, "ReceiptListFragment.TReceiptListRefreshRunnable").start();
	}

	@Override
	public void onCreateOptionsMenu(
			@NonNull Menu menu,
			@NonNull MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.findItem(R.id.action_search).setVisible(false);
		menu.findItem(R.id.action_help).setVisible(false);

		// The error-log item is shown only while the application reports a connection error;
		// refreshOptionsMenu rebuilds the menu so this check runs again.
		if (TAppAndroBiller.getInstance().isConnectionError()) {
			menu.findItem(R.id.action_showErrorLog).setVisible(true);
		} else {
			menu.findItem(R.id.action_showErrorLog).setVisible(false);
		}
		// The sync button is only switched on here, when both the toolbar preference and product
		// sync are enabled; otherwise it keeps its visibility from the menu resource.
		if (TAppAndroBiller.getInstance().getPreferences().getBoolean("pl.com.galnolix.android.androbiller.toolbarSyncButton", false) &&
				TAppAndroBiller.getInstance().hasProductSync()) {
			menu.findItem(R.id.action_syncReceipts).setVisible(true);
		}
	}

	@Override
	public View onCreateView(
			@NonNull LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		final View view = inflater.inflate(R.layout.fragment_receiptlist, container, false);

		noDataView = view.findViewById( R.id.receiptlList_tv_nodata );
		recyclerView = view.findViewById(R.id.receiptList_recyclerView);
		swipeRefresh = view.findViewById( R.id.receiptList_swipeRefreshLayout );
		swipeRefresh.setOnRefreshListener(this::onSwipeRefresh);
		// Registers this fragment with the application as the frozen-receipt listener;
		// onDestroyView removes it so the application does not call back into a fragment without
		// views.
		TAppAndroBiller.getInstance().setFrozenReceiptListener(this);

		final FloatingActionButton fabCreateReceipt = view.findViewById( R.id.receiptList_floatingButton );
		fabCreateReceipt.setOnClickListener( new NewReceiptClickListener() );

		return view;
	}


	@Override
	public void onDestroy() {
		// Sync is resumed and the adapter is unregistered before the refresh thread is stopped.
		TAppAndroBiller.getInstance().setSyncPaused(false);
		TAppAndroBiller.getInstance().setOrderStatusListener(null);
		super.onDestroy();
		refreshRunnable.stop();
	}

	@Override
	public void onDestroyView() {
		TAppAndroBiller.getInstance().setFrozenReceiptListener(null);
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The fragment listener is cleared only when the activity is not being recreated for a
		// configuration change, so a rotation leaves it registered.
		if (getActivity() != null && !getActivity().isChangingConfigurations()) {
			TAppAndroBiller.getInstance().setFragmentListener(null);
		}
	}

}
