/*
 * Receipt type that adds only Cloneable to the fields of ReceiptBase.
 */
package app.payment.model;

import android.annotation.SuppressLint;

@SuppressLint("DefaultLocale")
public class Receipt extends ReceiptBase implements Cloneable {

}
