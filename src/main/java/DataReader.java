/**
 * Big-endian reads over a byte array, as DataInputStream reads them but with no checked
 * exceptions. readUnsignedShort returns a short, so values above 32767 come back negative.
 */
public class DataReader {
	private final byte[] data;
	private int position;

	public DataReader(byte[] data) {
		this.data = data;
	}

	public int readByte() {
		return data[position++];
	}

	public short readShort() {
		int high = data[position++] & 0xFF;
		return (short) (high << 8 | data[position++] & 0xFF);
	}

	public short readUnsignedShort() {
		return readShort();
	}

	public int readInt() {
		return readShort() << 16 | readShort() & 0xFFFF;
	}
}
