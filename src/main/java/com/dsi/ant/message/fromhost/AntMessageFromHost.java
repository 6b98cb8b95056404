package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.AntMessage;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.message.ipc.AntMessageParcel;

/**
 * Represents an ANT message to be sent to the ANT chip.
 */
public abstract class AntMessageFromHost extends AntMessage
{

	/**
	 * Gets the raw ANT message ID.
	 *
	 * @return the raw ANT message ID.
	 */
	@Override
	public int getMessageId()
	{
		return getMessageType().getMessageId();
	}

	/**
	 * Gets the content of the ANT message that follows the raw ANT message ID.
	 *
	 * @return the content of the ANT message that follows the raw ANT message ID.
	 */
	@Override
	public byte[] getMessageContent()
	{
		// Uses zero for both channel and network number; only messages that do not depend on those
		// values give meaningful output here.
		return getMessageContent(0, 0);
	}

	/**
	 * Get the content of the ANT message that follows the raw ANT message ID, with channel number.
	 * For messages with Channel Number as first byte of message content.
	 *
	 * @param channelNumber the Channel Number of the message to be sent
	 * @return the content of the ANT message that follows the raw ANT message ID.
	 */
	public byte[] getMessageContent(int channelNumber)
	{
		return getMessageContent(channelNumber, 0);
	}

	/**
	 * Gets the byte array representation of the ANT message that can be sent to the chip.
	 * Includes the length, ID, channel number and content.
	 *
	 * @param channelNumber the Channel Number of the message to be sent
	 * @param networkNumber the Network Number of the message to be sent
	 * @return the byte array representation of the ANT message.
	 */
	public byte[] getRawMessage(int channelNumber, int networkNumber)
	{
		 /* Look up the correct content by channel number */
		byte[] content = getMessageContent(channelNumber, networkNumber);

		/* Look up the correct ID based on the type of message */
		int messageId = getMessageId();

		int contentLength = content.length;
		// Two header bytes come before the content. For example, nine content bytes give an
		// 11-byte array: [9, id, content...].
		int messageLength = 2 + contentLength;

		byte[] messageData = new byte[messageLength];

		/* Copy the data into the array we will use for transmission: length, ID, then content */
		MessageUtils.placeInArray(contentLength, messageData, 0);
		// The length byte counts only the content, not the length and ID bytes themselves.
		MessageUtils.placeInArray(messageId, messageData, 1);
		System.arraycopy(content, 0, messageData, 2, contentLength);

		return messageData;
	}

	/**
	 * Gets the specific ANT message type of this message.
	 *
	 * @return the specific ANT message type of this message.
	 */
	public abstract MessageFromHostType getMessageType();

	/**
	 * Gets the content of the ANT message that follows the raw ANT message ID, and
	 * handles messages with ANT message content that include Channel Number and
	 * Network Number in a certain order.
	 *
	 * @param channelNumber the Channel Number of the message to be sent
	 * @param networkNumber the Network Number of the message to be sent
	 * @return the content of the ANT message that follows the raw ANT message ID.
	 */
	public abstract byte[] getMessageContent(int channelNumber, int networkNumber);

	/**
	 * Creates an object representing the specified serial ANT message
	 * @param antMessage a AntMessageParcel instance
	 * @param lastType the channel type used to determine the message type
	 * @return the created ANT message object
	 */
	public static AntMessageFromHost createAntMessage(AntMessageParcel antMessage,
		ChannelType lastType)
	{
		// The last channel type is passed on because the message type can depend on it as well as
		// on the parcel.
		return createAntMessage(MessageFromHostType.create(antMessage, lastType),
			antMessage.getMessageContent());
	}



	/**
	 * Creates an object representing the specified serial ANT message
	 * @param messageType the MessageFromHostType to be created
	 * @param messageContent content of the message
	 * @return the created ANT message object, or null for unsupported types
	 */
	protected static AntMessageFromHost createAntMessage(MessageFromHostType messageType,
			byte[] messageContent)
	{
		AntMessageFromHost message = null;

		// Each supported type maps to its own class; an unmatched type falls through and null is
		// returned, so callers must check for null.
		switch (messageType)
		{
			case UNASSIGN_CHANNEL:
				message = new UnassignChannelMessage(messageContent);
				break;

			case ASSIGN_CHANNEL:
				message = new AssignChannelMessage(messageContent);
				break;

			case CHANNEL_PERIOD:
				message = new ChannelPeriodMessage(messageContent);
				break;

			case SEARCH_TIMEOUT:
				message = new SearchTimeoutMessage(messageContent);
				break;

			case CHANNEL_RF_FREQUENCY:
				message = new ChannelRfFrequencyMessage(messageContent);
				break;

			case SET_NETWORK_KEY:
				message = SetNetworkKeyMessage.createSetNetworkKeyMessage(messageType, messageContent);
				break;

			case TRANSMIT_POWER:
				message = new TransmitPowerMessage(messageContent);
				break;

			case CONFIG_ID_LIST:
				message = new ConfigIdListMessage(messageContent);
				break;

			case ADD_CHANNEL_ID_TO_LIST:
				message = new AddChannelIdToListMessage(messageContent);
				break;

			case SET_CHANNEL_TRANSMIT_POWER:
				message = new SetChannelTransmitPowerMessage(messageContent);
				break;

			case LOW_PRIORITY_SEARCH_TIMEOUT:
				message = new LowPrioritySearchTimeoutMessage(messageContent);
				break;

			case PROXIMITY_SEARCH:
				message = new ProximitySearchMessage(messageContent);
				break;

			case CHANNEL_SEARCH_PRIORITY:
				message = new ChannelSearchPriorityMessage(messageContent);
				break;

			case CRYSTAL_ENABLE:
				message = new CrystalEnableMessage(messageContent);
				break;

			case LIB_CONFIG:
				message = new LibConfigMessage(messageContent);
				break;

			case FREQUENCY_AGILITY:
				message = new FrequencyAgilityMessage(messageContent);
				break;

			case CONFIGURE_EVENT_BUFFER:
				message = new ConfigureEventBufferMessage(messageContent);
				break;

			case BROADCAST_DATA:
			case ACKNOWLEDGED_DATA:
			case BURST_TRANSFER_DATA:
				// The three data types share one factory, which picks the subclass from
				// messageType.
				message = DataMessageFromHost.createDataMessageFromHost(messageType, messageContent);
				break;

			case CHANNEL_ID:
				message = new ChannelIdMessageFromHost(messageContent);
				break;

			case RESET_SYSTEM:
				message = new ResetSystemMessage(messageContent);
				break;

			case OPEN_CHANNEL:
				message = new OpenChannelMessage(messageContent);
				break;

			case CLOSE_CHANNEL:
				message = new CloseChannelMessage(messageContent);
				break;

			case REQUEST:
				message = new RequestMessage(messageContent);
				break;

			case CW_INIT:
				message = new CwInitMessage(messageContent);
				break;

			case OPEN_RX_SCAN_MODE:
				message = new OpenRxScanModeMessage(messageContent);
				break;

			case SLEEP:
				message = new SleepMessage(messageContent);
				break;
			// Ordinal 23 goes to the network key factory, as the comment below says; this depends
			// on the declaration order of the enum and changes if that order changes.
			default:
				/* The second network key message type is also built by SetNetworkKeyMessage */
				if (messageType.ordinal() == 23) {
					message = SetNetworkKeyMessage.createSetNetworkKeyMessage(messageType, messageContent);
				}
				break;
		}
		return message;
	}

	/**
	 * Returns a String of message header including type and ID.
	 * @return a String of message header including type and ID
	 */
	protected String toStringHeader()
	{
		return getMessageType()+"("+getMessageIdString()+") ";
	}

	/**
	* Returns a String of the message including type, ID and content
	* @return a String of the message including type, ID and content
	*/
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(toStringHeader());
		sb.append(getMessageContentString());
		return sb.toString();
	}
}
