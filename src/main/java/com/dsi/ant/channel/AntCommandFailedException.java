package com.dsi.ant.channel;

import com.dsi.ant.channel.ipc.ServiceResult;
import com.dsi.ant.message.fromant.ChannelResponseMessage;
import com.dsi.ant.message.fromhost.MessageFromHostType;
import com.dsi.ant.message.ipc.AntMessageParcel;

/**
 * 
 * Thrown if an ANT command fails for any reason. Can use getFailureReason()
 * to get the cause, as the root cause of this exception. If a ChannelResponse
 * message was received, it will be accessible through getResponseMessage(). 
 *
 */
public class AntCommandFailedException extends Exception {

    private static final long serialVersionUID = -3831208250794408210L;  
    
    private AntCommandFailureReason mAntCommandFailureReason = AntCommandFailureReason.UNKNOWN;
    private AntMessageParcel mAntMessage = null;
    private MessageFromHostType mAttemptedMessageType;
    
    /**
     * Default constructor, should only be created if a command to ANT fails
     * 
     * @param messageType   The message type that failed
     * @param result        The service result of the failed command
     * 
     */
    public AntCommandFailedException(MessageFromHostType messageType, ServiceResult result) {
        // The detail message is taken from the result before any fields are set; a null result
        // gives the message "Null result".
        super(getResultDetailMessage(result));
        mAttemptedMessageType = messageType;
        // With a null result the failure reason stays UNKNOWN and the message stays null.
        if(result != null)
        {
            mAntCommandFailureReason = result.getFailureReason();
            mAntMessage = result.getAntMessage();
        }
    }

    private static String getResultDetailMessage(ServiceResult result)
    {
        if (result == null)
            return "Null result";
        return result.getDetailMessage();
    }
    
    /**
     * The reason this command failed
     * 
     * @return The reason that the ANT command failed
     */
    public AntCommandFailureReason getFailureReason() {
        return mAntCommandFailureReason;
    }

    
    /**
     * Get the message type that was attempted by the associated ANT command that failed
     * 
     * @return The message type that was attempted by the associated ANT command that failed
     */
    public MessageFromHostType getAttemptedMessageType() {
        return mAttemptedMessageType;
    }
    
    
    /**
     * Get the message that was received from ANT that caused the command to fail.
     * The expected channel response would have an ID equal to getAttemptedMessageType().
     *
     * @return The AntMessage that associated with this failure, if any.
     */
    public AntMessageParcel getAntMessage()
    {
        return mAntMessage;
    }
    
    /**
     * Get the channel response message received for the specified failed message type. Should only
     * be used if the failure reason is {@link AntCommandFailureReason#CHANNEL_RESPONSE}. The expected
     * channel response would have an ID equal to getAttemptedMessageType().
     *
     * @return The channel response corresponding to this AntCommandFailedException
     */
    public ChannelResponseMessage getResponseMessage() {
        // A response message is built only for CHANNEL_RESPONSE failures; every other reason
        // returns null, even when an ANT message was stored.
        return AntCommandFailureReason.CHANNEL_RESPONSE == mAntCommandFailureReason ? new ChannelResponseMessage(mAntMessage) : null;
    }
}
