/*
 * Encodes the description of a file package into a PACKAGE_INFO TLV for sending; this class only
 * builds and has no parsing path. The constructor stores the five fields unchecked. buildTlv
 * writes them in a fixed order: type id byte, size int, name string, block size short, signature
 * short.
 */
package com.aldero.protocol.amp.tlvs;

import com.aldero.protocol.amp.AmpBuildingException;
import com.aldero.protocol.amp.AmpDataBuilder;
import com.aldero.protocol.amp.model.FileType;
import com.aldero.protocol.amp.tlv.AmpTlvBuildable;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvSubType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageInfoTlv implements AmpTlvBuildable {
    private static Logger log = LoggerFactory.getLogger(PackageInfoTlv.class.getName());

    private final FileType fileType;
    private final int fileSize;
    private final String fileName;
    private final short blockSize;
    private final short signature;

    public PackageInfoTlv(FileType fileType, int fileSize, String fileName, short blockSize, short signature) {
        super();
        this.fileType = fileType;
        this.fileSize = fileSize;
        this.fileName = fileName;
        this.blockSize = blockSize;
        this.signature = signature;
    }

    public TlvElement buildTlv() throws AmpBuildingException {
        AmpDataBuilder builder = new AmpDataBuilder();
        // Only the enum's id goes on the wire, as a byte, so a null fileType fails here with a
        // NullPointerException when building.
        builder.putByte(fileType.getId());
        builder.putInt(fileSize);
        // The name comes between the size and the block size, so its encoded length sets where the
        // two trailing shorts sit in the value.
        builder.putString(fileName);
        builder.putShort(blockSize);
        builder.putShort(signature); 
        return new TlvElement(TlvSubType.PACKAGE_INFO, builder.getBytes());
    }

    @Override
    public String toString() {
        return String.format(
                "PackageInfoTlv [fileType=%s, fileSize=%s, fileName=%s, blockSize=%s, signature=%s]", fileType,
                fileSize, fileName, blockSize, signature);
    }
}
