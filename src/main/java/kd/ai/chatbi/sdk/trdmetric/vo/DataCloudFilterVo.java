package kd.ai.chatbi.sdk.trdmetric.vo;

import java.io.Serializable;

/**
 * A filter of a data-cloud table read; no caller sets one yet.
 */
public class DataCloudFilterVo implements Serializable {
}
