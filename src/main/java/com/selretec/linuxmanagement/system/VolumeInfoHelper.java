/*
 * Turns a volume's metadata string into a VolumeMetadata object with JAXB, which maps the
 * inodeSize child element onto the field of the same name.
 */
package com.selretec.linuxmanagement.system;

import java.io.StringReader;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Reads the metadata that the source's management service attaches to a volume, an XML document
 * such as {@code <volumeMetadata><inodeSize>256</inodeSize></volumeMetadata>}.
 */
public class VolumeInfoHelper {
    /**
     * Only static use; the private constructor allows no instances.
     */
    private VolumeInfoHelper() {
    }

    @XmlRootElement(name = "volumeMetadata")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class VolumeMetadata {
        /**
         * Integer, not int, so a missing element stays null rather than turning into 0.
         */
        private Integer inodeSize;

        /**
         * The inode size of the volume's file system in bytes, or null when the source gave none.
         */
        public Integer getInodeSize() {
            return inodeSize;
        }
    }

    /**
     * A volume without metadata gives metadata with nothing set.
     */
    public static VolumeMetadata unmarshalVolumeMetadata(String metadata) {
        // Null, empty and whitespace-only strings skip JAXB and give an empty object.
        if (metadata == null || metadata.trim().isEmpty()) {
            return new VolumeMetadata();
        }
        // Malformed XML makes JAXB.unmarshal throw an unchecked DataBindingException.
        return JAXB.unmarshal(new StringReader(metadata), VolumeMetadata.class);
    }
}
