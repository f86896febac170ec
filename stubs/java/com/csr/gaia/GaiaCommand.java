package com.csr.gaia;

/**
 * Stand-in for the vendor GAIA library (not available): one received GAIA packet. Bit 15 of the
 * command id marks an acknowledgement; for an acknowledgement byte 0 of the payload is its status,
 * for an event notification byte 0 is the event id.
 */
public class GaiaCommand {
    private static final int ACK = 0x8000;

    private final int vendorId;
    private final int commandId;
    private final byte[] payload;

    public GaiaCommand(int vendorId, int commandId, byte[] payload) {
        this.vendorId = vendorId;
        this.commandId = commandId;
        this.payload = payload == null ? new byte[0] : payload;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getCommandId() {
        return commandId;
    }

    public int getCommand() {
        return commandId & ~ACK;
    }

    public boolean isAcknowledgement() {
        return (commandId & ACK) != 0;
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte getByte(int index) {
        return payload[index];
    }

    public int getShort(int offset) {
        return (payload[offset] & 0xff) << 8 | (payload[offset + 1] & 0xff);
    }

    public boolean getBoolean() {
        return payload.length > 1 && payload[1] != 0;
    }

    public Gaia.Status getStatus() {
        if (!isAcknowledgement() || payload.length == 0) return null;
        int s = payload[0] & 0xff;
        return s < Gaia.Status.values().length ? Gaia.Status.values()[s] : Gaia.Status.FAILED;
    }

    public Gaia.EventId getEventId() {
        int e = payload.length == 0 ? 0 : payload[0] & 0xff;
        return e < Gaia.EventId.values().length ? Gaia.EventId.values()[e] : Gaia.EventId.NONE;
    }
}
