package com.draronex.model;

import java.io.Serializable;

/**
 * Parameters for a direct upload to object storage (/login/getOssDirectParam). policyText is the
 * policy as JSON text; its "expiration" tells how long the cached copy may be used.
 */
public class OssDirectParam implements Serializable {

    /**
     * Fixed, so a serialized cached copy still reads after the class changes compatibly.
     */
    private static final long serialVersionUID = 1L;

    public String accessId;
    public String policy;
    public String signature;
    public String host;
    public String dir;
    public String policyText;
}
