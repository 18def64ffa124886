/*
 * Declares ElementList without a type argument and adds no members.
 */
package app.payment.model;

import app.gastro.set.ElementList;

public class ReceiptList extends ElementList {

}
