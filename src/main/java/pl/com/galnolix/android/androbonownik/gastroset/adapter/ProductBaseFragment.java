/*
 * Holds helpers shared by the product screens. One check decides when a rating prompt applies. A
 * dialog flow lets the user pick gastronomy attributes for a receipt line and writes the choice
 * back onto that line.
 */
package pl.com.galnolix.android.androbonownik.gastroset.adapter;

import androidx.fragment.app.Fragment;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.application.AndroBaseApp;
import pl.com.galnolix.android.androbonownik.receipt.Receipt;
import pl.com.galnolix.android.androbonownik.receipt.ReceiptItem;
import pl.com.galnolix.android.androbonownik.ui.dialogs.AttribsSelectDialog;

abstract class ProductBaseFragment extends Fragment {
  /**
   * Returns true only when the license reports unlicensed and the receipt holds at least three
   * items. For example, 2 items gives false, while 3 items on an unlicensed copy gives true.
   */
  boolean shouldShowRating(Receipt receipt) {
    boolean result = false;
        
    if     (     !TAppAndroBiller.getInstance().getLicense().isLicensed() &&
                 receipt.getItemCount() >= 3) {
      result = true;
    }
    
    return result;
  }  
  
  /**
   * Wywołanie dialogu wyboru atrybutow.
   * @param item                <p>Pozycje rachunku do której przypisywane są atrybuty.</p>
   */
  void chooseAttributes(final ReceiptItem item){
    String[] idemesIds = item.getProduct().getGastroAttribs();
    String[] selItems  = item.getGastroComments();

    // A product with no attribute ids gets a warning and no dialog.
    if (idemesIds.length == 0) {
      AndroBaseApp.getProvider().showWarning(getActivity(), R.string.fragment_receiptitems_cannotsetattribs);
    } else {

      final AttribsSelectDialog dialog = AttribsSelectDialog.show(idemesIds,selItems, getActivity(), true);

      // W osobnym wątku czekamy na wybór atrybutów
      new Thread(new Runnable() {
        @Override
        public void run() {
          // awaitResult blocks until the dialog closes, so this runs off the calling thread.
          AttribsSelectDialog.SelectionResult selResult = dialog.awaitResult();
          if(selResult.type == AttribsSelectDialog.ResultType.rtSelected){
            // The item is updated on the worker thread, and only for a confirmed selection. Any
            // other result type leaves the existing comments untouched.
            item.setGastroComments(selResult.items);
          }
        }
      }).start();
    }
  }
}
