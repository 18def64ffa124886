package fiscal.printer;

import app.datetime.CalendarDate;
import app.datetime.DateUtils;
import app.decimal.Decimal;
import app.decimal.Decimals;
import app.document.Document;
import app.document.DocumentException;
import app.logging.Logger;
import app.prefs.Preferences;
import app.serial.SerialPort;
import app.serial.SerialPortException;
import app.util.Checksum;
import app.util.TextUtils;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import order.type.OrderType;

class PosnetPrinter extends BasePrinter implements FiscalPrinter {
   protected boolean initializing = false;
   protected boolean opening = false;
   protected long lastSyncTime = 0L;
   protected Decimal[] vatRates = new Decimal[7];

   protected PosnetPrinter(Preferences primaryPreferences, Preferences secondaryPreferences, Logger logger, SerialPort serialPort) {
      super(primaryPreferences, secondaryPreferences, logger, serialPort);
   }

   private Response2 sendQuery(String command) throws PrinterException {
      StringBuilder received = new StringBuilder();

      try {
         PosnetPrinter.Request2 request = this.new Request2("!" + command);
         this.logLine("PC:", request.toString(), 0);
         this.settings.writeBytes(request.toBytes(), true);

         while(true) {
            byte value = this.settings.get();
            if (this.settings.available() == 0) {
               this.logLine("DF:", received.toString(), 0);
               this.logLine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Drukarka_nie_odpowiada"), 0);
               throw this.new ProtocolException(ProtocolError.PROTO_99_UNKNOWN);
            }

            if (value == 2) {
               received.setLength(0);
            }

            received = received.append((char)value);
            PosnetPrinter.Response2 response;
            if (value == 3) {
               response = this.new Response2(TextUtils.toBytes(received.toString()));
               if (!command.equals(response.command)) {
                  response = this.readResponse();
               }

               return response;
            }
         }
      } catch (PosnetPrinter.ProtocolException e) {
         throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"), e);
      } catch (SerialPortException e) {
         throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"), e);
      } catch (PosnetPrinter.ErrorResponseException e) {
         throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_wykonania_rozkazu_na_drukarce"), e.getError(), e);
      }
   }

   private boolean waitForPrinterReady() throws PrinterException {
      boolean waited = false;

      while(true) {
         PosnetPrinter.Response2 deviceStatus = this.sendQuery("sdev");
         if (!"sdev".equals(deviceStatus.getCommand())) {
            deviceStatus = this.readResponse();
         }

         PosnetPrinter.Response2 printerStatus = this.sendQuery("sprn");
         if (!"sdev".equals(deviceStatus.getCommand()) || !"sprn".equals(printerStatus.getCommand())) {
            return false;
         }

         if (deviceStatus.getField("ds").getAmount("ds").intValue() == 3) {
            boolean recoverable;
            String message = null;
            switch(printerStatus.getField("pr").getAmount("pr").intValue()) {
            case 1:
               message = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Podniesiona_dzwignia");
               waited = true;
               recoverable = true;
               break;
            case 2:
               message = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_dostepu_do_mechanizmu_-_drukowanie_anulowane!");
               recoverable = false;
               break;
            case 3:
               message = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Podniesiona_pokrywa");
               waited = true;
               recoverable = true;
               break;
            case 4:
               message = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Zabraklo_papieru_-_kopia");
               waited = true;
               recoverable = true;
               break;
            case 5:
               message = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Zabraklo_papieru_-_oryginal");
               waited = true;
               recoverable = true;
               break;
            case 6:
               message = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nieodpowiednia_temperatura_lub_zasilanie_-_drukowanie_anulowane!");
               recoverable = false;
               break;
            case 7:
               message = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Chwilowy_zanik_zasilania_-_drukowanie_anulowane!");
               recoverable = false;
               break;
            case 8:
               message = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_obcinacza_-_drukowanie_anulowane!");
               recoverable = false;
               break;
            case 9:
               message = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_zasilacza_-_drukowanie_anulowane!");
               recoverable = false;
               break;
            case 10:
               message = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Podniesiona_pokrywa_przy_obcinaniu");
               waited = true;
               recoverable = true;
               break;
            default:
               message = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_wykonania_rozkazu_na_drukarce");
               recoverable = false;
               break;
            }

            if (message != null && recoverable && !this.scoMode) {
               this.logLine("PC:", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.(okienko_ODBLOKUJ_DRUKARKE)_") + message, 0);
               this.callback.logError(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Odblokuj_drukarke_") + message);
               TextUtils.sleep(1000);
               continue;
            }

            if (message != null) {
               throw new PrinterException(message);
            }

            continue;
         }

         if (deviceStatus.getField("ds").getAmount("ds").intValue() != 1) {
            return waited;
         }

         // the printer is in its menu: ask the operator to leave it and poll again
         String message = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Drukarka_w_menu");
         this.logLine("PC:", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.(okienko_ODBLOKUJ_DRUKARKE)_") + message, 0);
         this.callback.logError(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Odblokuj_drukarke_") + message);
         TextUtils.sleep(1000);
         if (this.scoMode) {
            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Odblokuj_drukarke_") + message);
         }

         waited = true;
      }
   }

   private PosnetPrinter.Response2 readResponse() throws PrinterException {
      StringBuilder received = new StringBuilder();

      try {
         while(true) {
            byte value = this.settings.get();
            if (this.settings.available() == 0) {
               this.logLine("DF:", received.toString(), 0);
               this.logLine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Drukarka_nie_odpowiada"), 0);
               throw this.new ProtocolException(ProtocolError.PROTO_99_UNKNOWN);
            }

            if (value == 2) {
               received.setLength(0);
            }

            received = received.append((char)value);
            if (value == 3) {
               return this.new Response2(TextUtils.toBytes(received.toString()));
            }
         }
      } catch (PosnetPrinter.ProtocolException e) {
         throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"), e);
      } catch (SerialPortException e) {
         throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"), e);
      } catch (PosnetPrinter.ErrorResponseException e) {
         throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_wykonania_rozkazu_na_drukarce"), e.getError(), e);
      }
   }

   protected PosnetPrinter.Response2 sendWithRetries(PosnetPrinter.Request2 request, int timeout) throws PrinterException {
      this.openPort();
      int previousTimeout = this.settings.getTimeout();
      this.settings.setTimeout(timeout);

      try {
         int attempts = 0;

         while(true) {
            try {
               this.logLine("PC:", request.toString(), 0);
               this.settings.writeBytes(request.toBytes(), true);
               StringBuilder received = new StringBuilder();
               byte value = 0;

               while(true) {
                  try {
                     value = this.settings.get();
                  } catch (Exception ignored) {
                  }

                  if (this.settings.available() == 0) {
                     this.logLine("DF:", received.toString(), 0);
                     this.logLine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Drukarka_nie_odpowiada"), 0);
                     if (this.waitForPrinterReady()) {
                        return this.new Response2();
                     }

                     throw this.new ProtocolException(ProtocolError.PROTO_99_UNKNOWN);
                  }

                  if (value == 2) {
                     received.setLength(0);
                  }

                  received = received.append((char)value);
                  PosnetPrinter.Response2 response;
                  if (value == 3) {
                     response = this.new Response2(TextUtils.toBytes(received.toString()));
                     if (!request.name.equals(response.command)) {
                        response = this.readResponse();
                     }

                     return response;
                  }
               }
            } catch (PosnetPrinter.ProtocolException e) {
               ++attempts;
               if (attempts >= 3) {
                  throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"), e.getDetails(), e);
               }
            }
         }
      } catch (SerialPortException e) {
         throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"), e);
      } catch (PosnetPrinter.ErrorResponseException e) {
         if (e.getCode() == 2506 || e.getCode() == 2062) {
            this.send(this.new Request2("prncancel"));
         }

         throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_wykonania_rozkazu_na_drukarce"), e.getError(), e);
      } finally {
         this.settings.setTimeout(previousTimeout);
      }
   }

   @Override
   public void visit(Document document) throws DocumentException {
      try {
         this.formStart(3, 0);

         try {
            this.formLine(3, 0, "", "");
            this.formLine(3, 0, "", this.toPrinterCharset("   ZAM\u00d3WIENIE KUCHENNE    "));
            this.formLine(3, 0, "", "");
            boolean kitchen = document.getKasaId() == -1;
            this.formLine(3, 0, "", "Kasa: " + (kitchen ? "Kuchnia" : "" + document.getPosNo()));
            this.formLine(3, 0, "", "Dok.: " + document.getDocName());
            this.formLine(3, 0, "", "Czas: " + document.getCreation().format2("HH:mm:ss"));
            if (document.getDiningOption() == OrderType.EAT_IN) {
               this.formLine(3, 0, "", this.toPrinterCharset("Na miejscu"));
            } else if (document.getDiningOption() == OrderType.TAKEAWAY) {
               this.formLine(3, 0, "", this.toPrinterCharset("Na wynos"));
            } else if (document.getDeliveryDriverName() != null && document.getDeliveryDriverName().length() > 0) {
               if (document.getDeliveryDriverName().toLowerCase().equals("customerpickup")) {
                  this.formLine(3, 0, "", this.toPrinterCharset("Odbi\u00f3r w\u0142asny"));
               } else {
                  this.formLine(3, 0, "", this.toPrinterCharset("Kierowca: " + document.getDeliveryDriverName()));
               }
            }

            if (document.getExtraInfo() != null && document.getExtraInfo().length() > 0) {
               this.formLine(3, 0, "", this.toPrinterCharset("Numer pagera: " + document.getExtraInfo()));
            }

            this.formLine(3, 0, "", "");
            String orderLine;
            if (kitchen) {
               orderLine = this.toPrinterCharset("Wszystkie zam\u00f3wienia");
            } else {
               orderLine = this.toPrinterCharset("Zlecenie nr ") + document.getOrderNo();
            }

            this.formLine(3, 0, "", orderLine);
            if (document.getGastroTableNo() != null && document.getGastroTableNo().length() > 0 && !document.getGastroTableNo().equals("-1")) {
               this.formLine(3, 0, "", "Stolik nr " + document.getGastroTableNo());
            }

            this.formLine(3, 0, "", document.getUserName() != null && document.getUserName().length() > 0 ? this.toPrinterCharset(document.getUserName()) : "");
            boolean deleted = document.isDeleted();
            if (document.isDeleted()) {
               this.formLine(3, 0, "", "Anulowano");
            }

            if (!document.isDeleted() && document.isPendingSend()) {
               this.formLine(3, 0, "", this.toPrinterCharset("Zaktualizowano nr stolika"));
            }

            if (document.isChanged() && !document.isDeleted()) {
               this.formLine(3, 0, "", this.toPrinterCharset("Nast\u0105pi\u0142y zmiany"));
            }

            if (document.isError()) {
               this.formLine(3, 0, "", this.toPrinterCharset("Przerwa w \u0142\u0105czno\u015bci"));
            }

            this.formLine(3, 0, "", "");
            this.formLine(3, 0, "---", TextUtils.padRight("", 26, 26, '-'));
            this.formLine(3, 0, "---", this.toPrinterCharset(" PRODUKT          | ILO\u015a\u0106 "));
            this.formLine(3, 0, "---", TextUtils.padRight("", 26, 26, '-'));
            document.sortItems();
            int previousCourse = 0;

            for (int index = 0; index < document.getItemCount(); ++index) {
               boolean done = false;

               for (int doneIndex = 0; doneIndex < document.getDoneItems().length; ++doneIndex) {
                  if (document.getItem(index).getLineId() != null && document.getItem(index).getLineId().equals(document.getDoneItems()[doneIndex].getLineId())) {
                     done = true;
                  }
               }

               String[] modifiers = document.getItem(index).getModifiers();
               int course = document.getItem(index).getCourse();
               String name = this.toPrinterCharset(document.getItem(index).getName());
               if (document.getItem(index).isModified() && !done) {
                  name = "# " + name;
               }

               if (document.getItem(index).isSubItem()) {
                  name = "-" + name;
               } else if (document.getItem(index).isComponent()) {
                  name = "-" + name;
               }

               Decimal quantity;
               String amount;
               String sign;
               if (document.getItem(index).getQuantity() != null) {
                  if ((!document.getItem(index).isDeleted() || !"Normal".equals(document.getItem(index).getStatus())) && !deleted) {
                     if (!done) {
                        if (document.getItem(index).getItemId() != -6) {
                           quantity = document.getItem(index).getQuantity();
                           if (document.isChanged()) {
                              sign = quantity.isPositive() ? "+" : "-";
                              if (quantity.isNegative()) {
                                 quantity = quantity.abs();
                              }
                           } else {
                              sign = "";
                           }

                           amount = quantity.format("0.00");
                        } else {
                           amount = "";
                           sign = "";
                        }
                     } else {
                        amount = "wyk.";
                        sign = "";
                     }
                  } else {
                     amount = "anu.";
                     sign = "";
                  }
               } else {
                  amount = "";
                  sign = "";
               }

               if (course != previousCourse && course != 0) {
                  if (course == 999) {
                     if (previousCourse != 0) {
                        this.formLine(3, 0, "", TextUtils.center("-", 26, ' '));
                     }
                  } else {
                     this.formLine(3, 0, "", TextUtils.center("- " + course + " -", 26, ' '));
                  }
               }

               String nameColumn = TextUtils.padRight(name.trim(), 18, 18, ' ');
               String amountColumn = "" + " ";
               amountColumn = amountColumn + sign;
               amountColumn = amountColumn + TextUtils.padLeft(amount, 8 - amountColumn.length(), ' ');
               this.formLine(3, 0, "", this.toPrinterCharset(nameColumn + amountColumn));
               String itemComment = document.getItem(index).getComment();
               if (itemComment != null && itemComment.length() > 0) {
                  String[] commentLines = TextUtils.wrap(itemComment, 22);
                  String prefix = "  - ";

                  for (int line = 0; line < commentLines.length; ++line) {
                     this.formLine(3, 0, "", TextUtils.padRight(prefix + this.toPrinterCharset(commentLines[line].replaceAll("(\\r|\\n)", "")), 26, 26, ' '));
                     prefix = "    ";
                  }
               }

               if (!document.getItem(index).isComponent() && modifiers != null) {
                  for (int modifier = 0; modifier < modifiers.length; ++modifier) {
                     this.formLine(3, 0, "", TextUtils.padRight("  * " + this.toPrinterCharset(modifiers[modifier].replaceAll("(\\r|\\n)", "")), 26, 26, ' '));
                  }
               }

               previousCourse = course;
            }

            this.formLine(3, 0, "---", TextUtils.padRight("", 26, 26, '-'));
            if (document.getKitchenComment() != null && document.getKitchenComment().length() > 0) {
               if (document.isFlagged()) {
                  this.formLine(3, 0, "", "# Komentarz");
               } else {
                  this.formLine(3, 0, "", "Komentarz");
               }

               String comment = this.toPrinterCharset(document.getKitchenComment());
               String[] commentLines = TextUtils.wrap(comment, 26);
               int lineCount = commentLines.length;

               for (int line = 0; line < lineCount; ++line) {
                  this.formLine(3, 0, "", commentLines[line]);
               }
            }

            this.formLine(3, 0, "", "");
         } finally {
            this.formEnd(3);
         }

      } catch (PrinterException e) {
         throw new DocumentException("B\u0142\u0105d podczas wydruku zam\u00f3wienia kuchennego", e);
      }
   }

   @Override
   public void closeConnection() {
      if (this.settings != null) {
         this.settings.close();
      }

   }

   @Override
   public CalendarDate getPrinterTime() throws PrinterException {
      PosnetPrinter.Response2 response = this.send(this.new Request2("rtcget"));
      CalendarDate time = response.getField("da").getDateTime("da");
      return time;
   }

   @Override
   public int getCharWidth() {
      return 26;
   }

   @Override
   public FiscalPrinter.PrinterInfo readTotals(int flags) throws PrinterException {
      if (this.vatRates[0] == null) {
         this.loadVatRates();
      }

      int activeRates = 0;
      Decimal[] rates = this.vatRates;
      int rateCount = rates.length;

      for (int index = 0; index < rateCount; ++index) {
         Decimal rate = rates[index];
         if (rate.compareTo2(Decimals.ofInt(101)) != 0) {
            ++activeRates;
         }
      }

      BasePrinter.Capabilities info = new BasePrinter.Capabilities(activeRates, "Posnet Combo DF 1.01");
      if ((flags & 1) > 0) {
         PosnetPrinter.Response2 counters = this.send(this.new Request2("scnt"));
         info.netTotal = counters.getField("bn").getAmount("bn").intValue();
         info.countTotal = counters.getField("fn").getAmount("fn").intValue();
         info.voidTotal = counters.getField("rd").getAmount("rd").intValue();
         info.hasReceiptCounter = true;
         info.hasFiscalCounter = true;
         info.hasReportDate = true;
      }

      if ((flags & 2) > 0) {
         info.hasDetails = false;
      }

      PosnetPrinter.Response2 response;
      if ((flags & 4) > 0) {
         response = this.send(this.new Request2("stot"));
         Decimal[] totals = new Decimal[]{response.getField("pa").getAmount("pa").divide(Decimals.HUNDRED, 2), response.getField("pb").getAmount("pb").divide(Decimals.HUNDRED, 2), response.getField("pc").getAmount("pc").divide(Decimals.HUNDRED, 2), response.getField("pd").getAmount("pd").divide(Decimals.HUNDRED, 2), response.getField("pe").getAmount("pe").divide(Decimals.HUNDRED, 2), response.getField("pf").getAmount("pf").divide(Decimals.HUNDRED, 2), response.getField("pg").getAmount("pg").divide(Decimals.HUNDRED, 2)};
         int itemIndex = 0;

         for (int rateIndex = 0; rateIndex < this.vatRates.length; ++rateIndex) {
            if (this.vatRates[rateIndex].compareTo2(Decimals.ofInt(101)) != 0) {
               boolean exempt;
               Decimal rate;
               if (this.vatRates[rateIndex].compareTo2(Decimals.ofInt(100)) == 0) {
                  rate = Decimals.ofInt(0);
                  exempt = true;
               } else {
                  rate = Decimals.copyOf(this.vatRates[rateIndex]);
                  exempt = false;
               }

               Decimal divisor = rate.divide(Decimals.ofInt(100), 2).add2(Decimals.ONE);
               info.addFiscalItem(itemIndex, rate, exempt, (char)(65 + rateIndex), totals[rateIndex].divide(divisor, 2), totals[rateIndex]);
               ++itemIndex;
            }
         }

         info.hasFiscalItems = true;
      }

      if ((flags & 16) > 0) {
         response = this.send(this.new Request2("stot"));
         Decimal[] totals = new Decimal[]{response.getField("fa").getAmount("fa").divide(Decimals.HUNDRED, 2), response.getField("fb").getAmount("fb").divide(Decimals.HUNDRED, 2), response.getField("fc").getAmount("fc").divide(Decimals.HUNDRED, 2), response.getField("fd").getAmount("fd").divide(Decimals.HUNDRED, 2), response.getField("fe").getAmount("fe").divide(Decimals.HUNDRED, 2), response.getField("ff").getAmount("ff").divide(Decimals.HUNDRED, 2), response.getField("fg").getAmount("fg").divide(Decimals.HUNDRED, 2)};
         int itemIndex = 0;

         for (int rateIndex = 0; rateIndex < this.vatRates.length; ++rateIndex) {
            if (this.vatRates[rateIndex].compareTo2(Decimals.ofInt(101)) != 0) {
               boolean exempt;
               Decimal rate;
               if (this.vatRates[rateIndex].compareTo2(Decimals.ofInt(100)) == 0) {
                  rate = Decimals.ofInt(0);
                  exempt = true;
               } else {
                  rate = Decimals.copyOf(this.vatRates[rateIndex]);
                  exempt = false;
               }

               Decimal divisor = rate.divide(Decimals.ofInt(100), 2).add2(Decimals.ONE);
               info.addNonFiscalItem(itemIndex, rate, exempt, (char)(65 + rateIndex), totals[rateIndex].divide(divisor, 2), totals[rateIndex]);
               ++itemIndex;
            }
         }

         info.hasNonFiscalItems = true;
      }

      if ((flags & 8) > 0) {
         response = this.send(this.new Request2("sfsk"));
         info.surchargeTotal = response.getField("cl").getAmount("cl").intValue();
         info.serialNumber = response.getField("nu").getValue("nu");
         info.mode = response.getField("fs").isFlagSet("fs") ? FiscalPrinter.ReceiptMode.FISCAL : FiscalPrinter.ReceiptMode.TRAINING;
         info.hasSerialNumber = true;
         info.hasFiscalMode = true;
         info.hasTotalsCount = true;
         info.canCopy = false;
      }

      return info;
   }

   @Override
   public void setPrinterTime(CalendarDate time) throws PrinterException {
      this.send(this.new Request2("rtcset", this.new RequestField("da", time, false)));
   }

   protected void cancelPendingPrint() throws PrinterException {
      if (this.isRecoveryNeeded()) {
         this.send(this.new Request2("prncancel"));
      }

   }

   protected String toPrinterCharset(String text) {
      return TextUtils.convert(text, TextUtils.Charset.UTF8, TextUtils.Charset.WINDOWS).replaceAll("[^\\x20-\\xFF^\\x0A^\\x0D]", "_");
   }

   protected String describeError(int code) {
      switch(code) {
      case 40:
         return "Komenda niedozwolona dla danego interfejsu";
      case 41:
         return "Zasoby zaj\u0119te przez inny interfejs";
      case 387:
         return "Sprzeda\u017c zablokowana. Brak miejsca w pami\u0119ci";
      case 388:
         return "Operacja zablokowana. Brak miejsca w pami\u0119ci";
      case 1:
         return "Nierozpoznana komenda";
      case 2:
         return "Brak obowi\u0105zkowego pola";
      case 3:
         return "B\u0142\u0105d konwersji pola";
      case 4:
         return "B\u0142\u0119dny token";
      case 5:
         return "Z\u0142a suma kontrolna";
      case 6:
         return "B\u0142\u0105d budowy ramki, brak mnemonika parametru";
      case 10:
         return "Niew\u0142a\u015bciwa d\u0142ugo\u015b\u0107 pola danych";
      case 11:
         return "Zape\u0142niony bufor odbiorczy";
      case 12:
         return "Nie mo\u017cna wykona\u0107 rozkazu w trybie natychmiastowym";
      case 13:
         return "Nie znaleziono rozkazu o podanym tokenie";
      case 14:
         return "Zape\u0142nina kolejka wej\u015bciowa";
      case 15:
         return "B\u0142\u0105d budowy ramki, brak sumy kontrolnej";
      case 30:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_nietypowy_-_rezygnacja,_przerwanie_funkcji_(30)");
      case 323:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Funkcja_zablokowana_w_konfiguracji");
      case 400:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_wartosc");
      case 404:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Wprowadzono_nieprawidlowy_kod_kontrolny");
      case 480:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Drukarka_juz_autoryzowana,_bezterminowo");
      case 481:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nie_rozpoczeto_jeszcze_autoryzacji");
      case 482:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Kod_juz_wprowadzony");
      case 483:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Proba_wprowadzenia_blednych_wartosci");
      case 484:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Minal_czas_pracy_kasy,_sprzedaz_zablokowana");
      case 485:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_kod_autoryzacji");
      case 486:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blokada_autoryzacji._Wprowadz_kod_z_klawiatury.");
      case 487:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Uzyto_juz_maksymalnej_liczby_kodow");
      case 488:
         return "Subskrypcja wygas\u0142a, sprzeda\u017c zablokowana";
      case 700:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_adres_IP");
      case 701:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_numeru_tonu");
      case 702:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_dlugosci_impulsu_szuflady");
      case 703:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_stawki_VAT");
      case 704:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_czasu_wylogowania");
      case 705:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_czasu_uspienia");
      case 706:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_czasu_wylaczenia");
      case 709:
         return "B\u0142\u0119dny atrybut nag\u0142\u00f3wka";
      case 713:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledne_parametry_konfiguracji");
      case 714:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_wartosc_kontrastu_wyswietlacza");
      case 715:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_wartosc_podswietlenia_wyswietlacza");
      case 716:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_wartosc_czasu_zaniku_podswietlenia");
      case 717:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Za_dluga_linia_naglowka_albo_stopki");
      case 718:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_konfiguracja_komunikacji");
      case 719:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_konfiguracja_protokolu_kom.");
      case 720:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_identyfikator_portu");
      case 721:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_numer_tekstu_reklamowego");
      case 722:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Podany_czas_wychodzi_poza_wymagany_zakres");
      case 723:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Podana_data/czas_niepoprawne");
      case 724:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Inna_godzina_w_roznicach_czasowych_023");
      case 726:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_zawartosc_tekstu_w_linii_wyswietlacza");
      case 727:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_wartosc_dla_przewijania_na_wyswietlaczu");
      case 728:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_konfiguracja_portu");
      case 729:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_konfiguracja_monitora_transakcji");
      case 730:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Port_zajety_przez_komputer");
      case 731:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Port_zajety_przez_TCP/IP");
      case 732:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Port_zajety_przez_monitor");
      case 733:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Port_zajety");
      case 734:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Port_zajety_przez_tunelowanie");
      case 735:
         return "Port zaj\u0119ty przez us\u0142ugi systemowe";
      case 736:
         return "Port zaj\u0119ty przez PC2";
      case 738:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nieprawidlowa_konfiguracja_Ethernetu");
      case 739:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nieprawidlowy_typ_wyswietlacza");
      case 740:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Dla_tego_typu_wyswietlacza_nie_mozna_ustawic_czasu_zaniku_podswietlenia");
      case 741:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Wartosc_czasu_spoza_zakresu");
      case 745:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_numer_strony_kodowej");
      case 746:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_konfiguracja_ramki_monitora_transakcji");
      case 747:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.DHCP_aktywne._Funkcja_niedostepna");
      case 748:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.DHCP_dozwolone_tylko_przy_transmisji_ethernet");
      case 752:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Protokol_Thermal_jest_niedostepny_po_interfejsie_TCP/IP");
      case 762:
         return "Nie znaleziona adresu IP";
      case 820:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Negatywny_wynik_testu");
      case 821:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_testowanej_opcji_w_konfiguracji");
      case 857:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_pamieci_na_inicjalizacje_bazy_drukarkowej");
      case 901:
         return "Rekord ju\u017c zaprogramowany";
      case 903:
         return "Rekord nie istnieje";
      case 905:
         return "Baza jest pe\u0142na";
      case 910:
         return "Nazwa nie jest unikalna";
      case 974:
         return "Niepoprawny kontekst bazy danych";
      case 975:
         return "Nie ma wi\u0119cej rekord\u00f3w wg kontekstu";
      case 1000:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_fatalny_modulu_fiskalnego.");
      case 1001:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Wypieta_pamiec_fiskalna");
      case 1002:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_zapisu");
      case 1003:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_nie_ujety_w_specyfikacji_bios");
      case 1004:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledne_sumy_kontrolne");
      case 1005:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_w_pierwszym_bloku_kontrolnym");
      case 1006:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_w_drugim_bloku_kontrolnym");
      case 1007:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_id_rekordu");
      case 1008:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_inicjalizacji_adresu_startowego");
      case 1009:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Adres_startowy_zainicjalizowany");
      case 1010:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Numer_unikatowy_juz_zapisany");
      case 1011:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_numeru_w_trybie_fiskalnym");
      case 1012:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_zapisu_numeru_unikatowego");
      case 1013:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przepelnienie_numerow_unikatowych");
      case 1014:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_jezyk_w_numerze_unikatowym");
      case 1015:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Wiecej_niz_jeden_NIP");
      case 1016:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Drukarka_w_trybie_do_odczytu_bez_rekordu_fiskalizacji");
      case 1017:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przekroczono_liczbe_zerowan_RAM");
      case 1018:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przekroczono_liczbe_raportow_dobowych");
      case 1019:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_weryfikacji_numeru_unikatowego");
      case 1020:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_weryfikacji_statystyk_z_RD.");
      case 1021:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_odczytu_danych_z_NVR_do_weryfikacji_FM");
      case 1022:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_zapisu_danych_z_NVR_do_weryfikacji_FM");
      case 1023:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Pamiec_fiskalna_jest_mala_1Mb_zamiast_2Mb");
      case 1024:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nie_zainicjalizowany_obszar_danych_w_pamieci_fiskalnej");
      case 1025:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_format_numeru_unikatowego");
      case 1026:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Za_duzo_blednych_blokow_w_FM");
      case 1027:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_oznaczenia_blednego_bloku");
      case 1028:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Rekord_w_pamieci_fiskalnej_nie_istnieje_-_obszar_pusty");
      case 1029:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Rekord_w_pamieci_fiskalnej_z_data_pozniejsza_od_poprzedniego");
      case 1030:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_odczytu_skrotu_raportu_dobowego");
      case 1031:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_zapisu_skrotu_raportu_dobowego");
      case 1032:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_odczytu_informacji_o_weryfikacji_skrotu_raportu_dobowego");
      case 1033:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_zapisu_informacji_o_weryfikacji_skrotu_raportu_dobowego");
      case 1034:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_odczytu_etykiety_nosnika");
      case 1035:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_zapisu_etykiety_nosnika");
      case 1036:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Niezgodnosc_danych_kopii_elektronicznej");
      case 1037:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledne_dane_w_obszarze_bitow_faktur,_brak_ciaglosci,_zaplatany_gdzies_bit_lub_podobne");
      case 1038:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_w_obszarze_faktur._Obszar_nie_jest_pusty");
      case 1039:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_miejsca_na_nowe_faktury");
      case 1040:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Suma_faktur_z_raportow_dobowych_jest_wieksza_od_licznika_faktur");
      case 1041:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_w_obszarze_ID_modulu_kopii");
      case 1042:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_zapisu_ID_modulu_kopii");
      case 1043:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Obszar_ID_modulu_kopii_zapelniony");
      case 1044:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nieudana_fiskalizacja");
      case 1045:
         return "Data i czas wcze\u015bniejsze od daty ostatniego zapisu do pami\u0119ci fiskalnej";
      case 1050:
         return "Przekroczona liczba zapis\u00f3w trybu pracy";
      case 1051:
         return "Obszar konfiguracji tryb\u00f3w pracy jest pusty";
      case 1052:
         return "B\u0142\u0105d odczytu trybu pracy";
      case 1053:
         return "B\u0142\u0105d odczytu";
      case 1054:
         return "Brak numeru fabrycznego!";
      case 1055:
         return "Numer fabryczny ju\u017c zapisany!";
      case 1056:
         return "Nieprawid\u0142owy foramt numeru fabrycznego";
      case 1057:
         return "Dane niekompletne";
      case 1060:
         return "Brak pliku w pami\u0119ci fiskalnej";
      case 1061:
         return "B\u0142\u0105d otwarcia pliku w pami\u0119ci fiskalnej";
      case 1062:
         return "Brak zasob\u00f3w do otwarcia pliku";
      case 1063:
         return "Plik w pami\u0119ci fiskalnej ju\u017c otwarty";
      case 1064:
         return "B\u0142\u0105d odczytu pliku w pami\u0119ci fiskalnej";
      case 1066:
         return "B\u0142\u0105d zapisu pliku w pami\u0119ci fiskalnej";
      case 1067:
         return "B\u0142\u0105d utworzenia pliku w pami\u0119ci fiskalnej";
      case 1068:
         return "Plik w pami\u0119ci fiskalnej ju\u017c instnieje";
      case 1069:
         return "Brak wolnej przestrzeni w pami\u0119ci fiskalnej";
      case 1070:
         return "Brak wolnej przestrzenie w pliku";
      case 1071:
         return "B\u0142\u0105d ustawienia offsetu w pliku";
      case 1072:
         return "Suma kontrolna niewyliczona";
      case 1073:
         return "Pr\u00f3ba zapisu do zablokowanej pami\u0119ci fiskalnej";
      case 1074:
         return "Wykryto podmian\u0119 pami\u0119ci fiskalnej";
      case 1075:
         return "Wykryto zmiany w pami\u0119ci fiskalnej";
      case 1076:
         return "B\u0142\u0105d utworzenia transakcji w pami\u0119ci fiskalnej";
      case 1077:
         return "Suma kontrolna niewyliczona";
      case 1078:
         return "Pami\u0119\u0107 fiskalna niegotowa";
      case 1079:
         return "Niezgodny firmware pami\u0119ci fiskalnej";
      case 1100:
         return "B\u0142\u0105d odczytu grupy biletowej";
      case 1101:
         return "B\u0142\u0105d zapisu grupy biletowej";
      case 1102:
         return "B\u0142\u0105d odczytu kategorii biletowej";
      case 1103:
         return "B\u0142\u0105d zapisu kategorii biletowej";
      case 1104:
         return "B\u0142\u0105d odczytu raportu dziennego biletowego";
      case 1105:
         return "B\u0142\u0105d zapisu raportu dziennego biletowego";
      case 1106:
         return "B\u0142\u0105d odczytu rekordu sprzeda\u017cy biletowej";
      case 1107:
         return "B\u0142\u0105d zapisu rekordu sprzeda\u017cy biletowej";
      case 1200:
         return "Niew\u0142a\u015bciwy tryb pracy";
      case 1210:
         return "Pami\u0119\u0107 fiskalna niezgodna z typem urz\u0105dzenia";
      case 1211:
         return "B\u0142\u0105d odczytu identyfikatora typu urz\u0105dzenia";
      case 1950:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przekroczony_zakres_totalizerow_paragonu.");
      case 1951:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Wplata_forma_platnosci_przekracza_max._wplate.");
      case 1952:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Suma_form_platnosci_przekracza_max._wplate.");
      case 1953:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Formy_platnosci_pokrywaja_juz_do_zaplaty.");
      case 1954:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Wplata_reszty_przekracza_max._wplate.");
      case 1955:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Suma_form_platnosci_przekracza_max._wplate.");
      case 1956:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przekroczony_zakres_total.");
      case 1957:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przekroczony_maksymalny_zakres_paragonu.");
      case 1958:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przekroczony_zakres_wartosci_opakowan.");
      case 1959:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przekroczony_zakres_wartosci_opakowan_przy_stornowaniu.");
      case 1961:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Wplata_reszty_zbyt_duza");
      case 1962:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Wplata_forma_platnosci_wartosci_0");
      case 1963:
         return "Przekroczony zakres zaliczki";
      case 1964:
         return "Przekroczony zakres podstawowy zaliczki";
      case 1965:
         return "Przekroczona ilo\u015b\u0107 r\u00f3\u017cnych opakowa\u0144 zwrotnych";
      case 1966:
         return "Zaliczka zerowa";
      case 1980:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przekroczony_zakres_kwoty_bazowej_rabatu/narzutu");
      case 1981:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przekroczony_zakres_kwoty_po_rabacie_/_narzucie");
      case 1982:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_obliczania_rabatu/narzutu");
      case 1983:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Wartosc_bazowa_ujemna_lub_rowna_0");
      case 1984:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Wartosc_rabatu/narzutu_zerowa");
      case 1985:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Wartosc_po_rabacie_ujemna_lub_rowna_0");
      case 1990:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Niedozwolone_stornowanie_towaru._Bledny_stan_transakcji.");
      case 1991:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Niedozwolony_rabat/narzut._Bledny_stan_transakcji.");
      case 1992:
         return "Brak pozycji na paragonie";
      case 2000:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_pola_VAT.");
      case 2001:
         return "Ilo\u015b\u0107 nieca\u0142kowita";
      case 2002:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_naglowka");
      case 2003:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Zaprogramowany_naglowek");
      case 2004:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_aktywnych_stawek_VAT.");
      case 2005:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_trybu_transakcji.");
      case 2006:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_pola_cena_(_cena__0_)");
      case 2007:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_pola_ilosc_(_ilosc__0_)");
      case 2008:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_kwoty_total");
      case 2009:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_kwoty_total,_rowna_zero");
      case 2010:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przekroczony_zakres_totalizerow_dobowych.");
      case 2019:
         return "Data wykracza poza zakres wa\u017cno\u015bci certyfikat\u00f3w";
      case 2020:
         return "Zmiana daty niedozwolona";
      case 2021:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Proba_ponownego_ustawienia_zegara.");
      case 2022:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Zbyt_duza_roznica_dat");
      case 2023:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Roznica_wieksza_niz_godzina_w_trybie_uzytkownika_w_trybie_fiskalnym.");
      case 2024:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Zly_format_daty_(np._13_miesiac_)");
      case 2025:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Data_wczesniejsza_od_ostatniego_zapisu_do_modulu");
      case 2026:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_zegara.");
      case 2027:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przekroczono_maksymalna_liczbe_zmian_stawek_VAT");
      case 2028:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Proba_zdefiniowana_identycznych_stawek_VAT");
      case 2029:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledne_wartosci_stawek_VAT");
      case 2030:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Proba_zdefiniowania_stawek_VAT_wszystkich_nieaktywnych");
      case 2031:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_pola_NIP.");
      case 2032:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_numeru_unikatowego_pamieci_fiskalnej.");
      case 2033:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Urzadzenie_w_trybie_fiskalnym.");
      case 2034:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Urzadzenie_w_trybie_niefiskalnym.");
      case 2035:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Niezerowe_totalizery.");
      case 2036:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Urzadzenie_w_stanie_tylko_do_odczytu.");
      case 2037:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Urzadzenie_nie_jest_w_stanie_tylko_do_odczytu.");
      case 2038:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Urzadzenie_w_trybie_transakcji.");
      case 2039:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Zerowe_totalizery.");
      case 2040:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_obliczen_walut,_przepelnienie_przy_mnozeniu_lub_dzieleniu.");
      case 2041:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Proba_zakonczenia_pozytywnego_paragonu_z_wartoscia_0");
      case 2042:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledy_format_daty_poczatkowej");
      case 2043:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledy_format_daty_koncowej");
      case 2044:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Proba_wykonania_raportu_miesiecznego_w_danym_miesiacu");
      case 2045:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Data_poczatkowa_pozniejsza_od_biezacej_daty");
      case 2046:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Data_koncowa_wczesniejsza_od_daty_fiskalizacji");
      case 2047:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Numer_poczatkowy_lub_koncowy_rowny_zero");
      case 2048:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Numer_poczatkowy_wiekszy_od_numeru_koncowego");
      case 2049:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Numer_raportu_zbyt_duzy");
      case 2050:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Data_poczatkowa_pozniejsza_od_daty_koncowej");
      case 2051:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_pamieci_w_buforze_tekstow.");
      case 2052:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_pamieci_w_buforze_transakcji");
      case 2054:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Formy_platnosci_nie_pokrywaja_kwoty_do_zaplaty_lub_reszty");
      case 2055:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_linia");
      case 2056:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Tekst_pusty");
      case 2057:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przekroczony_rozmiar");
      case 2058:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_liczba_linii.");
      case 2059:
         return "B\u0142\u0119dny kod kreskowy";
      case 2060:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_stan_transakcji");
      case 2062:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Jest_wydrukowana_czesc_jakiegos_dokumentu");
      case 2063:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_parametru");
      case 2064:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_rozpoczecia_wydruku_lub_transakcji");
      case 2066:
         return "Brak rozpocz\u0119cia stopki wydruku";
      case 2067:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_ustawien_konfiguracyjnych_wydrukow_/_drukarki");
      case 2070:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Data_przegladu_wczesniejsza_od_systemowej");
      case 2074:
         return "B\u0142\u0119dna d\u0142ugo\u015b\u0107 numeru ID serwisanta";
      case 2080:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nieparzysta_liczba_danych_w_formacie_HEX");
      case 2081:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Niepoprawna_wartosc_dla_formatu_HEX");
      case 2090:
         return "Raport rozliczeniowy - brak no\u015bnika";
      case 2091:
         return "Raport rozliczeniowy - no\u015bnik nieprawid\u0142owy";
      case 2093:
         return "Raport rozliczeniowy - no\u015bnik nie do zapisu";
      case 2094:
         return "Wyst\u0119puje forma p\u0142atno\u015bci jako reszta";
      case 2095:
         return "Nag\u0142\u00f3wek za d\u0142ugi";
      case 2096:
         return "B\u0142\u0119dna d\u0142ugo\u015b\u0107 NIP. Wymagane dok\u0142adnie 10 cyfr";
      case 2097:
         return "Wydrukowany nag\u0142\u00f3wek. Wy\u0142\u0105cz oszcz\u0119dno\u015b\u0107 papieru, i wykonaj raport okresowy";
      case 2098:
         return "Pami\u0119\u0107 fiskalna zape\u0142niona";
      case 2101:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Zapelnienie_bazy");
      case 2102:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Stawka_nieaktywna");
      case 2103:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nieprawidlowa_stawka_VAT");
      case 2104:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_nazwy");
      case 2105:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_przypisania_stawki");
      case 2106:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Towar_zablokowany_przez_drukarke_(nie_mozna_sprzedac_tego_towaru_w_takiej_stawce_VAT)");
      case 2107:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nie_znaleziono_w_bazie_drukarkowej");
      case 2108:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Baza_nie_jest_zapelniona");
      case 2110:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_autoryzacji");
      case 2501:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_identyfikator_raportu");
      case 2502:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_identyfikator_linii_raportu");
      case 2503:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_identyfikator_naglowka_raportu");
      case 2504:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Zbyt_malo_parametrow_raportu");
      case 2505:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Raport_nie_rozpoczety");
      case 2506:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Raport_rozpoczety");
      case 2507:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_identyfikator_komendy");
      case 2508:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Proba_wydrukowania_szerokiej_formatki_na_papierze_57mm");
      case 2509:
         return "Maska zakrywa zbyt du\u017co tekstu";
      case 2521:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Raport_juz_rozpoczety");
      case 2522:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Raport_nie_rozpoczety");
      case 2523:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_stawka_VAT");
      case 2532:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_liczba_kopii_faktur");
      case 2533:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Pusty_numer_faktury");
      case 2534:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_format_wydruku");
      case 2535:
         return "Puste dane nabywcy";
      case 2600:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_typ_rabatu/narzutu");
      case 2601:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Wartosc_rabatu/narzutu_spoza_zakresu");
      case 2701:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_identyfikatora_stawki_podatkowej.");
      case 2702:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_identyfikator_dodatkowej_stopki.");
      case 2703:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przekroczona_liczba_dodatkowych_stopek.");
      case 2704:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Zbyt_slaby_akumulator.");
      case 2705:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_identyfikator_typu_formy_platnosci.");
      case 2706:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_zasilacza");
      case 2710:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Usluga_o_podanym_identyfikatorze_nie_jest_uruchomiona");
      case 2712:
         return "Warto\u015b\u0107 czasu poza zakresem";
      case 2801:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_rabatu/narzutu");
      case 2802:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_linii_sprzedazy");
      case 2803:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_opakowania");
      case 2804:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_formy_platnosci");
      case 2805:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_fiskalnej");
      case 2806:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_opakowan_dodatnich");
      case 2807:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_opakowan_ujemnych");
      case 2808:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_wplaconych_form_platnosci");
      case 2809:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_reszt");
      case 2810:
         return "Pr\u00f3ba zako\u0144czenia rozliczenia opakowa\u0144 przyj\u0119tych z warto\u015bciami 0 (przyjetych i wydanych)";
      case 2851:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_stornowania,_bledna_ilosc");
      case 2852:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_stornowania,_bledna_wartosc");
      case 2853:
         return "B\u0142\u0105d stornowania, nie znaleziono opakowania";
      case 2900:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Stan_kopii_elektronicznej_nie_pozwala_na_wydrukowanie_tego_dokumentu");
      case 2901:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_nosnika_lub_operacja_na_nosniku_trwa");
      case 2902:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nosnik_nie_jest_poprawnie_zweryfikowany");
      case 2903:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Pamiec_podreczna_kopii_elektronicznej_zawiera_zbyt_duza_ilosc_danych");
      case 2904:
         return "Pami\u0119\u0107 chroniona zape\u0142niona";
      case 2906:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Uszkodzony_bufor_kopii_elektronicznej._Nie_powinien_byc_tutaj_level_SDN");
      case 2907:
         return "Brak dost\u0119pu do pami\u0119ci chronionej";
      case 2908:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nosnik_nieprawidlowy_-_nieodpowiedni_dla_wybranej_operacji");
      case 2911:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_pliku_na_nosniku");
      case 2913:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nieprawidlowy_wynik_testu");
      case 2915:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Pusta_pamiec_podreczna");
      case 2916:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Trwa_weryfikacja_nosnika");
      case 2917:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_typ_dokumentu");
      case 2918:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Dane_niedostepne_(nieaktualne)");
      case 2930:
         return "Nie znaleziono dokumentu";
      case 3051:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nie_mozna_zmienic_dwa_razy_waluty_ewidencyjnej_po_raporcie_dobowym");
      case 3052:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Proba_ustawienia_juz_ustawionej_waluty");
      case 3053:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_nazwa_waluty");
      case 3054:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Automatyczna_zmiana_waluty");
      case 3055:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_wartosc_licznika_kursu");
      case 3056:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przekroczono_maksymalna_liczbe_zmian_walut");
      case 3080:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Proba_zdefiniowania_stawek_VAT_ze_stara_data");
      case 3084:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Automatyczna_zmiana_stawek_VAT");
      case 3085:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_pola_daty");
      case 3090:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nieprawidlowy_kod_autoryzacji_formatki");
      case 3091:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Autoryzacja_formatki_zablokowana");
      case 3092:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Formatka_zablokowana");
      case 3098:
         return "B\u0142\u0105d parametru w\u0142asno\u015bci kasy";
      case 3099:
         return "B\u0142\u0105d parametru u\u017cytkowania kasy";
      case 3100:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_parametru_autoryzacji_fiskalizacji");
      case 3101:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nieprawidlowy_kod_autoryzacji_fiskalizacji");
      case 3102:
         return "za kr\u00f3tka nazwa parametru destination";
      case 3103:
         return "za kr\u00f3tka nazwa parametru transition";
      case 3104:
         return "niedozwolone znaki w porcie docelowym";
      case 3105:
         return "niedozwolone znaki w porcie tranzytowym";
      case 3106:
         return "b\u0142\u0119dne parametry w bloku 1";
      case 3107:
         return "b\u0142\u0119dne parametry w bloku 2";
      case 3110:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_napiecia_szuflady");
      case 3200:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Proba_wydruku_pustego_kodu");
      case 3201:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Kod_przekracza_obszar_papieru");
      case 3202:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nieprawidlowa_wartosc_skali_wydruku");
      case 3203:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nieprawidlowa_wartosc_parametru_Y2X_ratio");
      case 3205:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Kod_przekracza_dopuszczalny_obszar_pamieci");
      case 3206:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Strumien_wejsciowy_przekracza_dopuszczalna_dlugosc");
      case 3207:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Liczba_kolumn_poza_zakresem");
      case 3208:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Liczba_wierszy_poza_zakresem");
      case 3209:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Poziom_korekcji_bledow_poza_zakresem");
      case 3210:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Liczba_pikseli_na_modul_poza_zakresem");
      case 3220:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nieobslugiwany_typ_kodu_kreskowego");
      case 3221:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_zapisu_kodu_kreskowego");
      case 3222:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_odczytu_kodu_kreskowego");
      case 3250:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Numer_grafiki_poza_zakresem");
      case 3251:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_grafiki_w_slocie");
      case 3252:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Grafika_tylko_do_odczytu");
      case 3253:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Niepoprawny_rozmiar_grafiki");
      case 3254:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przekroczony_rozmiar_pamieci_przeznaczony_na_grafike");
      case 3255:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_zapisu_grafiki_na_kopie_elektroniczna");
      case 3256:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_zapisu_grafiki");
      case 3257:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Poziom_drukowalnosci_grafik_z_kopii_poza_zakresem");
      case 3258:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Niepoprawny_rozmiar_danych");
      case 50:
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_wykonywania_operacji_przez_kase.");
      case 360:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Znaleziono_zwore_serwisowa");
      case 361:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nie_znaleziono_zwory");
      case 362:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_weryfikacji_danych_klucza");
      case 363:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Uplynal_czas_na_odpowiedz_od_klucza");
      case 364:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledne_haslo_w_sensie_niezgodnosci_z_poprawnoscia_skladniowa");
      case 365:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledne_haslo_w_sensie_niezgodnosci_z_tym_z_bazy");
      case 382:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.proba_wykonania_raportu_zerowego");
      case 383:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_raportu_dobowego.");
      case 384:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_rekordu_w_pamieci.");
      case 460:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_zegara_w_trybie_fiskalnym");
      case 461:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_zegara_w_trybie_niefiskalnym");
      case 462:
         return "B\u0142\u0105d synchronizacji zegara z serwerem";
      case 463:
         return "Podana data nie istnieje";
      case 464:
         return "Nieprawid\u0142owa strefa czasowa";
      case 499:
         return "Aktywny protok\u00f3\u0142 Thermal. Prosz\u0119 zmieni\u0107 protok\u00f3\u0142";
      case 500:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przepelnienie_statystyki_minimalnej");
      case 501:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przepelnienie_statystyki_maksymalnej");
      case 502:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przepelnienie_stanu_kasy");
      case 503:
         return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Wartosc_stanu_kasy_po_wyplacie_staje_sie_ujemna_(przyjmuje_sie_stan_zerowy_kasy)");
      default:
         return String.format(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Drukarka_przyslala_nieznany_kod_bledu_%d"), Integer.valueOf(code));
      }
   }

   public void initialize() throws PrinterException {
      if (!this.initializing) {
         this.initializing = true;

         try {
            this.lastSyncTime = System.currentTimeMillis();
            this.openPort();
            this.loadVatRates();

            try {
               this.send(this.new Request2("discounttypeset", this.new RequestField("dt", false)));
            } catch (PrinterException e) {
               PrinterException.ErrorDetail detail = e.getDetail();
               this.logger.log(Level.WARNING, detail != null ? e.getDetail().getText() : e.getMessage(), e);
            }

            try {
               StringBuilder footer = new StringBuilder();
               if (this.addLines[0].length() > 0) {
                  footer.append(TextUtils.truncate(this.addLines[0], 40)).append('\n');
               }

               if (this.addLines[1].length() > 0) {
                  footer.append(TextUtils.truncate(this.addLines[1], 40)).append('\n');
               }

               if (this.addLines[2].length() > 0) {
                  footer.append(TextUtils.truncate(this.addLines[2], 40)).append('\n');
               }

               if (footer.toString().endsWith("\n")) {
                  footer.deleteCharAt(footer.length() - 1);
               }

               if (footer.length() > 0) {
                  RequestField text = this.new RequestField("tx", this.toPrinterCharset(footer.toString()));
                  RequestField lineBreak = this.new RequestField("lb", true);
                  this.send(this.new Request2("ftrinfoset", text, lineBreak));
               }
            } catch (PrinterException e) {
               PrinterException.ErrorDetail detail = e.getDetail();
               this.logger.log(Level.WARNING, detail != null ? e.getDetail().getText() : e.getMessage(), e);
            }

            try {
               this.syncClock(false);
            } catch (PrinterException e) {
               PrinterException.ErrorDetail detail = e.getDetail();
               this.logger.log(Level.WARNING, detail != null ? e.getDetail().getText() : e.getMessage(), e);
            }
         } finally {
            this.initializing = false;
         }

      }
   }

   public boolean isRecoveryNeeded() {
      boolean pending = false;

      try {
         PosnetPrinter.Response2 response = this.send(this.new Request2("strns"));
         if (response.getField("to").getAmount("to").intValue() == 1) {
            pending = true;
         }
      } catch (Exception ignored) {
      }

      return pending;
   }

   protected void openPort() throws PrinterException {
      if (!this.settings.isActive()) {
         if (!this.opening) {
            this.opening = true;

            try {
               try {
                  // "host:port" addresses a network connection, anything else a serial port
                  if (this.port.contains(":")) {
                     this.settings.writeString(this.port);
                  } else {
                     this.settings.open(this.port, SerialPort.BaudRate.BR__9600, SerialPort.DataBits.DATABITS_8, SerialPort.StopBits.STOPBITS_1, SerialPort.Parity.PARITY_NONE);
                  }

                  this.settings.setTimeout(5000);
               } catch (SerialPortException e) {
                  throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_otwarcia_portu_komunikacyjnego"), this.createError(PrinterException.ErrorType.OPERATION_NOT_POSSIBLE, 0));
               }

               if (this.clockSource == null) {
                  this.cancelPendingPrint();
                  if (System.currentTimeMillis() - 600000L > this.lastSyncTime) {
                     this.initialize();
                  }
               }
            } finally {
               this.opening = false;
            }
         }

      }
   }

   protected void formCommand(int form, int command) throws PrinterException {
      PosnetPrinter.RequestField formField = this.new RequestField("fn", form);
      PosnetPrinter.RequestField commandField = this.new RequestField("cm", command);
      this.send(this.new Request2("formcmd", formField, commandField));
   }

   protected void formEnd(int form) throws PrinterException {
      PosnetPrinter.RequestField formField = this.new RequestField("fn", form);
      this.send(this.new Request2("formend", formField));
   }

   protected void formLine(int form, int line, String... texts) throws PrinterException {
      StringBuilder joined = new StringBuilder();
      String[] parts = texts;
      int count = texts.length;

      for (int index = 0; index < count; ++index) {
         String part = parts[index];
         if (part.length() == 0) {
            part = " ";
         }

         joined.append(part);
         joined.append("\n");
      }

      if (joined.toString().endsWith("\n")) {
         joined.deleteCharAt(joined.length() - 1);
      }

      PosnetPrinter.RequestField textField = this.new RequestField("s1", joined.toString());
      PosnetPrinter.RequestField formField = this.new RequestField("fn", form);
      PosnetPrinter.RequestField lineField = this.new RequestField("fl", line);
      this.send(texts.length == 0 ? this.new Request2("formline", formField, lineField) : this.new Request2("formline", textField, formField, lineField));
   }

   protected void formStart(int form, int header) throws PrinterException {
      PosnetPrinter.RequestField formField = this.new RequestField("fn", form);
      PosnetPrinter.RequestField headerField = this.new RequestField("fh", header);
      this.send(this.new Request2("formstart", formField, headerField));
   }

   protected void loadVatRates() throws PrinterException {
      PosnetPrinter.Response2 response = this.send(this.new Request2("vatget"));
      this.vatRates[0] = response.getField("va").getAmount("va");
      this.vatRates[1] = response.getField("vb").getAmount("vb");
      this.vatRates[2] = response.getField("vc").getAmount("vc");
      this.vatRates[3] = response.getField("vd").getAmount("vd");
      this.vatRates[4] = response.getField("ve").getAmount("ve");
      this.vatRates[5] = response.getField("vf").getAmount("vf");
      this.vatRates[6] = response.getField("vg").getAmount("vg");
   }

   protected PosnetPrinter.Response2 send(PosnetPrinter.Request2 request) throws PrinterException {
      int timeout = 5000;
      PosnetPrinter.Response2 response = this.sendWithRetries(request, timeout);
      return response;
   }

   protected class ErrorResponseException extends Exception {
      private final int code;
      private final NamedValue error;

      protected ErrorResponseException(String text) {
         int parsed = -1;

         try {
            parsed = Integer.valueOf(text);
         } catch (NumberFormatException ignored) {
         }

         this.code = parsed;
         this.error = new NamedValue(PrinterException.ErrorType.TRANSACTION_ERROR, this.code, PosnetPrinter.this.describeError(this.code));
      }

      protected PrinterException.ErrorDetail getError() {
         return this.error;
      }

      protected int getCode() {
         return this.code;
      }

      @Override
      public String getMessage() {
         return this.error.getText();
      }
   }

   protected class ProtocolException extends Exception {
      private final PosnetPrinter.ProtocolError code;
      private final NamedValue details;

      protected ProtocolException(String text) {
         PosnetPrinter.ProtocolError parsed;
         try {
            parsed = this.fromCode(Integer.valueOf(text));
         } catch (NumberFormatException e) {
            parsed = PosnetPrinter.ProtocolError.PROTO_99_UNKNOWN;
         }

         this.code = parsed;
         this.details = new NamedValue(PrinterException.ErrorType.TRANSACTION_ERROR, this.toCode(this.code), this.describe(this.code));
      }

      protected ProtocolException(PosnetPrinter.ProtocolError error) {
         this.code = error;
         this.details = new NamedValue(PrinterException.ErrorType.TRANSACTION_ERROR, this.toCode(error), this.describe(error));
      }

      private int toCode(PosnetPrinter.ProtocolError error) {
         int value = 99;
         switch(error) {
         case PROTO_00_ERR_OK:
            value = 0;
            break;
         case PROTO_01_ERR_CMD_UNKNOWN:
            value = 1;
            break;
         case PROTO_02_ERR_CMD_MANDATORY_FIELDS:
            value = 2;
            break;
         case PROTO_03_ERR_DATA_CONVERSION:
            value = 3;
            break;
         case PROTO_04_ERR_TOKEN_INVALID:
            value = 4;
            break;
         case PROTO_05_ERR_CRC_INVALID:
            value = 5;
            break;
         case PROTO_06_ERR_FLD_INVALID:
            value = 6;
            break;
         case PROTO_07_ERR_CMD_LENGTH:
            value = 7;
            break;
         case PROTO_08_ERR_TOKEN_LENGTH:
            value = 8;
            break;
         case PROTO_09_ERR_CRC_LENGTH:
            value = 9;
            break;
         case PROTO_10_ERR_DATA_LENGTH:
            value = 10;
            break;
         case PROTO_11_ERR_INPUT_BUFFER_OVERRUN:
            value = 11;
            break;
         case PROTO_12_ERR_CMD_IMMEDIATE_FORBIDDEN:
            value = 12;
            break;
         case PROTO_13_ERR_TOKEN_NOT_FOUND:
            value = 13;
            break;
         case PROTO_14_ERR_INPUT_QUEUE_FULL:
            value = 14;
            break;
         case PROTO_15_ERR_SYNTAX:
            value = 15;
            break;
         default:
            break;
         }

         return value;
      }

      private PosnetPrinter.ProtocolError fromCode(int value) {
         PosnetPrinter.ProtocolError error = PosnetPrinter.ProtocolError.PROTO_99_UNKNOWN;
         switch(value) {
         case 0:
            error = PosnetPrinter.ProtocolError.PROTO_00_ERR_OK;
            break;
         case 1:
            error = PosnetPrinter.ProtocolError.PROTO_01_ERR_CMD_UNKNOWN;
            break;
         case 2:
            error = PosnetPrinter.ProtocolError.PROTO_02_ERR_CMD_MANDATORY_FIELDS;
            break;
         case 3:
            error = PosnetPrinter.ProtocolError.PROTO_03_ERR_DATA_CONVERSION;
            break;
         case 4:
            error = PosnetPrinter.ProtocolError.PROTO_04_ERR_TOKEN_INVALID;
            break;
         case 5:
            error = PosnetPrinter.ProtocolError.PROTO_05_ERR_CRC_INVALID;
            break;
         case 6:
            error = PosnetPrinter.ProtocolError.PROTO_06_ERR_FLD_INVALID;
            break;
         case 7:
            error = PosnetPrinter.ProtocolError.PROTO_07_ERR_CMD_LENGTH;
            break;
         case 8:
            error = PosnetPrinter.ProtocolError.PROTO_08_ERR_TOKEN_LENGTH;
            break;
         case 9:
            error = PosnetPrinter.ProtocolError.PROTO_09_ERR_CRC_LENGTH;
            break;
         case 10:
            error = PosnetPrinter.ProtocolError.PROTO_10_ERR_DATA_LENGTH;
            break;
         case 11:
            error = PosnetPrinter.ProtocolError.PROTO_11_ERR_INPUT_BUFFER_OVERRUN;
            break;
         case 12:
            error = PosnetPrinter.ProtocolError.PROTO_12_ERR_CMD_IMMEDIATE_FORBIDDEN;
            break;
         case 13:
            error = PosnetPrinter.ProtocolError.PROTO_13_ERR_TOKEN_NOT_FOUND;
            break;
         case 14:
            error = PosnetPrinter.ProtocolError.PROTO_14_ERR_INPUT_QUEUE_FULL;
            break;
         case 15:
            error = PosnetPrinter.ProtocolError.PROTO_15_ERR_SYNTAX;
            break;
         default:
            break;
         }

         return error;
      }

      private String describe(PosnetPrinter.ProtocolError error) {
         String key;
         switch(error) {
         case PROTO_00_ERR_OK:
            return "OK";
         case PROTO_01_ERR_CMD_UNKNOWN:
            key = "TFiscalPrinterCombo101.Nierozpoznana_komenda";
            break;
         case PROTO_02_ERR_CMD_MANDATORY_FIELDS:
            key = "TFiscalPrinterCombo101.Brak_obowiazkowego_pola";
            break;
         case PROTO_03_ERR_DATA_CONVERSION:
            key = "TFiscalPrinterCombo101.Blad_konwersji_pola_(np._przeslana_zostala_wartosc_z_przecinkiem_w_polu_ktorego_wartosc_przesyla_sie_w_czesciach_setnych_np._12,34_zamiast_1234,_lub_przekroczony_zakres_danych)";
            break;
         case PROTO_04_ERR_TOKEN_INVALID:
            key = "TFiscalPrinterCombo101.Bledny_token";
            break;
         case PROTO_05_ERR_CRC_INVALID:
            key = "TFiscalPrinterCombo101.Zla_suma_kontrolna";
            break;
         case PROTO_06_ERR_FLD_INVALID:
            key = "TFiscalPrinterCombo101.Puste_pole_(kolejno_dwa_tabulatory)";
            break;
         case PROTO_07_ERR_CMD_LENGTH:
            key = "TFiscalPrinterCombo101.Niewlasciwa_dlugosc_nazwy_rozkazu";
            break;
         case PROTO_08_ERR_TOKEN_LENGTH:
            key = "TFiscalPrinterCombo101.Niewlasciwa_dlugosc_tokena";
            break;
         case PROTO_09_ERR_CRC_LENGTH:
            key = "TFiscalPrinterCombo101.Niewlasciwa_dlugosc_sumy_kontrolnej";
            break;
         case PROTO_10_ERR_DATA_LENGTH:
            key = "TFiscalPrinterCombo101.Niewlasciwa_dlugosc_pola_danych";
            break;
         case PROTO_11_ERR_INPUT_BUFFER_OVERRUN:
            key = "TFiscalPrinterCombo101.Zapelniony_bufor_odbiorczy";
            break;
         case PROTO_12_ERR_CMD_IMMEDIATE_FORBIDDEN:
            key = "TFiscalPrinterCombo101.Nie_mozna_wykonac_rozkazu_w_trybie_natychmiastowym";
            break;
         case PROTO_13_ERR_TOKEN_NOT_FOUND:
            key = "TFiscalPrinterCombo101.Nie_znaleziono_rozkazu_o_podanym_tokenie";
            break;
         case PROTO_14_ERR_INPUT_QUEUE_FULL:
            key = "TFiscalPrinterCombo101.Zapelniona_kolejka_wejsciowa";
            break;
         case PROTO_15_ERR_SYNTAX:
            key = "TFiscalPrinterCombo101.Blad_budowy_ramki";
            break;
         case PROTO_99_UNKNOWN:
            key = "TFiscalPrinterCombo101.PC-POS_Drukarka_nie_odpowiada_lub_odpowiada_nieprawidlowo";
            break;
         default:
            key = "TFiscalPrinterCombo101.Niezidentyfikowany_kod_bledu";
            break;
         }

         return MessageBundle.getInstance().getText(key);
      }

      protected PrinterException.ErrorDetail getDetails() {
         return this.details;
      }

      @Override
      public String getMessage() {
         return this.code.toString();
      }
   }

   protected static enum ProtocolError {
      PROTO_00_ERR_OK,
      PROTO_01_ERR_CMD_UNKNOWN,
      PROTO_02_ERR_CMD_MANDATORY_FIELDS,
      PROTO_03_ERR_DATA_CONVERSION,
      PROTO_04_ERR_TOKEN_INVALID,
      PROTO_05_ERR_CRC_INVALID,
      PROTO_06_ERR_FLD_INVALID,
      PROTO_07_ERR_CMD_LENGTH,
      PROTO_08_ERR_TOKEN_LENGTH,
      PROTO_09_ERR_CRC_LENGTH,
      PROTO_10_ERR_DATA_LENGTH,
      PROTO_11_ERR_INPUT_BUFFER_OVERRUN,
      PROTO_12_ERR_CMD_IMMEDIATE_FORBIDDEN,
      PROTO_13_ERR_TOKEN_NOT_FOUND,
      PROTO_14_ERR_INPUT_QUEUE_FULL,
      PROTO_15_ERR_SYNTAX,
      PROTO_99_UNKNOWN;
   }

   protected class Request2 {
      protected final String name;
      protected final PosnetPrinter.RequestField[] fields;

      protected Request2(String name, PosnetPrinter.RequestField... fields) {
         this.name = name;
         this.fields = fields;
      }

      // frame: STX name TAB (field TAB)* #checksum ETX
      protected byte[] toBytes() {
         StringBuilder frame = new StringBuilder();
         frame.append('\u0002');
         frame.append(this.name);
         frame.append('\t');
         PosnetPrinter.RequestField[] items = this.fields;
         int count = items.length;

         for (int index = 0; index < count; ++index) {
            PosnetPrinter.RequestField field = items[index];
            frame.append(field.name);
            frame.append(field.value);
            frame.append('\t');
         }

         int checksum = Checksum.compute(frame.substring(1));
         frame.append(String.format("#%04X", checksum));
         frame.append('\u0003');
         return TextUtils.toBytes(frame.toString());
      }

      @Override
      public String toString() {
         return (new String(this.toBytes(), 0)).replaceAll("\u0002", "[STX]").replaceAll("\u0003", "[ETX]").replaceAll("\t", "[TAB]").replaceAll("\n", "[LF]");
      }
   }

   protected class Response2 {
      protected final byte[] raw;
      protected final String command;
      protected final PosnetPrinter.ResponseField[] fields;

      protected Response2() {
         this.raw = new byte[0];
         this.command = "";
         this.fields = new PosnetPrinter.ResponseField[0];
      }

      protected Response2(byte[] data) throws PosnetPrinter.ErrorResponseException, PosnetPrinter.ProtocolException {
         this.raw = data;
         PosnetPrinter.this.logLine("DF:", this.toString(), 0);
         if (data.length >= 7 && data[0] == 2 && data[data.length - 1] == 3) {
            byte[] body = TextUtils.subArray(data, 1, data.length - 2);
            String text = new String(body, 0);
            String[] parts = TextUtils.split(text, "\t");
            if (parts.length < 2) {
               throw PosnetPrinter.this.new ProtocolException(PosnetPrinter.ProtocolError.PROTO_99_UNKNOWN);
            } else {
               this.command = parts[0];
               String lastField = parts[parts.length - 2];
               this.fields = new PosnetPrinter.ResponseField[parts.length - 2];

               for(int index = 1; index <= this.fields.length; ++index) {
                  this.fields[index - 1] = PosnetPrinter.this.new ResponseField(parts[index]);
               }

               if (this.command.equals("ERR")) {
                  PosnetPrinter.ResponseField errorField = this.getField("?");
                  if (errorField != null) {
                     throw PosnetPrinter.this.new ProtocolException(errorField.getValue("?"));
                  } else {
                     throw PosnetPrinter.this.new ProtocolException(PosnetPrinter.ProtocolError.PROTO_99_UNKNOWN);
                  }
               } else if (lastField.startsWith("?")) {
                  throw PosnetPrinter.this.new ErrorResponseException(lastField.substring(1));
               }
            }
         } else {
            throw PosnetPrinter.this.new ProtocolException(PosnetPrinter.ProtocolError.PROTO_99_UNKNOWN);
         }
      }

      protected String getCommand() {
         return this.command;
      }

      protected PosnetPrinter.ResponseField getField(String prefix) {
         PosnetPrinter.ResponseField[] items = this.fields;
         int count = items.length;

         for (int index = 0; index < count; ++index) {
            PosnetPrinter.ResponseField field = items[index];
            if (field.value.startsWith(prefix)) {
               return field;
            }
         }

         return null;
      }

      @Override
      public String toString() {
         return (new String(this.raw, 0)).replaceAll("\u0002", "[STX]").replaceAll("\u0003", "[ETX]").replaceAll("\t", "[TAB]").replaceAll("\n", "[LF]");
      }
   }

   protected class ResponseField {
      protected final String value;

      protected ResponseField(String value) {
         this.value = value;
      }

      protected boolean isFlagSet(String prefix) {
         return this.getValue(prefix).equals("T");
      }

      protected CalendarDate getDateTime(String prefix) throws PrinterException {
         try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd;HH:mm");
            return DateUtils.fromJavaDate(format.parse(this.getValue(prefix)));
         } catch (ParseException e) {
            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nieprawidlowa_wartosc_parametru_odebranego_z_drukarki"), e);
         }
      }

      protected Decimal getAmount(String prefix) throws PrinterException {
         try {
            return Decimals.parse(this.getValue(prefix));
         } catch (NumberFormatException e) {
            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nieprawidlowa_wartosc_parametru_odebranego_z_drukarki"), e);
         }
      }

      protected String getValue(String prefix) {
         return this.value.substring(prefix.length());
      }

      @Override
      public String toString() {
         return this.value;
      }
   }

   protected class RequestField {
      protected final String name;
      protected final String value;

      protected RequestField(String name, int value) {
         this.name = name;
         this.value = String.valueOf(value);
      }

      protected RequestField(String name, String value) {
         this.name = name;
         this.value = value;
      }

      protected RequestField(String name, CalendarDate date, boolean dateOnly) {
         this.name = name;
         this.value = date.format2(dateOnly ? "yyyy-MM-dd" : "yyyy-MM-dd,HH:mm:ss");
      }

      protected RequestField(String name, boolean flag) {
         this.name = name;
         this.value = flag ? "1" : "0";
      }

      @Override
      public String toString() {
         return this.name + "=" + this.value;
      }
   }
}
