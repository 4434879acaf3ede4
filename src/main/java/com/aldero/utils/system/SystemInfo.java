/*
 * Reads facts about the host system from fixed files, with a command fallback for the hostname.
 * Each OS release getter passes a key regex to one scan of /etc/os-release, which returns the
 * first matching key's value or throws CannotGetOsReleaseException. The hostname comes from
 * /etc/hostname, and if that read fails it runs the hostname command instead. Nothing is cached,
 * so every call reopens the file or starts a new process.
 */
package com.aldero.utils.system;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SystemInfo {
    
    private static Logger log = LoggerFactory.getLogger(SystemInfo.class.getName());
    
    private static final String OS_RELEASE_FILE = "/etc/os-release";
    
    private static final String HOSTNAME_FILE = "/etc/hostname";
    private static final String HOSTNAME_COMMAND = "hostname";
    
    private SystemInfo() {
    }
    
    /**
     * Returns the value of the first KEY=value line whose whole key matches the regex, with all
     * double quotes removed; lines come in file order.
     */
    private static String readOsRelease(String namePatternString) throws CannotGetOsReleaseException {

        // A null pattern is treated as a caller error, so it gets an unchecked exception rather
        // than the checked one.
        if (namePatternString == null) {
            throw new IllegalArgumentException("Name is null");
        }
        
        // The name is a regex matched against the whole key, so "NAME" does not match
        // "PRETTY_NAME".
        Pattern namePattern = Pattern.compile(namePatternString);
        
        try (Scanner scanner = new Scanner(new FileInputStream(OS_RELEASE_FILE))) {
            
            while(scanner.hasNextLine()) {
                final String line = scanner.nextLine();
                // skip blank lines, comments and anything else that is not KEY=value
                if (line == null || line.indexOf('=') < 0) {
                    continue;
                }
                
                // Splitting at the first '=' keeps any later '=' in the value; for NAME="Example
                // OS" the key is NAME and the value is Example OS.
                final String name = line.substring(0, line.indexOf('=')); 
                final String value = line.substring(line.indexOf('=') + 1).replace("\"", "");
                
                Matcher matcher = namePattern.matcher(name);
                if (matcher.matches()) {
                    return value;
                }
            }
        } catch (FileNotFoundException e) {
            // Scanner suppresses its own IOExceptions, so a failed read after opening ends as the
            // missing-key exception below.
            throw new CannotGetOsReleaseException("Cannot read OS release file: " + e.toString());
        }
        
        throw new CannotGetOsReleaseException("No parameter for pattern: " + namePatternString);
    }
    
    public static String getOsRelName() throws CannotGetOsReleaseException {
        return readOsRelease("NAME");
    }
    
    public static String getOsRelVersionId() throws CannotGetOsReleaseException {
        return readOsRelease("VERSION_ID");
    }
    
    public static String getOsRelCodename() throws CannotGetOsReleaseException {
        // Any key ending in CODENAME matches, such as VERSION_CODENAME, and the first such key in
        // file order wins.
        return readOsRelease("\\w*CODENAME");
    }
    
    public static String getOsRelPrettyName() throws CannotGetOsReleaseException {
        return readOsRelease("PRETTY_NAME");
    }
    
    public static String getHostname() throws CannotGetSystemHostnameException {
        try {
            return getHostnameFromFile();
        } catch (CannotGetSystemHostnameException e) {
            log.debug(e.toString());
            log.trace("Cannot get hostname from file, try get by command");
        }
        
        // This is reached only when the file read failed; errors from the command go to the
        // caller.
        return getHostnameFromCommand();
    }
    
    private static String getHostnameFromFile() throws CannotGetSystemHostnameException {
        try (Scanner scanner = new Scanner(new FileInputStream(HOSTNAME_FILE))) {
            // Only the first whitespace-delimited token is taken; an empty file throws
            // NoSuchElementException, which is wrapped below.
            return scanner.next();
        } catch (Exception e) {
            throw new CannotGetSystemHostnameException("Cannot get hostname from file: " + e.toString());
        }
    }
    
    private static String getHostnameFromCommand() throws CannotGetSystemHostnameException {
        
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(HOSTNAME_COMMAND);
            // Waits for the process to finish before reading its first output line; if it printed
            // nothing, readLine returns null and that is returned.
            process.waitFor();
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return reader.readLine();
        } catch (Exception e) {
            throw new CannotGetSystemHostnameException("Cannot get hostname from command: " + e.toString());
        }
    }
}
