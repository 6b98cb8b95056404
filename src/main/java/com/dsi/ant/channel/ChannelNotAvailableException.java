package com.dsi.ant.channel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Exception indicating that acquisition of an objects channel was not successful.
 */
public final class ChannelNotAvailableException extends Exception implements Parcelable
{
   /**
    * @serial
    */
   private static final long serialVersionUID = -2385032501709296766L;
   
   /**
    * Reason the channel was not acquired.
    */
   public final ChannelNotAvailableReason reasonCode;
   
   
   /**
    * Create a new exception object with an associated status code.
    * 
    * @param code  Associated status code for this event.
    */
   public ChannelNotAvailableException(ChannelNotAvailableReason code)
   {
      super("Could not acquire channel. Reason = " + code);
      
      reasonCode = code;
   }
   
   
   /**
    *  Create a new exception object with a descriptive message and an associated status code.
    * @param message Descriptive error message.
    * @param code Associated status code for this event.
    */
   public ChannelNotAvailableException(ChannelNotAvailableReason code, String message)
   {
      super(message);
      
      reasonCode = code;
   }
   
   
   private ChannelNotAvailableException(Parcel in) {
	   // Field order must match writeToParcel: the reason's raw int first, then the message; Java
	   // evaluates these arguments left to right, so reads follow write order.
	   this(ChannelNotAvailableReason.create(in.readInt()), in.readString());
   }
   
   @Override
   public void writeToParcel(Parcel dest, int flags) {
	   // Only the raw value crosses the parcel; the receiver rebuilds the reason through
	   // ChannelNotAvailableReason.create.
	   dest.writeInt(reasonCode.getRawValue());
	   // Writes the message, whichever constructor set it, so the reader keeps the same text
	   // through the two-argument constructor.
	   dest.writeString(this.getMessage());
   }

   @Override
   public int describeContents() {
	   // No file descriptors are written, so no content flags are reported.
	   return 0;
   }

   /**
    * Android needs this public static CREATOR field to unparcel the exception.
    */
   public static final Parcelable.Creator<ChannelNotAvailableException> CREATOR = new Parcelable.Creator<ChannelNotAvailableException>() {
	   public ChannelNotAvailableException createFromParcel(Parcel in) {
		   return new ChannelNotAvailableException(in);
	   }

	   public ChannelNotAvailableException[] newArray(int size) {
		   return new ChannelNotAvailableException[size];
	   }
   };

}
