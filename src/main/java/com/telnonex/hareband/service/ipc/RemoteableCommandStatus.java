/*
 * Parcelable wrapper carrying a CommandStatus across IPC as a one-byte length followed by the
 * bytes from toBytes(), rebuilt on read with parse().
 */
package com.telnonex.hareband.service.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.CommandStatus;

public final class RemoteableCommandStatus implements Parcelable {
   public static final Creator CREATOR = new RemoteableCommandStatusCreator();
   private CommandStatus status;

   public final CommandStatus getStatus() {
      return this.status;
   }

   public RemoteableCommandStatus(CommandStatus status) {
      this.status = status;
   }

   /**
    * Reads the one-byte length prefix, then that many bytes, mirroring writeToParcel; any
    * exception is printed and swallowed instead of failing the unparcel.
    */
   private RemoteableCommandStatus(Parcel in) {
      try {
         byte[] data = new byte[in.readByte()];
         in.readByteArray(data);
         this.status = new CommandStatus();
         this.status.parse(data);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel parcel, int n) {
      byte[] b = this.status.toBytes();
      parcel.writeByte((byte)b.length);
      parcel.writeByteArray(b);
   }
}
