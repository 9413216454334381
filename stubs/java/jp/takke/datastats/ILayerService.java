/*
 * Stand-in for jp.takke.datastats.ILayerService, the AIDL interface of another app's service, because
 * no registry serves it. It has the AIDL shape with only what the app calls: Stub.asInterface(IBinder)
 * gives the local object or a proxy on the binder (the app calls no method of the service).
 */
package jp.takke.datastats;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ILayerService extends IInterface {

    abstract class Stub extends Binder implements ILayerService {

        private static final String DESCRIPTOR = "jp.takke.datastats.ILayerService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILayerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ILayerService) {
                return (ILayerService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ILayerService {

            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }
        }
    }
}
