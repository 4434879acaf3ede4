package com.aldero.osgiagent.impl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class AgentMiscUtils {

    private AgentMiscUtils() {
        //NOP
    }

    /**
     * Clamps a value into min..max, e.g. 150 becomes 100 for 0..100.
     */
    public static int forceIntRange(int value, int min, int max) {
        // If min exceeds max the result is always min.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String readContent(InputStream in) throws IOException {
        // The try closes the stream even when reading throws; everything up to end of stream is
        // read.
        try (InputStream is = in) {
            return IOUtils.toString(is, StandardCharsets.UTF_8);
        }
    }
}
