/*
 * Stands in for the Licenser library's LicenserDialog (com.marcoscg.licenser), which no package
 * registry serves: a plain alert dialog that lists the libraries it is given, each with its
 * address and licence, under a notice title. Only the members TAppAndroBiller.showLicenses calls.
 */
package com.marcoscg.licenser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

public class LicenserDialog {

    private final Context context;
    private final AlertDialog.Builder builder;
    private final List<Library> libraries = new ArrayList<>();
    private CharSequence noticeTitle = "";

    public LicenserDialog(Context context, int themeResId) {
        this.context = context;
        this.builder = new AlertDialog.Builder(context, themeResId);
    }

    public LicenserDialog setTitle(int titleResId) {
        builder.setTitle(titleResId);
        return this;
    }

    public LicenserDialog setCustomNoticeTitle(int noticeTitleResId) {
        noticeTitle = context.getText(noticeTitleResId);
        return this;
    }

    public LicenserDialog setLibrary(Library library) {
        libraries.add(library);
        return this;
    }

    public LicenserDialog setPositiveButton(int textResId, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(textResId, listener);
        return this;
    }

    public AlertDialog show() {
        StringBuilder text = new StringBuilder(noticeTitle);
        for (Library library : libraries) {
            text.append("\n\n").append(library.getName())
                    .append('\n').append(library.getUrl())
                    .append('\n').append(library.getLicense().getName());
        }
        builder.setMessage(text.toString().trim());
        return builder.show();
    }
}
