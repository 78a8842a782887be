/*
 * Parcelable wrapper carrying a ServiceResponse across IPC as an int length followed by the bytes
 * from toBytes(); the Parcel constructor reverses this with fromBytes().
 */
package com.telnonex.hareband.service.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.telnonex.support.Logger;

import unnamed.ServiceResponse;

public class RemoteableResponse implements Parcelable {
   private static final Logger logger = Logger.getLogger(RemoteableResponse.class);
   public static final Creator CREATOR = new RemoteableResponseCreator();
   private final ServiceResponse response;

   public ServiceResponse getResponse() {
      return this.response;
   }

   public RemoteableResponse(ServiceResponse response) {
      this.response = response;
   }

   /**
    * The length must be read before the bytes so the buffer matches what writeToParcel wrote; any
    * change to one side must be made to the other.
    */
   private RemoteableResponse(Parcel in) {
      byte[] data = new byte[in.readInt()];
      in.readByteArray(data);
      this.response = ServiceResponse.fromBytes(data);
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      byte[] data = this.response.toBytes();
      dest.writeInt(data.length);
      dest.writeByteArray(data, 0, data.length);
   }
}
