package f;

/**
 * One WebSocket frame as the web route reads it (AppUtils.readFrame, PumpTask): its opcode (2 data,
 * 8 close, 9 ping, 10 pong) and its unmasked payload.
 */
public final class WsFrame {
    public final int opcode;
    public final byte[] payload;

    public WsFrame(int opcode, byte[] payload) {
        this.opcode = opcode;
        this.payload = payload;
    }
}
