package app.device;

/** Byte-level facts of the protocols a GNSS receiver speaks. */
public final class Protocols {
    public static final class UbxFrames {
        /** True when data[i] and data[i + 1] are the UBX sync characters 0xB5 0x62. */
        public static boolean isUbxHeader(byte[] data, int i) {
            return (data[i] & 0xFF) == 0xB5 && (data[i + 1] & 0xFF) == 0x62;
        }
    }
}
