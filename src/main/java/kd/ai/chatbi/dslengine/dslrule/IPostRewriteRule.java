package kd.ai.chatbi.dslengine.dslrule;

import kd.ai.chatbi.dslengine.chatdsl.BusinessQueryModel;

/**
 * A rewrite applied to the query model after the configured rules.
 */
public interface IPostRewriteRule {

    BusinessQueryModel rewrite(BusinessQueryModel input);
}
