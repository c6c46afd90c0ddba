/*
 * Holds only a logger, created under AgentUserAgreeService's class name.
 */
package kd.ai.chatbi.service;

import kd.ai.chatbi.service.chat.AgentUserAgreeService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class VoiceResourceService {

    private static final Log logger = LogFactory.getLog(AgentUserAgreeService.class);

}
