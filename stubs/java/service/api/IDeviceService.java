/*
 * Stand-in for the POS device service's AIDL interface (a device host the app binds to; not
 * served by any registry). Only the members app.device.DeviceServiceBinder calls; the transaction
 * codes follow declaration order, so it talks to no real device service.
 */
package service.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the POS device service's binder interface, written the way the aidl tool writes
 * it: the interface name is the descriptor and the calls are numbered in the order declared.
 */
public interface IDeviceService extends IInterface {

    int getFirstStatus(int drawer) throws RemoteException;

    int getSecondStatus(int drawer) throws RemoteException;

    int getThirdStatus(int drawer) throws RemoteException;

    int getFourthStatus(int drawer) throws RemoteException;

    int getPortMapping(int port) throws RemoteException;

    abstract class Stub extends Binder implements IDeviceService {
        private static final String DESCRIPTOR = "service.api.IDeviceService";

        public static IDeviceService asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IDeviceService)
                return (IDeviceService) local;
            return new Proxy(binder);
        }

        private static final class Proxy implements IDeviceService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private int call(int code, int arg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(arg);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getFirstStatus(int drawer) throws RemoteException {
                return call(IBinder.FIRST_CALL_TRANSACTION, drawer);
            }

            @Override
            public int getSecondStatus(int drawer) throws RemoteException {
                return call(IBinder.FIRST_CALL_TRANSACTION + 1, drawer);
            }

            @Override
            public int getThirdStatus(int drawer) throws RemoteException {
                return call(IBinder.FIRST_CALL_TRANSACTION + 2, drawer);
            }

            @Override
            public int getFourthStatus(int drawer) throws RemoteException {
                return call(IBinder.FIRST_CALL_TRANSACTION + 3, drawer);
            }

            @Override
            public int getPortMapping(int port) throws RemoteException {
                return call(IBinder.FIRST_CALL_TRANSACTION + 4, port);
            }
        }
    }
}
