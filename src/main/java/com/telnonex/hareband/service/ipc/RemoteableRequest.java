/*
 * Parcelable wrapper carrying a ServiceRequest across IPC as an int length followed by the bytes
 * from toBytes(), rebuilt with fromBytes().
 */
package com.telnonex.hareband.service.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.ServiceRequest;

public class RemoteableRequest implements Parcelable {
   public static final Creator CREATOR = new RemoteableRequestCreator();
   private final ServiceRequest request;

   public final ServiceRequest getRequest() {
      return this.request;
   }

   public RemoteableRequest(ServiceRequest request) {
      this.request = request;
   }

   /**
    * Read order must mirror writeToParcel: the int length first, then exactly that many bytes.
    */
   private RemoteableRequest(Parcel in) {
      byte[] data = new byte[in.readInt()];
      in.readByteArray(data);
      this.request = ServiceRequest.fromBytes(data);
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      byte[] data = this.request.toBytes();
      dest.writeInt(data.length);
      dest.writeByteArray(data, 0, data.length);
   }
}
