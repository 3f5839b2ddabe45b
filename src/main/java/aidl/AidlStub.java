package aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for binder stubs that implement a remote interface.
 */
public class AidlStub extends Binder implements IInterface {

  protected AidlStub(final String descriptor) {
    attachInterface(this, descriptor);
  }

  @Override
  public final IBinder asBinder() {
    return this;
  }

  // Subclasses override this to handle their own transactions.
  protected boolean onCustomTransact(
      final int code, final Parcel data, final Parcel reply, final int flags)
      throws RemoteException {
    throw null;
  }

  @Override
  public final boolean onTransact(
      final int command, final Parcel data, final Parcel reply, final int flags)
      throws RemoteException {
    // Codes above the user range are system transactions that Binder handles first;
    // user calls must carry this interface's descriptor.
    if (command > LAST_CALL_TRANSACTION) {
      if (super.onTransact(command, data, reply, flags)) {
        return true;
      }
    } else {
      data.enforceInterface(getInterfaceDescriptor());
    }
    return onCustomTransact(command, data, reply, flags);
  }

}
