package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.MessageUtils;

/**
 * Message to ANT to assign a channel.
 */
public final class AssignChannelMessage extends AntMessageFromHost
{
	/**
	 * Size of the field in the message where the network number is stored
	 */
	public static final int SIZE_NETWORK_NUMBER = 1;

	/**
	 * Offset in message where channel type is stored
	 */
	public static final int OFFSET_CHANNEL_TYPE = 1;

	/**
	 * Offset in message where network number is stored
	 */
	public static final int OFFSET_NETWORK_NUMBER = OFFSET_CHANNEL_TYPE + SIZE_NETWORK_NUMBER;

	/**
	 * Offset in message where extended assignment is stored
	 */
	public static final int OFFSET_EXTENDED_ASSIGNMENT = OFFSET_NETWORK_NUMBER + SIZE_NETWORK_NUMBER;

	/**
	 * Type of this message's payload
	 */
	private static final MessageFromHostType MY_TYPE = MessageFromHostType.ASSIGN_CHANNEL;

	/**
	 * The channel type number of this channel
	 */
	private final int mRawChannelType;
	/**
	 * The Extended Assignment of this channel.
	 * @see ExtendedAssignment
	 */
	private final ExtendedAssignment mExtendedAssignment;

	/**
	 * Constructs the ChannelAssignment instance with channel type
	 * @param channelType the <code>ChannelType</code> wanted. One of the enumerated channel types. Or create
	 * a new ChannelType for generic types of ANT devices, which will do no channel type-specific configuration
	 */
	public AssignChannelMessage(ChannelType channelType)
	{
		this(channelType, new ExtendedAssignment());
	}

	/**
	 * Constructs the ChannelAssignment instance  with channel type and ExtendedAssignment
	 * @param channelType the <code>ChannelType</code> wanted. One of the enumerated channel types. Or create
	 * a new ChannelType for generic types of ANT devices, which will do no channel type-specific configuration
	 * @param extendedAssignment the Extended Assignment of this channel.
	 * @see ExtendedAssignment
	 */
	public AssignChannelMessage(ChannelType channelType,
		ExtendedAssignment extendedAssignment)
	{
		this.mRawChannelType = channelType.getRawValue();
		this.mExtendedAssignment = extendedAssignment;
	}

	/**
	 * Constructs the ChannelAssignment instance with message content.
	 * The network number is not parsed; the extended assignment is read only if present.
	 * @param messageContent content of the message
	 */
	protected AssignChannelMessage(byte[] messageContent)
	{
		// Byte 0 (channel number) and byte 2 (network number) are skipped; only the channel type
		// and the optional fourth byte are read.
		this.mRawChannelType = (int)MessageUtils.numberFromByte(messageContent, OFFSET_CHANNEL_TYPE);
		// The extended assignment byte is optional; shorter content, for example three bytes, gets
		// a default ExtendedAssignment instead of an out-of-bounds read.
		if (messageContent.length > OFFSET_EXTENDED_ASSIGNMENT)
    	{
    		this.mExtendedAssignment = new ExtendedAssignment(MessageUtils.
    			numberFromByte(messageContent,
    				OFFSET_EXTENDED_ASSIGNMENT));
    	}
    	else
    	{
    		this.mExtendedAssignment = new ExtendedAssignment();
    	}
	}

	/**
	 * Return an integer presentation of channel type
	 *
	 * @return mRawChannelType,  an integer representation of the Channel Type assigned
	 */
	public int getRawChannelType() {
		return mRawChannelType;
	}

	/**
	 * Return a channel type present as ChannelType
	 * @return a ChannelType representation of the type of the channel
	 */
	public ChannelType getChannelType() {
		// A new ChannelType is created from the raw value on each call; only the raw number is
		// stored.
		return ChannelType.create(mRawChannelType);
	}

	/**
   	 * Return <code>Extended Assignment</code> of a channel
   	 * @return mExtendedAssignment Gets the Extended Assignment
   	 * associated with the channel.
   	 */
   	public ExtendedAssignment getExtendedAssignment() {
		return mExtendedAssignment;
	}

   	/**
	 * Returns the array of message content, channel type and extended assignment
	 * @param channelNumber the Channel Number of the message to be sent
	 * @param networkNumber the Network Number of the message to be sent
	 * @return the byte[] of message content, channel type and extended assignment
	 */
	@Override
	public byte[] getMessageContent(int channelNumber, int networkNumber)
	{
		// Always four bytes: channel, type, network, flags. The extended byte is written even when
		// it was absent in parsed input.
		byte[] messageContent = new byte[OFFSET_EXTENDED_ASSIGNMENT + 1];

		MessageUtils.placeInArray(channelNumber,
			messageContent, 0);
		MessageUtils.placeInArray(mRawChannelType,
			messageContent, OFFSET_CHANNEL_TYPE);

		// The network number comes from the caller, not from the parsed content, which was never
		// stored.
		MessageUtils.placeInArray(networkNumber, messageContent, OFFSET_NETWORK_NUMBER);

		MessageUtils.placeInArray(mExtendedAssignment.getFlagsByte(),
			messageContent, OFFSET_EXTENDED_ASSIGNMENT);

		return messageContent;
	}

	/**
	 * Returns message type
	 * @return MY_TYPE,
	 * 		a MessageFromHostType object
	 */
	@Override
	public MessageFromHostType getMessageType() {
		return MY_TYPE;
	}

	/**
	 * Returns a String of info about channel type and extended assignment of the channel
	 *
	 * @return String of channel type and extended assignment
	 */
	@Override
	public String toString()
	{
		return new StringBuilder(toStringHeader())
			.append("\n  ")
			.append("Channel Type=")
			.append(getChannelType().toString())
			.append(" (")
			.append(mRawChannelType)
			.append(")")
			.append("\n  ")
			.append(mExtendedAssignment)
			.toString();
	}
}
