package com.dsi.ant.message.fromant;

import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.message.ipc.AntMessageParcel;

/**
 * Message received from an ANT device that indicates its serial number.
 */
public class SerialNumberMessage extends AntMessageFromAnt
{
	/**
	 * Size of the field in the message where the serial number is stored
	 */
	public static final int SIZE_SERIAL_NUMBER = 4;

	/**
	 * Offset in message where the serial number is stored
	 */
	public static final int OFFSET_SERIAL_NUMBER = 0;

	/**
	 * Type of this message's payload
	 */
	private static final MessageFromAntType MY_TYPE = MessageFromAntType.SERIAL_NUMBER;

	/**
	 * The serial number
	 */
	private final long mSerialNumber;

	/**
	 * Constructs an ANT message from AntMessageParcel
	 *
	 * @param antMessage the AntMessageParcel
	 */
	public SerialNumberMessage(AntMessageParcel antMessage)
	{
		this(extractCorrectMessageContent(MY_TYPE, antMessage));
	}

	/**
	 * Constructor for subclasses. Stores message content
	 *
	 * @param messageContent content of the message
	 */
	protected SerialNumberMessage(byte[] messageContent)
	{
		super(messageContent);
		// Reads four bytes from offset 0 into a long, so the value stays non-negative even if the
		// top bit of the field is set.
		mSerialNumber = MessageUtils.numberFromBytes(messageContent, OFFSET_SERIAL_NUMBER, SIZE_SERIAL_NUMBER);
	}

	/**
	 * Gets the product's serial number.
	 *
	 * @return The product's serial number.
	 */
	public long getSerialNumber() {
		return mSerialNumber;
	}

	/**
	 * Returns MessageFromAntType
	 * @return MessageFromAntType
	 */
	@Override
	public MessageFromAntType getMessageType() {
		return MY_TYPE;
	}

	/**
	 * Returns a String of expression of Serial Number Message
	 * @return a string
	 */
	@Override
	public String toString()
	{
		return new StringBuilder(toStringHeader())
			.append("\n  ")
			.append("Serial number="+mSerialNumber)
			.toString();
	}
}
