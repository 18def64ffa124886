/*
 * Offers a product group's image actions in a small dialog: pick a new image from the gallery, or
 * delete the stored image files and refresh a list. show first checks the media read permission
 * for the running Android version. When that permission is missing, it requests it and returns
 * without opening the editor, so the caller must call show again after the grant. showEditor
 * builds the dialog and its two buttons. The picked image reaches the fragment as an activity
 * result with request code 101.
 */
package pl.com.galnolix.android.androbonownik.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import app.gastro.set.ProductGroup;
import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;

public class ProductGroupImageDialog {

    // okno dialogu
    private AlertDialog dialog;
    // activity rodzica
    private final Activity activity;
    // fragment rodzica
    private final Fragment fragment;
    // lista, do której wracamy
    private final RecyclerView recyclerView;

    private ProductGroupImageDialog(Activity activity, Fragment fragment, RecyclerView recyclerView) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.fragment = fragment;
    }
    private class CloseClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ProductGroupImageDialog.this.dialog.dismiss();
        }
    }

    public static void show (Activity activity, Fragment fragment, ProductGroup group, RecyclerView listView) {
        ProductGroupImageDialog dialog = new ProductGroupImageDialog(activity, fragment, listView);

        // From API 33 (TIRAMISU) image access needs READ_MEDIA_IMAGES, while older versions use
        // READ_EXTERNAL_STORAGE. Both requests use code 126 for the permission callback.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.READ_MEDIA_IMAGES}, 126);
                    return;
            }
        }
        else {
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 126);
                return;
            }

        }
        dialog.showEditor(group);
    }

    // uruchamia wybór obrazka z galerii
    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Request code 101, distinct from the 100 used by ItemDetailsDialog.
        fragment.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.pl_com_galnolix_android_androbiller_imagesCatalog_setFile)), 101);
    }

    // pokazujemy edytor grafiki elementu listy
    private void showEditor(ProductGroup group) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Ustawia tytuł okna
        builder.setTitle(group.getName());
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.app_close, new CloseClickListener());

        // tworzymy layout edytora elementu listy
        final LayoutInflater layoutInflater = activity.getLayoutInflater();
        View contentView = layoutInflater.inflate(
                R.layout.lt_product_group_image_editor,
                activity.findViewById(R.id.lt_product_group_image_editor));
        // surowe komponenty
        final Button picImageButton = contentView.findViewById(R.id.product_group_image_editor_btn_setImage);
        final Button delImageButton = contentView.findViewById(R.id.product_group_image_editor_btn_deleteImage);
        // obsługa komponentów
        picImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the chooser opens, leaving only the gallery chooser on
                // screen.
                dialog.dismiss();
                pickImage();
            }
        });
        delImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String path = group.getExternalId();
                // usuwanie wszystkim wersji grafiki
                while (true) {
                    String fname = TAppAndroBiller.getImagePath(path, true);
                    if ((fname==null) || ("".equals(fname)))
                        break;
                    File imageFile = new File(fname);
                    imageFile.delete();
                    path = group.getExternalId();
                }
                // usunięto obrazek
                if (recyclerView != null)
                    recyclerView.getAdapter().notifyDataSetChanged();
            }
        });
        // pokazujemy dialog
        builder.setView(contentView);
        // dialog is assigned only here, after the button listeners were created. They read it at
        // click time, when it is already set.
        dialog = builder.show();
    }
}
