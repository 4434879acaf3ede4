package com.aldero.agent;

/**
 * Version of SDK Agent.
 *
 */
public class Version
{
    public static final int VERSION_MAJOR = 1;
    public static final int VERSION_MINOR = 14;
    public static final int VERSION_REVISION = 2;
    public static final String VERSION_SEGMENT = "J2SE";

    /**
     * Example: 1, 14, 2 and "J2SE" give "1.14.2.J2SE"; built once at class load.
     */
    private static final String sdkVerStr = String.format("%d.%d.%d.%s", VERSION_MAJOR, VERSION_MINOR, VERSION_REVISION, VERSION_SEGMENT);

    public static String getSDKVersion()
    {
        return sdkVerStr;
    }
}
