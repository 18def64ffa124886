package app.serial;

/**
 * The Interface SerialPort. Contains typical possible settings and common
 * methods regarding serial ports
 *
 */
public interface SerialPort
{
    /**
     * The BaudRate describes the possible baudrates the ComPort supports.
     */
    public enum BaudRate
    {

        /** The br110. */

        BR___110(110),

        /** The br300. */
        BR___300(300),

        /** The br600. */
        BR___600(600),

        /** The br1200. */
        BR__1200(1200),

        /** The br2400. */
        BR__2400(2400),

        /** The br4800. */
        BR__4800(4800),

        /** The br9600. */
        BR__9600(9600),

        /** The br14400. */
        BR_14400(14400),

        /** The br19200. */
        BR_19200(19200),

        /** The br38400. */
        BR_38400(38400),

        /** The br56000. */
        BR_56000(56000),

        /** The br57600. */
        BR_57600(57600),

        /** The br115200. */
        BR115200(115200),

        /** The br128000. */
        BR128000(128000),

        /** The br256000. */
        BR256000(256000);

        /** The baud rate. */
        @SuppressWarnings("unused")
        private final int baudRate;

        /**
         * Instantiates a new baud rate.
         *
         * @param baudRate
         *            the baud rate
         */
        BaudRate(int baudRate)
        {
            this.baudRate = baudRate;
        }
    }

    /**
     * The DataBits describes the possible number of bits which represent one
     * transmitted character.
     */
    public enum DataBits
    {

        /** The databits5. */
        DATABITS_5,
        /** The databits6. */
        DATABITS_6,
        /** The databits7. */
        DATABITS_7,
        /** The databits8. */
        DATABITS_8
    }

    /**
     * The StopBits describes the possible number of bits used to indicate the
     * end of a character.
     */
    public enum StopBits
    {

        /** 1 stop bit. */
        STOPBITS_1,
        /** 1,5 stop bits. */
        STOPBITS_1_5,
        /** 2 stop bits. */
        STOPBITS_2
    }

    /**
     * The Parity describes the methods to determine the parity of a certain
     * symbol/character which will be read or written.
     */
    public enum Parity
    {

        /** use even parity. */
        PARITY_EVEN,
        /** use mark parity. */
        PARITY_MARK,
        /** use no parity. */
        PARITY_NONE,
        /** use odd parity. */
        PARITY_ODD,
        /** use space parity. */
        PARITY_SPACE
    }

    /**
     * Configures the com port with the following configuration.
     *
     * @param config
     */
    public void configure(String config, boolean overlappedIO) throws SerialPortException;

    /**
     * Sets the DTR (Data Terminal Ready) flag of the com port.
     * 
     * @param value
     *            the value of the DTR
     */
    public void setDtr(boolean value) throws SerialPortException;

    /**
     * Sets the RTS (Request To Send) flag of the com port.
     *
     * @param value
     *            the value of the RTS
     */
    public void setRts(boolean value) throws SerialPortException;

    /**
     * Writes one byte to an already opened com port.
     *
     * @param value
     *            the byte to send to the transceiver/receiver
     * @param openIO
     */
    public void writeByte(byte value, boolean openIO) throws SerialPortException;

    /**
     * Writes multiple bytes to an already open com port.
     * 
     * @param byteBuffer
     *            the bytes to send to the transceiver/receiver
     * @param openIO
     */
    public void writeBytes(byte[] byteBuffer, boolean openIO) throws SerialPortException;

    public void writeString(String str) throws SerialPortException;

    /**
     * Reads one byte from the com port.
     *
     * @return the byte read from the transceiver/receiver
     */
    public byte get() throws SerialPortException;

    /**
     * Reads multiple byte from com port.
     * 
     * @param byteNumber
     *            the number of byte to read
     * @return the bytebuffer read from the transceiver/receiver
     */
    public byte[] readBytes(int byteNumber) throws SerialPortException;

    /**
     * Opens the serial port for reading/wrting and applies the settings
     * baudTate, dataBits, stopBits, parity.
     *
     * @param comfile
     *            the com port file
     * @param baudRate
     *            the baud rate
     * @param dataBits
     *            the number of data bits
     * @param stopBits
     *            the number of stop bits
     * @param parity
     *            the parity
     */
    public void open(String comfile, BaudRate baudRate, DataBits dataBits, StopBits stopBits, Parity parity) throws SerialPortException;

    /**
     * Gets the timeout for receiving bytes.
     * 
     * @return timeout the timeout for receiving in ms
     */
    public int getTimeout();

    /**
     * Gets the number of bytes available in the com port's input buffer.
     * 
     * @return buffer_size
     */
    public int available();

    /**
     * Sets the timeout for receiving bytes.
     * 
     * @param timeout
     *            the timeout for receiving in ms
     */
    public void setTimeout(int timeout);

    /**
     * Checks if the com port is currently opened.
     *
     * @return isActive
     */
    public boolean isActive();

    /**
     * Closes the com port.
     */
    public void close();
}
