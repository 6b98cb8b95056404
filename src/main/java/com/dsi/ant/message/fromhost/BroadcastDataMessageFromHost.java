package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

/**
 * Message to ANT to send a broadcast data packet.
 */
public final class BroadcastDataMessageFromHost extends DataMessageFromHost
{
	/**
	 * Type of this message's payload
	 */
	private static final MessageFromHostType MY_TYPE = MessageFromHostType.BROADCAST_DATA;

	/**
	 * Payload data
	 */
	private final byte[] mPayload;

	/**
	 * Constructs a Broadcast data message
	 * @param data a 8-byte array of an ANT message, typically data
	 */
	public BroadcastDataMessageFromHost(byte[] data)
	{
    	// Exactly eight bytes are required because getMessageContent copies a fixed eight bytes
    	// after the channel byte.
    	if (data.length != 8)
    	{
    		throw new IllegalArgumentException("Broadcast payload data length invalid");
    	}

	    // The caller's array is stored as is, not copied.
	    this.mPayload = data;
	}

	/**
	 * Returns payload data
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
		// Nine bytes: the channel number, then the eight payload bytes; networkNumber is not used.
		byte[] messageContent = new byte[1 + 8];

		MessageUtils.placeInArray(channelNumber, messageContent, 0);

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
}
