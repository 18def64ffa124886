/*
 * Printer with a 35-column line that can print kitchen orders. visit builds one text buffer of
 * fixed-width lines: a header, the order status, a product and quantity table with group
 * separators, per-item set comments and modifiers, and the kitchen comment. It then sends the
 * buffer in a single sendCommand call, and any exception along the way is rethrown as a
 * DocumentException.
 */
package fiscal.printer;

import app.decimal.Decimal;
import app.prefs.Preferences;
import app.serial.SerialPort;
import app.logging.Logger;
import app.document.Document;
import app.document.DocumentException;
import app.util.TextUtils;
import order.type.OrderType;

public class LegacyBasePrinter
extends ReceiptPrinter
{
  LegacyBasePrinter(Preferences core, Preferences devicePrefs,
		     Logger logger, SerialPort settings)
  {
    super(core, devicePrefs, logger, settings);
  }
  
  @Override
  public int getCharWidth() { return 35; }
  
  @Override
  public void visit(Document order) throws DocumentException {
    try {
      StringBuilder os = new StringBuilder();

      // StringBuilder.append(int) writes the decimal digits "93" as text.
      os.append(93);

 
      // Every line uses this format: the number, then the text right-aligned in 35 columns. An
      // empty string becomes 35 spaces, and longer text is printed whole.
      os.append(String.format("%d%35s\n", 
                new Object[] { Integer.valueOf(83), "" }));

      os.append(String.format("%d%35s\n", 
                new Object[] { Integer.valueOf(83), toPrinterText("   ZAM\u00d3WIENIE KUCHENNE    ") }));

      os.append(String.format("%d%35s\n", 
                new Object[] { Integer.valueOf(83), "" }));

      // A kasa id of -1 makes the header show "Kuchnia" instead of the POS number, and the order
      // line read "Wszystkie zamówienia" instead of an order number.
      boolean kitchenChoice = order.getKasaId() == -1;
      os.append(String.format("%d%35s\n", 
                new Object[] { Integer.valueOf(83), "Kasa: " + (kitchenChoice ? "Kuchnia" : new StringBuilder().append(order.getPosNo()).toString()) }));

      os.append(String.format("%d%35s\n", 
                new Object[] { Integer.valueOf(83), "Dok.: " + order.getDocName() }));

      os.append(String.format("%d%35s\n", 
                new Object[] { Integer.valueOf(83), "Czas: " + order.getCreation().format2("HH:mm:ss") }));

      // Eat-in and takeaway each print a fixed label. Otherwise a non-empty driver name prints
      // either the self-pickup label, when it equals "customerpickup" ignoring case, or the driver
      // name. With no driver name, no line is printed.
      if (order.getDiningOption() == OrderType.EAT_IN) {
        os.append(String.format("%d%35s\n", 
                                new Object[] { Integer.valueOf(83), toPrinterText("Na miejscu") }));

      }
      else if (order.getDiningOption() == OrderType.TAKEAWAY) {
        os.append(String.format("%d%35s\n", 
                                new Object[] { Integer.valueOf(83), toPrinterText("Na wynos") }));

      }
      else if ((order.getDeliveryDriverName() != null) && (order.getDeliveryDriverName().length() > 0)) {
        if (order.getDeliveryDriverName().toLowerCase().equals("customerpickup"))
          os.append(String.format("%d%35s\n", 
				  new Object[] { Integer.valueOf(83), toPrinterText("Odbi\u00f3r w\u0142asny") }));
	else {
          os.append(String.format("%d%35s\n", 
                                  new Object[] { Integer.valueOf(83), toPrinterText(new StringBuilder().append("Kierowca: ").append(order.getDeliveryDriverName()).toString()) }));
        }
      }
      
      if ((order.getExtraInfo() != null) && (order.getExtraInfo().length() > 0)) {
        os.append(String.format("%d%35s\n", 
                                new Object[] { Integer.valueOf(83), toPrinterText(new StringBuilder().append("Numer pagera:").append(order.getExtraInfo()).toString()) }));
      }
      
      os.append(String.format("%d%35s\n", 
                new Object[] { Integer.valueOf(83), "" }));



      os.append(String.format("%d%35s\n", 
                new Object[] { Integer.valueOf(83), kitchenChoice ? toPrinterText("Wszystkie zam\u00f3wienia") : new StringBuilder().append(toPrinterText("Zlecenie nr ")).append(order.getOrderNo()).toString() }));

      // The table line is skipped for a null or empty table number and for "-1".
      if ((order.getGastroTableNo() != null) && (order.getGastroTableNo().length() > 0) && (!order.getGastroTableNo().equals("-1"))) {
        os.append(String.format("%d%35s\n", 
                                new Object[] { Integer.valueOf(83), new StringBuilder().append("Stolik nr ").append(order.getGastroTableNo()).toString() }));
      }
      os.append(String.format("%d%35s\n", 
                new Object[] { Integer.valueOf(83), ((order.getUserName() != null) && (order.getUserName().length() > 0)) ? toPrinterText(order.getUserName()) : "" }));

      boolean canceled = false;
      if (order.isDeleted()) {
        os.append(String.format("%d%35s\n", 
                                new Object[] { Integer.valueOf(83), "Anulowano" }));

        canceled = true;
      }
      // Notes about an updated table number and about changes are suppressed for deleted orders;
      // the connection-break note below is printed regardless.
      if ((order.isPendingSend()) && (!order.isDeleted())) {
        os.append(String.format("%d%35s\n", 
                                new Object[] { Integer.valueOf(83), toPrinterText("Zaktualizowano nr stolika") }));

      }
      
      if ((order.isChanged()) && (!order.isDeleted())) {
        os.append(String.format("%d%35s\n", 
                                new Object[] { Integer.valueOf(83), toPrinterText("Nast\u0105pi\u0142y zmiany") }));

      }
      
      if (order.isError()) {
        os.append(String.format("%d%35s\n", 
                                new Object[] { Integer.valueOf(83), toPrinterText("Przerwa w \u0142\u0105czno\u015bci") }));

      }
      
      os.append(String.format("%d%35s\n", 
                new Object[] { Integer.valueOf(83), "" }));



      os.append(String.format("%d%35s\n", 
                new Object[] { Integer.valueOf(83), TextUtils.fit("", 35, 35, '-') }));

      os.append(String.format("%d%35s\n", 
                new Object[] { Integer.valueOf(83), toPrinterText(" PRODUKT                   | ILO\u015a\u0106 ") }));

      os.append(String.format("%d%35s\n", 
                new Object[] { Integer.valueOf(83), TextUtils.fit("", 35, 35, '-') }));



      // Groups are compared only with the previous row, so each time a group reappears in the
      // sorted list it gets another separator.
      order.sortItems();
      
      int lastGroup = 0;
      for (int row = 0; row < order.getItemCount(); row++)
      {

        // An item counts as done when its uid matches any done item's uid; a null uid never
        // matches.
        boolean doneProd = false;
        for (int c = 0; c < order.getDoneItems().length; c++) {
          if ((order.getItem(row).getUid() != null) && (order
						   .getItem(row).getUid().equals(order.getDoneItems()[c].getUid()))) {
            doneProd = true;
          }
        }
        String[] items = order.getItem(row).getModifiers();
        int aktGroup = order.getItem(row).getGroup();
        
        String name = toPrinterText(order.getItem(row).getName());
        // Marked items that are not done get "# " in front; sub-items and components get "-".
        if ((order.getItem(row).isMarked()) && (!doneProd)) {
          name = new StringBuilder().append("# ").append(name).toString();
        }
        if ((order.getItem(row)).isSubItem()) {
          name = new StringBuilder().append("-").append(name).toString();
        } else if ((order.getItem(row)).isComponent()) {
          name = new StringBuilder().append("-").append(name).toString();
        }
        
        Decimal price;
        String comment = "";
        String text = "";
        
        // Quantity column: no price leaves it blank; a cancelled "Normal" item, or any item of a
        // deleted order, shows "anu."; a done item shows "wyk."; item id -6 stays blank; otherwise
        // the price is shown.
        if (order.getItem(row).getPrice() != null) {
          if (((order.getItem(row)).isCanceled() && "Normal".equals((order.getItem(row)).getType())) || (canceled)) {

            comment = "anu.";

          }
	  else if (!doneProd) {
            if (order.getItem(row).getItemId() == -6) {
              comment = "";
              text = "";
            } else {
              price = order.getItem(row).getPrice();
              
              // changed orders show the sign of the amount before its absolute value
              if (order.isChanged())
              {
		text = price.isPositive() ? "+" : "-";
                
                if (price.isNegative()) {
                  price = price.negate();
                }
              }
              
              comment = price.format("0.00");
            }
          }
          else
          {
            comment = "wyk.";
          }
        }
        
        // Separator rule: group 0 gets none; 999 directly after 0 gets none; 999 after any other
        // group gets a centred "-"; any other group, such as 7, gets a centred "- 7 -". The
        // separator check runs only when the group changes, but lastGroup is updated on every row.
        if (aktGroup != lastGroup) {
          String separator;
          if ((aktGroup == 0) || 
	      ((aktGroup == 999) && (lastGroup == 0)))
          {
            separator = null;
          } else if (aktGroup == 999)
          {
            separator = TextUtils.center("-", 35, ' ');
          }
          else {
            separator = TextUtils.center(new StringBuilder().append("- ").append(aktGroup).append(" -").toString(), 35, ' ');
          }
          if (separator != null) {
            os.append(String.format("%d%35s\n", 
                                    new Object[] { Integer.valueOf(83), separator }));

          }
        }
      
        lastGroup = aktGroup;
        
        // The comment is padded into whatever remains of 35 after the name, the space and the
        // optional sign.
        name = TextUtils.fit(name.trim(), 27, 27, ' ');
        
        String row_text = new StringBuilder().append(name).append(" ").toString() + text;

        row_text = row_text + TextUtils.padLeft(comment, 35 - row_text.length(), ' ');

        os.append(String.format("%d%35s\n", new Object[] { Integer.valueOf(83), toPrinterText(row_text) }));


        // Wrapping at 31 leaves room for the four-character prefix within 35 columns. The first
        // line starts with "  - " and later lines are indented four spaces; CR and LF are removed.
        String description = order.getItem(row).getGastroSetComment();
        if ((description != null) && (description.length() > 0))
        {
          String prefix = "  - ";
          for (String addinfo : TextUtils
	         .wrap(description, 31))
          {

            String line = TextUtils.fit(new StringBuilder()
				      .append(prefix)
				      .append(toPrinterText(addinfo.replaceAll("(\\r|\\n)", ""))).toString(), 35, 35, ' ');

            os.append(String.format("%d%35s\n", 
                                    new Object[] { Integer.valueOf(83), line }));


            prefix = "    ";
          }
        }
        

        // Modifiers are listed with "  * " for every item except components.
        if ((!(order.getItem(row)).isComponent()) && (items != null))
        {
          for (int modif = 0; modif < items.length; modif++) {
            String mod = TextUtils.fit(new StringBuilder().append("  * ")
				       .append(toPrinterText(items[modif].replaceAll("(\\r|\\n)", ""))).toString(), 35, 35, ' ');

            os.append(String.format("%d%35s\n", 
                                    new Object[] { Integer.valueOf(83), mod }));

          }
        }
      }
      
      os.append(String.format("%d%35s\n", 
                new Object[] { Integer.valueOf(83), TextUtils.fit("", 35, 35, '-') }));

      if ((order.getKitchenComment() != null) && (order.getKitchenComment().length() > 0)) {
        // The heading gets a "# " marker when the order is flagged.
        os.append(order.isFlagged() ? String.format("%d%35s\n", new Object[] { Integer.valueOf(83), "# Komentarz" }) : String.format("%d%35s\n", new Object[] { Integer.valueOf(83), "Komentarz" }));

        for (String cmt : TextUtils.wrap(toPrinterText(order.getKitchenComment()), 
					    35)) {
          os.append(String.format("%d%35s\n", new Object[] { Integer.valueOf(83), cmt }));
        }
      }

      os.append(String.format("%d%35s\n", 
                new Object[] { Integer.valueOf(83), "" }));



      // ESC followed by 'Q' closes the buffer after the last blank line.
      os.append((char)27).append('Q');

      

      // Everything goes out in one call, so an exception while building the text means nothing is
      // sent.
      sendCommand(115, 
	      os.toString(), true, true, false, false);
    } catch (Exception e) {
      // Exceptions from sendCommand are wrapped here as well.
      throw new DocumentException("B\u0142\u0105d podczas wydruku zam\u00f3wienia kuchennego", e);
    }
  }
}
