package com.klinker.android.send_message;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.android.mms.MMSPart;

@JsonIgnoreProperties({"Name", "MimeType", "Data", "Path"})
public class DeviceMessageAttachment extends MMSPart {
    /**
     * Jackson binds the JSON keys FileName, FileType and FileData to this constructor, and the
     * values go into the inherited Name, MimeType and Data fields.
     */
    public DeviceMessageAttachment(@JsonProperty("FileName") String name, @JsonProperty("FileType") String type, @JsonProperty("FileData") byte[] data)
    {
        Name = name;
        MimeType = type;
        Data = data;
    }

    @JsonProperty("FileName")
    public String getFileName() {
        return Name;
    }

    public void setFileName(String value) {
        Name = value;
    }

    @JsonProperty("FileType")
    public String getFileType() {
        return MimeType;
    }

    public void setFileType(String value)
    {
        MimeType = value;
    }

    /**
     * Returns the stored array itself, so a caller's changes show up in this part.
     */
    @JsonProperty("FileData")
    public byte[] getFileData() {
        return Data;
    }

    public void setFileData(byte[] value) {
        Data = value;
    }
}
