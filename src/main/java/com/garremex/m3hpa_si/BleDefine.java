/*
 * Gathers the Bluetooth LE identifiers, action and extra name strings, and one-byte protocol codes
 * that the rest of the package shares, all in one constant-only class. Every member is static and
 * final, so nothing here holds state, needs setup or needs an instance. The UUIDs name services,
 * characteristics and one descriptor. The ACTION_ and EXTRA_ strings are name keys. The byte
 * groups are target IDs, key codes, two-byte key commands and setting indexes. Members marked
 * protected can be reached only from this package and from subclasses, while the public ones can
 * be used from anywhere.
 */
package com.garremex.m3hpa_si;

import java.util.UUID;

/**
 * BLE device's UUID , CMD etc will be define in this class
 */
public class BleDefine {

    /**
     * Public, unlike the UUID and byte constants, so code outside this package can read it. Java
     * string equality is case-sensitive, so any comparison with equals needs the space and
     * capitals exactly as written here.
     */
    public static final String BLE_NAME = "DBT Taylor";

    /**
     * UUIDs of the form 0000xxxx-0000-1000-8000-00805f9b34fb use the Bluetooth base UUID, so only
     * the 16-bit part in the first group differs between them. Here that part is 2902, the
     * standard client characteristic configuration descriptor. UUID.fromString runs once when the
     * class loads, and a malformed string would throw IllegalArgumentException and stop the class
     * from loading.
     */
    protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected static final UUID AM235LE_UUID_SERVICE = UUID
            .fromString("0000FF00-0000-1000-8000-00805f9b34fb");

    protected static final UUID AM235LE_UUID_NOTIFY = UUID
            .fromString("0000FF01-0000-1000-8000-00805f9b34fb");

    /**
     * 0x180A and 0x2A26 are the standard Device Information service and its Firmware Revision
     * String characteristic, so the characteristic below belongs under this service.
     */
    protected static final UUID AM235LE_UUID_DEVICE_INFORMATION_SERVICE = UUID
            .fromString("0000180A-0000-1000-8000-00805f9b34fb");

    protected static final UUID AM235LE_UUID_BLE_FW_REVISION_STRING = UUID
            .fromString("00002A26-0000-1000-8000-00805f9b34fb");

    /**
     * The OAD UUIDs use a different 128-bit base ending in 0451-4000-B000-000000000000, so they
     * cannot be written as 16-bit short values the way the base-form ones can. FFC0 is the
     * service, and FFC1 and FFC2 sit one and two above it.
     */
    protected static final UUID AM235LE_UUID_OAD_SERVICE = UUID
            .fromString("F000FFC0-0451-4000-B000-000000000000");
    protected static final UUID AM235LE_UUID_CHAR_ID = UUID
            .fromString("F000FFC1-0451-4000-B000-000000000000");
    protected static final UUID AM235LE_UUID_CHAR_BLOCK = UUID
            .fromString("F000FFC2-0451-4000-B000-000000000000");

    /**
     * The connection control service and its request characteristic each come in two forms. The
     * F000-prefixed form sits on the same base as the OAD UUIDs, and the _NOT_TI form carries the
     * same CCC0 or CCC2 value on the Bluetooth base. These are different UUIDs, so code that
     * accepts either form must check both.
     */
    protected static final UUID AM235LE_UUID_CONNECTION_CONTROL_SERVICE = UUID
            .fromString("F000CCC0-0451-4000-B000-000000000000");
    protected static final UUID AM235LE_UUID_CONNECTION_CONTROL_SERVICE_NOT_TI = UUID
            .fromString("0000CCC0-0000-1000-8000-00805f9b34fb");
    protected static final UUID AM235LE_UUID_CHAR_CON_REQ = UUID
            .fromString("F000CCC2-0451-4000-B000-000000000000");
    protected static final UUID AM235LE_UUID_CHAR_CON_REQ_NOT_TI = UUID
            .fromString("0000CCC2-0000-1000-8000-00805f9b34fb");

    /**
     * FFF1 to FFF5 are five characteristics one apart on the Bluetooth base, taken in order by
     * READ, REMOTE, WRITE, ISP_CMD and ISP_WRITE.
     */
    protected static final UUID AM235LE_UUID_READ = UUID
            .fromString("0000FFF1-0000-1000-8000-00805f9b34fb");

    protected static final UUID AM235LE_UUID_REMOTE = UUID
            .fromString("0000FFF2-0000-1000-8000-00805f9b34fb");

    protected static final UUID AM235LE_UUID_WRITE = UUID
            .fromString("0000FFF3-0000-1000-8000-00805f9b34fb");

    protected static final UUID AM235LE_UUID_ISP_CMD = UUID
            .fromString("0000FFF4-0000-1000-8000-00805f9b34fb");

    protected static final UUID AM235LE_UUID_ISP_WRITE = UUID
            .fromString("0000FFF5-0000-1000-8000-00805f9b34fb");

    /**
     * Same value as AM235LE_UUID_OAD_SERVICE. UUID.fromString reads hex digits regardless of case,
     * so this lower-case string yields an equal UUID, and equals returns true between the two. The
     * only difference is that this one is public.
     */
    public final static UUID OAD_SERVICE_UUID = UUID
            .fromString("f000ffc0-0451-4000-b000-000000000000");

    /**
     * Likewise equals AM235LE_UUID_CONNECTION_CONTROL_SERVICE, not the _NOT_TI form, and is
     * public.
     */
    public final static UUID CC_SERVICE_UUID = UUID
            .fromString("f000ccc0-0451-4000-b000-000000000000");


    // for notify data
    public static final String ACTION_CHECK_DPS = "com.garremex.m3hpa_si.ACTION_CHECK_DPS";
    /**
     * Each action and extra name is the package name plus a suffix, which keeps the names apart
     * from any defined elsewhere. A string comparison sees only the value, not the constant's
     * name, so refer to these by constant rather than retyping the text.
     */
    public static final String ACTION_READ = "com.garremex.m3hpa_si.ACTION_READ";
    public static final String ACTION_DATA_NOTIFY = "com.garremex.m3hpa_si.ACTION_DATA_NOTIFY";
    public static final String ACTION_DATA_WRITE = "com.garremex.m3hpa_si.ACTION_DATA_WRITE";
    public static final String EXTRA_ADDRESS = "com.garremex.m3hpa_si.EXTRA_ADDRESS";
    public static final String EXTRA_STATUS = "com.garremex.m3hpa_si.EXTRA_STATUS";
    public static final String EXTRA_UUID = "com.garremex.m3hpa_si.EXTRA_UUID";
    public static final String EXTRA_DATA = "com.garremex.m3hpa_si.EXTRA_DATA";


    /**
     * Key actions line up with the key codes and KEY_ arrays below by name, for example
     * ACTION_KEY_MUTE with AM235LE_ID_MUTE and KEY_MUTE. Nothing in this class links them, so the
     * pairing holds only by naming.
     */
    public static final String ACTION_KEY_NIGHT_MODE = "com.garremex.m3hpa_si.ACTION_KEY_NIGHT_MODE";
    public static final String ACTION_KEY_PLUS = "com.garremex.m3hpa_si.ACTION_KEY_PLUS";
    public static final String ACTION_KEY_MINUS = "com.garremex.m3hpa_si.ACTION_KEY_MINUS";
    public static final String ACTION_KEY_MUTE = "com.garremex.m3hpa_si.ACTION_KEY_MUTE";
    public static final String ACTION_KEY_POWER = "com.garremex.m3hpa_si.ACTION_KEY_POWER";
    public static final String ACTION_KEY_M0518_VER = "com.garremex.m3hpa_si.ACTION_KEY_MO518_VER";

    public static final String ACTION_KEY_INPUT1 = "com.garremex.m3hpa_si.ACTION_KEY_INPUT1";
    public static final String ACTION_KEY_INPUT2 = "com.garremex.m3hpa_si.ACTION_KEY_INPUT2";
    public static final String ACTION_KEY_INPUT3 = "com.garremex.m3hpa_si.ACTION_KEY_INPUT3";

    public static final String ACTION_KEY_EQ1 = "com.garremex.m3hpa_si.ACTION_KEY_EQ1";
    public static final String ACTION_KEY_EQ2 = "com.garremex.m3hpa_si.ACTION_KEY_EQ2";
    public static final String ACTION_KEY_EQ3 = "com.garremex.m3hpa_si.ACTION_KEY_EQ3";
    public static final String ACTION_KEY_EQ4 = "com.garremex.m3hpa_si.ACTION_KEY_EQ4";

    public static final String ACTION_KEY_FORWARD = "com.garremex.m3hpa_si.ACTION_KEY_FORWARD";
    public static final String ACTION_KEY_BACKWARD = "com.garremex.m3hpa_si.ACTION_KEY_BACKWARD";
    public static final String ACTION_KEY_FLAT = "com.garremex.m3hpa_si.ACTION_KEY_FLAT";

    public static final String ACTION_KEY_PLAY = "com.garremex.m3hpa_si.ACTION_KEY_PLAY";
    public static final String ACTION_KEY_SKIP = "com.garremex.m3hpa_si.ACTION_KEY_SKIP";
    public static final String ACTION_KEY_BACK = "com.garremex.m3hpa_si.ACTION_KEY_BACK";

    public static final String ACTION_KEY_SUB_PLUS = "com.garremex.m3hpa_si.ACTION_KEY_SUB_PLUS";
    public static final String ACTION_KEY_SUB_MINUS = "com.garremex.m3hpa_si.ACTION_KEY_SUB_MINUS";


    public static final String ACTION_GET_LED_UP = "com.garremex.m3hpa_si.ACTION_GET_LED_UP";
    public static final String ACTION_GET_LED_DOWN = "com.garremex.m3hpa_si.ACTION_GET_LED_DOWN";

    public static final String ACTION_GET_ALL = "com.garremex.m3hpa_si.ACTION_GET_ALL";
    public static final String ACTION_GET_EQ = "com.garremex.m3hpa_si.ACTION_GET_EQ";

    public static final String ACTION_SET_FACTORY = "com.garremex.m3hpa_si.ACTION_SET_FACTORY";

    public static final String ACTION_SET_ID_NAME = "com.garremex.m3hpa_si.ACTION_SET_ID_NAME";
    public static final String ACTION_UPDATE_COMMON_LINK_NAME = "com.garremex.m3hpa_si.ACTION_UPDATE_COMMON_SHOW_NAME";

    public static final String ACTION_UPDATE_COMMON = "com.garremex.m3hpa_si.ACTION_UPDATE_COMMON";

    public static final String ACTION_SET_MUTE_STATUS = "com.garremex.m3hpa_si.ACTION_SET_MUTE_STATUS";
    public static final String ACTION_POWER_OFF_STATUS = "com.garremex.m3hpa_si.ACTION_POWER_OFF_STATUS";

    /**
     * The per-input volume actions cover IN1 to IN3 with R, L and C channels each, listed R, L, C
     * here, while the INDEX_VOL_ groups below run L, R, center.
     */
    public static final String ACTION_SET_VOLUME_MASTER = "com.garremex.m3hpa_si.ACTION_SET_VOLUME_MASTER";
    public static final String ACTION_SET_VOLUME_SUBWOOFER = "com.garremex.m3hpa_si.ACTION_SET_VOLUME_SUBWOOFER";


    public static final String ACTION_SET_VOLUME_IN1_RCH = "com.garremex.m3hpa_si.ACTION_SET_IN1_RCH";
    public static final String ACTION_SET_VOLUME_IN1_LCH = "com.garremex.m3hpa_si.ACTION_SET_IN1_LCH";
    public static final String ACTION_SET_VOLUME_IN1_CCH = "com.garremex.m3hpa_si.ACTION_SET_IN1_CCH";

    public static final String ACTION_SET_VOLUME_IN2_RCH = "com.garremex.m3hpa_si.ACTION_SET_IN2_RCH";
    public static final String ACTION_SET_VOLUME_IN2_LCH = "com.garremex.m3hpa_si.ACTION_SET_IN2_LCH";
    public static final String ACTION_SET_VOLUME_IN2_CCH = "com.garremex.m3hpa_si.ACTION_SET_IN2_CCH";


    public static final String ACTION_SET_VOLUME_IN3_RCH = "com.garremex.m3hpa_si.ACTION_SET_IN3_RCH";
    public static final String ACTION_SET_VOLUME_IN3_LCH = "com.garremex.m3hpa_si.ACTION_SET_IN3_LCH";
    public static final String ACTION_SET_VOLUME_IN3_CCH = "com.garremex.m3hpa_si.ACTION_SET_IN3_CCH";




    public static final String ACTION_SET_NIGHT_MODE = "com.garremex.m3hpa_si.ACTION_SET_NIGHT_MODE";

    public static final String ACTION_SET_AUTO_OFF_ON = "com.garremex.m3hpa_si.ACTION_SET_AUTO_OFF_ON";


    public static final String ACTION_SET_POWER_LIMITER = "com.garremex.m3hpa_si.ACTION_SET_POWER_LIMITER";

    public static final String ACTION_SET_EQ = "com.garremex.m3hpa_si.ACTION_SET_EQ";

    /**
     * Ten EQ gain actions, numbered 1 to 10 like INDEX_EQ_GAIN_1 to INDEX_EQ_GAIN_10.
     */
    public static final String ACTION_SET_EQ_GAIN1 = "com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN1";
    public static final String ACTION_SET_EQ_GAIN2 = "com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN2";
    public static final String ACTION_SET_EQ_GAIN3 = "com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN3";
    public static final String ACTION_SET_EQ_GAIN4 = "com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN4";
    public static final String ACTION_SET_EQ_GAIN5 = "com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN5";
    public static final String ACTION_SET_EQ_GAIN6 = "com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN6";
    public static final String ACTION_SET_EQ_GAIN7 = "com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN7";
    public static final String ACTION_SET_EQ_GAIN8 = "com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN8";
    public static final String ACTION_SET_EQ_GAIN9 = "com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN9";
    public static final String ACTION_SET_EQ_GAIN10 = "com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN10";


    public static final String ACTION_SET_CROSSOVER_SLOPE = "com.garremex.m3hpa_si.ACTION_SET_CROSSOVER_SLOPE";

    public static final String ACTION_SET_INPUT_PRIORITY = "com.garremex.m3hpa_si.ACTION_SET_INPUT_PRIORITY";

    public static final String ACTION_SET_LIMIT_VOLUME = "com.garremex.m3hpa_si.ACTION_SET_LIMIT_VOLUME";

    public static final String ACTION_SET_EQ_MODE = "com.garremex.m3hpa_si.ACTION_SET_EQMODE";


    public static final String ACTION_SET_FILTER_TYPE = "com.garremex.m3hpa_si.ACTION_SET_FILTER_TYPE";
    public static final String ACTION_SET_FILTER_FREQUENCY = "com.garremex.m3hpa_si.ACTION_SET_FILTER_FREQUENCY";

    public static final String ACTION_SET_CROSSOVER_MODE = "com.garremex.m3hpa_si.ACTION_SET_CROSSOVER_MODE";
    public static final String ACTION_SET_CROSSOVER_FREQUENCY = "com.garremex.m3hpa_si.ACTION_SET_CROSSOVER_FERQUENCY";

    public static final String ACTION_SET_PHASE = "com.garremex.m3hpa_si.ACTION_SET_PHASE";


    public static final String ACTION_SET_SURROUND_SWITCH = "com.garremex.m3hpa_si.ACTION_SET_SURROUND_SWITCH";
    public static final String ACTION_SET_SURROUND_MASTER = "com.garremex.m3hpa_si.ACTION_SET_SURROUND_MASTER";
    public static final String ACTION_SET_SURROUND_CENTER = "com.garremex.m3hpa_si.ACTION_SET_SURROUND_CENTER";
    public static final String ACTION_SET_SURROUND_GAIN = "com.garremex.m3hpa_si.ACTION_SET_SURROUND_GAIN";

    public static final String ACTION_SET_POWER_OFF_MODE = "com.garremex.m3hpa_si.ACTION_SET_POWER_OFF_MODE";

    public static final String ACTION_SET_POWER_TRIGGER = "com.garremex.m3hpa_si.ACTION_SET_POWER_TRIGGER";

    public static final String ACTION_SET_POWER_SENSITIVITY = "com.garremex.m3hpa_si.ACTION_SET_POWER_SENSITIVITY";

    public static final String ACTION_SET_SUBWOOFER_ENABLE = "com.garremex.m3hpa_si.ACTION_SET_SUBWOOFER_ENABLE";

    public static final String ACTION_SET_SUBSONIC_FREQUENCY = "com.garremex.m3hpa_si.ACTION_SET_SUBSONIC_FERQUENCY";

    public static final String ACTION_OTA_UPDATE_PROGRAM = "com.garremex.m3hpa_si.ACTION_OTA_UPDATE_PROGRAM";
    public static final String ACTION_OTA_UPDATE_PROGRESS_RENEW = "com.garremex.m3hpa_si.ACTION_OTA_UPDATE_PROGESS_RENEW";

    /**
     * The ISP set has its own program and progress actions, separate from the OTA pair above, plus
     * actions for entering update mode, connecting and failure.
     */
    public static final String ACTION_ISP_UPDATE_ENTER_UPDATE_MODE = "com.garremex.m3hpa_si.ACTION_ISP_UPDATE_ENTER_UPDATE_MODE";
    public static final String ACTION_ISP_UPDATE_CONNECT_STATE = "com.garremex.m3hpa_si.ACTION_ISP_UPDATE_CONNECT_STATE";
    public static final String ACTION_ISP_UPDATE_CONNECT = "com.garremex.m3hpa_si.ACTION_ISP_UPDATE_CONNECT";
    public static final String ACTION_ISP_UPDATE_PROGRAM = "com.garremex.m3hpa_si.ACTION_ISP_UPDATE_PROGRAM";
    public static final String ACTION_ISP_UPDATE_PROGRESS_RENEW = "com.garremex.m3hpa_si.ACTION_ISP_UPDATE_PROGESS_RENEW";

    public static final String ACTION_ISP_UPDATE_PROGRAM_FAILED = "com.garremex.m3hpa_si.ACTION_ISP_UPDATE_PROGRAM_FAILED";

    public static final String ACTION_RE_DISCOVERING_BLE_DEVICE = "com.garremex.m3hpa_si.ACTION_RE_DISCOVERING_BLE_DEVICE";


    public static final String ACTION_LINK_AMPLIFIER = "com.garremex.m3hpa_si.\tACTION_LINK_AMPLIFIER";

    public static final String ACTION_SET_INPUT_SOURCE = "com.garremex.m3hpa_si.ACTION_SET_INPUT_SOURCE";

    public static final String ACTION_SET_ALL = "com.garremex.m3hpa_si.ACTION_SET_ALL";


    /**
     * Target IDs are one-byte device selectors, with 0x00 taken by ALL. Some share numeric values
     * with the key codes below; for example, HP335 and NIGHT_MODE are both 0x03, and A100 and EQ2
     * are both 0x10. A byte's meaning therefore depends on which group the reading code treats it
     * as.
     */
    protected static final byte AM235LE_ID_TARGET_ALL = 0x00;
    protected static final byte AM235LE_ID_TARGET_A100 = 0x10;
    protected static final byte AM235LE_ID_TARGET_HP235 = 0x02;
    protected static final byte AM235LE_ID_TARGET_HP335 = 0x03;
    protected static final byte AM235LE_ID_TARGET_A300 = 0x13;
    protected static final byte AM235LE_ID_TARGET_A600 = 0x16;
    protected static final byte AM235LE_ID_TARGET_M0518 = 0x04;


    /**
     * Key codes are all distinct from one another, so each byte names a single key. Java bytes are
     * signed, so a value above 0x7F needs a (byte) cast to compile.
     */
    protected static final byte AM235LE_ID_VOLUME_UP = 0x40;
    protected static final byte AM235LE_ID_VOLUME_DN = 0x0D;
    protected static final byte AM235LE_ID_SUB_MINUS = 0x44;
    protected static final byte AM235LE_ID_SUB_PLUS = 0x07;
    protected static final byte AM235LE_ID_MUTE = 0x51;
    protected static final byte AM235LE_ID_POWER = 0x14;
    protected static final byte AM235LE_ID_NIGHT_MODE = 0x03;


    /**
     * (byte) 0x82 stores -126 and (byte) 0x81 stores -127. An int holding 0 to 255 will not equal
     * these unless it is cast to byte first or the constant is masked with 0xFF.
     */
    protected static final byte AM235LE_ID_LED_UP = (byte) 0x82;
    protected static final byte AM235LE_ID_LED_DOWN = (byte) 0x81;


    protected static final byte AM235LE_ID_INPUT1 = 0x05;
    protected static final byte AM235LE_ID_INPUT2 = 0x0A;
    protected static final byte AM235LE_ID_INPUT3 = 0x0B;


    protected static final byte AM235LE_ID_EQ1 = 0x01;
    protected static final byte AM235LE_ID_EQ2 = 0x10;
    protected static final byte AM235LE_ID_EQ3 = 0x06;
    protected static final byte AM235LE_ID_EQ4 = 0x1F;

    protected static final byte AM235LE_ID_FORWARD = 0x04;
    protected static final byte AM235LE_ID_BACKWARD = 0x02;
    protected static final byte AM235LE_ID_PLAY_PAUSE = 0x08;


    protected static final byte AM235LE_ID_SKIP = 0x59;
    protected static final byte AM235LE_ID_FLAT = 0x09;
    protected static final byte AM235LE_ID_BACK = 0x1D;


    /**
     * (byte) 0x83 is -125 as a Java byte.
     */
    protected static final byte AM235LE_ID_M0518_VER = (byte) 0x83;


    /**
     * Plain data byte values; 0xFF is -1 once cast to byte.
     */
    protected static final byte AM235LE_DATA_00 = 0x00;
    protected static final byte AM235LE_DATA_01 = 0x01;
    protected static final byte AM235LE_DATA_FF = (byte) 0xFF;


    /**
     * Each KEY_ command is two bytes: 0x00 first, then the key code. For example, KEY_VOL_UP is
     * {0x00, 0x40} and KEY_SUB_MINUS is {0x00, 0x44}. These arrays are public and shared, and
     * final fixes only the reference, so callers must not write into them or every later user sees
     * the changed bytes.
     */
    public static final byte[] KEY_POWER = {AM235LE_DATA_00, AM235LE_ID_POWER};
    public static final byte[] KEY_IN1 = {AM235LE_DATA_00, AM235LE_ID_INPUT1};
    public static final byte[] KEY_IN2 = {AM235LE_DATA_00, AM235LE_ID_INPUT2};
    public static final byte[] KEY_IN3 = {AM235LE_DATA_00, AM235LE_ID_INPUT3};
    public static final byte[] KEY_VOL_UP = {AM235LE_DATA_00, AM235LE_ID_VOLUME_UP};
    public static final byte[] KEY_VOL_DN = {AM235LE_DATA_00, AM235LE_ID_VOLUME_DN};
    public static final byte[] KEY_MUTE = {AM235LE_DATA_00, AM235LE_ID_MUTE};

    public static final byte[] KEY_EQ1 = {AM235LE_DATA_00, AM235LE_ID_EQ1};
    public static final byte[] KEY_EQ2 = {AM235LE_DATA_00, AM235LE_ID_EQ2};
    public static final byte[] KEY_EQ3 = {AM235LE_DATA_00, AM235LE_ID_EQ3};
    public static final byte[] KEY_EQ4 = {AM235LE_DATA_00, AM235LE_ID_EQ4};

    public static final byte[] KEY_FLAT = {AM235LE_DATA_00, AM235LE_ID_FLAT};

    public static final byte[] KEY_FORWARD = {AM235LE_DATA_00, AM235LE_ID_FORWARD};
    public static final byte[] KEY_BACKWARD = {AM235LE_DATA_00, AM235LE_ID_BACKWARD};
    public static final byte[] KEY_PLAY = {AM235LE_DATA_00, AM235LE_ID_PLAY_PAUSE};

    public static final byte[] KEY_SKIP = {AM235LE_DATA_00, AM235LE_ID_SKIP};
    public static final byte[] KEY_BACK = {AM235LE_DATA_00, AM235LE_ID_BACK};
    public static final byte[] KEY_NIGHT_MODE = {AM235LE_DATA_00, AM235LE_ID_NIGHT_MODE};

    public static final byte[] KEY_SUB_PLUS = {AM235LE_DATA_00, AM235LE_ID_SUB_PLUS};
    public static final byte[] KEY_SUB_MINUS = {AM235LE_DATA_00, AM235LE_ID_SUB_MINUS};

    /**
     * Four fixed bytes written directly rather than built from the named constants; as Java bytes
     * they are 0, -32, -1, -1.
     */
    public static final byte[] REMAIN = {0x00, (byte) 0xE0, (byte) 0xFF, (byte) 0xFF};


    /**
     * Setting indexes run from 0x00 to 0x36, with each value used exactly once, 55 in all.
     * INDEX_CHECK_DSP at 0x28 is declared last, after 0x36, so the next free value that cannot
     * collide is 0x37.
     */
    protected static final byte INDEX_INPUT_SOURCE = 0x00;
    protected static final byte INDEX_INPUT_PRIORITY = 0x01;

    /**
     * Master volume is at 0x02, followed by three groups of three (RCA, digital, diff), each
     * ordered L, R, center, and then the subwoofer at 0x0C. For example, digital center is 0x06 +
     * 2 = 0x08.
     */
    protected static final byte INDEX_VOL_MASTER = 0x02;
    protected static final byte INDEX_VOL_RCA_L = 0x03;
    protected static final byte INDEX_VOL_RCA_R = 0x04;
    protected static final byte INDEX_VOL_RCA_CENTER = 0x05;
    protected static final byte INDEX_VOL_DIGITAL_L = 0x06;
    protected static final byte INDEX_VOL_DIGITAL_R = 0x07;
    protected static final byte INDEX_VOL_DIGITAL_CENTER = 0x08;
    protected static final byte INDEX_VOL_DIFF_L = 0x09;
    protected static final byte INDEX_VOL_DIFF_R = 0x0A;
    protected static final byte INDEX_VOL_DIFF_CENTER = 0x0B;
    protected static final byte INDEX_VOL_SUBWOOFER = 0x0C;
    protected static final byte INDEX_EQ_MODE = 0x0D;


    protected static final byte INDEX_FILTER_TYPE = 0x0E;
    protected static final byte INDEX_FILTER_FREQ = 0x0F;
    protected static final byte INDEX_FILTER_SLOPE = 0x10;

    /**
     * The surround on/off status comes first, followed by the master, center and surround gains in
     * consecutive slots.
     */
    protected static final byte INDEX_SURROUND_STATUS = 0x11;
    protected static final byte INDEX_SX_MASTER = 0x12;
    protected static final byte INDEX_SX_GAIN_CENTER = 0x13;
    protected static final byte INDEX_SX_GAIN_SURROUND = 0x14;

    protected static final byte INDEX_POWER_SENSITIVITY = 0x15;
    protected static final byte INDEX_POWER_DC_TRIGGER = 0x16;
    protected static final byte INDEX_POWER_OFF_MODE = 0x17;

    /**
     * The subsonic setting uses two slots, a switch at 0x1A and its frequency at 0x1B.
     */
    protected static final byte INDEX_LIMIT_VOLUME = 0x18;
    protected static final byte INDEX_SUBWOOFER_ENABLE = 0x19;
    protected static final byte INDEX_SUBSONIC_SWITCH = 0x1A;
    protected static final byte INDEX_SUBSONIC_FREQUENCY = 0x1B;

    protected static final byte INDEX_CROSSOVER_MODE = 0x1C;
    protected static final byte INDEX_CROSSOVER_FREQUENCY = 0x1D;
    protected static final byte INDEX_CROSSOVER_SLOPE = 0x1E;
    protected static final byte INDEX_PHASE = 0x1F;
    /**
     * The delay unit index sits immediately before the delay value it qualifies.
     */
    protected static final byte INDEX_DELAY_UNIT = 0x20;
    protected static final byte INDEX_DELAY = 0x21;

    protected static final byte INDEX_LIMITER = 0x22;
    protected static final byte INDEX_NIGHT_MODE = 0x23;

    protected static final byte INDEX_AUTO_OFF = 0x24;
    protected static final byte INDEX_DEVICE_MODEL = 0x25;
    protected static final byte INDEX_FIRMWARE = 0x26;
    protected static final byte INDEX_MUTE_STATUS = 0x27;
    /**
     * 0x28 is skipped here and used by INDEX_CHECK_DSP at the end of the class.
     */
    protected static final byte INDEX_LINE_AMP = 0x29;

    protected static final byte INDEX_READ_USER_EQ = 0x2A;

    protected static final byte INDEX_SET_FACTORY = 0x2B;


    protected static final byte INDEX_POWER_OFF_STATUS = 0x2C;
    /**
     * EQ gain band n sits at 0x2C + n, so band 1 is 0x2D and band 10 is 0x36. Band 5, for example,
     * is 0x2C + 5 = 0x31.
     */
    protected static final byte INDEX_EQ_GAIN_1 = 0x2D;
    protected static final byte INDEX_EQ_GAIN_2 = 0x2E;
    protected static final byte INDEX_EQ_GAIN_3 = 0x2F;

    protected static final byte INDEX_EQ_GAIN_4 = 0x30;
    protected static final byte INDEX_EQ_GAIN_5 = 0x31;
    protected static final byte INDEX_EQ_GAIN_6 = 0x32;

    protected static final byte INDEX_EQ_GAIN_7 = 0x33;
    protected static final byte INDEX_EQ_GAIN_8 = 0x34;
    protected static final byte INDEX_EQ_GAIN_9 = 0x35;

    protected static final byte INDEX_EQ_GAIN_10 = 0x36;

    /**
     * Fills the 0x28 gap between INDEX_MUTE_STATUS at 0x27 and INDEX_LINE_AMP at 0x29, which keeps
     * the index range contiguous.
     */
    protected static final byte INDEX_CHECK_DSP = 0x28;

}
