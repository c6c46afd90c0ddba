package kd.ai.chatbi.sdk.cui.base.dto;

import java.io.Serializable;

/**
 * A built card.
 */
public class BaseVO implements Serializable {
}
