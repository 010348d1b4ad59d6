/*
 * Response wrapper holding the "data" field as raw JSON text, decoded into a Version only when
 * read.
 */
package com.ralvovio.presentation.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.ralvovio.common.utils.JsonParser;
import com.ralvovio.presentation.bean.Version;

public class VersionEntity extends ResponseEntity {
    public VersionEntity() {
    }

    @JSONField(name = "data")
    private String version;

    /**
     * Parses the stored text again on every call.
     */
    public Version getVersion() {
        return JsonParser.parseObject(version, Version.class);
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
