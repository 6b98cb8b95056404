package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

/**
 * Model of an ANT burst transfer data packet to be sent.
 */
public final class BurstTransferDataMessageFromHost extends DataMessageFromHost
{
	/**
	 * Offset in message where sequence number is stored
	 */
	public static final int OFFSET_SEQUENCE_NUMBER = 0;

	/**
	 * Bitmask for sequence number
	 */
	public static final int BITMASK_SEQUENCE_NUMBER = 0xE0;

	/**
	 * Number of bits to shift to get sequence number
	 */
	public static final int SHIFT_SEQUENCE_NUMBER = 5;

	/**
	 * Sequence number for the first message
	 */
	public static final int SEQUENCE_FIRST_MESSAGE = 0;

	/**
	 * Sequence number increment in between messages
	 */
	public static final int SEQUENCE_NUMBER_INC = 32;

	/**
	 * Sequence number at which point to roll over
	 */
	public static final int SEQUENCE_NUMBER_ROLLOVER = 96;

	/**
	 * Burst last packet flag
	 */
	public static final int FLAG_IS_LAST_MESSAGE = 0x80;

	/**
	 * Type of this message's payload
	 */
	private static final MessageFromHostType MY_TYPE = MessageFromHostType.BURST_TRANSFER_DATA;

	/**
	 * Sequence number of this message
	 * must be between 0 to 7
	 */
	public final int sequenceNumber;

	/**
	 * Payload
	 */
	private final byte[] mPayload;

	/**
	 * Constructs a Burst Transfer Data Message
	 * @param rawSequenceNumber the sequence of message
	 * @param data a 8-byte array of an ANT message, typically burst data
	 */
	public BurstTransferDataMessageFromHost(int rawSequenceNumber, byte[] data)
	{
    	if (data.length != 8) {
    		throw new IllegalArgumentException("Burst packet payload data length invalid");
    	}

		// Keeps bits 5 to 7 of the raw value, shifted down, so the result is 0 to 7. For example,
		// 0x60 gives 3.
		this.sequenceNumber = MessageUtils.numberFromBits((byte)rawSequenceNumber,
			BITMASK_SEQUENCE_NUMBER, SHIFT_SEQUENCE_NUMBER);

	    this.mPayload = data;
	}

	/**
	 * Checks whether the message is the first one in a burst
	 * @return true if is the first message
	 */
	public boolean isFirstMessage() {
		return sequenceNumber == SEQUENCE_FIRST_MESSAGE;
	}

	/**
	 * Checks whether this is a last message in a burst
	 * @return true if is last message in a burst
	 */
	public boolean isLastMessage() {
		// The flag is a bit of the raw byte, so the sequence number is shifted back up first.
		return MessageUtils.isFlagSet(FLAG_IS_LAST_MESSAGE, sequenceNumber << SHIFT_SEQUENCE_NUMBER);
	}

	/**
	 * Returns the payload data
	 * @return a byte array of payload data
	 */
	@Override
	public byte[] getPayload()
	{
		return mPayload;
	}

	/**
	 * Returns the array of message content and Channel Number
	 * @param channelNumber the Channel Number of the message to be sent
	 * @param networkNumber the Network Number of the message to be sent
	 * @return the byte[] of message content and Channel Number
	 */
	@Override
	public byte[] getMessageContent(int channelNumber, int networkNumber)
	{
		// Nine bytes: the shared sequence and channel byte, then the eight payload bytes.
		byte[] messageContent = new byte[1 + 8];

		/* Sequence number and channel number share the first byte */
	  	MessageUtils.placeInArray(
	    	(sequenceNumber << SHIFT_SEQUENCE_NUMBER) + channelNumber, messageContent,
	    	1, OFFSET_SEQUENCE_NUMBER);
		// The payload copy into bytes 1 to 8 happens after the first byte is placed; the channel
		// number must fit below bit 5 so it does not collide with the sequence bits.
		System.arraycopy(mPayload, 0, messageContent, 1,
			8);

		return messageContent;
	}

	/**
	 * Returns the message type
	 * @return MY_TYPE,
	 * 		a MessageFromHostType object
	 */
	@Override
	public MessageFromHostType getMessageType() {
		return MY_TYPE;
	}

	/**
	 * Returns a String of the message that includes type and sequence
	 * @return a String of the message that includes type and sequence
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append("\n  ");
		sb.append("Sequence=");
		sb.append(MessageUtils.getHexString(sequenceNumber));

		if (isFirstMessage()) {
			sb.append(" (FIRST)");
		}
		if (isLastMessage()) {
			sb.append(" (LAST)");
		}
		return sb.toString();
	}
}
