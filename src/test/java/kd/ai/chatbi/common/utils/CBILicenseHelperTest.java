/*
 * Inserts an enabled cbi_on_lic_check row set to true under a fresh id and expects checkLic for
 * AGENT_CODE to throw KDBizException. The row is removed in finally, so the switch never outlives
 * the test, even when the assertion fails.
 */
package kd.ai.chatbi.common.utils;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;

/** With the licence check switched on, the host's licence (which grants nothing here) denies. */
class CBILicenseHelperTest {

    @BeforeAll
    static void schema() {
        DB.applySchema();
    }

    @Test
    void switchedOnCheckDenies() {
        // A generated id lets the delete remove exactly this row and no other config row.
        long id = ID.genLongId();
        DB.execute(CBIConstant.DB_ROUTE, "INSERT INTO t_cbi_config (fid, fcode, fenable, ftype, fvalue) VALUES (?, 'cbi_on_lic_check', '1', '1', 'true')",
                new Object[]{id});
        try {
            assertThrows(KDBizException.class, () -> CBILicenseHelper.checkLic(CBILicenseHelper.AGENT_CODE, 12L));
        } finally {
            DB.execute(CBIConstant.DB_ROUTE, "DELETE FROM t_cbi_config WHERE fid = ?", new Object[]{id});
        }
    }
}
