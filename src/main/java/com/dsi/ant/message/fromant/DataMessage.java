package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ExtendedData;
import com.dsi.ant.message.MessageUtils;

/**
 * Standard class for Data Messages from ANT.
 *
 * Supports messages that begin with a header byte, then 8 bytes of payload data.
 * If the header byte indicates Extended Data, the rest of the message starts with that.
 */
public abstract class DataMessage extends AntMessageFromAnt
{
	/**
	 * The number of bytes of standard payload data in a Data Message
	 */
	public static final int LENGTH_STANDARD_PAYLOAD = 8;

	/**
	 * The offset of the user data in the  Data Message
	 */
	public static final int OFFSET_PAYLOAD_START = 1;

	/**
	 * Payload data
	 */
	private byte[] mPayload = null;

	/**
	 * Get an 8-byte array of the payload of an ANT message, typically data
	 * @param messageContent the payload of an ANT message, typically data
	 * @return a 8-byte array
	 */
	protected static byte[] getStandardPayload(byte[] messageContent)
	{
		// Copies bytes 1 to 8, so messageContent must hold at least 9 bytes or arraycopy throws
		// IndexOutOfBoundsException.
		byte[] standardPayload = new byte[LENGTH_STANDARD_PAYLOAD];
		System.arraycopy(messageContent, OFFSET_PAYLOAD_START,
			standardPayload, 0, LENGTH_STANDARD_PAYLOAD);
		return standardPayload;
	}

	/**
	 * Construct a Data Message.
	 * @param messageContent the payload of an ANT message, typically data
	 */
	protected DataMessage(byte[] messageContent)
	{
		super (messageContent);
	}

	/**
	 * Get the standard convention for Payload-only in Data Message
	 *
	 * @return The 8 bytes of standard payload data from this message,
	 * extracted on first call and cached afterwards.
	 */
	public byte[] getPayload()
	{
		// Lazily built on first call; later calls return the same array, so changes a caller makes
		// to it show up in every later call.
		if (mPayload == null) {
			mPayload = new byte[LENGTH_STANDARD_PAYLOAD];
			// Same copy as getStandardPayload: bytes 1 to 8, with byte 0 skipped.
			System.arraycopy(mMessageContent, OFFSET_PAYLOAD_START, mPayload, 0, LENGTH_STANDARD_PAYLOAD);
		}
		return mPayload;
	}

	/**
	 * Checks whether the message includes Extended data
	 * @return true if the returned status byte indicated the presence of extended data
	 */
	public boolean hasExtendedData() {
		return ExtendedData.hasExtendedData(this);
	}

	/**
	 * Constructs a ExtendedData instance from the message content
	 * @return a ExtendedData instance
	 */
	public ExtendedData getExtendedData() {
		return new ExtendedData(this);
	}

	/**
	 * Returns a message including Message Type, Payload and extended data
	 * @return a string expression of the message
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(toStringHeader());

		sb.append("\n  ");
		sb.append("Payload=");
		sb.append(MessageUtils.getHexString(getPayload()));

		// Extended data is appended only when the message says it is present, so plain data
		// messages print only the payload.
		if (hasExtendedData()) {
			sb.append("\n  ");
			sb.append(getExtendedData().toString());
		}

		return sb.toString();
	}
}
