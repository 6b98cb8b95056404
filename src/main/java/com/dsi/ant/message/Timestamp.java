package com.dsi.ant.message;

/**
 * Class representing the timestamp data of a received message.
 */
public class Timestamp {
	/** Size of the timestamp data in bytes. */
	public static final byte SIZE_TIMESTAMP = 2;

	/** Offset of the timestamp field. */
	public static final int OFFSET_RX_TIMESTAMP = 0;
	/** Size of the timestamp field in bytes. */
	public static final int SIZE_RX_TIMESTAMP = 2;

	/**
	 * Holds the raw 2-byte field value; the parsing constructor never yields a negative here,
	 * while the int constructor stores any value unchecked.
	 */
	private int mRxTimestamp;

	/**
	 * Creates a Timestamp object.
	 * 
	 * @param msgData        The data containing the serialized Rx Timestamp message.
	 * @param msgDataOffset  The offset of the timestamp within the data input array (where the serialized message starts).
	 */
	public Timestamp(final byte[] msgData, final int msgDataOffset) {
		// Reads SIZE_RX_TIMESTAMP bytes starting at msgDataOffset, so msgData must hold at least
		// two bytes from that offset.
		mRxTimestamp = (int) MessageUtils.numberFromBytes(msgData, msgDataOffset + OFFSET_RX_TIMESTAMP, SIZE_RX_TIMESTAMP);
	}

	/**
	 * Creates a Timestamp object.
	 * 
	 * @param rxTimestamp The Rx timestamp value.
	 */
	public Timestamp(final int rxTimestamp) {
		mRxTimestamp = rxTimestamp;
	}

	public int getRxTimestamp() {
		return mRxTimestamp;
	}

	@Override
	public int hashCode() {
		// Equal timestamps give equal hashes, matching equals, which compares only mRxTimestamp.
		return 217 + mRxTimestamp;
	}

	@Override
	public boolean equals(final Object other) {
		if (this == other) return true;
		if (other == null) return false;
		// Subclasses of Timestamp can compare equal to a Timestamp with the same value.
		if (!(other instanceof Timestamp)) return false;

		Timestamp otherTs = (Timestamp) other;

		return otherTs.mRxTimestamp == mRxTimestamp;
	}

	@Override
	public String toString() {
		return "Timestamp: Rx=" + mRxTimestamp;
	}
}
