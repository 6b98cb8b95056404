package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

/**
 * Message to ANT to set the target message rate for the channel.
 */
public final class ChannelPeriodMessage extends AntMessageFromHost
{
	/**
	 * Offset in message where channel period is stored
	 */
	public static final int OFFSET_CHANNEL_PERIOD = 1;

	/**
	 * Size of the field in the message where the channel period is stored
	 */
	public static final int SIZE_CHANNEL_PERIOD = 2;

	/**
	 * Channel period units, as fractions of a second
	 */
	public static final double CHANNEL_PERIOD_UNITS_FRACTION_OF_A_SECOND = 32768.0;

	/**
	 * Type of this message's payload
	 */
	private static final MessageFromHostType MY_TYPE = MessageFromHostType.CHANNEL_PERIOD;

	/**
	 * The channel period in units of 1/CHANNEL_PERIOD_UNITS_FRACTION_OF_A_SECOND, as an integer
	 */
	private final int mChannelPeriod;

	/**
	 * Gets the corresponding channel period from the desired messages per second.
	 *
	 * @param messagesPerSecond The number of messages that the period corresponds to.
	 * @return The period in units of 1/CHANNEL_PERIOD_UNITS_FRACTION_OF_A_SECOND.
	 */
	public static int getChannelPeriod(double messagesPerSecond)
	{
		// Only rates that divide 32768 exactly are accepted, for example 4 Hz gives 8192, while 3
		// Hz throws. A rate of 0 gives NaN and is also rejected.
		if (0.0 != CHANNEL_PERIOD_UNITS_FRACTION_OF_A_SECOND % messagesPerSecond)
		{
			throw new IllegalArgumentException("Invalid message rate: "
				+messagesPerSecond);
		}
		// For example, 4.0 messages per second gives 32768 / 4 = 8192.
		return (int)(CHANNEL_PERIOD_UNITS_FRACTION_OF_A_SECOND/messagesPerSecond);
	}

	/**
	 * Gets the corresponding messages per second for the given channel period.
	 *
	 * @param channelPeriod The period whose corresponding messages per second to retrieve.
	 * @return The messages per second that the channel period corresponds to.
	 */
	public static double getMessagesPerSecond(int channelPeriod)
	{
		// For example, 8192 gives 4.0 Hz. A period of 0 gives Infinity rather than throwing,
		// because this is double division.
		return CHANNEL_PERIOD_UNITS_FRACTION_OF_A_SECOND/channelPeriod;
	}

	/**
	 * Constructs a ChannelPeriodMessage
	 * @param channelPeriod an integer used to set how often to send messages.
	 */
	public ChannelPeriodMessage(int channelPeriod)
	{
		// No range check is done; values wider than the two-byte field are truncated when the
		// message content is built.
		this.mChannelPeriod = channelPeriod;
	}

	/**
	 * Constructs a ChannelPeriodMessage with message content
	 * @param messageContent content of the message
	 */
	protected ChannelPeriodMessage(byte[] messageContent)
	{
		this.mChannelPeriod = (int)MessageUtils.numberFromBytes(messageContent,
			OFFSET_CHANNEL_PERIOD, SIZE_CHANNEL_PERIOD);
	}

	/**
	 * Gets the channel period.
	 *
	 * @return The channel period.
	 */
	public int getChannelPeriod()
	{
		return mChannelPeriod;
	}

	/**
	 * Gets the messages per second for this channel period.
	 *
	 * @return The messages per second for this channel period.
	 */
	public double getMessagesPerSecond()
	{
		return getMessagesPerSecond(mChannelPeriod);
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
		// Three bytes: the channel number followed by the two-byte period.
		byte messageContent[] = new byte[OFFSET_CHANNEL_PERIOD + SIZE_CHANNEL_PERIOD];
		/* Channel number goes in message byte 0 */
		MessageUtils.placeInArray(channelNumber,
			messageContent, 0);
		/* Message period goes in message bytes 1 and 2 */
		MessageUtils.placeInArray(mChannelPeriod,
			messageContent, SIZE_CHANNEL_PERIOD, OFFSET_CHANNEL_PERIOD);
		return messageContent;
	}

	/**
	 * Return MessageFromHostType
	 * @return MessageFromHostType
	 */
	@Override
	public MessageFromHostType getMessageType() {
		return MY_TYPE;
	}

	/**
	 * Returns a String of message info about channel period and messages per second
	 * @return A String of channel period info
	 */
	@Override
	public String toString()
	{
		return new StringBuilder(toStringHeader())
			.append("\n  ")
			.append("Channel period="+getMessagesPerSecond()+"Hz")
			.append(" ("+mChannelPeriod+")")
			.toString();
	}
}
