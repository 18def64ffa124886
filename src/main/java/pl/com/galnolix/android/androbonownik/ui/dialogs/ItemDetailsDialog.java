/*
 * Shows a product's image and description in an alert dialog. A tap gives a full-screen view of
 * the image and a long press picks a new image from the gallery. When a list item is given, a
 * button asks for a quantity and passes it to the owning ProductItemsFragment. create and
 * createForItem build an instance and open it at once. createForItem stores the item first,
 * because show adds the quantity button only when item is non-null.
 */
package pl.com.galnolix.android.androbonownik.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.decimal.Decimal;
import app.decimal.Decimals;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.application.AndroBaseApp;
import pl.com.galnolix.android.androbonownik.gastroset.adapter.ProductItemsFragment;

public class ItemDetailsDialog {
    private Activity activity;
    private Fragment fragment;
    /**
     * The shown details dialog, which the close and quantity handlers dismiss; it stays null until
     * show has displayed it.
     */
    private AlertDialog dialog;
    private String title;
    private String description;
    private boolean isShowing;
    // ilość aktualnego produktu
    private Decimal selectedQuantity = Decimals.ZERO;
    private ProductItemsFragment.ListItem item = null;
    private String imagePath; // ścieżka do obrazka

    /**
     * Opens without a list item, so the dialog gets no quantity button.
     */
    public static ItemDetailsDialog create(Fragment fragment, String imagePath, String title, String description) {
        ItemDetailsDialog dialog = new ItemDetailsDialog();
        dialog.show(fragment, imagePath, title, description);

        return dialog;
    }

    public static ItemDetailsDialog createForItem(Fragment fragment, String imagePath, String title, String description, ProductItemsFragment.ListItem item) {
        ItemDetailsDialog dialog = new ItemDetailsDialog();
        dialog.showForItem(fragment, imagePath, title, description, item);

        return dialog;
    }

    // uruchamia wybór obrazka z galerii
    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser's result is delivered to the fragment's onActivityResult with request code
        // 100.
        fragment.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.pl_com_galnolix_android_androbiller_imagesCatalog_setFile)), 100);
    }

    private void show(Fragment fragment, String imagePath, String name, String description) {
        // The fragment must already be attached, because its context and activity feed the builder
        // and the inflater.
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
        this.fragment = fragment;
        this.activity = fragment.getActivity();
        this.imagePath = imagePath;

        this.title = name;
        this.description = description;
        // Ustawia tytuł okna
        builder.setTitle(title);
        builder.setCancelable(true);

        builder.setNegativeButton(R.string.app_close, new CloseClickListener());
        // item is set by showForItem before this call; coming from create it is still null, so the
        // button is left out.
        if (item != null) {
            builder.setPositiveButton(R.string.fragment_productitems_billItem, new SetQuantityClickListener());
        }
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View contentView = layoutInflater.inflate(
                R.layout.dialog_item_details,
                activity.findViewById(R.id.lt_item_details));

        TextView descriptionTextView  = contentView.findViewById(R.id.lt_item_details_description);
        descriptionTextView.setText(getDescription());

        ImageView fullImage = contentView.findViewById(R.id.fullImage);

        FrameLayout relativeLayout = contentView.findViewById(R.id.lt_item_details_img_layout);

        // jak się kliknie na obrazek, to ma się rozszerzyć na cały ekran
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fullImage.setVisibility(View.VISIBLE);
                relativeLayout.setVisibility(View.GONE);
                descriptionTextView.setVisibility(View.GONE);
            }
        });

        // długie kliknięcie otwiera wybór obrazka
        relativeLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // uruchamiamy dialog
                ItemDetailsDialog.this.pickImage();
                return true;
            }
        });

        // kliknięcie powiększonego obrazka przywraca widok szczegółów
        fullImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fullImage.setVisibility(View.GONE);
                relativeLayout.setVisibility(View.VISIBLE);
                descriptionTextView.setVisibility(View.VISIBLE);
            }
        });

        // When a path comes back, the same URI feeds both the normal and the enlarged view; on
        // null neither image is set here.
        String fullImagePath = TAppAndroBiller.getImagePath(getImagePath(), false);
        if (fullImagePath != null) {
            Uri imageUri = Uri.parse(fullImagePath);
            ImageView imageView = (ImageView) contentView.findViewById(R.id.lt_item_details_img);
            // obrazek normalny
            imageView.setImageURI(imageUri);
            // obrazek powiększony
            fullImage.setImageURI(imageUri);
        }
        builder.setView(contentView);
        // builder.show creates and shows in one call, so dialog is set only once the window is up.
        dialog = builder.show();

        isShowing = true;
    }

    private void showForItem(Fragment fragment, String imagePath, String name, String description, ProductItemsFragment.ListItem item) {
       this.item = item;
       show(fragment, imagePath, name, description);
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    public String getImagePath() {
        return imagePath;
    }

    private class CloseClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            getDialog().dismiss();
            isShowing = false;
        }
    }

    private class SetQuantityClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            final EditText input = new EditText(activity);
            builder.setTitle(R.string.fragment_receiptitems_setQuantityTitle);
            // weryfikacja danych wejściowych
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.app_cancel, null);

            builder.setPositiveButton(R.string.app_ok
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // nie mamy pozycji do ustawienia ilości - wychodzimy
                            if (item == null)
                                return;
                            try {
                                // zapamiętujemy nową ilość
                                final Decimal quantity = Decimals.ofDouble(Double.parseDouble(input.getText().toString()));
                                selectedQuantity = quantity.isPositive() ? quantity : Decimals.ONE;
                                // robimy tak wybór pozycji listy
                                if (fragment instanceof ProductItemsFragment) {
                                    ProductItemsFragment fragment = (ProductItemsFragment) ItemDetailsDialog.this.fragment;
                                    fragment.onItemSelected(item, selectedQuantity);
                                }
                            } catch (Exception e) {
                                AndroBaseApp.getProvider().showErrorText(activity,
                                        activity.getString(R.string.alertUi_error), e.getMessage());
                            }
                        }
                    }
            );
            builder.setView(input);
            AlertDialog popUp = builder.create();
            // getWindow can return null; when a window is there, the soft keyboard opens together
            // with the popup.
            if (popUp.getWindow() != null) {
                popUp.getWindow().setSoftInputMode(WindowManager.
                        LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            // pokazujemy dialog
            popUp.show();
            // zamykamy okno
            ItemDetailsDialog.this.dialog.dismiss();
            isShowing = false;
        }
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }
}
