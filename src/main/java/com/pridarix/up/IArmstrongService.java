/*
 * A Binder interface that declares no calls of its own. Stub is the local side and answers only
 * the descriptor query. Proxy wraps a binder from another process, and asInterface decides which
 * of the two a caller gets.
 */
package com.pridarix.up;

public interface IArmstrongService extends android.os.IInterface {
	
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements IArmstrongService {
        
        private static final java.lang.String DESCRIPTOR = "com.pridarix.up.IArmstrongService";

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR makes queryLocalInterface on it return the
            // object itself.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.pridarix.up.IArmstrongService interface,
         * generating a proxy if needed.
         */
        public static IArmstrongService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the same process this returns the Stub, so calls skip IPC; otherwise a Proxy
            // wraps the binder.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IArmstrongService))) {
                return ((IArmstrongService) iin);
            }
            return new IArmstrongService.Stub.Proxy(obj);
        }

        @Override
		public android.os.IBinder asBinder() {
            return this;
        }

        @Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (code) {
                // Only the descriptor query is answered here; every other code goes to Binder's
                // default handling.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Proxy for a remote IArmstrongService.
         */
        private static class Proxy implements IArmstrongService {
            private android.os.IBinder remote;

            Proxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
			public android.os.IBinder asBinder() {
                return remote;
            }

			public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

        }
    }
}
