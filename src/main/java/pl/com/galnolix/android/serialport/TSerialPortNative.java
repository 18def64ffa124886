/*
 * Provides a serial port backed by Linux tty device files, with a native library opening the
 * device and returning a file descriptor that is wrapped in Java input and output streams.
 * listPorts reads /proc/tty/drivers to find serial drivers and collects the /dev entries under the
 * chosen driver's device prefix. openPort opens the descriptor and starts one reader loop thread.
 * readAvailable copies incoming bytes into readBuffer, and flushWriteQueue drains writeQueue to
 * the output stream. Open state hinges on portFile, which close clears.
 */
package pl.com.galnolix.android.serialport;

import android.content.Context;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.android.app.AppState;
import pl.com.galnolix.android.device.DeviceInfo;
import pl.com.galnolix.comm.CommException;
import pl.com.galnolix.comm.CommPort;
import pl.com.galnolix.comm.SerialPortBase;
import pl.com.galnolix.resources.AppResources;

public class TSerialPortNative extends SerialPortBase implements CommPort {

    private Context context;
    File portFile;
    private FileInputStream inputStream;
    private FileOutputStream outputStream;
    private FileDescriptor fileDescriptor;

    static {
        // Loaded during class initialization so the native open and closePort methods are bound
        // before any instance uses them.
        System.loadLibrary("serial_port");
    }

    static public List<SerialPortInfo> listPorts(Context context) {

        List<SerialPortInfo> liPorts = new ArrayList<>();

        List<String[]> liDrivers = new ArrayList<>();

        try {
            LineNumberReader nr = new LineNumberReader(new FileReader("/proc/tty/drivers"));
            String s;
            while ((s = nr.readLine()) != null) {
                // The first 21 characters hold the driver name column.
                String sName = s.substring(0, 21).trim();
                String as[] = s.split(" +");
                // Fields are split on runs of spaces, so the line "serial /dev/ttyS 4 64-111
                // serial" gives five fields, the last being "serial", and as[1], fourth from the
                // end, "/dev/ttyS" is kept as the device prefix.
                if (as.length < 5 || !as[as.length - 1].equals("serial")) continue;
                liDrivers.add(new String[]{sName, as[as.length - 4]});
            }
            nr.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // only the last serial driver found is used
        String sDrvSer[] = null;
        // Each assignment overwrites the previous one, so the last serial driver listed wins.
        for (int i = 0; i < liDrivers.size(); i++) sDrvSer = liDrivers.get(i);

        File fDev = new File("/dev");
        File fDevs[] = fDev.listFiles();

        if (fDevs != null && sDrvSer != null) {
            // With prefix "/dev/ttyS", entries such as /dev/ttyS0 and /dev/ttyS1 are added.
            for (int i = 0; i < fDevs.length; i++)
                if (fDevs[i].getAbsolutePath().startsWith(sDrvSer[1]))
                    liPorts.add(new SerialPortDevice(fDevs[i].toString()));
        }

        // dodatkowe wsparcie dla Sunmi T10
        DeviceInfo deviceInfo = AppState.getInstance().getDeviceInfo();
        // This port is added whether or not the scan found it.
        if(deviceInfo.getManufacturer() == DeviceInfo.Manufacturer.Sunmi && deviceInfo.getModel() == DeviceInfo.Model.SunmiT10){
            liPorts.add(new SerialPortDevice("/dev/ttyHSL1"));
        }

        return liPorts;
    }

    static native FileDescriptor open(String path, int baudrate, int flags);
    public native void closePort();

    @Override
    public void close() {
        if(readerLoop!=null)
            readerLoop.stop();

        // closePort runs only while isOpen is true, and nulling portFile afterwards makes isOpen
        // false.
        if(isOpen()) {
            closePort();
            portFile = null;
        }
    }

    @Override
    public void writeByte(byte b, boolean clsBuf) throws CommException {
        // Clearing first discards stale received bytes, so a reply read after this write is not
        // mixed with older data.
        if(clsBuf)
            readBuffer.clear();
        try {
            outputStream.write(b);
        }  catch (IOException e) {
            throw new CommException(context != null ? context.getString(AppResources.Strings.tNative_writeError) : e.getMessage(), e);
        }
    }

    @Override
    public void openPort(String portName, OpenMode openMode, Parity parity, FlowControl flowControl, StopBits stopBits)
        throws CommException
    {
        int baudRateInt = openMode.getBaudRate();

        try {
            portFile = new File(portName);
            fileDescriptor = open(portFile.getAbsolutePath(), baudRateInt, 0);
            inputStream = new FileInputStream(fileDescriptor);
            outputStream = new FileOutputStream(fileDescriptor);
        } catch (Exception e) {
            throw new CommException(context != null ? context.getString(AppResources.Strings.tNative_openError) : e.getMessage(), e);
        }

        // The loop is created only once, so reopening the port reuses the running thread.
        if(readerLoop==null){
            readerLoop = new ReaderLoop();
            new Thread(readerLoop, "NativeCommRunnable ("+portName+")").start();
        }
    }

    @Override
    public void setDtr(boolean enable) {
    }

    @Override
    public void setRts(boolean enable) {
    }

    @Override
    public boolean isOpen() { return (portFile!=null) && portFile.canRead() && portFile.canWrite(); }

    @Override
    protected void checkOpen() throws CommException {
        if (!isOpen())
            throw new CommException("Port jest zamkniety");
    }

    @Override
    protected void readAvailable() {
        if (portFile == null || !portFile.canRead()) return;

        try {
            // Reading only what available reports keeps the read from blocking; any exception is
            // swallowed and the cycle ends with nothing added.
            int ready = inputStream.available();
            if (ready > 0) {
                byte[] readed = new byte[ready];
                int n = inputStream.read(readed);
                for (int i = 0; i < n; i++) {
                    readBuffer.put(readed[i]);
                }
            }
        } catch (Exception e) {}
    }

    @Override
    protected void flushWriteQueue() throws IOException {
        ArrayList<Byte> outData = new ArrayList<>();
        // drainTo removes all queued bytes in one step; they are removed even when portFile is
        // null, so those bytes are lost.
        writeQueue.drainTo(outData);
        int size = outData.size();
        byte[] out = new byte[size];
        for (int i = 0; i < size; i++) {
            out[i] = outData.get(i);
        }

        if (portFile == null) return;
        outputStream.write(out);
    }
}
