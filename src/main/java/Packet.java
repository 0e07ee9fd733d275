import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A message to or from the server: a header of type (byte), clientId (int) and command (byte),
 * then the values in the order they were written, in DataOutputStream's encoding.
 */
public class Packet {

    public int type;
    public int clientId;
    public int command;

    private ByteArrayOutputStream bytes;
    private DataOutputStream out;
    private DataInputStream in;

    public Packet(int type, int clientId, int command) {
        this.type = type;
        this.clientId = clientId;
        this.command = command;
        this.bytes = new ByteArrayOutputStream();
        this.out = new DataOutputStream(this.bytes);
        try {
            this.out.writeByte(type);
            this.out.writeInt(clientId);
            this.out.writeByte(command);
        }
        catch (IOException e) {
            // a ByteArrayOutputStream does not fail
        }
    }

    public Packet(byte[] data) throws IOException {
        this.in = new DataInputStream(new ByteArrayInputStream(data));
        this.type = this.in.readByte();
        this.clientId = this.in.readInt();
        this.command = this.in.readByte();
    }

    public void writeString(String value) throws IOException {
        this.out.writeUTF(value);
    }

    public void writeInt(int value) throws IOException {
        this.out.writeInt(value);
    }

    public void writeBoolean(boolean value) throws IOException {
        this.out.writeBoolean(value);
    }

    public byte[] toBytes() {
        return this.bytes.toByteArray();
    }

    /**
     * Makes what was written readable, as in a received packet.
     */
    public void finish() throws IOException {
        this.in = new Packet(this.toBytes()).in;
    }

    public String readString() throws IOException {
        return this.in.readUTF();
    }

    public int readInt() throws IOException {
        return this.in.readInt();
    }

    public boolean readBoolean() throws IOException {
        return this.in.readBoolean();
    }
}
