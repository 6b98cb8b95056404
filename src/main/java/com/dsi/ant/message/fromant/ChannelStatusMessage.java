package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.message.ipc.AntMessageParcel;

/**
 * Message received from an ANT device that indicates the type and state of a channel.
 */
public class ChannelStatusMessage extends AntMessageFromAnt
{
	/**
	 *  Offset in message where channel status is stored
	 */
	public static final int OFFSET_CHANNEL_STATUS = 1;

	/**
	 * Bitmask for status channel state
	 */
	public static final byte BITMASK_STATUS_CHANNEL_STATE = 0x03;

	/**
	 * Number of bits to shift to get status channel state
	 */
	public static final int BITSHIFT_STATUS_CHANNEL_STATE = 0;

	/**
	 * Bitmask for status channel type
	 */
	public static final byte BITMASK_STATUS_CHANNEL_TYPE = (byte)0xF0;

	/**
	 * Number of bits to shift to get status channel type
	 */
	public static final int BITSHIFT_STATUS_CHANNEL_TYPE = 4;

	/**
	 * Type of this message's payload
	 */
	private static final MessageFromAntType MY_TYPE = MessageFromAntType.CHANNEL_STATUS;

	private final ChannelType mChannelType;

	private final ChannelState mChannelState;

	/**
	 * Constructs an ANT message from AntMessageParcel
	 *
	 * @param antMessage the AntMessageParcel
	 */
	public ChannelStatusMessage(AntMessageParcel antMessage)
	{
		// Rejects parcels of any other type before the status byte is decoded.
		this(extractCorrectMessageContent(MY_TYPE, antMessage));
	}

	/**
	 * Constructor for subclasses. Stores message content
	 *
	 * @param messageContent content of the message
	 */
	protected ChannelStatusMessage(byte[] messageContent)
	{
		super(messageContent);

		// Both fields are final and computed once here; they rely on mMessageContent already being
		// set by the superclass constructor.
		mChannelType = ChannelType.create(findChannelType());
		mChannelState = ChannelState.create(findChannelState());
	}

	/**
	 * Gets the portion of the message that contains the channel type in a number format
	 * @return an integer indicating the channel type encoded by bits 4-7 in the message content
	 */
	private int findChannelType() {
		// Upper nibble of byte 1: with mask 0xF0 and shift 4, a status byte 0x31 gives type 3.
		int channelType = MessageUtils.numberFromBits(mMessageContent,
			OFFSET_CHANNEL_STATUS,
			BITMASK_STATUS_CHANNEL_TYPE,
			BITSHIFT_STATUS_CHANNEL_TYPE);
		return channelType;
	}

	/**
	 * Gets the portion of the message that contains the channel state in a number format
	 * @return an integer indicating the channel state encoded by bits 0-1 in the message content
	 */
	private int findChannelState() {
		// Lowest two bits of byte 1: with mask 0x03 and shift 0, status byte 0x31 gives state 1;
		// bits 2 and 3 are ignored.
		int channelState = MessageUtils.numberFromBits(mMessageContent,
			OFFSET_CHANNEL_STATUS,
			BITMASK_STATUS_CHANNEL_STATE,
			BITSHIFT_STATUS_CHANNEL_STATE);
		return channelState;
	}

	/**
	 * Return MessageFromAntType
	 * @return MessageFromAntType
	 */
	@Override
	public MessageFromAntType getMessageType() {
		return MY_TYPE;
	}

	/**
	 * Returns channelType
	 * @return channelType
	 */
	public ChannelType getChannelType() {
		return mChannelType;
	}

	/**
	 * Returns channelState
	 * @return channelState
	 */
	public ChannelState getChannelState() {
		return mChannelState;
	}

	/**
	 * Returns Channel Status Message in a string expression
	 * @return a string expression that includes message type, channel type and channel status
	 */
	@Override
	public String toString()
	{
		return new StringBuilder(toStringHeader())
			.append("\n  ")
			.append("Type=")
			.append(mChannelType)
			.append("\n  ")
			.append("State=")
			.append(mChannelState)
			.toString();
	}
}
