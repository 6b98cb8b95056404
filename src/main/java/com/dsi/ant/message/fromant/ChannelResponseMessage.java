package com.dsi.ant.message.fromant;

import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.message.ResponseCode;
import com.dsi.ant.message.ipc.AntMessageParcel;

/**
 * Message received from an ANT device that indicates a Response or Event
 */
public class ChannelResponseMessage extends AntMessageFromAnt
{
	/**
	 * Offset in message where initiating message ID is stored
	 */
	public static final int OFFSET_INITIATING_MESSAGE_ID = 1;
	/**
	 * Size of the field in the message where initiating message ID is stored
	 */
	public static final int SIZE_INITIATING_MESSAGE_ID = 1;

	/**
	 * Offset in message where the response code is stored
	 */
	public static final int OFFSET_RESPONSE_CODE = 2;
	/**
	 * Size of the field in the message where the response code is stored
	 */
	public static final int SIZE_RESPONSE_CODE = 1;

	/**
	 * Type of this message's payload
	 */
	private static final MessageFromAntType MY_TYPE = MessageFromAntType.CHANNEL_RESPONSE;

	/**
	 * Message ID of the message (command) that caused this response
	 */
	private int mInitiatingMessageId;

	/**
	 * Number of response code
	 */
	private int mRawResponseCode;

	/**
	 * Response Code
	 */
	private ResponseCode mResponseCode;

	/**
	 * Constructs an ANT message from AntMessageParcel
	 * @param antMessage the AntMessageParcel
	 */
	public ChannelResponseMessage(AntMessageParcel antMessage)
	{
		// The content is checked against the response type before any field is parsed, so a parcel
		// of another type never reaches readFromMessageContent.
		this(extractCorrectMessageContent(MY_TYPE, antMessage));
	}

	/**
	 * Constructor for subclasses. Stores message content
	 *
	 * @param messageContent content of the message
	 */
	protected ChannelResponseMessage(byte[] messageContent)
	{
		super (messageContent);
		// Parsing runs after the superclass has stored the content, so both the stored array and
		// the parsed fields come from the same bytes.
		readFromMessageContent(messageContent);
	}

	/**
	 * Reads in the message content into data members
	 *
	 * @param messageContent message content
	 */
	private void readFromMessageContent(byte[] messageContent)
	{
		// Assigns the same array again, so the stored content and the parsed fields always agree
		// even if this method is reached another way.
		mMessageContent = messageContent;

		// Byte 0 is not read here; the initiating ID is byte 1 and the response code byte 2, so
		// the content must hold at least 3 bytes.
		mInitiatingMessageId = (int) MessageUtils.numberFromByte(messageContent, OFFSET_INITIATING_MESSAGE_ID);

		mRawResponseCode = (int) MessageUtils.numberFromByte(messageContent, OFFSET_RESPONSE_CODE);
		// The raw number is kept alongside the enum so that toString can still show the exact
		// byte, in hex, for any value.
		mResponseCode = ResponseCode.create(mRawResponseCode);
	}

	/**
	 * Returns the initiating message ID
	 * @return mInitiatingMessageId,
	 * 		an integer type of Initiating message ID
	 */
	public int getInitiatingMessageId() {
		return mInitiatingMessageId;
	}

	/**
	 * Returns the raw Response Code
	 * @return mRawResponseCode,
	 * 		an integer type of raw Response Code
	 */
	public int getRawResponseCode() {
		return mRawResponseCode;
	}

	/**
	 * Returns the Response Code
	 * @return mResponseCode,
	 * 		a ResponseCode
	 */
	public ResponseCode getResponseCode() {
		return mResponseCode;
	}

	/**
	 * Returns message type
	 * @return MY_TYPE,
	 * 		a MessageFromAntType object
	 */
	@Override
	public MessageFromAntType getMessageType()
	{
		return MY_TYPE;
	}

	/**
	 * Returns string expression that includes Message Type, initiating message ID and response code
	 * @return a String that includes Message Type, initiating message ID and response code
	 */
	@Override
	public String toString()
	{
		// Prints the initiating ID and raw code in hex next to the enum name, for example
		// "code=... (0x..)".
		return new StringBuilder(toStringHeader())
			.append("Response to="+MessageUtils.getHexString(mInitiatingMessageId)+
				": ")
			.append("code="+mResponseCode+ " ("+MessageUtils.getHexString(mRawResponseCode)+")")
			.toString();
	}
}
