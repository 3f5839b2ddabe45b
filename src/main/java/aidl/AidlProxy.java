package aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for binder proxies of a remote interface.
 */
public class AidlProxy implements IInterface {

  private final IBinder binder;

  private final String descriptor;

  protected AidlProxy(final IBinder binder, final String interfaceName) {
    this.binder = binder;
    descriptor = interfaceName;
  }

  @Override
  public final IBinder asBinder() {
    return binder;
  }

  protected final Parcel createParcelWithDescriptor() {
    final Parcel parcel = Parcel.obtain();
    parcel.writeInterfaceToken(descriptor);
    return parcel;
  }

  /**
   * Sends a transaction, waits for the reply and rethrows a remote exception if there is one.
   */
  protected final void transactAndRead(final int code, final Parcel _data) throws RemoteException {
    final Parcel _reply = Parcel.obtain();
    try {
      binder.transact(code, _data, _reply, 0);
      _reply.readException();
    } finally {
      _data.recycle();
      _reply.recycle();
    }
  }

  /**
   * Sends a one-way transaction with the given code without waiting for a reply.
   */
  protected final void transactOneway(final int code, final Parcel _data) throws RemoteException {
    try {
      binder.transact(code, _data, null, IBinder.FLAG_ONEWAY);
    } finally {
      _data.recycle();
    }
  }
}
