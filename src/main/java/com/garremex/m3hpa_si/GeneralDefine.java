/*
 * Shared constants for a settings app, plus one hex helper. USER_* values are slots 0 to 42 in a
 * per-device data array of USER_DATA_COUNT bytes, and the byte constants below them are the values
 * those slots hold. Most settings come as a min/max/default triple, or as a table of steps around
 * a centre code. Every byte constant is read through a Java byte, so values above 127 come out
 * negative unless masked with 0xFF. byteArrayToHex turns such byte arrays into lowercase hex text.
 */
package com.garremex.m3hpa_si;

public class GeneralDefine {

    /**
     * Tabs
     */
    public static final int TAB_VOLUME = 0;
    public static final int TAB_EQUALIZER = 1;
    public static final int TAB_SURROUND = 2;
    public static final int TAB_POWER = 3;
    public static final int TAB_SUBWOOFER = 4;

    public static final String SP_DATA_LINK_NAME = "com.garremex.m3hpa_si.SP_DATA_LINK_NAME";
    public static final String SP_DATA = "com.garremex.m3hpa_si.SP_DATA";
    /** Signature permission that senders to the app's receivers hold before Android 13. */
    public static final String PERMISSION_APP_BROADCAST = "com.garremex.m3hpa_si.permission.APP_BROADCAST";

    /**
     * Generic on/off bytes; the surround, subsonic and night-mode flags below use the same 0 and
     * 1.
     */
    public static final byte ON = (byte) 1;
    public static final byte OFF = (byte) 0;
    /**
     * Equals the highest USER_* index plus one (USER_MUTE_STATUS is 42), so an array of this size
     * has one byte per slot; adding a slot means raising this count as well.
     */
    public static final int USER_DATA_COUNT = 43;

    /**
     * BT Sink user data define !!
     */
    public static final int USER_INPUT_SOURCE = 0;
    public static final int USER_INPUT_PRIORITY = 1;
    public static final int USER_VOL_MASTER = 2;
    public static final int USER_VOL_RCA_L = 3;
    public static final int USER_VOL_RCA_R = 4;
    public static final int USER_VOL_RCA_CENTER = 5;
    public static final int USER_VOL_DIGITAL_L = 6;
    public static final int USER_VOL_DIGITAL_R = 7;
    public static final int USER_VOL_DIGITAL_CENTER = 8;
    public static final int USER_VOL_DIFF_L = 9;
    public static final int USER_VOL_DIFF_R = 10;
    public static final int USER_VOL_DIFF_CENTER = 11;
    public static final int USER_VOL_SUBWOOFER = 12;
    public static final int USER_EQ_MODE = 13;
    public static final int USER_FILTER_TYPE = 14;
    /**
     * The filter frequency needs two slots because its range, up to FILTER_FREQUENCY_MAX of 500,
     * does not fit in one unsigned byte.
     */
    public static final int USER_FILTER_FREQ_H = 15;
    public static final int USER_FILTER_FREQ_L = 16;
    public static final int USER_FILTER_SLOPE = 17;
    public static final int USER_SURROUND_STATUS = 18;
    public static final int USER_SX_MASTER = 19;

    public static final int USER_SX_GAIN_CENTER = 20;
    public static final int USER_SX_GAIN_SURROUND = 21;

    public static final int USER_POWER_SENSITIVITY = 22;
    public static final int USER_POWER_DC_TRIGGER = 23;
    public static final int USER_POWER_OFF_MODE = 24;
    public static final int USER_LIMIT_VOLUME = 25;

    public static final int USER_SUBWOOFER_ENABLE = 26;
    public static final int USER_SUBSONIC_SWITCH = 27;
    public static final int USER_SUBSONIC_FREQUENCY = 28;
    public static final int USER_CROSSOVER_MODE = 29;
    public static final int USER_CROSSOVER_FREQUENCY = 30;
    public static final int USER_CROSSOVER_SLOPE = 31;
    public static final int USER_PHASE = 32;
    public static final int USER_DELAY_UNITS = 33;
    public static final int USER_DELAY = 34;
    public static final int USER_LIMITER = 35;
    public static final int USER_NIGHT_MODE = 36;
    public static final int USER_AUTO_OFF = 37;
    public static final int USER_DEVICE_MODEL_MAJOR = 38;
    public static final int USER_DEVICE_MODEL_MINOR = 39;
    public static final int USER_FIRMWARE_MAJOR = 40;
    public static final int USER_FIRMWARE_MINOR = 41;
    public static final int USER_MUTE_STATUS = 42;

    /**
     * INPUT Source
     */
    public static final byte INPUT_RCA = (byte) 0;
    public static final byte INPUT_AXX_BT = (byte) 1;
    public static final byte INPUT_BT = (byte) 2;

    public static final byte INPUT_SP_DIF = (byte) 1;

    /**
     * INPUT priority
     */
    public static final byte PRIORITY_DISABLE = (byte) 0xFF;
    public static final byte PRIORITY_123 = (byte) 0x24;
    public static final byte PRIORITY_231 = (byte) 0x12;
    public static final byte PRIORITY_213 = (byte) 0x21;
    public static final byte PRIORITY_312 = (byte) 0x09;
    public static final byte PRIORITY_132 = (byte) 0x18;
    public static final byte PRIORITY_321 = (byte) 0x06;

    public static final byte MUTE_YES = (byte) 1;
    public static final byte MUTE_NO = (byte) 0;
    /**
     * volume master
     */
    public static final byte VOLUME_MASTER_MIN = (byte) 1;
    /**
     * Master volume runs from 1 to 50 (0x32), and its default is the maximum.
     */
    public static final byte VOLUME_MASTER_MAX = (byte) 0x32;
    public static final byte VOLUME_MASTER_DEF = (byte) 0x32;

    /**
     * volume subwoofer
     */
    public static final byte VOLUME_SUBWOOFER_MIN = (byte) 0x0F;
    /**
     * Subwoofer volume runs from 15 to 30, with a default of 20.
     */
    public static final byte VOLUME_SUBWOOFER_MAX = (byte) 0x1E;
    public static final byte VOLUME_SUBWOOFER_DEF = (byte) 0x14;

    /**
     * Channel selectors 0 to 5; CHANNEL_LIMIT_VOLUME treats the volume limit as one more channel
     * next to master, left, right, centre and subwoofer.
     */
    public static final byte CHANNEL_M = (byte) 0;
    public static final byte CHANNEL_L = (byte) 1;
    public static final byte CHANNEL_R = (byte) 2;
    public static final byte CHANNEL_C = (byte) 3;
    public static final byte CHANNEL_S = (byte) 4;
    public static final byte CHANNEL_LIMIT_VOLUME = (byte) 5;

    /**
     * Ten EQ band indices, 0 to 9.
     */
    public static final byte EQ_GAIN_INDX_1 = (byte) 0;
    public static final byte EQ_GAIN_INDX_2 = (byte) 1;
    public static final byte EQ_GAIN_INDX_3 = (byte) 2;
    public static final byte EQ_GAIN_INDX_4 = (byte) 3;
    public static final byte EQ_GAIN_INDX_5 = (byte) 4;
    public static final byte EQ_GAIN_INDX_6 = (byte) 5;
    public static final byte EQ_GAIN_INDX_7 = (byte) 6;
    public static final byte EQ_GAIN_INDX_8 = (byte) 7;
    public static final byte EQ_GAIN_INDX_9 = (byte) 8;
    public static final byte EQ_GAIN_INDX_10 = (byte) 9;

    public static final byte VOLUME_CHANNEL_MIN = (byte) 0x00;
    /**
     * Per-channel volume runs from 0 to 30, and its default is the maximum.
     */
    public static final byte VOLUME_CHANNEL_MAX = (byte) 0x1E;
    public static final byte VOLUME_CHANNEL_DEF = (byte) 0x1E;

    public static final byte EQ_MIN_GAIN = (byte) 0x00;
    /**
     * EQ gain codes run from 0 to 20 with 0 dB at 10, so dB equals code minus 10; for example,
     * 0x0D gives +3 dB and 0x00 gives -10 dB. The EQ_*_DB table below lists every code.
     */
    public static final byte EQ_MAX_GAIN = (byte) 0x14;
    public static final byte EQ_DEF_GAIN = (byte) 0x0A;

    public static final byte EQ_M_10_DB = (byte) 0x00;
    public static final byte EQ_M_9_DB = (byte) 0x01;
    public static final byte EQ_M_8_DB = (byte) 0x02;
    public static final byte EQ_M_7_DB = (byte) 0x03;
    public static final byte EQ_M_6_DB = (byte) 0x04;
    public static final byte EQ_M_5_DB = (byte) 0x05;
    public static final byte EQ_M_4_DB = (byte) 0x06;
    public static final byte EQ_M_3_DB = (byte) 0x07;
    public static final byte EQ_M_2_DB = (byte) 0x08;
    public static final byte EQ_M_1_DB = (byte) 0x09;
    public static final byte EQ___0_DB = (byte) 0x0A;
    public static final byte EQ_P_1_DB = (byte) 0x0B;
    public static final byte EQ_P_2_DB = (byte) 0x0C;
    public static final byte EQ_P_3_DB = (byte) 0x0D;
    public static final byte EQ_P_4_DB = (byte) 0x0E;
    public static final byte EQ_P_5_DB = (byte) 0x0F;
    public static final byte EQ_P_6_DB = (byte) 0x10;
    public static final byte EQ_P_7_DB = (byte) 0x11;
    public static final byte EQ_P_8_DB = (byte) 0x12;
    public static final byte EQ_P_9_DB = (byte) 0x13;
    public static final byte EQ_P_10_DB = (byte) 0x14;

    /**
     * EQ_MODE
     */
    public static final byte EQ_MODE_1 = (byte) 0;
    public static final byte EQ_MODE_2 = (byte) 1;
    public static final byte EQ_MODE_3 = (byte) 2;
    public static final byte EQ_MODE_4 = (byte) 3;
    /**
     * OFF takes value 4, between EQ_MODE_4 (3) and EQ_MODE_5 (5), so a numeric range check on mode
     * values also takes in OFF.
     */
    public static final byte EQ_MODE_OFF = (byte) 4;
    public static final byte EQ_MODE_5 = (byte) 5;

    /**
     * Filter
     */
    public static final byte FILTER_TYPE_ALLPASS = (byte) 0;
    public static final byte FILTER_TYPE_HIPASS = (byte) 1;
    public static final int FILTER_FREQ_DEF = 500;
    public static final int FILTER_FREQUENCY_MIN = 40;
    public static final int FILTER_FREQUENCY_MAX = 500;
    /**
     * As a high and low byte, 0x01 and 0xF4 give 0x01F4 = 256 + 244 = 500, which equals
     * FILTER_FREQ_DEF. 0xF4 alone reads back as -12 unless masked with 0xFF.
     */
    public static final byte FILTER_FREQ_L_DEF = (byte) 0xF4;
    public static final byte FILTER_FREQ_H_DEF = (byte) 0x01;
    /**
     * The default slope is code 2, which is the FILTER_SLOPE_24 entry.
     */
    public static final byte FILTER_SLOPE_DEF = (byte) 0x02;
    public static final byte FILTER_SLOPE_12 = (byte) 0x00;
    public static final byte FILTER_SLOPE_18 = (byte) 0x01;
    public static final byte FILTER_SLOPE_24 = (byte) 0x02;
    public static final byte FILTER_SLOPE_30 = (byte) 0x03;
    public static final byte FILTER_SLOPE_36 = (byte) 0x04;

    /**
     * SX
     */
    public static final byte SURROUND_OFF = (byte) 0;
    public static final byte SURROUND_ON = (byte) 1;
    public static final byte SURROUND_MASTER_DEF = (byte) 6;
    public static final byte SURROUND_SX_AIR_MAX = (byte) 10;
    public static final byte SX_ROOM_DEF = (byte) 20;
    /**
     * 20 >> 1 = 10, so the default equals SURROUND_SX_AIR_MAX.
     */
    public static final byte SURROUND_SX_AIR_DEF = (byte) (SX_ROOM_DEF >> 1);
    /**
     * Default surround gain 18 is code SURROUND_GAIN_P06, and default centre gain 12 is
     * SURROUND_GAIN_C00.
     */
    public static final byte SX_SURROUND_DEF = (byte) 18;
    public static final byte SX_CENTER_DEF = (byte) 12;
    /**
     * Surround gain codes run from 0 to 24 with the centre at 12, so the step equals code minus
     * 12; for example, 0x0F is P03 and 0x03 is N09. The top code 0x18 equals SURROUND_GAIN_MAX.
     */
    public static final byte SURROUND_GAIN_P12 = (byte) 0x18;
    public static final byte SURROUND_GAIN_P11 = (byte) 0x17;
    public static final byte SURROUND_GAIN_P10 = (byte) 0x16;
    public static final byte SURROUND_GAIN_P09 = (byte) 0x15;
    public static final byte SURROUND_GAIN_P08 = (byte) 0x14;
    public static final byte SURROUND_GAIN_P07 = (byte) 0x13;
    public static final byte SURROUND_GAIN_P06 = (byte) 0x12;
    public static final byte SURROUND_GAIN_P05 = (byte) 0x11;
    public static final byte SURROUND_GAIN_P04 = (byte) 0x10;
    public static final byte SURROUND_GAIN_P03 = (byte) 0x0F;
    public static final byte SURROUND_GAIN_P02 = (byte) 0x0E;
    public static final byte SURROUND_GAIN_P01 = (byte) 0x0D;
    public static final byte SURROUND_GAIN_C00 = (byte) 0x0C;
    public static final byte SURROUND_GAIN_N01 = (byte) 0x0B;
    public static final byte SURROUND_GAIN_N02 = (byte) 0x0A;
    public static final byte SURROUND_GAIN_N03 = (byte) 0x09;
    public static final byte SURROUND_GAIN_N04 = (byte) 0x08;
    public static final byte SURROUND_GAIN_N05 = (byte) 0x07;
    public static final byte SURROUND_GAIN_N06 = (byte) 0x06;
    public static final byte SURROUND_GAIN_N07 = (byte) 0x05;
    public static final byte SURROUND_GAIN_N08 = (byte) 0x04;
    public static final byte SURROUND_GAIN_N09 = (byte) 0x03;
    public static final byte SURROUND_GAIN_N10 = (byte) 0x02;
    public static final byte SURROUND_GAIN_N11 = (byte) 0x01;
    public static final byte SURROUND_GAIN_N12 = (byte) 0x00;
    public static final byte SURROUND_GAIN_MAX = (byte) 24;

    /**
     * Power
     */
    public static final byte LIMIT_VOLUME = (byte) 0x32;

    /**
     * The limiter gain runs from 0 to 12 and defaults to 0.
     */
    public static final byte LIMITER_GAIN_DEF = (byte) 0x00;
    public static final byte LIMITER_GAIN_0 = (byte) 0;
    public static final byte LIMITER_GAIN_12 = (byte) 12;

    /**
     * Subwoofer
     */
    public static final byte SUBSONIC_SWITCH_ON = (byte) 1;
    public static final byte SUBSONIC_SWITCH_OFF = (byte) 0;
    /**
     * The default subsonic frequency is the same value as SUBSONIC_FREQUENCY_32.
     */
    public static final byte SUBSONIC_FREQUENCY_DEF = (byte) 32;
    public static final byte SUBSONIC_FREQUENCY_40 = (byte) 40;
    public static final byte SUBSONIC_FREQUENCY_32 = (byte) 32;
    public static final byte CROSSOVER_FREQUENCY_40 = (byte) 40;
    /**
     * The cast wraps 160 to -96 as a Java byte, so any read or comparison must mask with 0xFF to
     * get 160 back. The default of 80 lies between the 40 and 160 bounds.
     */
    public static final byte CROSSOVER_FREQUENCY_160 = (byte) 160;
    public static final byte CROSSOVER_FREQUENCY_DEF = (byte) 80;
    public static final byte CROSSOVER_MODE_LPF = (byte) 0;
    public static final byte CROSSOVER_MODE_SUB = (byte) 1;
    public static final byte CROSSOVER_MODE_DEF = (byte) 1;
    /**
     * Eight phase codes, 0 to 7, one per 45-degree step, so the angle is code times 45; for
     * example, code 5 is 225 degrees.
     */
    public static final byte PHASE_DEGREE_0 = (byte) 0;
    public static final byte PHASE_DEGREE_45 = (byte) 1;
    public static final byte PHASE_DEGREE_90 = (byte) 2;
    public static final byte PHASE_DEGREE_135 = (byte) 3;
    public static final byte PHASE_DEGREE_180 = (byte) 4;
    public static final byte PHASE_DEGREE_225 = (byte) 5;
    public static final byte PHASE_DEGREE_270 = (byte) 6;
    public static final byte PHASE_DEGREE_315 = (byte) 7;
    public static final byte PHASE_DEGREE_DEF = (byte) 0;
    public static final byte DELAY_UNITS_FEET = (byte) 0;
    public static final byte DELAY_UNITS_METER = (byte) 1;
    /**
     * The default unit is code 2, the DELAY_UNITS_MSEC entry.
     */
    public static final byte DELAY_UNITS_MSEC = (byte) 2;
    public static final byte DELAY_UNITS_DEF = (byte) 2;

    public static final byte DELAY_STEP_0 = (byte) 0x00;
    /**
     * 0x96 is 150 unsigned but reads as -106 as a Java byte, so mask with 0xFF before comparing a
     * step against it.
     */
    public static final byte DELAY_STEP_150 = (byte) 0x96;
    public static final byte DELAY_STEP_DEF = (byte) 0x00;
    /**
     * Other
     */
    public static final byte AUTO_OFF_DISABLE = (byte) 0;
    public static final byte AUTO_OFF_DEF = (byte) 0x0F;
    public static final byte AUTO_OFF_MIN = (byte) 5;
    public static final byte AUTO_OFF_MAX = (byte) 30;

    public static final byte NIGHT_MODE_OFF = (byte) 0;
    public static final byte NIGHT_MODE_ON = (byte) 1;

    public static final int commandDelay = 100;

    /**
     * Returns null, not an empty string, for a null or empty array, so callers that print or
     * concatenate the result must handle null. Each byte becomes exactly two lowercase hex digits
     * with no separators; for example, {0x01, (byte) 0xF4} gives "01f4".
     */
    public static String byteArrayToHex(byte[] ba) {
        if (ba == null || ba.length == 0) {
            return null;
        }

        // The capacity is exactly two characters per byte, so the buffer never has to grow.
        StringBuffer sb = new StringBuffer(ba.length * 2);
        String hexNumber;
        for (int x = 0; x < ba.length; x++) {
            // Masking with 0xff stops sign extension: (byte) 0xF4 is -12, and
            // Integer.toHexString(-12) would give "fffffff4", while 0xff & -12 is 244, which gives
            // "f4". The leading "0" pads values below 16, so 5 becomes "05".
            hexNumber = "0" + Integer.toHexString(0xff & ba[x]);
            // Keeping only the last two characters drops the pad when it is not needed: "0f4"
            // becomes "f4", while "05" stays as it is.
            sb.append(hexNumber.substring(hexNumber.length() - 2));
        }
        return sb.toString();
    }
}
