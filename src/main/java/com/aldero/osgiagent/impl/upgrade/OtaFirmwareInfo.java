/*
 * Holds one firmware image for over-the-air delivery: its metadata, the file's bytes read from
 * disk at construction, and a CRC-16 over those bytes. A sending process pulls fixed-size slices
 * of the bytes through getFileDataChunk. The bytes are transient, so a deserialized copy has none
 * until loadFileData runs again.
 */
package com.aldero.osgiagent.impl.upgrade;

import com.aldero.utils.ProxMiscUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtaFirmwareInfo implements Serializable {
	private static Logger log = LoggerFactory.getLogger(OtaFirmwareInfo.class.getName());
	private static final long serialVersionUID = 1L;
	
	private final int uniqueId;
	private final OtaFirmwareFilter filter;
	private final String fwVersion;
	private final File file;
	private final int fileSize;
	private final short crc16;
	private final String description;
	private boolean armed;
	private transient byte[] fileData;
	
	public OtaFirmwareInfo(int uniqId, OtaFirmwareFilter filter, String ver, File file, String desc) {
		this.uniqueId = uniqId;
		this.filter = filter;
		this.fwVersion = ver;
		this.file = file;
		this.fileSize = (int) file.length();
		this.description = desc;
		armed = true;
		
		// A read failure is only logged, which leaves fileData null, isFileDataLoaded false and
		// the checksum 0.
		try {
			loadFileData();
		} catch (IOException e) {
			log.debug("Cannot load file: {}", e.toString());
		}
		
		// Computed once here, so a later loadFileData call does not refresh it.
		crc16 = crc16(fileData, (short) 0x0000);
	}
	
	public int getUniqueId() {
		return uniqueId;
	}

	public OtaFirmwareFilter getFilter() {
		return filter;
	}

	public String getFwVersion() {
		return fwVersion;
	}

	public File getFile() {
		return file;
	}

	public int getFileSize() {
		return fileSize;
	}

	public short getCrc16() {
		return crc16;
	}

	public String getDescription() {
		return description;
	}


	public boolean isArmed() {
		return armed;
	}
	
	public byte[] getFileData() {
		return fileData;
	}
	
	public boolean isFileDataLoaded() {
		return fileData != null;
	}
	
	public void setArmed(boolean armed) {
		log.debug("Changing armed state {} >> {} for {}", this.armed, armed, this);
		this.armed = armed;
	}
	
	/**
	 * Returns a copy of bytes offset to offset+chunkSize-1. For example, offset 1000 and size 50
	 * yield bytes 1000 to 1049. Arrays.copyOfRange pads with zeros past the end of the data.
	 */
	public byte[] getFileDataChunk(int offset, int chunkSize) {
		byte[] chunk = Arrays.copyOfRange(fileData, offset, offset + chunkSize);
		log.trace("Getting chunk: offset={} chunkSize={} chunk={}", 
				offset, chunkSize, ProxMiscUtils.bytesToHexString(chunk));
		return chunk;
	}
	
	public void loadFileData() throws IOException {
		fileData = Files.readAllBytes(Paths.get(file.getAbsolutePath()));
	}
	
	/**
	 * @param buffer - data buffer
	 * @param initCrc - initial crc
	 * @return crc
	 */
	private static short crc16(byte[] buffer, short initCrc) {
		if (buffer == null)
			return 0;
		
		int crc = initCrc;
        int temp;
        int j;

        // Each byte is XORed into the low bits. Eight right shifts follow, and each applies 0xA001
        // when the dropped bit was 1.
        for(int i=0; i<buffer.length; i++) {
            temp = buffer[i] & 0xFF;
            crc = crc ^ temp;
            for (j = 8; j != 0; j--) {
                if((crc & 0x0001) != 0) {
                    crc = crc >> 1;
                    crc = crc ^ 0xA001;
                } else crc = crc >> 1;
            }
        }
        
        // Returned as a signed short, so a checksum above 0x7FFF reads as negative.
        return (short) (crc & 0x0000ffff);
	}

	@Override
	public String toString() {
		return String.format("OtaFirmwareInfo [uniqueId=%s, filter=%s, fwVersion=%s, file=%s, description=%s, armed=%s]",
				uniqueId, filter, fwVersion, file, description, armed);
	}
}
