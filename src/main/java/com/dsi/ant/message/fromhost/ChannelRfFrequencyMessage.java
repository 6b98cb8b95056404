package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

/**
 * Message to ANT to set the channel RF frequency.
 */
public final class ChannelRfFrequencyMessage extends AntMessageFromHost
{
	/**
	 * Offset in message where RF Frequency is stored
	 */
	public static final int OFFSET_RF_FREQUENCY = 1;

	/**
	 * Size of the field in the message where the RF frequency is stored
	 */
	public static final int SIZE_RF_FREQUENCY = 1;

	/**
	 * Minimum RF frequency value
	 * Equivalent to RF_FREQUENCY_BASE_VALUE MHz
	 */
	public static final int MIN_RF_FREQUENCY = 0;

	/**
	 * Maximum RF frequency value
	 * Equivalent to (RF_FREQUENCY_BASE_VALUE+max) MHz
	 */
	public static final int MAX_RF_FREQUENCY = 124;

	/**
	 * RF frequency base value, corresponds to 0
	 */
	public static final int RF_FREQUENCY_BASE_VALUE = 2400;

	/**
	 * Type of this message's payload
	 */
	private static final MessageFromHostType MY_TYPE = MessageFromHostType.CHANNEL_RF_FREQUENCY;

	/**
	 * The RF frequency offset (as a number of MHz above RF_FREQUENCY_BASE_VALUE)
	 */
	private final int mRfFrequencyOffset;

	/**
	 * Tests for a valid RF frequency offset
	 *
	 * @param rfFrequencyOffset The RF frequency offset
	 * @return true if valid, false otherwise
	 */
	public static final boolean inRange(int rfFrequencyOffset)
	{
		// The range is inclusive, 0 to 124, which is 2400 to 2524 MHz.
		return MessageUtils.inRange(
			rfFrequencyOffset, MIN_RF_FREQUENCY, MAX_RF_FREQUENCY);
	}

	/**
	 * Creates a message specifying channel RF frequency
	 * @param rfFrequencyOffset The RF Frequency Offset.  Valid ranges are specified
	 * by {@link #MIN_RF_FREQUENCY} and {@link #MAX_RF_FREQUENCY}
	 */
	public ChannelRfFrequencyMessage(int rfFrequencyOffset)
	{
		// The range check also covers parsed content, since the byte constructor delegates to this
		// one.
		if (!inRange(rfFrequencyOffset))
			throw new IllegalArgumentException("RF Frequency out of range");

		this.mRfFrequencyOffset = rfFrequencyOffset;
	}

	/**
	 * Constructs a ChannelRfFrequencyMessage with message content
	 * @param messageContent content of the message
	 *
	 * @see ChannelRfFrequencyMessage#ChannelRfFrequencyMessage(int)
	 */
	protected ChannelRfFrequencyMessage(byte[] messageContent)
	{
		// A received offset above 124 makes this constructor throw, the same as direct input does.
		this((int)MessageUtils.numberFromBytes(messageContent,
			OFFSET_RF_FREQUENCY, SIZE_RF_FREQUENCY));
	}

	/**
	 * Gets the RF Frequency
	 *
	 * @return The real rf frequency in MHz given frequency offset mRfFrequencyOffset
	 *
	 * @see ChannelRfFrequencyMessage#getRfFrequency
	 */
	public int getRealRfFrequency()
	{
		return getRealRfFrequency(mRfFrequencyOffset);
	}

	/**
	 * Returns RF Frequency offset
	 * @return RF frequency offset
	 */
	public int getRfFrequency() {
		return mRfFrequencyOffset;
	}

	/**
	 * Returns message content bytes and channel number
	 * @param channelNumber the channel number of the message to be sent
	 * @param networkNumber not used in this message
	 * @return a byte array containing content and channel number
	 */
	@Override
	public byte[] getMessageContent(int channelNumber, int networkNumber)
	{
		byte[] messageContent = new byte[OFFSET_RF_FREQUENCY + SIZE_RF_FREQUENCY];
		MessageUtils
			.placeInArray(channelNumber, messageContent, 0);
		MessageUtils.placeInArray(mRfFrequencyOffset, messageContent,
			SIZE_RF_FREQUENCY, OFFSET_RF_FREQUENCY);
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
	 * Returns a String of RF Frequency info
	 * @return a String expression of RF Frequency info
	 */
	@Override
	public String toString()
	{
		return new StringBuilder(toStringHeader())
			.append("\n  ")
			.append("RF frequency="+getRealRfFrequency()+"MHz")
			.append(" ("+mRfFrequencyOffset+")")
			.toString();
	}

	/**
	 * Gets the RF Frequency
	 *
	 * @param rfFrequencyOffset The RF Frequency offset in MHz
	 * @return The real rf frequency in MHz given frequency offset rfFrequencyOffset
	 * @see ChannelRfFrequencyMessage#getRfFrequencyOffset
	 */
	public static int getRealRfFrequency(int rfFrequencyOffset)
	{
		// For example, offset 57 gives 2457 MHz.
		return rfFrequencyOffset + RF_FREQUENCY_BASE_VALUE;
	}

	/**
	 * Gets RF Frequency offset
	 *
	 * @param realRfFrequency The real RF frequency given frequency offset
	 * @return The RF frequency offset in MHz given frequency offset
	 *
	 * @see ChannelRfFrequencyMessage#getRealRfFrequency
	 */
	public static int getRfFrequencyOffset(int realRfFrequency)
	{
		// No range check is done, so frequencies below 2400 give negative offsets that the
		// constructor then rejects.
		return realRfFrequency - RF_FREQUENCY_BASE_VALUE;
	}
}
