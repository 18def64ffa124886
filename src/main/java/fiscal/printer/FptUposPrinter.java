package fiscal.printer;

import app.datetime.CalendarDate;
import app.datetime.DateException;
import app.datetime.DateUtils;
import app.decimal.Decimal;
import app.decimal.Decimals;
import app.document.Document;
import app.document.DocumentException;
import app.logging.Logger;
import app.prefs.Preferences;
import app.serial.ResponseCode;
import app.serial.SerialPort;
import app.serial.SerialPortException;
import app.util.BitSet;
import app.util.TextUtils;
import lombok.SneakyThrows;
import order.type.OrderType;

/**
 * Drukarka posługująca się protokołem drukarek fiskalnych UPOS.
 */
public class FptUposPrinter extends BasePrinter implements FiscalPrinter
{
    /* Elementy protokołu komunikacyjnego... */
    private class Chunk {
        // Pierwotna postać
        private final byte[] bytes;

        Chunk(byte b) {
            bytes = new byte[] { b }; 
        }

        Chunk(String text) {
            bytes = TextUtils.toBytes(text);
        }
 
        byte[] bytes() {
            return bytes;
        }
 
        @Override
        public String toString() {
            return toPrintable(bytes);
        }
    }
    
    private class Packet {
            private final byte[] bytes;
            
            Packet(byte[]...chunks) {
                this.bytes = TextUtils.concat(chunks);
            }

            public byte[] bytes() {
                return bytes;
            }
            
             @Override
            public String toString() {
                return toPrintable(bytes);
            }
    }
    
    protected final Chunk blockBegin = new Chunk((byte) 0x80);
    protected final Chunk blockEnd = new Chunk((byte) 0x83);
    protected final Chunk recordBegin = new Chunk((byte) 0x81);
    protected final Chunk recordEnd = new Chunk((byte) 0x82);
    protected final Chunk nullByte = new Chunk((byte) 0x00);
    protected final Chunk escapeByte = new Chunk((byte) 0x1B);
    // ---------------------------------------------------------
    
    protected boolean initialized = false;
    
    /** Wartość zerowa dla tego typu drukarek. */
    protected Decimal zeroValue = Decimals.ZERO;
    
    /** Zero dla tego typu drukarek (dla skalidowanych liczb). */
    protected Decimal currentValue = zeroValue; 
   
    /** Stawki VAT zapamiętywane pod indeksem A-G (-2: brak stawki, -1: zwolniona). */
    protected int[] vatRates = new int[7];

    FptUposPrinter(Preferences appPrefs, Preferences brandPrefs, Logger logger, SerialPort serialPort) {
        super(appPrefs, brandPrefs, logger, serialPort);
        
        for (int i=0; i<vatRates.length; i++) vatRates[i] = -2;
    }

    /**
     * Wysyła do drukarki pakiet danych i, gdy zostało to zażądane, odczytuje potwierdzenie.
     * W przypadku zaistnienia błędu podczas komunikacji zgłaszany jest wyjątek 
     * typu {@link PrinterException}.
     */
    protected void sendPacket(Packet packet, boolean onlyAck)
            throws PrinterException
    {
        openPort();
   
        try {
            byte[] bytes = packet.bytes();
        
            logPacket("PC:", bytes, 1);
            for (int i = 0; i < bytes.length; i++) serialPort.writeByte(bytes[i], true);
            
            if (onlyAck) readAck();
        }
        catch (SerialPortException ex) {
            throw new PrinterException(
                    MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Blad_komunikacji_z_drukarka_")
                            + ex.getMessage());
        }
    }

    /**
     * Ułatwia wysyłanie zapytań do drukarki poprzez formatowanie zapytania w taki sposób, 
     * aby mogło zostać potem odczytane funkcją {@link #exchange(Packet)}. W przypadku 
     * problemów zgłaszany jest wyjątek {@link PrinterException}.
     */
    protected byte[] sendQuery(String query)
            throws PrinterException
    {          
        return exchange(new Packet(escapeByte.bytes(), blockBegin.bytes(), 
                                  new Chunk(query).bytes(), escapeByte.bytes(), blockEnd.bytes()));
    }
    
    /**
     * Wysyła do drukarki zapytanie poprzez {@link #sendPacket(Packet, boolean)} i odbiera odpowiedz, 
     * która potem zwracana jest w tablicy bajtów.
     */
    protected byte[] exchange(Packet packet) 
	    throws PrinterException
    {
        final int MAX_FAILS = 2;
        int failCount = 0;
        
        while (failCount < MAX_FAILS) {
            sendPacket(packet, false);
            byte code;
            int length;

            try {
                code = serialPort.get();
                logLine("DF:", ResponseCode.describe(code), 0);
                 
                if (serialPort.available() == 0) {
                	logLine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.drukarka_nie_odpowiada"), 0);
                } 
                else if (code == 27) {
                    byte[] bytes = serialPort.readBytes(3);   // Wczytuje nagłówek
                    logPacket("DF:", bytes, 0);
   
                    if (serialPort.available() != 3) {
                    	logLine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.(drukarka_przeslala_za_malo_znakow)"), 0);
                    }
                    else {
                        length = (bytes[1] & 0xFF) * 256 + (bytes[2] & 0xFF);
                        bytes = serialPort.readBytes(length); // Wczytuje pozostałe bajty przesyłki
                        logPacket("DF:", bytes, 0);
                        if (serialPort.available() != length) 
                        	logLine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.(drukarka_przeslala_za_malo_znakow)"), 0);
                        else
                            return bytes;
                   }                       
                }                  
                else if (code != 21) // NAK (0x15) - ponowienie bez komunikatu
                	logLine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.(drukarka_powinna_przeslac_ESC)"), 0);
                
                failCount++;
            } 
            catch (SerialPortException ex) {
                throw new PrinterException(
                        MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Blad_komunikacji_z_drukarka_")
                            + ex.getMessage());
            }
        }
     
        throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Blad_podczas_komunikacji_z_drukarka"));
    }

    @Override
    public void closeConnection() {
        if (serialPort != null) serialPort.close();
        initialized = false;

    }
    
    /**
     * Strategia wiążąca razem parametry i wywołuje {@link #sendRecords(java.lang.String...)}.
     */
    protected void sendFormatted(int tileGdd, int pileGdd, String message)
    	throws PrinterException
    {
        final String tileGddHex = String.format("Z%02X%02X", tileGdd, pileGdd);
        sendRecords(new Chunk(tileGddHex) + message);
    }

    /**
     * Strategia zbierając w pakiet przekazane rekordy, a następnie wysyła je do drukarki 
     * przez {@link #sendPacket(Packet, boolean)} i odbiera potwierdzenie.
     */
     
    protected void sendRecords(String... records)
    	throws PrinterException
    {
        Packet packet;

        if (records.length == 1) {
            packet = new Packet(escapeByte.bytes(), blockBegin.bytes(), 
                                new Chunk(records[0]).bytes(),
                                escapeByte.bytes(), blockEnd.bytes());  
        }
        else if (records.length == 2) {
            packet = new Packet(escapeByte.bytes(), blockBegin.bytes(), 
                                new Chunk(records[0]).bytes(), 
                                escapeByte.bytes(), recordBegin.bytes(), 
                                new Chunk(records[1]).bytes(), 
                                escapeByte.bytes(), blockEnd.bytes());  
        }
        else if (records.length == 3) {
            packet = new Packet(escapeByte.bytes(), blockBegin.bytes(), 
                                new Chunk(records[0]).bytes(), 
                                escapeByte.bytes(), recordBegin.bytes(), 
                                new Chunk(records[1]).bytes(), 
                                escapeByte.bytes(), recordEnd.bytes(), 
                                new Chunk(records[2]).bytes(), 
                                escapeByte.bytes(), blockEnd.bytes());
        }
        else {
            throw new PrinterException(MessageBundle.getInstance().getText(
                    "TFiscalPrinterUposFPT260FV.Nieprawidlowa_ilosc_rekordow__order_w_funkcji_sendStandardPacket()"));
        }
        
        sendPacket(packet, true);
    }    
     
    /**
     * Sprawdza, czy drukarka odpowiada.
     */
    protected void checkResponding() 
    	throws PrinterException 
    {
        if (serialPort.available() == 0) {
        	logLine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.drukarka_nie_odpowiada"), 0);
            throw new PrinterException(
            		MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Drukarka_nie_odpowiada"));
        }  
    }       

    @Override
	public void visit(Document doc) 
    	throws DocumentException
    {
        try {
	        sendFormatted(0x2C, 0x01, "");
	        sendFormatted(0x2C, 0x03, "");
	        sendFormatted(0x2C, 0x18, "                                ");
	        sendFormatted(0x2C, 0x18, toLatin("       ZAMÓWIENIE KUCHENNE      "));
	        sendFormatted(0x2C, 0x18, "                                ");
	        
	        boolean kitchen = doc.getRegisterId() == -1;

		    sendFormatted(0x2C, 0x18, "Kasa: " + (!kitchen ? doc.getRegisterName() : "Kuchnia"));
		    sendFormatted(0x2C, 0x18, "Dok.: " + doc.getDocumentNumber());
		    sendFormatted(0x2C, 0x18, "Czas: " + doc.getDate().format2("HH:mm:ss"));
	
		    String label = null;
		    if (doc.getOrderType() == OrderType.EAT_IN) {
		        label = toLatin("Na miejscu");
		        sendFormatted(0x2C, 0x18, label);
		    }
		    else if (doc.getOrderType() == OrderType.TAKEAWAY) {
		        label = toLatin("Na wynos");
		        sendFormatted(0x2C, 0x18, label);
		    } 
		    else if (doc.getDriver() != null && doc.getDriver().length() > 0) {
		        label = doc.getDriver().toLowerCase().equals("customerpickup") ? 
		                toLatin("Odbiór własny") : toLatin("Kierowca: " + doc.getDriver());
		        sendFormatted(0x2C, 0x18, label);
		    }        
		    
		    if (doc.getPagerNumber() != null && doc.getPagerNumber().length() > 0) 
		    	 sendFormatted(0x2C, 0x18, toLatin("Numer pagera:" + doc.getPagerNumber()));
		 
            sendFormatted(0x2C, 0x18, "");

            String info = kitchen ? toLatin("Wszystkie zamówienia") :
                                    toLatin("Zlecenie nr ") + doc.getOrderNumber();
            sendFormatted(0x2C, 0x18, info);
            
            if (doc.getTableNumber() != null && doc.getTableNumber().length() > 0 && !doc.getTableNumber().equals("-1"))
               sendFormatted(0x2C, 0x18, "Stolik nr " + doc.getTableNumber());

            String name = doc.getUserName() != null && doc.getUserName().length() > 0 ? toLatin(doc.getUserName()) : "";
            sendFormatted(0x2C, 0x18, name);
            
            boolean cancelled = false;
                     
            if (doc.isCancelled()) {
                sendFormatted(0x2C, 0x18, "Anulowano");
                cancelled = true;
            }
            
            if (doc.isTableChanged()) {
            	if (!doc.isCancelled()) {
            		sendFormatted(0x2C, 0x18, toLatin("Zaktualizowano nr stolika"));
            	}
            }
            
	        if (doc.isModified()) {
	        	if (!doc.isCancelled()) {
	        		sendFormatted(0x2C, 0x18, toLatin("Nastąpiły zmiany"));
	        	}
	        }
	         
	        if(doc.isError())
	        {
	        	sendFormatted(0x2C, 0x18, toLatin("Przerwa w łączności"));
	        }
            
            sendFormatted(0x2C, 0x18, "");
            sendFormatted(0x2C, 0x18, TextUtils.fit("", 32, 32, '-'));
            sendFormatted(0x2C, 0x18, toLatin(" PRODUKT                | ILOŚĆ "));
            sendFormatted(0x2C, 0x18, TextUtils.fit("", 32, 32, '-'));
            
            int grp = 0;
            doc.prepareItems();
            
            for (int i=0; i < doc.getItemCount(); i++) {
                boolean modifier = false;

                for (int j=0; j < doc.getCompletedItems().length; j++) {
                    if (doc.getItem(i).getKey() != null && doc.getItem(i).getKey().equals(doc.getCompletedItems()[j].getKey()))
                        modifier = true;
                }

                String[] modifiers = doc.getItem(i).getModifiers();
                int itemGrp = doc.getItem(i).getCourse();
                String itemName = toLatin(doc.getItem(i).getName());
                String quantity = "";
                String sign = "";
                
                if (doc.getItem(i).isNew() && !modifier) itemName = "# " + itemName;
                if (doc.getItem(i).isRemoved()) itemName = "-" + itemName;
                else if (doc.getItem(i).isSubItem()) itemName = "-" + itemName;
                                       
                if (doc.getItem(i).getQuantity() != null) {
	                if (doc.getItem(i).isChangedOnlyGastroComment() && "Normal".equals(doc.getItem(i).getState()) || cancelled) {
	                    quantity = "anu."; // anulowane pozycje
	                }
	                else if (!modifier) {
	                    if (doc.getItem(i).getItemId() == -6) quantity = "";
	                    else {
	                        Decimal amount = doc.getItem(i).getQuantity();
	                        // Przy zmianach zamówienia drukowany jest znak i wartość bezwzględna
	                        if (doc.isModified()) {
	                            sign = amount.isPositive() ? "+" : "-";
	                            if (amount.isNegative()) amount = amount.negate();
	                        }
	                        quantity = amount.format("0.00");
	                    }
	                }
	                else quantity = "wyk."; // pozycje wykonane
                }
                
                // Nagłówek grupy przy zmianie grupy; 999 oznacza separator bez numeru
                if (itemGrp != grp && itemGrp != 0) {
                    if (itemGrp == 999) {
                        if (grp != 0) sendFormatted(0x2C, 0x18, TextUtils.center("-", 32, ' '));
                    }
                    else {
                        String msg = TextUtils.center("- " + itemGrp + " -", 32, ' ');
                        sendFormatted(0x2C, 0x18, msg);
                    }
                }
                
                String str = "" + TextUtils.fit(itemName.trim(), 24, 24, ' ') + ' ' + sign;
                String msg = str + TextUtils.padLeft(quantity, 32 - str.length(), ' ');
                sendFormatted(0x2C, 0x18, msg);
                
                String itemComment = doc.getItem(i).getComment();
                if (itemComment != null && itemComment.length() > 0) {
                    String[] rows = TextUtils.wrap(itemComment, 28);
                    String prefix = "  - ";

                    for (int j=0; j < rows.length; j++) {
                        sendFormatted(0x2C, 0x18, TextUtils.fit(prefix + toLatin(rows[j].replaceAll("(\\r|\\n)", "")), 32, 32, ' '));
                        prefix = "    ";
                    }
                }
                        
                if (!doc.getItem(i).isSubItem() && modifiers != null) {
                    for (int m=0; m < modifiers.length; m++) {
                        sendFormatted(0x2C, 0x18, TextUtils.fit("  * " + toLatin(modifiers[m].replaceAll("(\\r|\\n)", "")), 32, 32, ' '));
                    }
                }

                grp = itemGrp;
            }
            
            sendFormatted(0x2C, 0x18, TextUtils.fit("", 32, 32, '-'));
            
            if (doc.getComment() != null && doc.getComment().length() > 0) {
                sendFormatted(0x2C, 0x18, doc.isCommentChanged() ? "# Komentarz" : "Komentarz");
                String[] rows = TextUtils.wrap(toLatin(doc.getComment()), 32);
                for (String row : rows) sendFormatted(0x2C, 0x18, row);
            }
            
            sendFormatted(0x2C, 0x18, "");  // Linia pusta
            sendRecords("N");
        }
        catch (PrinterException ex) {
            throw new DocumentException("Błąd podczas wydruku zamówienia kuchennego", ex);
        }         
    }
        
    /* Funkcje konwertowania znaków na czytelne... */
    protected String toPrintable(byte[] bytes) {
        return new String(bytes, 0).
                replaceAll("\u001B", "<ESC>").   // 0x1B
                replaceAll("\r", "<CR>").
                replaceAll("\n", "<LF>").
                replaceAll("\u0080","<MFB>").    // 0x80 - block begin
                replaceAll("\u0083","<MFE>").    // 0x83 - block end
                replaceAll("\u0081","<MFB1>").   // 0x81 - record begin 
                replaceAll("\u0082","<MFB2>").   // 0x82 - record end
                replaceAll("\u0082","<MFB2>").   // 0x82
                replaceAll("\u0006","<ACK>").
                replaceAll("\u0015","<NAK>");
    }
    
    /**
     * Zamyka raport, jeśli jest jakis do zamknięcia...
     */
    protected void ensureReportClosed() 
		throws PrinterException
    {
        if (cancelPendingReport()) {
            sendRecords("T", "c");
        }
    }

    /**
     * Odczytuje z drukarki kod i opis błędu, a następnie zgłasza je jako wyjątek.
     */
    protected void throwPrinterError()
            throws PrinterException
    {
        byte[] bytes = exchange(new Packet(escapeByte.bytes(), new Chunk("+e").bytes()));
        int code = (bytes[0] & 0xFF)*256 + (bytes[1] & 0xFF);

        bytes = exchange(new Packet(escapeByte.bytes(), new Chunk("+o").bytes()));
        String message = TextUtils.convert(new String(bytes, 0),
                                      TextUtils.Charset.LATINII, TextUtils.Charset.UTF8);
            
        throw new PrinterException(
                MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Drukarka_zwrocila_blad"),
                    new NamedValue(PrinterException.ErrorType.TRANSACTION_ERROR, code, 
                                   message));
    }

    /**
     * Zwraca szerokość linii wydruku w znakach.
     */
    @Override
    public int getCharWidth() {
        return 32;
    }
    
    /**
     * Konwertuje tekst ze standardu UTF-8 na Latin-II. 
     */
    protected String toLatin(String text) {
        return TextUtils.convert(text, TextUtils.Charset.UTF8, TextUtils.Charset.LATINII);
    }

    /**
     * Zapisuje pakiet do logu w czytelnej postaci, z nazwami znaków sterujących protokołu.
     */
    protected void logPacket(String prefix, byte[] bytes, int level) {
        super.logLine(prefix, toPrintable(bytes), level);
    }   

    /**
     * Sprawdza, czy drukarka zaakceptowała przekazany pakiet danych. 
     */
    protected boolean readAck()
            throws PrinterException
    {
        byte code = serialPort.get();
        
        checkResponding();
        logPacket("DF:", new Chunk(code).bytes(), 0);
        
        // 0x06 - ACK
        if (code != 6) throwPrinterError();

        return code == 6;
    }

    /**
     * Tworzy nową sesję poprzez ustawienia czasu...
     */
    public void initSession()
           throws PrinterException {

        if (initialized) return;
        initialized = true;

        openPort();
        try {
            readVatRates();
        }
        catch (PrinterException ex) {
            initialized = false;
            throw ex;
        }

        try {
            syncClock(false);
        }
        catch (PrinterException ex) {
        	logLine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Blad_podczas_korygowania_czasu_na_drukarce"), 0);
        }
    }

    /**
     * Odczytuje stan drukarki; jeśli trwa wydruk predefiniowanego raportu, anuluje go.
     * Zwraca 'true', gdy drukarka zgłasza niezerowy stan.
     */
    public boolean cancelPendingReport()
             throws PrinterException
    {
        byte[] bytes = exchange(new Packet(escapeByte.bytes(), new Chunk("+").bytes(), new Chunk((byte) 0x01).bytes()));

        try {
            if (bytes[1] == 8) {
            	logLine("PC:", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.anulowanie_wydruku_predefiniowanego_raportu"), 0);
                sendRecords("N");
            }
        }
        catch (PrinterException ex) {
            // Wyjątek nieinteresujący... 
        }

        return bytes[0] != 0 || bytes[1] != 0;
    }

    protected void openPort() throws PrinterException {
        if (serialPort.isActive()) return;
 
        try {
            if (port.contains(":"))
                serialPort.writeString(port);
            else 
                serialPort.open(port, SerialPort.BaudRate.BR__9600, SerialPort.DataBits.DATABITS_8, SerialPort.StopBits.STOPBITS_1, SerialPort.Parity.PARITY_NONE);

            serialPort.setTimeout(5 * 1000);
        }
        catch (SerialPortException ex) {
            throw new PrinterException(
                    MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Blad_otwarcia_portu_komunikacyjnego"),
                    createError(PrinterException.ErrorType.OPERATION_NOT_POSSIBLE, 0));
        }
                
        if (clockSource == null) ensureReportClosed();
        
        initSession();
    }

    /**
     * Odczytuje czas z drukarki i zwraca jako obiekt {@link CalendarDate}. 
     */
    @Override
    public CalendarDate getPrinterTime() 
    	throws PrinterException 
    {
        String response = new String(sendQuery("LG"));

        int hour = Integer.valueOf(response.substring(0, 2));
        int min = Integer.valueOf(response.substring(2, 4));
        int day = Integer.valueOf(response.substring(4, 6));
        int month = Integer.valueOf(response.substring(6, 8));
        int year = Integer.valueOf(response.substring(8, 10)) + 2000;
        int sec = Integer.valueOf(response.substring(10, 12));

        try {
            return DateUtils.createDateTime(year, month, day, hour, min, sec);
        }
        catch (DateException ex) {
            throw new PrinterException(
                    MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Blad_podczas_odczytu_czasu_z_drukarki"), ex);
        }
    }     
    
    /**
     * Dzieli tekst na totalizery o stałej szerokości i parsuje każdy z nich.
     */
    protected Decimal[] parseTotals(String text, int itemWidth) 
    	throws PrinterException 
    {
        if (text.length() % itemWidth != 0) {
        	logLine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.(rozmiar_totalizerow_niepodzielny_przez_") + itemWidth + ")", 0);
            throw new PrinterException("");
        }
                
        int count = text.length() / itemWidth;
        Decimal[] values = new Decimal[count];
    
        for (int i=0; i<count; i++) {
            String paycode = text.substring(i*itemWidth, (i+1)*itemWidth);
            
            try {
                values[i] = Decimals.parse(paycode);
            }
            catch (NumberFormatException ex) {
            	logLine("DF:", String.format(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.nieprawidlowy_format_totalizera_nr_%d_%s)"),
            	                (i+1), paycode), 0);
                throw new PrinterException("");
            }                
        }        
        
        return values;
    }

    /**
     * Odczytuje z drukarki totalizery o podanej nazwie, przeważnie 
     * zestawu danej grupy.
     */
    @SneakyThrows
    protected Decimal[] queryTotals(String method) { 
        final int MAX_TRIES = 2;
        PrinterException lastException = null;

        for (int i=0; i<MAX_TRIES; i++) {
            String cmd = "LT" + method;
            String str = new String(sendQuery(cmd)).substring(1);   // Pomija pierwszy znak odpowiedzi

            try {
                if (str.contains(","))
                    return parseTotals(str, 19);
                else
                    return parseTotals(str, 11);
            }
            catch (PrinterException ex) {
                lastException = ex;
            }
        }

        if (lastException != null)
            throw lastException;
        else
            throw new PrinterException(
                    MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Blad_podczas_komunikacji_z_drukarka"));
    }

    /**
     * Odczytuje status maszyny fiskalnej i zwraca ustawienie danego fragmentu informującego o 
     * wybranej fladze.
     */
    protected boolean checkFlag(int position, int flag)
            throws PrinterException
    {
       byte[] response = exchange(new Packet(escapeByte.bytes(), new Chunk("+\f").bytes()));

       return new BitSet(response[position-1]).get(flag);
    }    

    /**
     * Odczytuje licznik.
     */
    protected int readCounter(String params)
        throws PrinterException
    {
    	Decimal[] values = queryTotals(params);
        
    	if (values.length == 0)
            throw new PrinterException(
                    MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Drukarka_nie_przeslala_zero_licznikow_o_nazwie_") 
                    		+ params);
        else
            return values[0].intValue();
    }

    /**
     * Odczytuje stawki podatkowe w powiązaniu z wartościami identyfikującymi 
     * pozycje tego podatku.
     */
    protected void readVatRates()
    	throws PrinterException 
    {
        for (int i=0; i<2; i++) {
            for (int j=0; j<vatRates.length; j++) vatRates[j] = -2;
    
            String text = new String(sendQuery("LN")).substring(1);
            if (text.length() != 28) continue;
               
            for (int j=0; j<7; j++) {
                String element = text.substring(j*4, (j+1)*4);
                
                if (element.equals("????"))
                    vatRates[j] = -2;
                else if (element.equals("===="))
                    vatRates[j] = -1;
                else {
                    try {
                        vatRates[j] = Integer.valueOf(element);
                    }
                    catch (NumberFormatException ex) {
                        vatRates[j] = -2;
                    }
                }
            }
              
            return;
        }
        
        throw new PrinterException(
        		MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Odczytano_z_drukarki_nieprawidlowy_rekord_z_definicja_stawek_VAT"));
    }
	
    /**
     * Zwraca obiekt klasy {@link PrinterInfo} z informacjami o drukarce, stanie licznikow 
     * i totalizerow.
     */
    @Override
    public ReceiptFormat readTotals(int features) 
		throws PrinterException 
    {
        String step = null;
        int numberOfVatRates = 0;
        
        initSession();
        
        for (int vatRate : vatRates) {
            if      (vatRate != -2) ++numberOfVatRates;
        }

        PrinterInfo info = new PrinterInfo(numberOfVatRates, "UPOS FP-T260FV");

        // Liczniki
        if ((features & 1) > 0) {
            try {
                info.netTotal = readCounter("day_n.rcpt_clos");
                info.hasNetTotal = true;
            }
            catch (PrinterException ex) {
            	logLine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Blad_odczytu_licznika_day_n.rcpt_clos"), 0);
            }            

            try {
                info.countTotal = readCounter("day_n.inv_clos");
                info.hasCountTotal = true;
            }
            catch (PrinterException ex) {
            	logLine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Blad_odczytu_licznika_day_n.inv_clos"), 0);
            }

            try {
                info.voidTotal = readCounter("grn_n.day_clos");
                info.hasVoidTotal = true;
            }
            catch (PrinterException ex) {
            	logLine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Blad_odczytu_licznika_grn_n.day_clos"), 0);
            }
        }
            
        if ((features & 2) > 0) {
            info.copyAllowed = false; 
        }
            
        // Totalizery dzienne według stawek VAT
        if ((features & 4) > 0) {
            Decimal[] grossValues = queryTotals("day.tot.v");
            Decimal[] taxValues = queryTotals("day.vat.v");
            int vatRateIndex = 0;
            
            for (int i=0; i < vatRates.length; i++) {
                if (vatRates[i] != -2) {
                    Decimal newRate = vatRates[i] == -1 ? 
                                        Decimals.ZERO : Decimals.ofInt(vatRates[i]).divide(Decimals.HUNDRED, 2);
                    Decimal newGross = grossValues[i];
                    Decimal newTax = newGross.subtract(taxValues[i]);
                        
                    info.addFiscalItem(vatRateIndex++, newRate, vatRates[i] == -1, 
                                      (char)(i + 'A'), newTax, newGross);
                }
            }            
            
            info.hasFiscalItems = true;
        }
            
        // Totalizery dzienne faktur według stawek VAT
        if ((features & 0x10) > 0) {
            Decimal[] grossValues = queryTotals("day.inv_tot.v");
            Decimal[] taxValues = queryTotals("day.inv_vat.v");
            int vatRateIndex = 0;
            
            for (int i=0; i < vatRates.length; i++) {
                if (vatRates[i] != -2) {
                    Decimal newRate = vatRates[i] == -1 ? 
                                      Decimals.ZERO : Decimals.ofInt(vatRates[i]).divide(Decimals.HUNDRED, 2);
                    Decimal newGross = grossValues[i];
                    Decimal newTax = newGross.subtract(taxValues[i]);
                        
                    info.addNonFiscalItem(vatRateIndex++, newRate, vatRates[i] == -1, 
                                    (char)(i + 'A'), newTax, newGross);
                }
            }
            
            info.hasNonFiscalItems = true;
        }
            
        // Dane drukarki
        if ((features & 8) > 0) {
            try {
                step = "grn_n.fm_serv";
                info.surchargeTotal = readCounter(step);

                step = "uniueNumber";
                // Numer seryjny...
                String uniqueNumber = new String(sendQuery("LP"));
                info.serialNumber = uniqueNumber.substring(0, uniqueNumber.indexOf(10));
                
                step = "firmwareVersion";
                String version = new String(sendQuery("Lcsoftware.version"));
                info.firmwareVersion = TextUtils.getToken(version, 1, "\n");
                
                step = "fiscalMode";
                // Czy maszyna jest w trybie fiskalnym...
                boolean isFiscal = checkFlag(3, 0);
                info.fiscalMode = isFiscal ? FiscalPrinter.ReceiptMode.FISCAL : ReceiptMode.TRAINING;
            
                info.hasSurchargeTotal = true;
                info.hasSerialNumber = true;
                info.hasFirmwareVersion = true;
                info.hasFiscalMode = true;
            }
            catch (PrinterException ex) {
            	logLine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV.Blad_odczytu_tiotalizera/licznika_") + step, 0);
            }
        }
                
        return info;
    }   

    /**
     * Ustawia w drukarce podany czas.
     */
    @Override
    public void setPrinterTime(CalendarDate dt) 
		throws PrinterException 
    {
        final String format = "I%1$tS,%1$tM,%1$tH;%1$td,%1$tm,%1$ty";
        String str = String.format(format, dt.toGregorianCalendar());

        sendPacket(new Packet(escapeByte.bytes(), blockBegin.bytes(), 
                              new Chunk(str).bytes(), escapeByte.bytes(), blockEnd.bytes()), true);
    }
}
