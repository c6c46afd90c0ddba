/*
 * Checks that ChatBiConstant.getLocalDomain returns the value of an enabled cbi_local_url_suffix
 * row in t_cbi_config, and LOCAL_DOMAIN_PREFIX otherwise. Every test deletes those rows
 * afterwards.
 */
package kd.ai.chatbi.common.constants;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.bos.db.DB;

class ChatBiConstantTest {

    private static final String INSERT = "insert into t_cbi_config (fid, fcode, fenable, ftype, fvalue) values (?, 'cbi_local_url_suffix', ?, '1', ?)";

    @BeforeAll
    static void schema() {
        DB.applySchema();
    }

    @AfterEach
    void clean() {
        DB.execute(CBIConstant.DB_ROUTE, "delete from t_cbi_config where fcode = 'cbi_local_url_suffix'");
    }

    @Test
    void localDomainComesFromTheEnabledConfigRowElseTheDefault() {
        // Also run first, so that rows left over from an earlier run cannot spoil the default
        // case.
        clean();
        assertEquals(ChatBiConstant.LOCAL_DOMAIN_PREFIX, ChatBiConstant.getLocalDomain());

        // A row with fenable '0' is ignored, so the default still comes back.
        DB.execute(CBIConstant.DB_ROUTE, INSERT, new Object[]{990001L, "0", "http://disabled/"});
        assertEquals(ChatBiConstant.LOCAL_DOMAIN_PREFIX, ChatBiConstant.getLocalDomain());

        // The value is read again on each call; the new enabled row must show up without any
        // restart.
        DB.execute(CBIConstant.DB_ROUTE, INSERT, new Object[]{990002L, "1", "http://configured/"});
        assertEquals("http://configured/", ChatBiConstant.getLocalDomain());
    }
}
